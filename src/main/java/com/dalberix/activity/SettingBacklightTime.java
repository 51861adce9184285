/*
 * Lets the user pick a backlight time on a slider or tick a checkbox, then sends it to the paired
 * BLE device together with the user's profile and goals. The button shows a progress dialog and
 * calls onSubmit, which connects and sends the settings from the connect callback. A settings-sync
 * broadcast closes the dialog and saves the slider value. onResume restores the checkbox and
 * slider from the two preference keys. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dalberix.ble.BleManager;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.UserProfile;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.TimeUtils;
import com.dalberix.views.SeekDistview;


public class SettingBacklightTime extends BaseTitleBarActivity {
	
	private UserProfile mUser = null;			
	/**
	 * Overwritten by onSubmit before each send. The connect callback reads the field itself, so it
	 * sends whatever value the field holds when the connection completes.
	 */
	private int backlightTime = 8;	
	private Button setBtnBacklightTime;
	private CheckBox check;
	private BroadcastReceiver mReceiver;
	private IntentFilter mActions;
	private SeekDistview backlight;
	private static final String TIME_PRE_KEY = "time_pre_key";
	/**
	 * Stores 0 when the box is checked and 1 when it is not. onResume treats only 0 as checked.
	 */
	private static final String TIME_PRE_CHECK_KEY = "time_pre_check_key";
	protected ProgressDialog progress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingbacklighttime);
		initTitlebar();	
		setBtnBacklightTime = (Button) findViewById(R.id.btn_backlighttime_update);
		check=(CheckBox) findViewById(R.id.backlight_time_check);
		backlight = (SeekDistview) findViewById(R.id.backlight_time);
		backlight.setTextfilter(new SeekDistview.TextFilter() {
			
			@Override
			public String getText(int progress) {
				// Values 0 to 3 are shown as "4s", and onSubmit sends 4 for them too.
				if(progress<=3){
					progress=4;
				}
				return new StringBuilder(String.valueOf(progress)).append("s").toString();
				
			}
		});
		backlight.setItemName(getString(R.string.backlight_time_tv));
		// The slider starts at 8 until onResume sets the stored value.
		backlight.setSeekBarMax(30);
		backlight.setCommandProgress(8);
		backlight.setImageIndicator(R.drawable.me_bar_sleep_icon);
		
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

				if(isChecked){
					PreferencesUtils.putInt(mContext, TIME_PRE_CHECK_KEY, 0);
					backlight.setProgressDrawableTrue();
				}else{
					backlight.setProgressDrawableFalse();
					PreferencesUtils.putInt(mContext, TIME_PRE_CHECK_KEY, 1);
				}
				
			}
			
			
		});
		setBtnBacklightTime.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ShowProgressDialog(getString(R.string.heart_hint_tv),getString(R.string.heart_wait_tv));
				onSubmit();
			}
			
		});
		if (mReceiver == null) {
			mReceiver = new SettingBackLightBroadcast();
		}
		if (mActions == null) {
			mActions = new IntentFilter();
			mActions.addAction("com.dalberix.broadcast.action.ACTION_SETTING_SYNC");
		}
		
		// Stays registered until onDestroy, so a sync reply can arrive at any time while the
		// activity exists.
		registerReceiver(mReceiver, mActions);
		
	}

	class SettingBackLightBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.dalberix.broadcast.action.ACTION_SETTING_SYNC")){
					dismissProgressDialog();
					// Saves the slider's raw progress, not backlightTime. A progress of 2 is saved
					// as 2, and onResume shows it as 4.
					PreferencesUtils.putInt(mContext, TIME_PRE_KEY, backlight.getProgress());
					Toast.makeText(mContext, getString(R.string.lable_save_sucess), Toast.LENGTH_SHORT).show();
				}
			
		}
		
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		
		Log.i("---ischeck", "--="+PreferencesUtils.getInt(mContext, TIME_PRE_CHECK_KEY));
		// Any stored value other than 0 leaves the checkbox as the layout set it and uses the
		// unchecked drawable.
		if(PreferencesUtils.getInt(mContext, TIME_PRE_CHECK_KEY)==0){
			check.setChecked(true);
			backlight.setProgressDrawableTrue();
		}else{
			backlight.setProgressDrawableFalse();
		}
		// Stored values of 3 or less are shown as 4. For example, 2 becomes 4 and 12 stays 12.
		if(PreferencesUtils.getInt(mContext, TIME_PRE_KEY)>3){
			backlight.setProgressStatus(PreferencesUtils.getInt(mContext, TIME_PRE_KEY));
		}else{
			backlight.setProgressStatus(4);
		}
		super.onResume();
	}
	/*****send settings to the device***/
	public void onSubmit(){
		String addr = mApp.getBleManager().getBlueAddr();
		
		if(check.isChecked()){
			// When checked, the fixed 30000 is sent in place of any slider value.
			backlightTime = 30000;
		}else{
			// Matches the label filter: a progress of 2 sends 4, and 12 sends 12.
			backlightTime = Math.max(backlight.getProgress(), 4);
		}
		// The profile is loaded once and reused by later submits. If it cannot be found, the next
		// submit tries again.
		if(mUser == null){
			mUser = DiDBFunctions.getUserProfile(mContext, mApp.getCacheUser().getUserid());
		}
		if(mUser != null){
			// Age counts whole years up to today. For example, born December 2000 and now
			// January 2020 gives 19. Ages below 20 are raised to 20.
			int age = TimeUtils.getAge(mUser.getBirthday());
			if(age < 20){
				age = 20;
			}
			final int finalage = age;
			final int height = mUser.getHeight();
			final int weight = (int) mUser.getWeight();
			final int temptype = mUser.getT_unit();
			final int taptype = mUser.getH_unit();
			// The stored step goal is multiplied by 10 and the sleep goal is divided by 60 with
			// integer division. For example, 480 becomes 8 and 479 becomes 7.
			final int stepgoals = DiDBFunctions.getPointGoals(mContext, mApp.getCacheUser().getUserid())*10;
			final int sleepgoals = DiDBFunctions.getSleepGoals(mContext, mApp.getCacheUser().getUserid())/60;
			// With no address, or no profile, nothing is sent and the progress dialog shown by the
			// click handler is closed.
			if(addr != null){
				// The dialog stays open after sending. Only the sync broadcast or the missing-data
				// branches below close it.
				mApp.getBleManager().connectBtDevice(addr, new BleManager.OnConnectedCallBack() {
					@Override
					public void onConnectedCallback() {
						mApp.getBleManager().sendSetting(finalage, height, weight, taptype, temptype, stepgoals, backlightTime, sleepgoals);
					}
				});
			}else
				dismissProgressDialog();
		}else
			dismissProgressDialog();
	} 
	/**
	 * show progress dialog
	 * @param title
	 * @param message
	 */
	protected void ShowProgressDialog(String title,String message) {
		// One dialog is created and reused for every click.
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setTitle(title);
		progress.setMessage(message);
		progress.show();
	}

	/**
	 * dismiss progress dialog.
	 */
	protected void dismissProgressDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	@Override
	protected int getTitleTextId() {
		return R.string.backlight_time_tv;
	}
}
