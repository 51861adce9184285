/*
 * Forwards incoming call and SMS details to the band over BLE, raises anti-lost alarms, and moves
 * motion records between the local content provider and the sport server, all from a bound
 * background service. A single BroadcastReceiver registered in onCreate dispatches every trigger:
 * phone and SMS broadcasts, BLE events, and the app's own sync actions. Day-by-day syncing runs as
 * a chain. Each HTTP callback broadcasts the action for the next day, so the receiver re-enters
 * the sync methods until 30 days are covered or a limit is reached. The fields syncing,
 * synced_days, start_time_today and dbExistList carry state between the links of these chains, and
 * insertData is the shared step that stores fetched records and recomputes daily goal progress.
 */
package com.dalberix.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dalberix.activity.Antilost;
import com.dalberix.db.DbComm;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.libs.http.IHttpRequest;
import com.dalberix.libs.http.SyncDataFromServer;
import com.dalberix.libs.http.SyncHttpRequest;
import com.dalberix.libs.http.UrlConnectionRequest;
import com.dalberix.model.GoalsProgress;
import com.dalberix.model.MotionData;
import com.dalberix.model.UserProfile;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.TimeUtils;
import com.dalberix.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receiver and every HTTP callback write to the same unsynchronized fields. The sync chains
 * assume only one chain runs at a time, and the syncing flag and the 5-hour throttle in
 * SyncDataFromServer are what gate this.
 */
public class DigiService extends Service {
	private Context mContext;
	private DigiApplication mApp;
	public static final String TAG = "DigiService";
	public static final String ACTION_UPDATEFW   = "com.dalberix.ble.broadcast.updatefirmware";
	private LocalBinder mBinder;
	/**
	 * Empty until initDownloadPath runs in onCreate; getDownLoadPath returns whatever was chosen
	 * there.
	 */
	private String mDownPath = "";
	/**
	 * Both the receiver and the filter are set to null in onDestroy after unregistering, which
	 * also keeps a second onDestroy from unregistering twice.
	 */
	private BroadCastCallback mReceiver = new BroadCastCallback();
	private IntentFilter mActions = new IntentFilter();
	private SoundPool sp;//声明一个SoundPool
	/**
	 * Maps key 1 to the sound ID SoundPool returned when InitSound loaded the alarm clip.
	 */
	private HashMap<Integer, Integer> spMap;
		//records the start time of today;
	private long start_time_today;
	/**
	 * Day starts, in seconds, whose records the before-30-days syncs have already fetched and
	 * stored, which lets those methods skip a day without a request. It is cleared in onCreate and
	 * whenever a full 30-day pass finishes, so it lasts only as long as the service and the
	 * current pass.
	 */
	ArrayList<Long> dbExistList = new ArrayList<Long>();
	/**
	 * The standard SMS_RECEIVED broadcast action, added to the same filter as the app's own
	 * actions.
	 */
	private static String SMS_ACTION="android.provider.Telephony.SMS_RECEIVED";
	private long [] pattern = new long[4];
	private Vibrator vibrator ; 
	/**
	 * True while a delayed anti-lost reconnect is waiting on mHandler; reConnectForAntiPost uses
	 * it to drop further requests until that one runs.
	 */
	private boolean mConnectingForAnti = false;
	/**
	 * Created with the service, so it uses the main thread's looper; the delayed reconnect
	 * therefore runs on the same thread as the receiver.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Appends only when the value is not already present, so the list holds each day at most once.
	 * The == between a Long element and the long argument unboxes the element, so the compare is
	 * by value.
	 */
	private void insertExistList(long timetmp){
		boolean exist_flag = false;
		int i;
		for (i = 0; i < dbExistList.size(); i++){			
			if (dbExistList.get(i) == timetmp){				
				exist_flag = true;
			}
		}
		if  (!exist_flag){
			dbExistList.add(timetmp);
		}
	}
	/**
	 * A linear scan with the same unboxed value compare as insertExistList. It returns false on an
	 * empty list, for example right after onCreate or after a full 30-day pass clears it.
	 */
	private boolean isInExistList(long timetmp){
		boolean exist_flag = false;
		int i;
		for (i = 0; i < dbExistList.size(); i++){			
			if (dbExistList.get(i) == timetmp){				
				exist_flag = true;
			}
		}
		return exist_flag;
	}
	/**
	 * Sends only in the ringing state, and the state is read from TelephonyManager when the
	 * broadcast arrives, not from the intent. Two packets go to the band: the caller's number and
	 * then, if the contacts lookup finds a name, the ASCII part of that name. Both start with type
	 * byte 1, where doReceiveSMS uses 2.
	 */
	public void doReceivePhone(Context context, Intent intent) { 
	    //获取来电号码  
	    String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);  
	    //获取电话服务  
	    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);  
	    //通过电话服务获取来电状态  
	    int state = telephony.getCallState();  
	    //判断来电状态  
	    switch (state) {  
	    case TelephonyManager.CALL_STATE_IDLE: //挂断  
	        Log.i(TAG, "[Broadcast]电话挂断="+phoneNumber);  
	        break;  
	    case TelephonyManager.CALL_STATE_RINGING: //响铃  
	        Log.i(TAG, "[Broadcast]等待接电话="+phoneNumber);  
	        // A null number extra is replaced by the text "0000" so the band still gets a call
	        // packet.
	        if (phoneNumber == null) {
				phoneNumber = "0000";
			}
			// At most 15 characters are sent. A 20-character number is cut to its first 15, giving
			// a 16-byte packet with the type byte in front.
			int len = phoneNumber.length();
			if (len > 15 ) {
				len = 15;
			}

			byte[] msg= new byte[len+1];
			msg[0] = 1;
			for (int i = 0; i < len; i++) {
				// The cast keeps only the low 8 bits of each char; digits and '+' are plain ASCII
				// and pass intact.
				msg[i+1] = (byte) phoneNumber.charAt(i);
			}
			sendCallData(msg, len + 1);
			/**send user name for special phone */
			Log.d("chjchj", "doReceivePhone"  );
			String phoneName = Utils.getPhoneContacts(context, phoneNumber);
			if (phoneName!=null && phoneName.length()>0) {
				// The 15-character cap limits the characters examined, not those kept, so a
				// 20-character name has only its first 15 filtered.
				int len3 = phoneName.length();
				if (len3 > 15 ) {
					len3 = 15;
				}
				byte[] msg3= new byte[len3+1];
				msg3[0] = 1;
				int temp = 0;
				for (int i = 0; i < len3; i++) {
					// Keeps only characters with codes 1 to 127 and packs them to the left. For
					// example, "Zoë" keeps 'Z' and 'o' and drops 'ë', so temp ends at 2.
					if (((short)phoneName.charAt(i) < 0x80) && ((short)phoneName.charAt(i) > 0)) {
						
						Log.i("chjchj", "phoneName[I] = " + (short)phoneName.charAt(i) );
						msg3[temp+1] = (byte) phoneName.charAt(i);
						temp++;
					}
				}
				Log.i("chjchj", " len3= " + temp);
				// A name made only of non-ASCII characters leaves temp at 0, and no name packet is
				// sent.
				if (temp > 0) {
					Log.i("chjchj", "sendCallData len3= " + temp );
					// Copies the type byte plus the temp kept characters into an array of exact
					// size. With temp 2 this gives the 3-byte packet {1,'Z','o'}.
					byte[] msg4= new byte[temp+1];
					for (int i = 0; i < temp + 1; i++) {
						msg4[i] = msg3[i];
					}
					sendCallData(msg4, temp + 1);
				}
			}
		
	        break;  
	    case TelephonyManager.CALL_STATE_OFFHOOK: //通话中  
	        Log.i(TAG, "[Broadcast]通话中="+phoneNumber);  
	        break;  
	        default:
	        	break;
	    }  
	} 
	/**
	 * Each PDU in the standard "pdus" extra is parsed, and its sender is forwarded with type byte
	 * 2, followed by the ASCII part of the contact name, using the same limits as doReceivePhone.
	 * A message that arrives as several PDUs therefore sends one number/name pair per PDU. A null
	 * extras bundle sends nothing.
	 */
	public void doReceiveSMS(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			
			Object[] smsObj = (Object[])bundle.get("pdus");
			for (Object object : smsObj) {
				SmsMessage sms = SmsMessage.createFromPdu((byte[])object);
				Date date = new Date(sms.getTimestampMillis()); 
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				format.format(date);
				System.out.println("number:" + sms.getOriginatingAddress() + "   body:" + sms.getDisplayMessageBody() + "  time:" + sms.getTimestampMillis());
			
				String  phoneNumber = sms.getOriginatingAddress(); 
				Log.i("SMS_ACTION", "SMS_ACTION"+sms.getOriginatingAddress());
				int len = phoneNumber.length();
				if (len > 15 ) {
					len = 15;
				}
				byte[] msgs= new byte[len+1];
				msgs[0] = 2;
				for (int i = 0; i < len; i++) {
					msgs[i+1] = (byte) phoneNumber.charAt(i);
				}
				sendCallData(msgs, len + 1);
				/**send user name for special phone */
				Log.d("chjchj", "doReceiveSMS"  );	
				String phoneName = Utils.getPhoneContacts(context, phoneNumber);
				Log.d("chjchj", "phoneName="+phoneName  );
				if (phoneName!=null && phoneName.length()>0) {
					int len3 = phoneName.length();
					if (len3 > 15 ) {
						len3 = 15;
					}
					byte[] msg3= new byte[len3+1];
					msg3[0] = 2;
					int temp = 0;
					for (int i = 0; i < len3; i++) {
						if (((short)phoneName.charAt(i) < 0x80) && ((short)phoneName.charAt(i) > 0)) {
							
							Log.i("chjchj", "phoneName[I] = " + (short)phoneName.charAt(i) );
							msg3[temp+1] = (byte) phoneName.charAt(i);
							temp++;
						}
					}
					Log.i("chjchj", " len3= " + temp);
					if (temp > 0) {
						Log.i("chjchj", "sendCallData len3= " + temp );
						byte[] msg4= new byte[temp+1];
						for (int i = 0; i < temp + 1; i++) {
							msg4[i] = msg3[i];
						}
						sendCallData(msg4, temp + 1);
					}
				}	
			}
		}
	}
	/**
	 * Every packet goes out tagged with the cached user's id, so a cached user must exist before
	 * calls or SMS arrive. The callers here always pass the array length as len.
	 */
	public void sendCallData(byte[] callName, int len){
	    mApp.getBleManager().sendCallData(callName, len, mApp.getCacheUser().getUserid());
	}	
	@Override
	public void onCreate() {
		super.onCreate();
		// mContext and mApp are set first because initDownloadPath and the receiver callbacks
		// registered next depend on them.
		mContext = getApplicationContext();
		mApp = (DigiApplication)getApplication();
		mApp.setService(this);
		initDownloadPath();
		registerReceiver();
		
		// Old rows are pruned at every service start, before any sync chain can read them.
		DiDBFunctions.deleteEarlyData(mContext);
		DiDBFunctions.deleteMapData(mContext);
		DiDBFunctions.deleteLocationData(mContext);
		// The fetched-days list starts empty, so after a restart the before-30-days syncs request
		// every day again.
		dbExistList.clear();
		mBinder = new LocalBinder();
		// The started broadcast goes out after mBinder exists, so onBind never hands a null binder
		// to a component reacting to it.
		sendBroadcast(new Intent("com.dalberix.broadcast.action.service.started"));
		DebugInfo.PrintMessage("dalberix", "onservice is oncreated...");
		
		InitSound();	
 		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the same LocalBinder to every client. Callers cast it and call getSystemService
		// to reach this instance directly, so binding only works within the app's process.
		return mBinder;
	}
	/**
	 * One receiver covers the app's sync and BLE actions as well as the system PHONE_STATE and
	 * SMS_RECEIVED broadcasts. All of them are handled in BroadCastCallback.onReceive.
	 */
	private void registerReceiver(){
		mActions.addAction("com.dalberix.broadcast.ble.initcomplete");
		mActions.addAction("com.dalberix.broadcast.gatt.reconnect");
		mActions.addAction("com.dalberix.ble.broadcast.ACTION_GATT_Search");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SEND_CALL");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_FROME_SERVER");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_NEXT_DAY");
		mActions.addAction("android.intent.action.PHONE_STATE");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_1BY1");
		mActions.addAction("com.bbtracker.ble.broadcast.ACTION_ANTI_LOST_RSSI");
		mActions.addAction("com.bbtracker.ble.broadcast.ACTION_ANTI_LOST_CONNET_FAIL");
		mActions.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
		mActions.addAction(SMS_ACTION);		
		// Filter priority only matters for ordered broadcasts such as SMS_RECEIVED; MAX_VALUE asks
		// for the earliest position the system allows.
		mActions.setPriority(Integer.MAX_VALUE);
		registerReceiver(mReceiver, mActions);
	}

	@Override
	public void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mActions = null;
			mReceiver = null;
		}	
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 0 is START_STICKY_COMPATIBILITY. The start intent is ignored because all work is
		// triggered through the receiver and the binder.
		return 0;
	}

	public void check_SoftwareUpdate() {	
	}

	public String getDownLoadPath(){
		return mDownPath;
	}
	/**
	 * Prefers a dalberix_down folder on external storage when it is mounted and falls back to the
	 * app's disk cache dir otherwise. It reads mContext, so it must run after onCreate sets it.
	 */
	public void initDownloadPath() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mDownPath = Utils.getSDPath() + File.separator + "dalberix_down";
		}else{
			mDownPath = Utils.getDiskCacheDir(mContext, "dalberix_down").getAbsolutePath();
		}
	}

	/**
	 * Each action is tested in its own if rather than an else-if chain, but the actions are
	 * distinct strings, so at most one branch runs per broadcast. App actions are compared
	 * ignoring case; PHONE_STATE is compared exactly.
	 */
	class BroadCastCallback extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equalsIgnoreCase("com.dalberix.broadcast.gatt.reconnect")){
				mApp.getBleManager().reConnectDevice();
			}

			if(action.equalsIgnoreCase("com.dalberix.ble.broadcast.ACTION_GATT_Search")){			
				mApp.getBleManager().startScanTimeoutCheck();
			} 
			if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_FROME_SERVER")){
				// Entry point of the recent 30-day sync. SyncDataFromServer itself decides whether
				// its throttle allows a new pass.
				SyncDataFromServer();
				
			}
			if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_NEXT_DAY")) {
			    // Next link of the recent-sync chain, sent from the HTTP callbacks after
			    // synced_days has been advanced.
			    SyncDataTheDay();				
			}
			// Next link of the weekly chain for days older than 30; the extra holds the day start
			// to fetch next.
			if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_1BY1")){
				long d_time = 0;			
				d_time = intent.getLongExtra("weeknextday", 0);
				long time_today = TimeUtils.getCurrentTimeSeconds(new Date(), 0, 0, 0);
				// Stops the weekly chain when the next day is within 29 days of today's midnight
				// or lies past week_1day_time plus six days. With week start W, days W to W+6 are
				// fetched and W+7 days ends the chain. A day exactly 29 days before today also
				// ends it, because those days fall inside the recent sync's range.
				if ((d_time +29*24*60*60 >= time_today) || (d_time > week_1day_time + 6*24*60*60)){
					Log.d(TAG, "send ACTION_SYNC_DATA_7_DAY_BEFORE30_OK");
					Intent intent2 = new Intent();
		    		String action2 = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK";
		    		intent2.setAction(action2);
		    		getApplicationContext().sendBroadcast(intent2);
		    		// Clearing syncing here releases the hold that SyncData7DayBefore30 took when
		    		// it started the chain.
		    		syncing = 0;    		
				}else{
					SyncData1DayBefore301By1(d_time);
				}
				
			}			
			if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30")){
				long d_time = 0;			
				d_time = intent.getLongExtra("d_time", 0);			
				
				// Single-day fetch; it answers with the _1_DAY_BEFORE30_OK broadcast whether it
				// fetched, skipped or failed.
				SyncData1DayBefore30(d_time);
				
			}
			if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30")){
				long d_time = 0;			
				d_time = intent.getLongExtra("week1", 0);			
				SyncData7DayBefore30(d_time);			
			}
			if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SEND_CALL")){
				mApp.getBleManager().onCmdSendComplete();
			}
			
			if (action.equals("android.intent.action.PHONE_STATE")){ 
			    Log.i(TAG, "[Broadcast]" + "PHONE_STATE"); 
			    // call_toggle defaults to on, so call forwarding runs until the user turns it off;
			    // sms_toggle is read without that default.
			    Boolean value1 = PreferencesUtils.getBooleandDefaultTrue(mContext, "call_toggle");	    
			    if (value1) {
					doReceivePhone(context, intent);
				}
			    
			} 
			if (action.equalsIgnoreCase(SMS_ACTION)) {
				Boolean value2 = PreferencesUtils.getBoolean(mContext, "sms_toggle");	    
			    if (value2) {			 
			    	doReceiveSMS(context, intent);
				}
				
			}
			// Runs on each RSSI report, but only while Antilost's detection flag is on. The stored
			// distance setting picks the threshold: 0 gives -72, 1 gives -85, and anything else,
			// including the default 2, gives -98. With setting 1, a reading of -90 is below -85
			// and raises the alarm, while -80 does not.
			if (action.equalsIgnoreCase("com.bbtracker.ble.broadcast.ACTION_ANTI_LOST_RSSI")) {				
				int lost_alert_distance_v = PreferencesUtils.getInt(mContext, "anti_lost_alert_distance", 2);
				if (Antilost.AntiLostDetectFlag) {
				    int rssi_v;
					if (lost_alert_distance_v == 0) {
					    rssi_v = -72;
					} else if (lost_alert_distance_v == 1) {
					    rssi_v = -85;
					} else {
					    rssi_v = -98;
					}
				    
					if (mApp.getBleManager().antiLostGetRssi() < rssi_v) {
						antiLostAlarm();
					}
				}
				
			}
			if (action.equalsIgnoreCase("com.bbtracker.ble.broadcast.ACTION_ANTI_LOST_CONNET_FAIL")) {
				
				// A failed anti-lost connection raises the alarm at once, without any RSSI check.
				if (Antilost.AntiLostDetectFlag) {
					antiLostAlarm();
				}
				
			}
			if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")) {
				// While detection is on, a GATT disconnect schedules one debounced reconnect
				// instead of an alarm.
				if (Antilost.AntiLostDetectFlag) {
				Log.d("", "r ACTION_GATT_DISCONNECTED to reconnect for anti");
				reConnectForAntiPost();
				}
			}
		}
	}
	/** Rings, vibrates or both, as the anti-lost alert mode stored by Antilost says (0, 1, 2). */
	private void antiLostAlarm() {
		// Any mode other than 0 and 1 behaves like 2, because each test excludes only one value;
		// for example, 3 both rings and vibrates for 1200 ms.
		int mode = PreferencesUtils.getInt(mContext, "anti_lost_alert_mode", 2);
		if (mode != 1) {
			playSound();
		}
		if (mode != 0) {
			vibrator.vibrate(1200);
		}
	}

	/**
	 * Debounces disconnect events. The first one posts a reconnect 2000 ms later and sets
	 * mConnectingForAnti, and further disconnects within that window are dropped. The runnable
	 * clears the flag before calling reconnectForAnti, so a disconnect reported after it runs can
	 * schedule another attempt.
	 */
	private void reConnectForAntiPost(){
		if(!mConnectingForAnti){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mConnectingForAnti) {
						mConnectingForAnti = false;
					}
					mApp.getBleManager().reconnectForAnti();
				}
			}, 2000);
			// Setting the flag after posting is fine because the runnable runs on the same looper
			// and cannot start before this method returns.
			mConnectingForAnti = true;
		}
	}
	
	public class LocalBinder extends Binder {
		public DigiService getSystemService(){
			return DigiService.this;
		}
	}
	
	/**
	 * Loads the alarm clip once, at onCreate, into a pool of up to 5 streams on the music stream.
	 * SoundPool loads asynchronously, so a play request made before loading finishes produces no
	 * sound.
	 */
	private void InitSound()
	{
		sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0 );
		spMap = new HashMap<Integer, Integer>();
		spMap.put(1, sp.load(this, R.raw.clock, 1));
	}
		
	/**
	 * Scales playback by the current music volume as a fraction of its maximum. A current volume
	 * of 6 with a maximum of 15 plays at 0.4 on both channels, and a muted stream at 0 plays
	 * silently.
	 */
	private void playSound(){
	     AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);

	         //get the max volume of the phone audio
	         float audioMaxVolume = am.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
	         //get the current audio volume
	         float volumeCurrent = am.getStreamVolume( AudioManager.STREAM_MUSIC );
	        //adjust the soundpool play volume
	         float volumeRatio = volumeCurrent/audioMaxVolume;
	         //play sound
	         sp.play(1, //sound resource ID 
	           volumeRatio,  // put the volume value to left volume 
	           volumeRatio,  //put the volume value to right volume 
	           1,  //priority 
	           0,  //loop,0:once;-1:permanent not stop 
	           1 //playing speed:0.5~2.0
	           );  
	}
	/**
	 * True only for text that Integer.parseInt accepts: "42" and "-7" pass, while "12.5", " 12",
	 * "3000000000" (above int range) and null fail. The sync parsers use it to decide which server
	 * fields are accepted as numbers.
	 */
	public static boolean isInteger(String value) {   
	    boolean isInteger = false;   
	        try {   
	            Integer.parseInt(value);   
	            isInteger = true;   
	        } catch (NumberFormatException ex) {   
	        	isInteger = false;   
	        }   
	    return isInteger;   
	}
	/**
	 * Fetches one day of the weekly older-data chain. A day already in dbExistList is skipped by
	 * broadcasting the 1BY1 action for the following day; otherwise the day is requested, and the
	 * callback stores it and broadcasts the next day. This variant requests exactly the day's
	 * span, start to start plus 86399, so insertData also recomputes that day's goal progress,
	 * which the other before-30 methods, starting five hours earlier, do not.
	 */
	private void SyncData1DayBefore301By1(long time_start){
		Map<String, String> map = new HashMap<String, String>();
		if (isInExistList(time_start)){
			Log.d(TAG, "SyncData1DayBefore301By1 isInExitList");
			Intent intent = new Intent();
    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_1BY1";
    		intent.setAction(action);
    		long next_day_time = time_start + 24*60*60;
    		intent.putExtra("weeknextday", next_day_time);    
    		Log.d(TAG, "next_day_time = " + next_day_time);
    		getApplicationContext().sendBroadcast(intent);    		
		}
		else{
			Log.d(TAG, "SyncData1DayBefore301By1 no InExitList");
		
			IHttpRequest httprequest = new UrlConnectionRequest(
					new BaseRequestListener(new AbsResponseHandler() {

						@Override
						public void parseResult(String result) {
							int step_sum1 = 0;
							int step_sum2 = 0;
							try {
								
								// Expects a JSON array of records. A non-array body, or a record
								// missing any of the keys read below, throws JSONException, which
								// abandons the whole day and ends the weekly chain with the OK
								// broadcast.
								JSONArray jsonArray = new JSONArray(result);
								Log.d(TAG, "SyncData1DayBefore301By1 num = " + jsonArray.length());
							
							      List<MotionData> motionDatas = new ArrayList<MotionData>();
							    for (int i = 0; i < jsonArray.length(); i++) {
							    	JSONObject jo = jsonArray.getJSONObject(i);		
							    	// Only the six known motion types are stored, mapped as
							    	// Walking 0, Running 1, Swimming 2, Cycling 3, Sleep 5 and
							    	// Other 6; any other type string is dropped.
							    	if (jo.getString("motion_type").equals("Walking")
							    			|| jo.getString("motion_type").equals("Sleep")
							    			|| jo.getString("motion_type").equals("Running")
							    			|| jo.getString("motion_type").equals("Other")
							    			|| jo.getString("motion_type").equals("Swimming")
							    			|| jo.getString("motion_type").equals("Cycling")){
							    	MotionData md = new MotionData();
							    	if (jo.getString("motion_type").equals("Walking")) {
										md.setType(0);	
									}else if (jo.getString("motion_type").equals("Sleep")) {
										md.setType(5);
									}
									else if (jo.getString("motion_type").equals("Running")) {
										md.setType(1);
									}
									else if (jo.getString("motion_type").equals("Other")) {
										md.setType(6);
									}
									else if (jo.getString("motion_type").equals("Swimming")) {
										md.setType(2);
									}
									else if (jo.getString("motion_type").equals("Cycling")) {
										md.setType(3);
									}

									// A non-integer step count is stored as 0, but a non-integer
									// timestamp, calories, duration, distance, sleep_level or
									// temperature skips the record entirely.
									if (isInteger(jo.getString("steps"))) {
										md.setSteps(Integer.valueOf(jo.getString("steps")));
									}	
									else{
								    	md.setSteps(0);
									}
									if (!isInteger(jo.getString("timestamp"))) {
										continue;
									}
									md.setTimestamp(Integer.valueOf(jo.getString("timestamp")));
									if (!isInteger(jo.getString("calories"))) {
										continue;
									}
									md.setCaloris(Integer.valueOf(jo.getString("calories")));
									if (!isInteger(jo.getString("duration"))) {
										continue;
									}
									md.setDuration(Integer.valueOf(jo.getString("duration")));
									if (!isInteger(jo.getString("distance"))) {
										continue;
									}
									md.setDistance(Integer.valueOf(jo.getString("distance")));
									if (!isInteger(jo.getString("sleep_level"))) {
										continue;
									}	
									md.setSleep_v(Integer.valueOf(jo.getString("sleep_level")));
									if (!isInteger(jo.getString("temperature"))) {
										continue;
									}
									md.setTemparature(Integer.valueOf(jo.getString("temperature")));							
							    	motionDatas.add(md);
							    }
							    
							    if (isInteger(jo.getString("steps"))) {
							    step_sum1 += Integer.valueOf(jo.getString("steps"));
							    if (Integer.parseInt(jo.getString("steps"))<3){
									step_sum2 += Integer.valueOf(jo.getString("steps"));			
								}
							    }
							    }
							    
							    // An empty result still marks the day as fetched, so it is not
							    // requested again in this pass.
							    if (motionDatas.size() > 0) {
							        insertData(motionDatas, time_start, time_start+24*60*60-1, mApp.getCacheUser().getUserid());
								}
							    //record has been inserted into db
							    insertExistList(time_start);
							    Intent intent = new Intent();
					    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_1BY1";
					    		intent.setAction(action);
					    		long next_day_time = time_start + 24*60*60;
					    		intent.putExtra("weeknextday", next_day_time);
					    		
					    		Log.d(TAG, "next_day_time = " + next_day_time);
					    		getApplicationContext().sendBroadcast(intent);
							} catch (JSONException e) {
								e.printStackTrace();
								Log.d(TAG, " SyncData1DayBefore30 get data fail");
								Intent intent = new Intent();
					    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK";
					    		intent.setAction(action);		    		
					    		getApplicationContext().sendBroadcast(intent);
					    		syncing = 0;	
								
							}
						}

						@Override
						public void onFailed(int code, String result) {
							Toast.makeText(getApplicationContext(),
									"SyncData Form Server Failed",
									Toast.LENGTH_SHORT).show();
							Log.d(TAG, "2 SyncData1DayBefore30 get data fail");
							Intent intent = new Intent();
				    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK";
				    		intent.setAction(action);		    		
				    		getApplicationContext().sendBroadcast(intent);
				    		syncing = 0;
						}
					}));
			
			Log.d(TAG, "SyncData7DayBefore30 user_id=" + mApp.getCacheUser().getUserid() + " currtime=" + time_start);
			map.put("user_id", mApp.getCacheUser().getUserid());
		    // stime and etime are Unix seconds bounding one day inclusively: a start of S gives an
		    // etime of S+86399.
		    map.put("stime", String.valueOf(time_start));
		    map.put("etime", String.valueOf(86400 + time_start - 1));

		// The request is started here and its result arrives later through the handler above, so
		// this method returns before anything is stored.
		new SyncDataFromServer(httprequest,
				"https://api.sportband.example/sport/sync", map , "POST").start();
		}	
	}
	/**
	 * Day start of the week most recently fetched by SyncData7DayBefore30; the receiver's 1BY1
	 * branch stops the chain once the next day passes this value plus six days.
	 */
	private long week_1day_time = 0;
	/**
	 * Starts a weekly chain of older days at the given day start. If another sync holds syncing,
	 * it answers OK at once and fetches nothing. Otherwise it takes syncing and either skips an
	 * already fetched first day or requests it. The chain then continues through the 1BY1
	 * broadcast and releases syncing only when it ends.
	 */
	private void SyncData7DayBefore30(long week1d_time_start){
		Map<String, String> map = new HashMap<String, String>();
		if (syncing == 1){
			Log.d(TAG, "syncing ==1 send ACTION_SYNC_DATA_7_DAY_BEFORE30_OK");
			Intent intent2 = new Intent();
    		String action2 = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK";
    		intent2.setAction(action2);		    		
    		getApplicationContext().sendBroadcast(intent2); 			
		}
		else{
			syncing = 1;
			// When the first day is already fetched, week_1day_time keeps its earlier value, so
			// the receiver's seven-day limit is measured from that earlier start.
			if (isInExistList(week1d_time_start)){
				Intent intent = new Intent();
	    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_1BY1";
	    		intent.setAction(action);
	    		long next_day_time = week1d_time_start + 24*60*60;
	    		intent.putExtra("weeknextday", next_day_time);
	    		Log.d(TAG, "next_day_time = " + next_day_time);
	    		getApplicationContext().sendBroadcast(intent);
	    		Log.d(TAG, "SyncData7DayBefore30 isInExitList");
			}
			else{
				//it will sync 7 days before30
				week_1day_time = week1d_time_start;
			Log.d(TAG, "SyncData7DayBefore30");
			IHttpRequest httprequest = new UrlConnectionRequest(
					new BaseRequestListener(new AbsResponseHandler() {

						@Override
						public void parseResult(String result) {
							int step_sum1 = 0;
							int step_sum2 = 0;
							try {
								
								JSONArray jsonArray = new JSONArray(result);
								Log.d(TAG, "SyncData1DayBefore30 num = " + jsonArray.length());
							
							      List<MotionData> motionDatas = new ArrayList<MotionData>();
							    for (int i = 0; i < jsonArray.length(); i++) {
							    	JSONObject jo = jsonArray.getJSONObject(i);		
							    	if (jo.getString("motion_type").equals("Walking")
							    			|| jo.getString("motion_type").equals("Sleep")
							    			|| jo.getString("motion_type").equals("Running")
							    			|| jo.getString("motion_type").equals("Other")
							    			|| jo.getString("motion_type").equals("Cycling")
							    			|| jo.getString("motion_type").equals("Swimming")){
							    	MotionData md = new MotionData();
							    	if (jo.getString("motion_type").equals("Walking")) {
										md.setType(0);	
									}else if (jo.getString("motion_type").equals("Sleep")) {
										md.setType(5);
									}
									else if (jo.getString("motion_type").equals("Running")) {
										md.setType(1);
									}
									else if (jo.getString("motion_type").equals("Other")) {
										md.setType(6);
									}
									else if (jo.getString("motion_type").equals("Cycling")) {
										md.setType(3);
									}
									else if (jo.getString("motion_type").equals("Swimming")) {
										md.setType(2);
									}
									
									if (isInteger(jo.getString("steps"))) {
										md.setSteps(Integer.valueOf(jo.getString("steps")));
									}	
									else{
								    	md.setSteps(0);
									}
									if (!isInteger(jo.getString("timestamp"))) {
										continue;
									}
									md.setTimestamp(Integer.valueOf(jo.getString("timestamp")));
									if (!isInteger(jo.getString("calories"))) {
										continue;
									}
									md.setCaloris(Integer.valueOf(jo.getString("calories")));
									if (!isInteger(jo.getString("duration"))) {
										continue;
									}
									md.setDuration(Integer.valueOf(jo.getString("duration")));
									if (!isInteger(jo.getString("distance"))) {
										continue;
									}
									md.setDistance(Integer.valueOf(jo.getString("distance")));
									if (!isInteger(jo.getString("sleep_level"))) {
										continue;
									}	
									md.setSleep_v(Integer.valueOf(jo.getString("sleep_level")));
									if (!isInteger(jo.getString("temperature"))) {
										continue;
									}
									md.setTemparature(Integer.valueOf(jo.getString("temperature")));							
							    	motionDatas.add(md);
							    }
							    
							    if (isInteger(jo.getString("steps"))) {
							    step_sum1 += Integer.valueOf(jo.getString("steps"));
							    if (Integer.parseInt(jo.getString("steps"))<3){
									step_sum2 += Integer.valueOf(jo.getString("steps"));			
								}
							    }
							    }
							    
							    if (motionDatas.size() > 0) {
							        // The window passed to insertData starts 18000 seconds (five
							        // hours) before the day start, matching the request's stime.
							        // Its span is therefore 104399 rather than 86399 seconds, so
							        // insertData does not recompute goal progress for these days.
							        insertData(motionDatas, week1d_time_start-60*60*5, week1d_time_start+24*60*60-1, mApp.getCacheUser().getUserid());
								}
							    //record has been inserted into db
							    insertExistList(week1d_time_start);
							    Intent intent = new Intent();
					    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_1BY1";
					    		intent.setAction(action);
					    		long next_day_time = week1d_time_start + 24*60*60;
					    		intent.putExtra("weeknextday", next_day_time);
					    		
					    		Log.d(TAG, "next_day_time = " + next_day_time);
					    		getApplicationContext().sendBroadcast(intent);
							} catch (JSONException e) {
								e.printStackTrace();
								Log.d(TAG, " SyncData1DayBefore30 get data fail");
								Intent intent = new Intent();
					    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK";
					    		intent.setAction(action);		    		
					    		getApplicationContext().sendBroadcast(intent);
					    		syncing = 0;	
								
							}
						}

						@Override
						public void onFailed(int code, String result) {
							Toast.makeText(getApplicationContext(),
									"SyncData Form Server Failed",
									Toast.LENGTH_SHORT).show();
							Log.d(TAG, "2 SyncData1DayBefore30 get data fail");
							Intent intent = new Intent();
				    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK";
				    		intent.setAction(action);		    		
				    		getApplicationContext().sendBroadcast(intent);
				    		syncing = 0;
						}
					}));
			
			Log.d(TAG, "SyncData7DayBefore30 user_id=" + mApp.getCacheUser().getUserid() + " currtime=" + week1d_time_start);
			map.put("user_id", mApp.getCacheUser().getUserid());
		    // stime is five hours before the day start and etime is the day's last second, so each
		    // request spans 104400 seconds. Requests for adjacent days overlap by those five
		    // hours, and insertData's duplicate check keeps the overlapping records from being
		    // stored twice.
		    map.put("stime", String.valueOf(week1d_time_start-60*60*5));
		    map.put("etime", String.valueOf(86400 + week1d_time_start - 1));
		    new SyncDataFromServer(httprequest,
					"https://api.sportband.example/sport/sync", map , "POST").start();
			}
	    }
	}
	/**
	 * Fetches a single older day. The fetched-days check comes before the syncing check, so an
	 * already fetched day is answered OK even while another sync runs. Every outcome (skipped,
	 * busy, stored or failed) ends with the _1_DAY_BEFORE30_OK broadcast, so a listener learns
	 * only that the request is finished.
	 */
	private void SyncData1DayBefore30(long d_time_start){
		Map<String, String> map = new HashMap<String, String>();
		if (isInExistList(d_time_start)){
			Log.d(TAG, "SyncData1DayBefore30 isInExitList");
			Intent intent2 = new Intent();
    		String action2 = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30_OK";
    		intent2.setAction(action2);		    		
    		getApplicationContext().sendBroadcast(intent2);   			
		}
		else{
			Log.d(TAG, "SyncData1DayBefore30 no InExitList");
		if (syncing == 1){
			Log.d(TAG, "syncing ==1 send ACTION_SYNC_DATA_1_DAY_BEFORE30_OK");
			Intent intent2 = new Intent();
    		String action2 = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30_OK";
    		intent2.setAction(action2);		    		
    		getApplicationContext().sendBroadcast(intent2); 			
		}
		else{
			syncing = 1;
		Log.d(TAG, "SyncData1DayBefore30");
		IHttpRequest httprequest = new UrlConnectionRequest(
				new BaseRequestListener(new AbsResponseHandler() {

					@Override
					public void parseResult(String result) {
						int step_sum1 = 0;
						int step_sum2 = 0;
						try {
							
							JSONArray jsonArray = new JSONArray(result);
							Log.d(TAG, "SyncData1DayBefore30 num = " + jsonArray.length());
						
						      List<MotionData> motionDatas = new ArrayList<MotionData>();
						    for (int i = 0; i < jsonArray.length(); i++) {
						    	JSONObject jo = jsonArray.getJSONObject(i);		
						    	if (jo.getString("motion_type").equals("Walking")
						    			|| jo.getString("motion_type").equals("Sleep")
						    			|| jo.getString("motion_type").equals("Running")
						    			|| jo.getString("motion_type").equals("Other")
						    			|| jo.getString("motion_type").equals("Cycling")
						    			|| jo.getString("motion_type").equals("Swimming")){
						    	MotionData md = new MotionData();
						    	if (jo.getString("motion_type").equals("Walking")) {
									md.setType(0);	
								}else if (jo.getString("motion_type").equals("Sleep")) {
									md.setType(5);
								}
								else if (jo.getString("motion_type").equals("Running")) {
									md.setType(1);
								}
								else if (jo.getString("motion_type").equals("Other")) {
									md.setType(6);
								}
								else if (jo.getString("motion_type").equals("Cycling")) {
									md.setType(3);
								}
								else if (jo.getString("motion_type").equals("Swimming")) {
									md.setType(2);
								}
								
								if (isInteger(jo.getString("steps"))) {
									md.setSteps(Integer.valueOf(jo.getString("steps")));
								}	
								else{
							    	md.setSteps(0);
								}
								if (!isInteger(jo.getString("timestamp"))) {
									continue;	
								}
								md.setTimestamp(Integer.valueOf(jo.getString("timestamp")));
								if (!isInteger(jo.getString("calories"))) {
									continue;
								}
								md.setCaloris(Integer.valueOf(jo.getString("calories")));
								if (!isInteger(jo.getString("duration"))) {
									continue;
								}
								md.setDuration(Integer.valueOf(jo.getString("duration")));
								if (!isInteger(jo.getString("distance"))) {
									continue;
								}
								md.setDistance(Integer.valueOf(jo.getString("distance")));
								if (!isInteger(jo.getString("sleep_level"))) {
									continue;
								}	
								md.setSleep_v(Integer.valueOf(jo.getString("sleep_level")));
								if (!isInteger(jo.getString("temperature"))) {
									continue;
								}
								md.setTemparature(Integer.valueOf(jo.getString("temperature")));							
						    	motionDatas.add(md);
						    }
						    
						    if (isInteger(jo.getString("steps"))) {
						    step_sum1 += Integer.valueOf(jo.getString("steps"));
						    if (Integer.parseInt(jo.getString("steps"))<3){
								step_sum2 += Integer.valueOf(jo.getString("steps"));			
							}
						    }
						    }
						    
						    if (motionDatas.size() > 0) {
						        insertData(motionDatas, d_time_start-60*60*5, d_time_start+24*60*60-1, mApp.getCacheUser().getUserid());
							}
						    Intent intent2 = new Intent();
				    		String action2 = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30_OK";
				    		// syncing is released before the OK broadcast, and the day is marked
				    		// fetched only after a successful parse, so a failed day stays
				    		// eligible for a retry.
				    		syncing = 0;
				    		intent2.setAction(action2);		    		
				    		getApplicationContext().sendBroadcast(intent2);
				    		insertExistList(d_time_start);
						} catch (JSONException e) {
							e.printStackTrace();
							Log.d(TAG, " SyncData1DayBefore30 get data fail");
							Intent intent = new Intent();
				    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30_OK";
				    		intent.setAction(action);		    		
				    		getApplicationContext().sendBroadcast(intent);
				    		syncing = 0;	
							
						}
					}

					@Override
					public void onFailed(int code, String result) {
						Toast.makeText(getApplicationContext(),
								"SyncData Form Server Failed",
								Toast.LENGTH_SHORT).show();
						Log.d(TAG, "2 SyncData1DayBefore30 get data fail");
						Intent intent = new Intent();
			    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30_OK";
			    		intent.setAction(action);		    		
			    		getApplicationContext().sendBroadcast(intent);
			    		syncing = 0;
					}
				}));
		
		Log.d(TAG, "SyncData1DayBefore30 user_id=" + mApp.getCacheUser().getUserid() + " currtime=" + d_time_start);
		map.put("user_id", mApp.getCacheUser().getUserid());
	    map.put("stime", String.valueOf(d_time_start-60*60*5));
	    map.put("etime", String.valueOf(86400 + d_time_start - 1));

	new SyncDataFromServer(httprequest,
			"https://api.sportband.example/sport/sync", map , "POST").start();
		}
	    }
	}
	/**
	 * Stores fetched records the database does not already hold for the window and, when the
	 * window is exactly one local day, recomputes that day's goal progress. A record counts as
	 * already held when a stored row for this user within [time, time_end] has the same type,
	 * timestamp and steps; other fields are not compared.
	 */
	private void insertData(List<MotionData> motionDatas, long time, long time_end, String userid) {
		List<MotionData> motionDatas_insert = new ArrayList<MotionData>();
        List<MotionData> motionDatas_db = DiDBFunctions.getAllMotionDatas(mContext, time, time_end, userid);            

        boolean OneDay = false;
        int stepCounter=0;
        int cycling_calories=0;
        int swimming_calories=0;

        // OneDay needs both an 86399-second span and a start on midnight as TimeUtils computes it.
        // A window from midnight to midnight plus 86399 qualifies, while the before-30 windows
        // that begin five hours early never do.
        if (time_end-time==86399){
            long startTime = TimeUtils.getCurrentTimeSeconds(new Date(1000*time), 0, 0, 0);     
            if (time == startTime) {
                OneDay = true;
            }
        }

        int i,j;
        for (i = 0; i < motionDatas.size(); i++){
            boolean data_is_saved = false;
            for (j = 0; j < motionDatas_db.size(); j++){
                if (motionDatas_db.get(j).getType() == motionDatas.get(i).getType()
                        &&  motionDatas_db.get(j).getTimestamp() == motionDatas.get(i).getTimestamp()
                        && (motionDatas_db.get(j).getSteps() == motionDatas.get(i).getSteps())){
                    data_is_saved = true;
                    break;
                }
            }

            if (!data_is_saved){
                motionDatas_insert.add(motionDatas.get(i));
                // New walking or running records add their steps only when a record has fewer than
                // 1000. New cycling and swimming records add their calories regardless of steps.
                if (OneDay){
                    if (motionDatas.get(i).getType()==0 || motionDatas.get(i).getType()==1){
                        if (motionDatas.get(i).getSteps()<1000){
                            stepCounter += motionDatas.get(i).getSteps();
                        }
                    } else if (motionDatas.get(i).getType()==3) {
                        cycling_calories += motionDatas.get(i).getCaloris();
                    } else if (motionDatas.get(i).getType()==2) {
                        swimming_calories += motionDatas.get(i).getCaloris();
                    }
                }
            }
        }

        if (OneDay){
            for (j = 0; j < motionDatas_db.size(); j++){
                // Stored rows count only for types below 5 with under 1000 steps, so a stored
                // cycling or swimming row with 1000 or more steps adds no calories. A row with the
                // same type and timestamp as the row just before it is skipped as a repeat, which
                // only catches repeats that sit next to each other in the order getAllMotionDatas
                // returns.
                if (motionDatas_db.get(j).getType() < 5){
                    if (motionDatas_db.get(j).getSteps()<1000){   //valide step
                        if ( j>0 && motionDatas_db.get(j-1).getType() == motionDatas_db.get(j).getType() 
                            && motionDatas_db.get(j-1).getTimestamp() == motionDatas_db.get(j).getTimestamp()){
                            continue;  //repeat data
                        }
                        if (motionDatas_db.get(j).getType() == 0 || motionDatas_db.get(j).getType() == 1) {
                            stepCounter += motionDatas_db.get(j).getSteps();   //step
                        } else if (motionDatas_db.get(j).getType()==3) {  //cycling
                            cycling_calories += motionDatas_db.get(j).getCaloris();
                        } else if (motionDatas_db.get(j).getType()==2) {  //swiming
                            swimming_calories += motionDatas_db.get(j).getCaloris();
                        }
                    }
                }
            }

            GoalsProgress progress = new GoalsProgress();
            progress.goals = DiDBFunctions.getPointGoals(this, mApp.getCacheUser().getUserid());
            progress.mType = 0;
            
            // Integer arithmetic: 5000 steps, 600 cycling calories and 120 swimming calories give
            // (5000 + 100 + 20) / 10 = 512.
            progress.progress = (stepCounter + cycling_calories/6 + swimming_calories/6 )/10;
            Log.d(TAG, "progress.progress="+progress.progress);
            // Progress dates are stored in milliseconds, while the window is in seconds.
            progress.date = time*1000;
            
            DiDBFunctions.insertOrFixProgress(mContext, progress, mApp.getCacheUser().getUserid());
        }
        Log.d(TAG, "motionDatas_insert.size="+motionDatas_insert.size());
        if (motionDatas_insert.size() > 0) {
            // Fields the parsers never set, such as elev, ascent, descent and met, are written
            // with whatever MotionData holds for them. All rows go in a single bulkInsert.
            ContentValues[] values = new ContentValues[motionDatas_insert.size()];
            for (i = 0; i < motionDatas_insert.size(); i++) {
                MotionData md = motionDatas_insert.get(i);
                ContentValues cv = new ContentValues();
                cv.put("m_type", Integer.valueOf(md.getType()));
                cv.put("m_duration", Long.valueOf(md.getDuration()));
                cv.put("m_timestamp", Long.valueOf(md.getTimestamp()));
                cv.put("m_steps", Integer.valueOf(md.getSteps()));
                cv.put("m_distance", Integer.valueOf(md.getDistance()));
                cv.put("m_elev", Integer.valueOf(md.getElev()));
                cv.put("m_caloris", Integer.valueOf(md.getCaloris()));
                cv.put("m_ascent", Integer.valueOf(md.getAscent()));
                cv.put("m_descent", Integer.valueOf(md.getDescent()));
                cv.put("m_met", Integer.valueOf(md.getMet()));
                cv.put("m_sleep_level", Integer.valueOf(md.getSleep_v()));
                cv.put("m_temparature", Integer.valueOf(md.getTemparature()));
                cv.put("userid", userid);
                // records from the server are already uploaded
                cv.put("uploaded", Integer.valueOf(1));
                values[i] = cv;
            }
            mContext.getContentResolver().bulkInsert(DbComm.MOTION_TABLE.CONTENT_URI, values);
        }
	}
	/**
	 * Days already handled in the current recent-sync pass, with 0 being today. Each link fetches
	 * start_time_today minus synced_days days, and the pass ends when the count reaches 30.
	 */
	private int synced_days = 0;
	/**
	 * One link of the recent 30-day sync: it totals the local rows for the current day, then asks
	 * the daySport endpoint for the server's totals. If the server's stepsTotal differs from the
	 * local sum, SyncMotionData downloads that day's records. Otherwise the local progress is
	 * refreshed and the next day is requested by broadcast. Either way, synced_days advances
	 * exactly once per day.
	 */
	private boolean SyncDataTheDay(){
		Map<String, String> map = new HashMap<String, String>();
		final String userid = mApp.getCacheUser().getUserid();
		// With synced_days at 3, this targets the day starting 3 × 86400 seconds before today's
		// midnight; start_time_today must already have been set by SyncDataFromServer.
		long start_time_curr = start_time_today - synced_days*24*60*60;
		List<MotionData> motionDatas_db = DiDBFunctions.getAllMotionDatas(mContext, start_time_curr, start_time_curr + 86400-1, mApp.getCacheUser().getUserid());						
		// These totals are fields because the asynchronous callback below reads them. The chain
		// sends the next day's broadcast only from inside a callback, so they are not overwritten
		// before the response arrives.
		steps_db = 0;
		calories_db = 0;
		steps_valid = 0;
		cycling_cal = 0;
		for (int i = 0; i < motionDatas_db.size(); i++) {							
				if (motionDatas_db.get(i).getType() == 5) {
					continue;
				}
				// steps_db and calories_db include every non-sleep row, repeats included, because
				// steps_db is compared with the server's stepsTotal; steps_valid and cycling_cal
				// use the filtered rows and feed progress.
				steps_db += motionDatas_db.get(i).getSteps();
				calories_db += motionDatas_db.get(i).getCaloris();	
				
				// skip a repeated walk/run record with fewer than 1000 steps
				if ((motionDatas_db.get(i).getSteps() < 1000) && (motionDatas_db.get(i).getType() < 5)
					  && (i > 0 ) && (motionDatas_db.get(i-1).getType() == motionDatas_db.get(i).getType())
					  && (motionDatas_db.get(i-1).getTimestamp() == motionDatas_db.get(i).getTimestamp())) {
					continue;
				}

				if (motionDatas_db.get(i).getType() == 0
					|| motionDatas_db.get(i).getType() == 1){
					steps_valid += motionDatas_db.get(i).getSteps();
				}
				else if (motionDatas_db.get(i).getType() == 3){  //Cycling
					cycling_cal += motionDatas_db.get(i).getCaloris();
				}			
		}
			IHttpRequest httprequest = new UrlConnectionRequest(new BaseRequestListener(new AbsResponseHandler(){
				@Override
				public void parseResult(String result) {
					boolean OneDay = false;
					boolean file_flag = true;
					// A null body or one under 5 characters is treated as no data for the day. The
					// day is passed over without touching progress, and the chain moves on or
					// finishes.
					if (result == null){
					   file_flag = false;
					}else if (result.length()<5){
					   file_flag = false;
					}
					if (!file_flag){
						synced_days++;
						// The literal 30 here and SYNC_DAYS in SyncMotionData both bound the pass,
						// and they must stay equal for both paths to stop at the same day.
						if (synced_days < 30) {
							Intent intent = new Intent();
				    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_NEXT_DAY";
				    		intent.setAction(action);
				    		mContext.sendBroadcast(intent);
						}
						else{
							// Finishing a pass records lasttime for the 5-hour throttle, releases
							// syncing, uploads unsent local records, prunes old data and forgets
							// the fetched-days list.
							Date date = new Date();
							Calendar ca = Calendar.getInstance();		
							ca.setTime(date);					
							lasttime = ca.getTime().getTime() / 1000;
							syncing = 0;
							Log.d(TAG, "0 get data end lasttime = " + lasttime);
							upLoadSportData();
							DiDBFunctions.deleteEarlyData(mContext);
							dbExistList.clear();
						}
						Log.d(TAG, " result.length()<5 ");
						return;
					}
					try {	
						JSONObject json = new JSONObject(result);
						    // When either total is not an integer, the comparison is skipped and
						    // the day is treated as matching. When the step totals differ,
						    // SyncMotionData takes over and advances synced_days itself.
						    if (isInteger(json.getString("stepsTotal")) && isInteger(json.getString("caloriesTotal"))) {
						    	Log.d(TAG, "days = " + synced_days + " steps_db = " + steps_db + " stepsTotal = " + Integer.valueOf(json.getString("stepsTotal")));
						    	if (steps_db != Integer.valueOf(json.getString("stepsTotal")))
								{						   
							    	SyncMotionData();
						            return;
								}
						    }
								Date d = new Date((start_time_today - synced_days*24*60*60)*1000);
								// Progress is rewritten only when the computed day start lands
								// exactly on midnight as TimeUtils computes it for that date.
								if ((start_time_today - synced_days*24*60*60) == TimeUtils.getCurrentTimeSeconds(d, 0, 0, 0)) {
									OneDay = true;
								}
								if (OneDay) {			
									GoalsProgress progress = new GoalsProgress();
									progress.goals = DiDBFunctions.getPointGoals(mContext, mApp.getCacheUser().getUserid());
									progress.mType = 0;
									
									// Unlike insertData, this formula adds no swimming calories:
									// 8000 valid steps and 300 cycling calories give (8000 + 50) /
									// 10 = 805.
									progress.progress = (steps_valid + cycling_cal/6)/10;
									Log.d(TAG, "progress.progress 2="+progress.progress);
									progress.date = (start_time_today - synced_days*24*60*60)*1000;
									
									DiDBFunctions.insertOrFixProgress(mContext, progress, mApp.getCacheUser().getUserid());
								}
								
								synced_days++;
								if (synced_days < 30) {
									Intent intent = new Intent();
						    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_NEXT_DAY";
						    		intent.setAction(action);
						    		mContext.sendBroadcast(intent);
						    		if (isInteger(json.getString("stepsTotal")) && isInteger(json.getString("caloriesTotal"))) {
						    			Log.d(TAG, "synced_days=" + synced_days + "steps_db=" + steps_db + " calores_db= " + calories_db + " step=" + Integer.valueOf(json.getString("stepsTotal")) + " cal =" + Integer.valueOf(json.getString("caloriesTotal")));
						    		}
						    		else{
						    			Log.d(TAG, "synced_days=" + synced_days + "steps_db=" + steps_db + " calores_db= " + calories_db);
						    		}
								}
								else{
									Date date = new Date();
									Calendar ca = Calendar.getInstance();		
									ca.setTime(date);					
									lasttime = ca.getTime().getTime() / 1000;
									syncing = 0;
									Log.d(TAG, " get data end lasttime = " + lasttime);
									upLoadSportData();
									DiDBFunctions.deleteEarlyData(mContext);
									dbExistList.clear();
								}
						} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, " get data fail");
						syncing = 0;
					}			
				}
				@Override
				public void onFailed(int code, String result) {	
					{
						Log.d(TAG, " get data onFailed");
						syncing = 0;
					}
				}
				
			}));
			Log.d(TAG, "userid = " + userid + " starttime=" + String.valueOf(start_time_curr) + " stoptime=" + String.valueOf(86400 + start_time_curr-1));
		    map.put("user_id", userid);
		    map.put("stime", String.valueOf(start_time_curr));
		    map.put("etime", String.valueOf(86400 + start_time_curr-1));
		new SyncDataFromServer(httprequest,
				"https://api.sportband.example/v2/sport/daySport", map , "POST").start();
		return false;	
	}
	/**
	 * Time, in seconds, when the last recent-sync pass finished; SyncDataFromServer refuses to
	 * start again within 5 hours of it.
	 */
	private long lasttime = 0;
	/**
	 * Time, in seconds, when a pass was last started; it lets a new pass override a syncing flag
	 * that has been held for 5 hours.
	 */
	private long lasttime_request = 0;
	/**
	 * User of the last started pass; a different cached user resets both times so the new user
	 * syncs at once.
	 */
	private String userid_pre = null;
	private final int SYNC_DAYS = 30;
	/**
	 * 1 while a sync chain holds the service, 0 otherwise. It is set by SyncDataFromServer,
	 * SyncData7DayBefore30 and SyncData1DayBefore30, and it is cleared when a chain ends or fails,
	 * and by SyncTimeOut.
	 */
	private int syncing = 0;
	/**
	 * Clears syncing as soon as it fires, even if a chain is still running at that moment.
	 */
	class SyncTimeOut implements Runnable{
		public void run(){
			if (syncing != 0){
				Log.d(TAG, "SyncTimeOut");
				syncing = 0;
			}
		}
	}	
	/**
	 * Each call creates a handler on the main looper and posts a new 900000 ms (15-minute)
	 * timeout. Earlier timeouts are not cancelled, so the first one to fire clears syncing.
	 */
	public void startSyncTimeoutCheck() {
		Log.d(TAG, "startSyncTimeoutCheck ");
		Handler mHandler = new Handler(mContext.getMainLooper());
		mHandler.postDelayed(new SyncTimeOut(), 900000);
	}
	/**
	 * Gatekeeper for the recent sync: it fixes today's midnight and resets the throttle when the
	 * cached user has changed. It then returns without syncing if the last finished pass was under
	 * 5 hours (18000 s) ago, or if a pass is marked running and was started under 5 hours ago. A
	 * pass finished at 10:00 blocks a trigger at 14:00 but not one at 15:30. A new pass resets
	 * synced_days to 0 and fetches today first.
	 */
	private void SyncDataFromServer(){
		Date date = new Date();
		Calendar ca = Calendar.getInstance();		
		ca.setTime(date);					
		long time = ca.getTime().getTime() / 1000;
		
		start_time_today = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0);
		
		if (userid_pre == null){
			lasttime = 0;
			lasttime_request = 0;
		} else if (!mApp.getCacheUser().getUserid().equals(userid_pre)) {
			lasttime = 0;	
			lasttime_request = 0;
		}
		Log.d(TAG, "userid=" + mApp.getCacheUser().getUserid() + "preid=" + userid_pre);
		
		if (time - lasttime < 5*60*60){
			Log.d(TAG, "time = " + time + " lasttime =" + lasttime + " syncing=" + syncing + "lasttime_request = " + lasttime_request);
			return;
		}	
		if (syncing == 1){
			if (time - lasttime_request < 5*60*60){
				return;
			}	
		}
		lasttime_request = time;
		
		syncing = 1;
		userid_pre = mApp.getCacheUser().getUserid();
		synced_days = 0;
		SyncDataTheDay();

		return;
	}
	/**
	 * Downloads the detailed records for the day SyncDataTheDay found out of step and stores them
	 * through insertData. The window is the exact day, so insertData also recomputes that day's
	 * progress. It then advances synced_days and either broadcasts the next day or finishes the
	 * pass the same way SyncDataTheDay does.
	 */
	private void SyncMotionData(){
		Map<String, String> map = new HashMap<String, String>();
		long currtime = start_time_today - synced_days*24*60*60;
		
		String userid = mApp.getCacheUser().getUserid();
		IHttpRequest httprequest = new UrlConnectionRequest(
				new BaseRequestListener(new AbsResponseHandler() {
						

					@Override
					public void parseResult(String result) {
						int step_sum1 = 0;
						int step_sum2 = 0;
						try {
							
							JSONArray jsonArray = new JSONArray(result);
							Log.d(TAG, "num = " + jsonArray.length());
						
						      List<MotionData> motionDatas = new ArrayList<MotionData>();
						    for (int i = 0; i < jsonArray.length(); i++) {
						    	JSONObject jo = jsonArray.getJSONObject(i);		
						    	if (jo.getString("motion_type").equals("Walking")
						    			|| jo.getString("motion_type").equals("Sleep")
						    			|| jo.getString("motion_type").equals("Running")
						    			|| jo.getString("motion_type").equals("Other")
						    			|| jo.getString("motion_type").equals("Cycling")
						    			|| jo.getString("motion_type").equals("Swimming")){
						    	MotionData md = new MotionData();
						    	if (jo.getString("motion_type").equals("Walking")) {
									md.setType(0);	
								}else if (jo.getString("motion_type").equals("Sleep")) {
									md.setType(5);
								}
								else if (jo.getString("motion_type").equals("Running")) {
									md.setType(1);
								}
								else if (jo.getString("motion_type").equals("Other")) {
									md.setType(6);
								}
								else if (jo.getString("motion_type").equals("Cycling")) {
									md.setType(3);
								}
								else if (jo.getString("motion_type").equals("Swimming")) {
									md.setType(2);
								}
								
								if (isInteger(jo.getString("steps"))) {
									md.setSteps(Integer.valueOf(jo.getString("steps")));
								}	
								else{
							    	md.setSteps(0);
								}
								if (!isInteger(jo.getString("timestamp"))) {
									continue;
								}
								md.setTimestamp(Integer.valueOf(jo.getString("timestamp")));
								if (!isInteger(jo.getString("calories"))) {
									continue;
								}
								md.setCaloris(Integer.valueOf(jo.getString("calories")));
								if (!isInteger(jo.getString("duration"))) {
									continue;
								}
								md.setDuration(Integer.valueOf(jo.getString("duration")));
								if (!isInteger(jo.getString("distance"))) {
									continue;
								}
								md.setDistance(Integer.valueOf(jo.getString("distance")));
								if (!isInteger(jo.getString("sleep_level"))) {
									continue;
								}	
								md.setSleep_v(Integer.valueOf(jo.getString("sleep_level")));
								if (!isInteger(jo.getString("temperature"))) {
									continue;
								}
								md.setTemparature(Integer.valueOf(jo.getString("temperature")));							
						    	motionDatas.add(md);
						    }
						    
						    if (isInteger(jo.getString("steps"))) {
						    step_sum1 += Integer.valueOf(jo.getString("steps"));
						    if (Integer.parseInt(jo.getString("steps"))<3){
								step_sum2 += Integer.valueOf(jo.getString("steps"));			
							}
						    }
						    }
						    
						    if (motionDatas.size() > 0) {
						        insertData(motionDatas, start_time_today - synced_days*24*60*60, 
									start_time_today - synced_days*24*60*60 + 86400-1, mApp.getCacheUser().getUserid());
							}
						    synced_days++;
					    	if (synced_days < SYNC_DAYS) {
					    		// syncing is set again on each link, so a SyncTimeOut that fired
					    		// mid-pass is overridden by the next completed day.
					    		syncing = 1;
								Intent intent = new Intent();
					    		String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_NEXT_DAY";
					    		intent.setAction(action);
					    		mContext.sendBroadcast(intent);
					    		return;
								}
							else{
								Date date = new Date();
								Calendar ca = Calendar.getInstance();		
								ca.setTime(date);					
								lasttime = ca.getTime().getTime() / 1000;
								
								syncing = 0;
								Log.d(TAG, "2 get data end lasttime = " + lasttime);
								upLoadSportData();
								DiDBFunctions.deleteEarlyData(mContext);
								dbExistList.clear();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.d(TAG, " get data fail");
							syncing = 0;
					}
				}
			@Override
				public void onFailed(int code, String result) {
				// On HTTP failure the pass stops here, with syncing cleared and no next-day
				// broadcast.
				syncing = 0;
					Toast.makeText(getApplicationContext(),
							"Data failed to get",
							Toast.LENGTH_SHORT).show();

				}
			}));
		Log.d(TAG, "user_id=" + userid + " currtime=" + currtime);
		map.put("user_id", userid);
	    map.put("stime", String.valueOf(currtime));
	    map.put("etime", String.valueOf(86400 + currtime-1));
	    new SyncDataFromServer(httprequest,
				"https://api.sportband.example/sport/sync", map , "POST").start();
		
	}

	/**
	 * Totals for the day SyncDataTheDay is checking, reset on each call. steps_db and calories_db
	 * cover all non-sleep rows. steps_valid and cycling_cal skip a row of type below 5 with under
	 * 1000 steps when it repeats the type and timestamp of the row before it.
	 */
	private int steps_db=0;
	private int calories_db=0;
	private int steps_valid=0;
	private int cycling_cal=0;

			
	/**
	 * Sends every local row getSyncMotionData returns for the cached user to the upload endpoint
	 * as one JSON array, using the same field names the download parsers read, along with locale,
	 * device and today's step count. Only a successful response marks those rows through
	 * updateDataStatus; a failure leaves them for the next pass. A missing user, an empty user id
	 * or an empty row list sends nothing.
	 */
	private void upLoadSportData() {	
			

			// The locale is sent as language_country, for example en_US, and the device string
			// joins manufacturer, device and model with underscores.
			String national = getResources().getConfiguration().locale.getLanguage() 
			             + "_" +  getResources().getConfiguration().locale.getCountry();
			String phonetype = Build.MANUFACTURER + "_" + Build.DEVICE + "_" + Build.MODEL;
			 int numSteps = DiDBFunctions.getPointSteps(mContext, mApp.getCacheUser().getUserid());
			final  UserProfile cacheuser = mApp.getCacheUser();
			if (cacheuser == null) {
				return;
			}
			String userid = mApp.getCacheUser().getUserid();
			if (userid == null || userid.length()==0) {
				return;
			}	

			final List<MotionData> datas = DiDBFunctions.getSyncMotionData(mContext, userid);
			if (datas!=null) {	
					Log.d(TAG, "upLoadSportData size = " + datas.size());
			} else{
					Log.d(TAG, "upLoadSportData datas =null ");
			}
			if (datas == null || datas.size()==0) {
				return;
			}
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < datas.size(); i++) {
				JSONObject json1 = new JSONObject();
				MotionData md = datas.get(i);
				try {
					// The motion type is sent as the text ContextUtils returns for it. A
					// JSONException on any row abandons the whole upload, so no rows are marked.
					String typestr = ContextUtils.getTextByMotionType(md.getType());
					json1.put("motion_type", typestr);
					json1.put("timestamp", md.getTimestamp());
					json1.put("duration", md.getDuration());
					json1.put("steps", md.getSteps());
					json1.put("distance", md.getDistance());
					json1.put("elev", md.getElev());
					json1.put("calories", md.getCaloris());
					json1.put("ascent", md.getAscent());
					json1.put("descent", md.getDescent());
					json1.put("met", md.getMet());
					json1.put("sleep_level", md.getSleep_v());
					json1.put("temperature", md.getTemparature());				
					jsonArray.put(i, json1);
					
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			}
			IHttpRequest httprequest = new UrlConnectionRequest(
				new BaseRequestListener(new AbsResponseHandler() {

					@Override
					public void parseResult(String result) {
						// Marks exactly the list captured before the request, so rows added while
						// the upload is in flight stay unsent.
						DiDBFunctions.updateDataStatus(mContext, datas);					
					}

					@Override
					public void onFailed(int code, String result) {
						Log.d(TAG, "upLoadSportData onFailed ");
					}
				}));
				Map<String, String> map = new HashMap<String, String>();
				map.put("user_id", mApp.getCacheUser().getUserid());				
				map.put("rawdata", jsonArray.toString());
				map.put("from_nation", national);
				map.put("phone_model", phonetype);
				map.put("today_steps", String.valueOf(numSteps));
				map.put("command", "1");
				new SyncHttpRequest(httprequest,
						"https://api.sportband.example/sport/upload", map , "POST").start();
	}
}
