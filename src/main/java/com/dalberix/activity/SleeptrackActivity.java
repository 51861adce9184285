/*
 * Toggles the device's sleep mode over BLE from a screen built on BaseModeActivity. The on/off
 * state is kept in preferences under KEY_TOGGLE_SLEEPMODE: onCreate labels the button from it,
 * onSendCmd connects and sends the opposite value, and handleAction stores the new value and
 * relabels the button when an open or close broadcast confirms it.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.dalberix.ble.BleManager;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;

public class SleeptrackActivity extends BaseModeActivity {
	/**
	 * Preference key for whether sleep mode is currently on, as last confirmed by an open or close
	 * broadcast.
	 */
	public static final String KEY_TOGGLE_SLEEPMODE = "sleepmode_toggle";

	@Override
	public void onSendCmd() {

		ShowProgressDialog(getString(R.string.lable_save), getString(R.string.lable_save_set));

		// The command goes out only in the connect callback, after connecting to the stored
		// address, and sends the inverse of the saved flag so each press toggles the mode.
		String addr = mApp.getBleManager().getBlueAddr();
		mApp.getBleManager().connectBtDevice(addr, new BleManager.OnConnectedCallBack() {
			@Override
			public void onConnectedCallback() {
				boolean flag = PreferencesUtils.getBoolean(mContext, KEY_TOGGLE_SLEEPMODE);
				mApp.getBleManager().sleepModeOption(!flag);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean flag = PreferencesUtils.getBoolean(mContext, KEY_TOGGLE_SLEEPMODE);
		if (flag) {
			mBtn_Send.setText(getString(R.string.lable_closesleepmode));
		} else {
			mBtn_Send.setText(getString(R.string.lable_opensleepmode));
		}
		mTitleLayout.setBackgroundColor(Color.rgb(0x5F, 0x39, 0x9C));
	}

	protected int getTipId() {
		return R.string.sleepmode_tip2;
	}

	protected int getBtnTextId() {
		return R.string.sleepmode_start;
	}

	protected int getBackgroundId() {
		return R.drawable.sleeptrack_bg;
	}

	protected int getTitleTextId() {
		return R.string.sleepmode_title;
	}

	@Override
	protected void handleAction(String action, Intent intent) {
		// Each incoming action first closes the dialog and marks the command done; for a
		// disconnect, these two steps are all that runs.
		dismissProgressDialog();
		mApp.getBleManager().onCmdSendComplete();
		if (action.equals("com.dalberix.broadcast.action.sleeptrack_open")) {
			dismissProgressDialog();
			PreferencesUtils.putBoolean(mContext, KEY_TOGGLE_SLEEPMODE, true);
			mBtn_Send.setText(getString(R.string.lable_closesleepmode));
		} else if (action.equals("com.dalberix.broadcast.action.sleeptrack_close")) {
			PreferencesUtils.putBoolean(mContext, KEY_TOGGLE_SLEEPMODE, false);
			mBtn_Send.setText(getString(R.string.lable_opensleepmode));
		} else if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.action.action_device_notfound")) {
			T.showShort(mContext, R.string.lable_device_notfound);
		}
	}

	@Override
	protected void registerAction() {
		mActions.addAction("com.dalberix.broadcast.action.sleeptrack_open");
		mActions.addAction("com.dalberix.broadcast.action.sleeptrack_close");
		mActions.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
		mActions.addAction("com.dalberix.ble.broadcast.action.action_device_notfound");
	}

	@Override
	protected int getSketchImageId() {
		return R.drawable.sleeptrack;
	}

	protected ProgressDialog progress = null;

	/**
	 * Reuses one dialog instance, replacing its title and message on each call.
	 */
	protected void ShowProgressDialog(String title, String message) {
		if (progress == null) {
			progress = new ProgressDialog(this);
		}

		progress.setTitle(title);

		progress.setMessage(message);
		progress.show();
	}

	protected void dismissProgressDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}

}
