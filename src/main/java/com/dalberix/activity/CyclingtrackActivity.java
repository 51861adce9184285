package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.dalberix.ble.BleManager;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;

/**
 * Toggles cycling-track mode on the device. A button press shows a progress dialog, connects to
 * the stored BLE address, and once connected sends the inverse of the saved "cycling_toggle" flag.
 * When the confirming broadcast arrives, the flag is flipped and saved and the button label
 * updated. Any registered broadcast closes the dialog and tells the BLE manager the command is
 * finished.
 */
public class CyclingtrackActivity extends BaseModeActivity {

	protected ProgressDialog progress = null;

	@Override
	public void onSendCmd() {
		ShowProgressDialog(getString(R.string.lable_save), getString(R.string.lable_save_set));
		String addr = mApp.getBleManager().getBlueAddr();
		mApp.getBleManager().connectBtDevice(addr, new BleManager.OnConnectedCallBack() {
			@Override
			public void onConnectedCallback() {
				// The flag is read at connect time, so the command always asks for the opposite of
				// the last confirmed state.
				boolean flag = PreferencesUtils.getBoolean(mContext, "cycling_toggle");
				mApp.getBleManager().sendCycling(!flag);
			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The label shows the saved state and replaces the text the base class set from
		// getBtnTextId.
		if (PreferencesUtils.getBoolean(mContext, "cycling_toggle")) {
			mBtn_Send.setText(getString(R.string.lable_activity_cycling_track_disable));
		} else {
			mBtn_Send.setText(getString(R.string.lable_activity_cycling_track_enable));
		}

		mTitleLayout.setBackgroundColor(Color.rgb(0, 128, 255));
	}

	@Override
	protected int getTipId() {
		return R.string.lable_activity_cycling_tip;
	}

	@Override
	protected int getBtnTextId() {
		return R.string.sleepmode_start;
	}

	@Override
	protected int getBackgroundId() {
		return R.drawable.closebicycle;
	}

	@Override
	protected int getTitleTextId() {
		return R.string.lable_activity_cycling;
	}

	@Override
	protected int getStringColor() {
		return Color.rgb(0, 0, 0);
	}

	@Override
	protected void handleAction(String action, Intent intent) {
		// This runs for every registered action, including GATT disconnected, so a disconnect also
		// closes the dialog and ends the pending command.
		dismissProgressDialog();
		mApp.getBleManager().onCmdSendComplete();
		if (action.equals("com.dalberix.broadcast.action.ACTION_SETTING_CYCLING")) {
			Log.d("chjchj", "ACTION_SETTING_CYCLING");
			boolean flag = PreferencesUtils.getBoolean(mContext, "cycling_toggle");
			// The flag only flips on confirmation. For example, saved false means true was sent,
			// and on ACTION_SETTING_CYCLING the saved value becomes true and the label switches to
			// disable.
			PreferencesUtils.putBoolean(mContext, "cycling_toggle", !flag);
			if (!flag) {
				mBtn_Send.setText(getString(R.string.lable_activity_cycling_track_disable));
			} else {
				mBtn_Send.setText(getString(R.string.lable_activity_cycling_track_enable));
			}
		} else if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.action.action_device_notfound")) {
			T.showShort(mContext, R.string.lable_device_notfound);
		}

	}

	@Override
	protected void registerAction() {
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SETTING_CYCLING");
		mActions.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
		mActions.addAction("com.dalberix.ble.broadcast.action.action_device_notfound");
	}

	@Override
	protected int getSketchImageId() {
		return 0;
	}

	protected void ShowProgressDialog(String title, String text) {
		// The dialog is created once and reused, so later calls only update its title and message
		// and show it again.
		if (progress == null)
			progress = new ProgressDialog(this);
		progress.setTitle(title);
		progress.setMessage(text);
		progress.show();
	}

	protected void dismissProgressDialog() {
		if (progress != null)
			progress.dismiss();
	}

}
