/*
 * Lets the user edit an idle-alert setting (on/off switch, repeat margin, start and end time) held
 * in one IdleModel that is loaded from the current user's row in the user table. Tapping a time
 * row opens a picker activity for a result, and onActivityResult copies the returned extras into
 * the model and its label. The save button shows a progress dialog, connects over BLE and sends
 * the model. AlertBroadcast then closes the dialog and, only on the idle-alert acknowledgement,
 * writes the model back as JSON to the same column, so edits stay in memory until the device
 * confirms.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalberix.ble.BleManager;
import com.dalberix.db.DbComm;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.IdleModel;
import com.dalberix.util.T;
import com.dalberix.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 空闲报警入口
 * @ClassName: IdleAlertActivity 
 */
public class IdleAlertActivity extends BaseTitleBarActivity {
	
	/**
	 * Request codes that onActivityResult uses to tell which picker returned; each must be
	 * distinct.
	 */
	private static final int REQ_CODE_TIME_MARGIN=2;
	private static final int REQ_CODE_TIME_START=1;
	private static final int REQ_CODE_TIME_END=3;
	private View mView_TimeMargin,mView_TimeStart,mView_TimeEnd;
	private TextView mMargin,mEndtime,mstartime;
	private CheckBox mIdleToggle;
	private AlertBroadcast mReceiver;
	private IntentFilter mActionFilter;
	/**
	 * The one in-memory copy that every control edits and that gets sent to the device and
	 * persisted.
	 */
	private IdleModel mIdleMode;
	/**
	 * Created lazily and then reused by every later ShowProgressDialog call; it is closed by the
	 * broadcast receiver.
	 */
	protected ProgressDialog progress=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idlealert);
        initTitlebar();
		mView_TimeMargin=findViewById(R.id.time_margin_set);
		mView_TimeStart=findViewById(R.id.starttime_set);
		mView_TimeEnd=findViewById(R.id.endtime_set);
		mMargin=(TextView)findViewById(R.id.time_margin);
		mEndtime=(TextView)findViewById(R.id.end_time);
		mstartime=(TextView)findViewById(R.id.start_time);
		
		mView_TimeMargin.setOnClickListener(new Itemclick());
		mView_TimeStart.setOnClickListener(new Itemclick());
		mView_TimeEnd.setOnClickListener(new Itemclick());
		
		mIdleToggle=(CheckBox)findViewById(R.id.idle_close);
		// The listener is attached before getIdleData, so the setChecked call there fires it and
		// writes the loaded value back into the model, which is already assigned by then.
		mIdleToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				mIdleMode.setOpened(isChecked);
			}
		});
		// Must run after the views are found, because it fills the labels and the switch from the
		// stored model.
		getIdleData();
		// Every action listed here ends a pending save, because the receiver dismisses the dialog
		// for any of them.
		mActionFilter=new IntentFilter();
		mActionFilter.addAction("com.dalberix.broadcast.action.ACTION_IDLE_ALERT");
		mActionFilter.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
		mActionFilter.addAction("com.dalberix.ble.broadcast.action.action_device_notfound");
		mReceiver=new AlertBroadcast();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, mActionFilter);
		
		ImageView save=new ImageView(mContext);
		save.setImageResource(R.drawable.save);
		this.setRightView(save);
		this.setRightViewClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowProgressDialog(getString(R.string.lable_syncing),getString(R.string.lable_syncing));
				String addr=mApp.getBleManager().getBlueAddr();
				// The model is sent only once the connection callback fires; the result comes back
				// later as one of the broadcasts registered above.
				mApp.getBleManager().connectBtDevice(addr, new BleManager.OnConnectedCallBack() {
					@Override
					public void onConnectedCallback(){
						mApp.getBleManager().sendIdleAlertItemStatus(mIdleMode);
					}
				});
			}
		});
		
		mTitleLayout.setBackgroundColor(Color.rgb(228, 182, 77));
    }

    @Override
    protected int getTitleTextId() {
    	return R.string.title_idle;
    }

	@Override
	protected void onActivityResult(int recode, int result, Intent intent) {
		if(result==RESULT_OK){
			// A cancelled picker is ignored because only RESULT_OK is handled, and missing extras
			// default to 0.
			switch(recode){
				case REQ_CODE_TIME_START:
					int starthour=intent.getIntExtra("timehour", 0);
					int startmins=intent.getIntExtra("timemins", 0);
					mIdleMode.setStarthour(starthour);
					mIdleMode.setStartmins(startmins);
					mstartime.setText(TimeUtils.getTimeString(mIdleMode.getStarthour(),mIdleMode.getStartmins()));
					break;
				case REQ_CODE_TIME_MARGIN:
					// Maps the tapped row index of IdleTimemarginSet to minutes: 0→30, 1→45, 2→60,
					// 3→90; for example, tapping the third row gives position 2 and a margin of
					// 60. Any other index keeps the current margin.
					int position=intent.getIntExtra("selected", 0);
					int margin=mIdleMode.getMargin();
					if(position==0){
						margin=30;
					}else if(position==1){
						margin=45;
					}else if(position==2){
						margin=60;
					}else if(position==3){
						margin=90;
					}
					mIdleMode.setMargin(margin);
					mMargin.setText(margin+"mins");
					break;
				case REQ_CODE_TIME_END:
					int stophour=intent.getIntExtra("timehour", 0);
					int stopmins=intent.getIntExtra("timemins", 0);
					mIdleMode.setStophour(stophour);
					mIdleMode.setStopmins(stopmins);
					mEndtime.setText(TimeUtils.getTimeString(mIdleMode.getStophour(),mIdleMode.getStopmins()));
					break;
			}
		}
		super.onActivityResult(recode, result, intent);
	}
	
	/**
	 * One instance is made per row, and it routes the click by view id. The start and end pickers
	 * are preset with the model's current time, while the margin list receives no current value.
	 */
	private class Itemclick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			switch(v.getId()){
			case R.id.time_margin_set:
				intent.setClass(mContext, IdleTimemarginSet.class);
				startActivityForResult(intent, REQ_CODE_TIME_MARGIN);
				break;
			case R.id.starttime_set:
				// Start and end share IdleTimeSettingActivity; only the extras and the request
				// code differ.
				intent.putExtra("timehour", mIdleMode.getStarthour());
				intent.putExtra("timemins", mIdleMode.getStartmins());
				intent.setClass(mContext, IdleTimeSettingActivity.class);
				startActivityForResult(intent, REQ_CODE_TIME_START);
				break;
			case R.id.endtime_set:
				intent.setClass(mContext, IdleTimeSettingActivity.class);
				intent.putExtra("timehour", mIdleMode.getStophour());
				intent.putExtra("timemins", mIdleMode.getStopmins());
				startActivityForResult(intent, REQ_CODE_TIME_END);
				break;
			}
		}
	}
	
	private void getIdleData(){
		// The row is looked up by the cached user's id, and getIdleMode never returns null, so the
		// label calls below are safe to make.
		mIdleMode=getIdleMode(mApp.getCacheUser().getUserid());
		mMargin.setText(mIdleMode.getMargin()+getString(R.string.lable_min));
		mstartime.setText(TimeUtils.getTimeString(mIdleMode.getStarthour(),mIdleMode.getStartmins()));
		mEndtime.setText(TimeUtils.getTimeString(mIdleMode.getStophour(),mIdleMode.getStopmins()));
		mIdleToggle.setChecked(mIdleMode.isOpened());
	}
	
   protected void ShowProgressDialog(String title,String text){
      if(progress==null){
    	  progress=new ProgressDialog(this);
      }
      progress.setTitle(title);
      progress.setMessage(text);
      progress.show();
   }
   
   protected void dismissProgressDialog(){
	   if(progress!=null)
		 progress.dismiss();
   }
	@Override
	protected void onDestroy() {
		// Stops delivery to this activity's receiver, which was registered in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/**
	 * Reads the idlealert JSON column for the user, using the first row only. A null or empty
	 * column, a null cursor, no rows or unparsable JSON give a default IdleModel.
	 */
	private IdleModel getIdleMode(String userid){
		String where="userid=?";
		IdleModel idlemod=null;
		Cursor cursor=getContentResolver().query(DbComm.USER_TABLE.CONTENT_URI, new String[]{"idlealert"}, where, new String[]{userid}, null);
		if(cursor!=null&&cursor.getCount()!=0){
			// With a non-zero count, the first moveToNext lands on row 0.
			cursor.moveToNext();
			String idlestr=cursor.getString(0);
			if(idlestr==null||idlestr.length()==0){
				idlemod=new IdleModel();
			}else{
				try {
					idlemod=IdleModel.getIdleByJson(new JSONObject(idlestr));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if(cursor!=null){
			cursor.close();
		}
		return idlemod == null ? new IdleModel() : idlemod;
	}
   /**
    * Stores the model as JSON in the same idlealert column that getIdleMode reads; nothing is
    * written when the JSON conversion yields null.
    */
   private void saveIdleMode(String userid,IdleModel idlemode){
	   JSONObject json=IdleModel.getJsonObject(idlemode);
		if(idlemode!=null&&json!=null){
			String where="userid=?";
			ContentValues values=new ContentValues();
			values.put("idlealert", json.toString());
			getContentResolver().update(DbComm.USER_TABLE.CONTENT_URI, values, where, new String[]{userid});
		}
   }
   
   class AlertBroadcast extends BroadcastReceiver{ 
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// These two steps run for every registered action, so a save attempt always ends the
			// progress dialog and the pending BLE command whatever the outcome.
			dismissProgressDialog();
			mApp.getBleManager().onCmdSendComplete();
			if(action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_IDLE_ALERT")){
				T.showShort(mContext, R.string.lable_save_sucess);
				// Persistence happens only after the device acknowledges the idle-alert command; a
				// disconnect or a missing device leaves the stored value unchanged.
				saveIdleMode(mApp.getCacheUser().getUserid(),mIdleMode);
			}else if(action.equalsIgnoreCase("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")){
				T.showShort(mContext, R.string.lable_save_failed);
			}else if(action.equalsIgnoreCase("com.dalberix.ble.broadcast.action.action_device_notfound")){
				T.showShort(mContext, R.string.lable_device_notfound);
			}
		}
   }
   
}
