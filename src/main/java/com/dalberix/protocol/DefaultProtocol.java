/*
 * Turns packets from a connected device into stored motion records and mirrored device settings.
 * Data packets are buffered in datas in arrival order; on completion each buffered record is
 * parsed into a MotionData, all are bulk-inserted into the motion table under the current user id,
 * the buffer is cleared, and a broadcast says whether anything was stored. The 16-byte completion
 * packet also carries a checksum-protected set of switch bits, copied into preferences and into
 * the activity and idle alert JSON of the user row. handleMessage makes commands 1 to 3, which all
 * touch datas, run one at a time through mLock and the data_handling flag. handleCacheData stores
 * the buffer without a broadcast and collects the earlier days it touched for a progress update.
 */
package com.dalberix.protocol;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.dalberix.activity.ActivityAlertActivity;
import com.dalberix.app.DigiService;
import com.dalberix.db.DbComm;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.model.IdleModel;
import com.dalberix.model.MotionData;
import com.dalberix.stack.StackInteger;
import com.dalberix.stack.StackReader;
import com.dalberix.util.BytesUtils;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @classname  DefaultProtocol
 * @description 数据协议处理类
 *
 */
public class DefaultProtocol extends AbsPortProtocol {
	
	/**
	 * The base class is given the manager and port; mProManager, used throughout for the Android
	 * context, is inherited from it.
	 */
	public DefaultProtocol(ProtocolManager proManager, int port) {
		super(proManager, port);
	}

	/**
	 * Raw records appended by CMD_DATA_RECEIVED and consumed by parseData, parseCacheData and
	 * handleCacheData; the last one clears it only when at least one record was stored.
	 */
	private List<byte[]> datas = new ArrayList<byte[]>();
	/**
	 * Day markers for stored records not from today, at most one per calendar day, handed to
	 * DiDBFunctions.updatePreDateProgress and then cleared.
	 */
	private List<Long> predates = new ArrayList<Long>();
	/**
	 * process receive data cmd
	 */
	public static final int CMD_DATA_RECEIVED = 1;
	/**
	 * process data complete cmd
	 */
	public static final int CMD_DATA_COMPLETE = 2;
	/**
	 * process cache data cmd
	 */
	public static final int CMD_HANDLE_CACHEDATA = 3;
	
	/**
	 * receive cmd
	 */
	public static final int CMD_RECEIVED = 4;

	
	/**
	 * the broadcast action that broadcast handleing the received data completed
	 */
	public static final String ACTION_SYNC_DATA_SUCCESS = "com.dalberix.broadcast.syncdata.sucess";

	/**
	 * Monitor for data_handling: commands wait on it while another command holds the buffer and
	 * each one calls notifyAll when it finishes.
	 */
	private final Object mLock = new Object();
	/**
	 * 1 while a command in handleMessage is using datas, 0 otherwise. Waiters block on mLock until
	 * it returns to 0.
	 */
	private int data_handling = 0;


	// command bit 0
	/**
	 * sleep tracker
	 */
	public static final int SLEEP_TRACK_BIT = 0;
	
	/**
	 * stop watch
	 */
	public static final int STOP_WATCH_BIT = 1;
	/**
	 * power nap
	 */
	public static final int POWER_NAP_BIT = 2;
	/**
	 * idle alert
	 */
	public static final int IDLE_ALERT_BIT = 3;
	/**
	 * activity alert
	 */
	public static final int ACTIVITY_ALERT_BIT = 4;
	/**
	 * light auto on
	 */
	public static final int LIGHT_AUTO_ON_BIT = 5;

	//command bit 1
	/**
	 * cycle tracker
	 */
	public static final int CYCLING_TRACK_BIT = 9;
	
	@Override
	public void handleSwitchData(byte[] msg) {
		// Any packet length other than 16 is ignored entirely.
		if(msg.length==16)
		{
			String date = PreferencesUtils.getString(mProManager.getContext(), "fwbuilddate", "20140620");
			int build_date;
			// When DigiService.isInteger rejects the stored string, the built-in default is used,
			// so a corrupt preference still yields a number to compare.
			if(DigiService.isInteger(date))
				build_date = Integer.parseInt(date);
			else
				build_date = 20140620;
			// Builds below this threshold get no switch handling at all.
			if(build_date >= 20150310)
			{
				String deviceName = PreferencesUtils.getString(mProManager.getContext(), "key_device_name", "ERI");
				// AIR, MARIO and BB07 report the battery voltage instead of switch bits
				if((deviceName != null && deviceName.equals("AIR")) || (deviceName != null && deviceName.equals("MARIO")) || (deviceName != null && deviceName.equals("BB07"))) {
					// Little-endian 16-bit value from bytes 0 and 1; the 0xff masks stop negative
					// bytes from sign-extending. Example: msg[0]=0x68, msg[1]=0x10 gives 0x1068 =
					// 4200, stored as 4.2.
					int b_v = ((msg[1] & 0xff) << 8 ) | (msg[0] & 0xff);
					float b_v_d = (float)(b_v / 1000.0);
					Log.d("chjchj", "air battery v= " + msg[0] + " " + msg[1] + " " + msg[2]+ " " +msg[3] + " " +b_v + "--" + b_v_d);
					PreferencesUtils.putFloat(mProManager.getContext(), "key_battery_air", b_v_d);
					// These devices skip the checksum and every switch bit below.
					return;
				}
				
				// XOR of the first 15 bytes must equal byte 15; for instance, bytes 0x21 and 0x02
				// with the rest zero need a last byte of 0x23. A mismatch drops the packet before
				// any preference is touched.
				byte checkdata = 0x00; // checksum
				for(int i = 0; i < msg.length-1; i++)
					checkdata ^= msg[i];
				
				if(checkdata != msg[msg.length-1])
					return;
				Log.d("chjchj", "checkdata2 = " + checkdata);
				
				
				// bit 9 (byte 1, 0x02): cycling tracker
				boolean flag = PreferencesUtils.getBoolean(mProManager.getContext(), "cycling_toggle");
				// Each toggle is written only when the device bit disagrees with the stored value,
				// so repeated packets cause no extra writes.
				if((msg[1] & 0x02) != 0) {
					Log.d("chjchj", "cycling = true");
					if(!flag)
						PreferencesUtils.putBoolean(mProManager.getContext(), "cycling_toggle", true);
				} else {
					Log.d("chjchj", "cycling = false");
					if(flag)
						PreferencesUtils.putBoolean(mProManager.getContext(), "cycling_toggle", false);
				}
				
				flag = PreferencesUtils.getBoolean(mProManager.getContext(), "lightonauto_toggle");
				
				// Byte 0 bit 5, matching LIGHT_AUTO_ON_BIT.
				if((msg[0] & 0x20) != 0) {
					Log.d("chjchj", "light auto on = true");
					if(!flag)
						PreferencesUtils.putBoolean(mProManager.getContext(), "lightonauto_toggle", true);
				} else {
					Log.d("chjchj", "light auto on = false");
					if(flag)
						PreferencesUtils.putBoolean(mProManager.getContext(), "lightonauto_toggle", false);
				}
				
				flag = PreferencesUtils.getBoolean(mProManager.getContext(), "sleepmode_toggle");
				// Byte 0 bit 0, matching SLEEP_TRACK_BIT.
				if((msg[0] & 0x01) != 0) {
					Log.d("chjchj", "sleep on = true");
					if(!flag)
						PreferencesUtils.putBoolean(mProManager.getContext(), "sleepmode_toggle", true);
				} else {
					Log.d("chjchj", "sleep on = false");
					if(flag)
						PreferencesUtils.putBoolean(mProManager.getContext(), "sleepmode_toggle", false);
				}
				
				// Byte 0 bit 4, matching ACTIVITY_ALERT_BIT; it is only logged here and applied to
				// the stored alert JSON below.
				if((msg[0] & 0x10) == 0)
					Log.d("chjchj", "alert activity = false");
				else
					Log.d("chjchj", "alert activity = true");
				
				// The activity alert lives as JSON in the user row; nothing is changed when that
				// JSON is null.
				String userid = DiDBFunctions.getCurrentUserid(mProManager.getContext());
				JSONObject json = ActivityAlertActivity.getActivityAlert(mProManager.getContext(),userid);
				if(json != null) {
					int mStatus = 0;
			    	try {
			    		// If mStatus cannot be read it stays 0, treated as off.
			    		mStatus = json.getInt("mStatus");
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    	Log.d("chjchj", "mStatus= " + mStatus);
			    	// Since && binds tighter than ||, this is true only when the bit and mStatus
			    	// disagree: bit set with 0, or bit clear with 1. mStatus is then flipped so it
			    	// matches the device.
			    	if( ((msg[0] & 0x10) != 0) && (mStatus == 0) || ((msg[0] & 0x10) == 0) && (mStatus == 1) ) {	
				    	try {
				    		if(mStatus == 0)
				    			json.put("mStatus", 1);
				    		else
				    			json.put("mStatus", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    	// The local mStatus is not changed by the put, so this logs the old value.
				    	Log.d("chjchj", "mStatus2= " + mStatus);
					    ContentValues cv = new ContentValues();
					    cv.put("activityalert",json.toString());
					    String where =  "userid="+userid;
					    // The affected row count is used only for the debug message.
					    int rows = mProManager.getContext().getContentResolver().update(DbComm.USER_TABLE.CONTENT_URI, cv, where, null);
					    DebugInfo.PrintMessage("update alert=" + rows);
			    	}
				}
				
				// A null model, meaning no user row or unparsable JSON, leaves the idle bit
				// unapplied.
				IdleModel mIdleMode = getIdleMode(userid);
				if(mIdleMode != null) {
					boolean open = mIdleMode.isOpened();
					Log.d("chjchj", "flag= " + open);	      
					// Byte 0 bit 3, matching IDLE_ALERT_BIT; the model is saved only when its
					// opened state has to change.
					if((msg[0] & 0x08) != 0) {
						if(!open) {
							Log.d("chjchj", "setOpened false ");
							mIdleMode.setOpened(true);
							saveIdleMode(userid, mIdleMode);
						}
					} else {
						if(open) {
							Log.d("chjchj", "setOpened true ");
							mIdleMode.setOpened(false);
							saveIdleMode(userid, mIdleMode);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads the first matching row's idlealert column. A null or empty value gives a fresh
	 * IdleModel, bad JSON gives null, and no row gives null; the cursor is closed in each of these
	 * cases.
	 */
	private IdleModel getIdleMode(String userid) {
		//queryIdle
		String where= "userid="+userid;
		Cursor cursor= mProManager.getContext().getContentResolver().query(DbComm.USER_TABLE.CONTENT_URI, new String[]{"idlealert"}, where, null, null);
		IdleModel idlemod = null;
		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToNext();
			String idlestr=cursor.getString(0);
			if(idlestr==null||idlestr.length()==0)
			{
				idlemod = new IdleModel();
			}
			else
			{
				JSONObject json;
				try {
					json = new JSONObject(idlestr);
					idlemod = IdleModel.getIdleByJson(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if(cursor!=null)
			cursor.close();
		return idlemod;
	}
	
	/**
	 * Writes the model back as JSON; nothing is written when IdleModel.getJsonObject returns null.
	 */
	private void saveIdleMode(String userid, IdleModel idlemode) {
		JSONObject json=null;
		
		json = IdleModel.getJsonObject(idlemode);
		if(idlemode!=null && json!=null){
			String where= "userid="+userid;
			ContentValues values= new ContentValues();
			values.put("idlealert", json.toString());
			mProManager.getContext().getContentResolver().update(DbComm.USER_TABLE.CONTENT_URI, values, where, null);
		}
	}

	/**
	 * Commands 1 to 3 wait until data_handling is 0, set it to 1 under mLock, work on datas, reset
	 * it and notify; CMD_RECEIVED never touches the lock or the buffer.
	 */
	@Override
	public void handleMessage(int cmd, byte[] msg) {
		switch (cmd) {
		case CMD_DATA_RECEIVED:
			try {
				synchronized (mLock) {
					// A loop, not a single wait, because a woken thread must re-check the flag:
					// another waiter may have claimed the buffer first, or the wakeup may be
					// spurious.
					while (data_handling == 1) {
						mLock.wait();
					}
					// Marked busy while the lock is still held, so no other command gets past the
					// wait in between.
					data_handling = 1;
				}
			} catch (InterruptedException e) {}
			data_handling = 1;
			
			// Packets are only queued here; parsing waits for CMD_DATA_COMPLETE or
			// CMD_HANDLE_CACHEDATA.
			datas.add(msg);
			
			data_handling = 0;
			synchronized (mLock) {
				mLock.notifyAll();
			}
			break;
			
		case CMD_DATA_COMPLETE:
			try {
				synchronized (mLock) {
					while (data_handling == 1) {
						mLock.wait();
					}
					data_handling = 1;
				}
			} catch (InterruptedException e) {}
			data_handling = 1;
			
			// The switch packet is handled first, then the buffer is parsed; parseData always
			// broadcasts, even for an empty buffer.
			handleSwitchData(msg);
			Log.d("chjchj", "rx CMD_DATA_COMPELTE-->" + BytesUtils.bytesToHexString(msg) + "\n");
			parseData(datas);
			
			// The flag is reset before notifyAll, so threads that wake and re-acquire mLock see 0
			// and leave their wait loop.
			data_handling = 0;
			synchronized (mLock) {
				mLock.notifyAll();
			}
			break;
		case CMD_HANDLE_CACHEDATA:
			try {
				synchronized (mLock) {
					while (data_handling == 1) {
						mLock.wait();
					}
					data_handling = 1;
				}
			} catch (InterruptedException e) {}
			data_handling = 1;
			
			parseCacheData(datas);
			
			data_handling = 0;
			synchronized (mLock) {
				mLock.notifyAll();
			}
			break;
		case CMD_RECEIVED:
			//receive message
			if(msg!=null && msg.length == 8 && msg[0]==67) {//C
				if(msg[1] == 67) {//C
					// Camera Capture
					Intent intent = new Intent("com.dalberix.broadcast.action.ACTION_RECEIVE_CAMERA_CAPTURE");
					mProManager.getContext().sendBroadcast(intent);
				}
				else if(msg[1] == 69) {//E
					// Camera Exit
					Intent intent = new Intent("com.dalberix.broadcast.action.ACTION_RECEIVE_CAMERA_EXIT");
					mProManager.getContext().sendBroadcast(intent);
				}
			}
			break;
		}
	}

	/**
	 * Parses each buffered record, drops rejected ones, and bulk-inserts the rest tagged with the
	 * current user id. The broadcast carries flag true when rows were inserted and false when
	 * every record was rejected.
	 */
	public void parseCacheData(List<byte[]> dataarray) {
		DebugInfo.PrintMessage("TAG", "parseCacheData");
		Intent intent = new Intent(ACTION_SYNC_DATA_SUCCESS);
		// Unlike parseData, an empty buffer returns here without broadcasting
		// ACTION_SYNC_DATA_SUCCESS.
		if(dataarray == null ||dataarray.size()== 0)
		{
			DebugInfo.PrintMessage("TAG", "parseCacheData == null ||parseCacheData.size()== 0");
			return;
		}
		if(dataarray!= null)
		{
			ArrayList<MotionData> motions = new ArrayList<MotionData>();
			
			MotionData md;
			
			for (byte[] msg : dataarray)
			{
				md = ParseData(msg);
				if(md != null)
					motions.add(md);
			}
			
			int size = motions.size();
			String userid = DiDBFunctions.getCurrentUserid(mProManager.getContext());
			if(size != 0)
			{
				// One ContentValues per accepted record, in the same order as the buffer.
				ContentValues[] values = new ContentValues[size];
				for (int i = 0; i < size; i++) {
					md = motions.get(i);
				    ContentValues cv = new ContentValues();  
				    cv.put("m_type", md.getType());
				    cv.put("m_duration", md.getDuration());
				    cv.put("m_timestamp", md.getTimestamp());
				    cv.put("m_steps", md.getSteps());
				    cv.put("m_distance", md.getDistance());
				    cv.put("m_elev", md.getElev());
				    cv.put("m_caloris", md.getCaloris());
				    cv.put("m_ascent", md.getAscent());
				    cv.put("m_descent", md.getDescent());
				    cv.put("m_met", md.getMet());
				    cv.put("m_sleep_level", md.getSleep_v());
				    cv.put("m_temparature", md.getTemparature());
				    cv.put("userid", userid);
				    values[i]=cv;
				  }
				mProManager.getContext().getContentResolver().bulkInsert(DbComm.MOTION_TABLE.CONTENT_URI, values);
				intent.putExtra("flag", true);
			}
			else {
				intent.putExtra("flag", false);
			}
			motions.clear();
			// When this is called from handleMessage, dataarray is datas itself, so both clears
			// empty the same list.
			dataarray.clear();
			datas.clear();
			mProManager.getContext().sendBroadcast(intent);
		}
	}

	//parse byte[]
	public MotionData ParseData(byte[] msg){
		DebugInfo.PrintMessage(BytesUtils.bytesToHexString(msg));
		// Read cursor into msg; each StackReader call reads at its value and moves it past the
		// field it read.
		StackInteger sin = new StackInteger(0);
		MotionData md = new MotionData();
		// Record layout by offset: type at 0, timestamp at 4, duration at 8, both 32-bit
		// little-endian; 16-bit steps, distance, elevation, calories, ascent, descent and met from
		// 12 to 25; sleep level at 26; temperature at 28, so one record spans 30 bytes.
		int motion_type = StackReader.ReadUint8(msg, sin.getValue(), sin);
		// Types outside 0..8 make the whole record null, so callers drop it.
		if(motion_type>8||motion_type<0){
		  md = null;
		}else{
		  // Bytes 1 to 3 are skipped, so the timestamp starts at offset 4; bytes 0x10 0x27 0x00
		  // 0x00 there read as 10000.
		  sin.setValue(sin.getValue()+ 3);
		  long motion_stamp = StackReader.readUint32LowToHigh(msg, sin.getValue(), sin);
		  long duration = StackReader.readUint32LowToHigh(msg, sin.getValue(), sin);
		  
		  int steps = StackReader.ReadUint16LowToHigh(msg, sin.getValue(), sin);
		  
		  // records of type 0 or 1 without steps are skipped
		  if((motion_type == 0 || motion_type == 1) && (steps == 0)) {
			  md = null;
		  } else {
	  		  int distance =  StackReader.ReadUint16LowToHigh(msg, sin.getValue(), sin);
	  		  int elev = StackReader.ReadUint16LowToHigh(msg, sin.getValue(), sin);
	  		  int caloris = StackReader.ReadUint16LowToHigh(msg, sin.getValue(), sin);
	  		  int ascent =StackReader.ReadUint16LowToHigh(msg, sin.getValue(), sin);
	  		  int descent =StackReader.ReadUint16LowToHigh(msg, sin.getValue(), sin);
	  		  
			  int met =StackReader.ReadUint16LowToHigh(msg, sin.getValue(), sin);
			  int sleep_v =StackReader.ReadUint8(msg, sin.getValue(), sin);

			  // One byte after the sleep level is skipped, putting temperature at offset 28.
			  sin.setValue(sin.getValue()+ 1);
			  int temperature =StackReader.ReadUint16LowToHigh(msg, sin.getValue(), sin);
	  		  md.setType(motion_type);
	  		  md.setTimestamp(motion_stamp);
	  		  md.setDuration(duration);
	  		  md.setSteps(steps);
	  		  md.setDistance(distance);
	  		  md.setElev(elev);
	  		  md.setCaloris(caloris);
	  		  md.setAscent(ascent);
	  		  md.setDescent(descent);
	  		  md.setMet(met);
	  		  md.setSleep_v(sleep_v);
	  		  md.setTemparature(temperature);
	  		  DebugInfo.PrintMessage(md.toString());
		  }
		}
		return md;
	}

	/**
	 * Same storage as parseCacheData, except that an empty or null buffer still broadcasts, with
	 * flag false, so listeners always hear back after CMD_DATA_COMPLETE.
	 */
	public void parseData(List<byte[]> dataarray) {
		Intent intent = new Intent(ACTION_SYNC_DATA_SUCCESS);
		if(dataarray == null ||dataarray.size()== 0)
		{
			DebugInfo.PrintMessage("TAG", "dataarray == null ||dataarray.size()== 0");
			intent.putExtra("flag", false);
			mProManager.getContext().sendBroadcast(intent);
			return;
		}
		if(dataarray!= null)
		{
			ArrayList<MotionData> motions = new ArrayList<MotionData>();
			
			MotionData md;
			
			for (byte[] msg : dataarray)
			{
				md = ParseData(msg);
				if(md != null)
					motions.add(md);
			}
			
			int size = motions.size();
			String userid = DiDBFunctions.getCurrentUserid(mProManager.getContext());
			if(size != 0)
			{
				ContentValues[] values = new ContentValues[size];
				for (int i = 0; i < size; i++) {
					md = motions.get(i);
				    ContentValues cv = new ContentValues();  
				    cv.put("m_type", md.getType());
				    cv.put("m_duration", md.getDuration());
				    cv.put("m_timestamp", md.getTimestamp());
				    cv.put("m_steps", md.getSteps());
				    cv.put("m_distance", md.getDistance());
				    cv.put("m_elev", md.getElev());
				    cv.put("m_caloris", md.getCaloris());
				    cv.put("m_ascent", md.getAscent());
				    cv.put("m_descent", md.getDescent());
				    cv.put("m_met", md.getMet());
				    cv.put("m_sleep_level", md.getSleep_v());
				    cv.put("m_temparature", md.getTemparature());
				    cv.put("userid", userid);
				    values[i]=cv;
				  }
				mProManager.getContext().getContentResolver().bulkInsert(DbComm.MOTION_TABLE.CONTENT_URI, values);
				intent.putExtra("flag", true);
			}
			else {
				intent.putExtra("flag", false);
			}
			motions.clear();
			dataarray.clear();
			datas.clear();
			mProManager.getContext().sendBroadcast(intent);
		}
	}
	
	/**
	 * Stores the buffer without sending a broadcast. If every record is rejected, neither datas
	 * nor predates is cleared and the same records stay buffered.
	 */
	@Override
	public void handleCacheData()
	{
		if(datas == null ||datas.size()== 0)
		{
			DebugInfo.PrintMessage("TAG", "handCacheData dataarray == null ||dataarray.size()== 0");
			return;
		}
		if(datas!= null)
		{
			ArrayList<MotionData> motions = new ArrayList<MotionData>();
			MotionData md;
			for (byte[] msg : datas)
			{
				md = ParseData(msg);
				if(md != null)
					motions.add(md);
			}
			
			int size = motions.size();
			String userid = DiDBFunctions.getCurrentUserid(mProManager.getContext());
			if(size != 0)
			{
				ContentValues[] values = new ContentValues[size];
				for (int i = 0; i < size; i++) {
					md = motions.get(i);
				    ContentValues cv = new ContentValues();  
				    cv.put("m_type", md.getType());
				    cv.put("m_duration", md.getDuration());
				    cv.put("m_timestamp", md.getTimestamp());
				    cv.put("m_steps", md.getSteps());
				    cv.put("m_distance", md.getDistance());
				    cv.put("m_elev", md.getElev());
				    cv.put("m_caloris", md.getCaloris());
				    cv.put("m_ascent", md.getAscent());
				    cv.put("m_descent", md.getDescent());
				    cv.put("m_met", md.getMet());
				    cv.put("m_sleep_level", md.getSleep_v());
				    cv.put("m_temparature", md.getTemparature());
				    cv.put("userid", userid);
				    values[i]=cv;
				    
				    // Each stored record's day is noted at most once, and never for today, so the
				    // progress update gets one entry per earlier day touched.
				    checkDate(md.getTimestamp()*1000);
				  }

				mProManager.getContext().getContentResolver().bulkInsert(DbComm.MOTION_TABLE.CONTENT_URI, values);

				motions.clear();
				datas.clear();
				
				// Runs after the insert, so the new rows are already stored; predates is then
				// cleared so the next batch starts with an empty list.
				DiDBFunctions.updatePreDateProgress(predates,userid, mProManager.getContext());
				predates.clear();
			}
		}
	}

	/**
	 * Today's records are skipped; an earlier day is added only if no listed entry shares its day,
	 * so two records from the same past day add only the first.
	 */
	private void checkDate(long second) {
		if(TimeUtils.isToday(second)) {
			return;
		}
		if(!isExists(second)) {
			predates.add(second);
		}
	}

	/**
	 * Returns true if any listed time falls on the same day as second.
	 */
	private boolean isExists(long second) {
		// A linear scan is enough here, because checkDate keeps just one entry per day.
		for(int i=0;i<predates.size();i++) {
			boolean flag = TimeUtils.isSameDay(predates.get(i), second);
			if(flag) {
				return true;
			}
		}
		return false;
	}
}
