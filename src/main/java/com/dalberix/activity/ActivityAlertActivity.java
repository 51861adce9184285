/*
 * Edits an activity alert made of an on/off status, a time of day and a step target, held in four
 * fields. onCreate loads them from the activityalert JSON column of the current user's row, and
 * writes defaults when nothing is stored. The child screens change the fields through
 * onActivityResult. The save button connects to the BLE device and sends the fields. The device's
 * reply comes back as a broadcast, on which IdleBroadcast closes the progress dialog and, for the
 * alert action, writes the fields back to the database, so edits are stored only after the device
 * confirms them.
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
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalberix.ble.BleManager;
import com.dalberix.db.DbComm;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.T;
import com.dalberix.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAlertActivity extends BaseTitleBarActivity {

	/**
	 * Request codes passed to startActivityForResult by Itemclick and matched again in
	 * onActivityResult to tell which child screen answered.
	 */
	private final int request_code_points = 1;
	private final int request_code_time = 2;
	private TextView mText_Points;
	private TextView mText_Time;
	private TextView tvRemind;
	private View mItem_Limit;
	private View mItem_Time;
	private CheckBox mIsopen;
	/**
	 * These start values (off, 16:30, 2000 steps) are the same defaults that initActivityAlertData
	 * writes when no stored alert exists.
	 */
	private int mTime_hour = 16;
	private int mTime_mins = 30;
	private int mStatus = 0;
	private int mPoints = 2000;
	private IntentFilter mActionFilter;
    private IdleBroadcast mReceiver;
    
	@Override
	protected int getTitleTextId() {
		return R.string.title_activity;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.ac_activity_alert);
		initTitlebar();
		tvRemind=(TextView)findViewById(R.id.alert_remind_tv);

		mItem_Limit = findViewById(R.id.alert_progress);
		mItem_Time = findViewById(R.id.alert_summary);

		mItem_Limit.setOnClickListener(new Itemclick());
		mItem_Time.setOnClickListener(new Itemclick());

		mText_Points = (TextView) findViewById(R.id.alert_progress_value);
		mText_Time = (TextView) findViewById(R.id.alert_summary_value);
		mIsopen = (CheckBox) findViewById(R.id.alert_state);
		
		// Must run before the tip text below, because the tip formats mPoints, which this call
		// loads from the database.
		initActivityAlertData();
		tvRemind.setText(String.format(getResources().getString(R.string.lable_ac_alert_tips), mPoints));
		
		// Toggling only changes mStatus in memory; nothing is sent or stored until a save is
		// confirmed by broadcast.
		mIsopen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					mStatus = 1;
				} else {
					mStatus = 0;
				}

			}
		});
		
		// Registered here and unregistered in onDestroy. The three actions cover a confirmed alert
		// write, a lost connection and a device that was not found.
		mActionFilter = new IntentFilter();
		mActionFilter.addAction("com.dalberix.broadcast.action.ACTION_ACTIVITY_ALERT");
		mActionFilter.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
		mActionFilter.addAction("com.dalberix.ble.broadcast.action.action_device_notfound");
		mReceiver = new IdleBroadcast();
		registerReceiver(mReceiver, mActionFilter);
		ImageView save = new ImageView(mContext);
		save.setImageResource(R.drawable.save);
		setRightViewClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {// 数据保存
				// The dialog stays open until IdleBroadcast receives one of the registered actions
				// and dismisses it.
				ShowProgressDialog("Save", "Save Settings");

				String addr = mApp.getBleManager().getBlueAddr();
				// The alert is sent from the connect callback, so the four fields are read when
				// the connection is ready, not at the moment of the click.
				mApp.getBleManager().connectBtDevice(addr,new BleManager.OnConnectedCallBack(){

					@Override
					public void onConnectedCallback() {
						mApp.getBleManager().sendActivityAlert(mStatus,
								mTime_hour, mTime_mins, mPoints);
						
					}
					
				});
				
				
			}
		});
		setRightView(save);
		mTitleLayout.setBackgroundColor(Color.rgb(237, 85, 101));
	}

	/**
	 * Packs the four fields into JSON under keys that match the field names, which
	 * initActivityAlertData reads back. It then updates the user-table rows whose userid equals
	 * the cached user's id.
	 */
	private void saveActivityData() {
		try {
			JSONObject json = new JSONObject();
			json.put("mStatus", mStatus);
			json.put("mTime_hour", mTime_hour);
			json.put("mTime_mins", mTime_mins);
			json.put("mPoints", mPoints);

			ContentValues cv = new ContentValues();
			cv.put("activityalert", json.toString());
			String where = "userid="
					+ mApp.getCacheUser().getUserid();
			int rows = getContentResolver().update(
					DbComm.USER_TABLE.CONTENT_URI, cv, where, null);
			// rows is the count of updated rows, so 0 means no row had this userid.
			DebugInfo.PrintMessage("update alert=" + rows);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the fields and views from the stored JSON, or from defaults when getActivityAlert
	 * returns null.
	 */
	private void initActivityAlertData() {
		JSONObject json = getActivityAlert(mContext, mApp.getCacheUser()
				.getUserid());
		if (json == null) {
			mStatus = 0;
			mTime_hour = 16;
			mTime_mins = 30;
			mPoints = 2000;

			mIsopen.setChecked(false);
			mText_Time.setText(TimeUtils.getTimeString(mTime_hour, mTime_mins));
			mText_Points.setText(mPoints + "Steps");

			// Storing the defaults means the next load finds a saved alert instead of taking this
			// branch again.
			saveActivityData();

		} else {

			try {
				// getInt throws if a key is missing or not numeric. The fields read before that
				// point keep their new values, and the views are not updated.
				mStatus = json.getInt("mStatus");
				mTime_hour = json.getInt("mTime_hour");
				mTime_mins = json.getInt("mTime_mins");
				mPoints = json.getInt("mPoints");

				mIsopen.setChecked(mStatus == 1 ? true : false);
				mText_Time.setText(TimeUtils
						.getTimeString(mTime_hour, mTime_mins));
				mText_Points.setText(mPoints + "Steps");

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * msg.what carries the step target itself, so sending 6000 shows the tip formatted with 6000.
	 * Any other value leaves the tip unchanged.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
			case 2000:
				tvRemind.setText(String.format(getResources().getString(R.string.lable_ac_alert_tips), msg.what));
				break;
			case 4000:
				tvRemind.setText(String.format(getResources().getString(R.string.lable_ac_alert_tips), msg.what));
				break;
			case 6000:
				tvRemind.setText(String.format(getResources().getString(R.string.lable_ac_alert_tips), msg.what));
				break;
			case 8000:
				tvRemind.setText(String.format(getResources().getString(R.string.lable_ac_alert_tips), msg.what));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The returned row index maps to steps in list order: 0→2000, 1→4000, 2→6000, 3→8000,
			// matching ActivityPointsSelect. For example, index 2 sets 6000 and updates the tip
			// through the handler. Any other index keeps the previous mPoints.
			case request_code_points: {
				int point = data.getIntExtra("point", 0);
				if (point == 0) {
					mPoints = 2000;
					handler.sendEmptyMessage(mPoints);
				}
				if (point == 1) {
					mPoints = 4000;
					handler.sendEmptyMessage(mPoints);
				}
				if (point == 2) {
					mPoints = 6000;
					handler.sendEmptyMessage(mPoints);
				}
				if (point == 3) {
					mPoints = 8000;
					handler.sendEmptyMessage(mPoints);
				}
				mText_Points.setText(mPoints + "Steps");
			}
				break;
			case request_code_time:
				// Both extras default to 0, so a result without them sets hour 0 and minute 0.
				int starthour = data.getIntExtra("timehour", 0);
				int startmins = data.getIntExtra("timemins", 0);

				mTime_hour = starthour;
				mTime_mins = startmins;
				mText_Time.setText(TimeUtils
						.getTimeString(mTime_hour, mTime_mins));
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The points screen gets no current value and only returns an index. The time screen is passed
	 * the current hour and minutes as its start values.
	 */
	private class Itemclick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.alert_progress: {
				intent.setClass(mContext, ActivityPointsSelect.class);
				startActivityForResult(intent, request_code_points);
				break;
			}
			case R.id.alert_summary: {
				intent.setClass(mContext, IdleTimeSettingActivity.class);
				intent.putExtra("timehour", mTime_hour);
				intent.putExtra("timemins", mTime_mins);
				startActivityForResult(intent, request_code_time);
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Created on first use and reused for later saves, so only one dialog instance exists per
	 * activity.
	 */
	protected ProgressDialog progress = null;

	/**
	 * 跳出进度条
	 * 
	 * @param title
	 *            表题文字
	 */
	protected void ShowProgressDialog(String title, String text) {

		if (progress == null)
			progress = new ProgressDialog(this);
		progress.setTitle(title);
		progress.setMessage(text);
		progress.show();
	}

	/**
	 * 取消进度条
	 */
	protected void dismissProgressDialog() {
		if (progress != null)
			progress.dismiss();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	
	class IdleBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every registered action, including a disconnect, closes the dialog and calls
			// onCmdSendComplete. Only the alert action also saves the data, and only the not-found
			// action shows its own message.
			dismissProgressDialog();
			mApp.getBleManager().onCmdSendComplete();
			if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_ACTIVITY_ALERT")) {
			
				T.showShort(mContext, getString(R.string.lable_save_sucess));
				saveActivityData();
			}else if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.action.action_device_notfound")) {
				T.showShort(mContext, R.string.lable_device_notfound);
			}
			
		}}

	
	/**
	 * Returns null when there is no cursor, no matching row, an empty or null column, or JSON that
	 * fails to parse. Only the first matching row is read.
	 */
	public static JSONObject getActivityAlert(Context context, String userid) {
		String where = "userid=" + userid;
		Cursor cursor = context.getContentResolver().query(
				DbComm.USER_TABLE.CONTENT_URI,
				new String[] { "activityalert" }, where,
				null, null);
		JSONObject jsonobj = null;

		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null)
				cursor.close();
		} else {
			// A fresh cursor sits before the first row, so this single move puts it on row one
			// before getString(0).
			cursor.moveToNext();
			try {
				String string = cursor.getString(0);
				if (string != null && string.length() != 0) {
					jsonobj = new JSONObject(string);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return jsonobj;
	}
}
