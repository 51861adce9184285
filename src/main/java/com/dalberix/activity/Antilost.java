/*
 * Runs the anti-lost screen, which watches signal strength from a paired device over Bluetooth LE.
 * onCreate sets the static detect flag, asks the BLE manager to reconnect in anti-lost mode,
 * registers a receiver for four broadcast actions, loads an alert sound and builds two
 * three-choice selectors from saved preferences. The receiver turns each signal-strength broadcast
 * into a red or black status line, using a threshold chosen by the distance setting, and saves
 * both selectors when a unit-update broadcast arrives. Leaving needs two back presses within two
 * seconds. onDestroy undoes the flag, the sound pool, the connection and the receiver
 * registration.
 */
package com.dalberix.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberix.activity.UnitSettingActivity.SegAdapter;
import com.dalberix.activity.UnitSettingActivity.SegmentUnit;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.views.SegmentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Antilost extends BaseTitleBarActivity {

	private static final int ID_NOTIFICATION = 1;
	private TextView antiNotifyView = null;
	/**
	 * True only between onCreate and onDestroy of this screen; it is public and static, so other
	 * code can read whether anti-lost detection is active.
	 */
	public static Boolean AntiLostDetectFlag = false;

	private BroadCastCallback mReceiver = new BroadCastCallback();
	private IntentFilter mActions = new IntentFilter();

	private NotificationManager mNotificationManager;
	private Notification notification;
	// Vibrator
	private Vibrator vibrator;
	private SoundPool sp;
	/**
	 * Maps key 1 to the sample id that SoundPool.load returns in InitSound.
	 */
	private HashMap<Integer, Integer> spMap;
	
	private SegmentView mSeg_alert_mode, mSeg_alert_distance;
	private List<UnitSettingActivity.SegmentUnit> mAlertMode, mAlertDistance;
	/**
	 * Selector indices 0 to 2, stored under the preference keys "anti_lost_alert_mode" and
	 * "anti_lost_alert_distance".
	 */
	private int lost_alert_mode_v, lost_alert_distance_v;

	/**
	 * Time of the last back press that showed the exit hint. It starts at 0, so the first press
	 * always shows the hint, because the current time minus 0 is far above 2000.
	 */
	private long temptime = 0;
	private long[] pattern = new long[4];

	@Override
	protected int getTitleTextId() {
		return R.string.lable_lost_detect;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_antilost);
		
		initTitlebar();
		antiNotifyView = (TextView) findViewById(R.id.antilost_text);
		antiNotifyView.setText(getText(R.string.lable_lost_detect));
		// The flag is set before the reconnect request, so it is already true while the reconnect
		// runs.
		AntiLostDetectFlag = true;
		mApp.getBleManager().reconnectForAnti();
		registerReceiver();
		InitSound();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		mAlertMode = new ArrayList<SegmentUnit>();
		mAlertMode.add(new SegmentUnit(getResources().getString(R.string.lost_alert_ring), 0));
		mAlertMode.add(new SegmentUnit(getResources().getString(R.string.lost_alert_vibrate), 1));
		mAlertMode.add(new SegmentUnit(getResources().getString(R.string.lost_alert_ring_and_vibrate), 2));
		// With no stored value the mode defaults to 2, the ring-and-vibrate entry.
		lost_alert_mode_v = PreferencesUtils.getInt(this,"anti_lost_alert_mode", 2);
		mSeg_alert_mode = (SegmentView)findViewById(R.id.lost_alert_mode);
		mSeg_alert_mode.setAdapter(new SegAdapter(mAlertMode));
		mSeg_alert_mode.setCheckedIndex(lost_alert_mode_v);
		
		mAlertDistance = new ArrayList<SegmentUnit>();
		mAlertDistance.add(new SegmentUnit(getResources().getString(R.string.lost_distance_near), 0));
		mAlertDistance.add(new SegmentUnit(getResources().getString(R.string.lost_distance_normal), 1));
		mAlertDistance.add(new SegmentUnit(getResources().getString(R.string.lost_distance_far), 2));
		mSeg_alert_distance = (SegmentView)findViewById(R.id.lost_distance);
		mSeg_alert_distance.setAdapter(new SegAdapter(mAlertDistance));
		// With no stored value the distance defaults to 2, the far entry.
		lost_alert_distance_v = PreferencesUtils.getInt(this, "anti_lost_alert_distance", 2);
		mSeg_alert_distance.setCheckedIndex(lost_alert_distance_v);
	}

	@Override
	protected void onDestroy() {
		AntiLostDetectFlag = false;
		if (sp != null)
			sp.release();
		super.onDestroy();
		mApp.getBleManager().disconnectBt();
		// The null check and the nulling below keep the receiver from being unregistered twice.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mActions = null;
			mReceiver = null;
		}
	}

	private void InitSound() {
		// Up to five streams can play at once, on the music stream.
		sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		spMap = new HashMap<Integer, Integer>();
		// Loading is asynchronous, so the sample may not be ready right after this call.
		spMap.put(1, sp.load(this, R.raw.clock, 1));
	}

	private void playSound() {
		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Playback follows the user's music volume. For example, a current volume of 6 out of a
		// maximum of 15 gives 0.4 on both channels.
		float volumeRatio = volumeCurrent / audioMaxVolume;

		// Plays sample id 1 once at normal rate, with no loop.
		sp.play(1, volumeRatio, volumeRatio, 1, 0, 1);
	}

	private void registerReceiver() {

		mActions.addAction("com.dalberix.broadcast.action.UNIT_UPDATE");
		mActions.addAction("com.bbtracker.ble.broadcast.ACTION_ANTI_LOST_RSSI");
		mActions.addAction("com.bbtracker.ble.broadcast.ACTION_ANTI_LOST_CONNET_FAIL");
		mActions.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
		// Receiver priority only affects ordered broadcasts, where it places this receiver ahead
		// of those with lower priority.
		mActions.setPriority(Integer.MAX_VALUE);
		registerReceiver(mReceiver, mActions);
	}

	class BroadCastCallback extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.bbtracker.ble.broadcast.ACTION_ANTI_LOST_RSSI")) {
				int rssi_v;
				// Distance maps to an RSSI threshold: near is -72, normal is -85, anything else is
				// -98. With normal selected, a reading of -90 is below -85 and turns the text red,
				// while -80 leaves it black.
				if(lost_alert_distance_v == 0) {
					rssi_v = -72;
				} else if (lost_alert_distance_v == 1) {
					rssi_v = -85;
				} else {
					rssi_v = -98;
				}
				if (mApp.getBleManager().antiLostGetRssi() < rssi_v) {
					antiNotifyView.setTextColor(Color.RED);
				} else {
					antiNotifyView.setTextColor(Color.BLACK);
				}
				antiNotifyView.setText(getText(R.string.lable_lost_detect) + " " + getText(R.string.lable_lost_detect_rssi)
						+ mApp.getBleManager().antiLostGetRssi());
			} else if (action.equalsIgnoreCase("com.bbtracker.ble.broadcast.ACTION_ANTI_LOST_CONNET_FAIL")) {
				antiNotifyView.setTextColor(Color.RED);
				antiNotifyView.setText(getText(R.string.lable_lost_detect) + " "
						+ getText(R.string.lable_lost_detect_connect_fail));

			}else if(action.equalsIgnoreCase("com.dalberix.broadcast.action.UNIT_UPDATE")){
				// The selectors are read only when this broadcast arrives, not when they change,
				// and both values are saved each time.
				lost_alert_mode_v = mSeg_alert_mode.getCheckedIndex();
				lost_alert_distance_v = mSeg_alert_distance.getCheckedIndex();
				PreferencesUtils.putInt(Antilost.this,"anti_lost_alert_mode", lost_alert_mode_v);
				PreferencesUtils.putInt(Antilost.this,"anti_lost_alert_distance", lost_alert_distance_v);
			} else if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")) {
				Log.d("","r ACTION_GATT_DISCONNECTED to reconnect for anti");
			}
		}
	}

	@Override
	public void onLeftBack() {
		// Two-press exit. A press at t=10000 with temptime 0 shows the hint and sets temptime to
		// 10000. A second press at 11500 is 1500 ms later, which is not over 2000, so the screen
		// finishes and the process exits.
		if (System.currentTimeMillis() - temptime > 2000) {
			System.out.println(1);
			Toast.makeText(this, getText(R.string.lable_lost_detect_exit_check), Toast.LENGTH_SHORT).show();
			temptime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Same two-press rule for the hardware back key, but it only finishes the activity.
		// Returning true consumes the key, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - temptime > 2000) {
				System.out.println(1);
				Toast.makeText(this, getText(R.string.lable_lost_detect_exit_check), Toast.LENGTH_SHORT).show();
				temptime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		} else {

			return super.onKeyDown(keyCode, event);
		}

	}
}
