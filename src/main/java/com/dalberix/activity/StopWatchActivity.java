/*
 * Stopwatch remote screen built on BaseModeActivity. The send button connects to the stored BLE
 * address and, once connected, sends stopWatchOption with the opposite of isopen; the reset button
 * sends stopWatchOption(2). The button text, isopen and the reset button's visibility change only
 * in handleAction, when the device's open, close or reset broadcasts arrive. Each handled action
 * dismisses the progress dialog shown on send and calls onCmdSendComplete.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalberix.ble.BleManager;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.T;

public class StopWatchActivity extends BaseModeActivity {

	private Button mReset_btn;
	/**
	 * Reflects the last state reported by the device's broadcasts, not the last tap. Repeated taps
	 * before a reply send the same command again.
	 */
	private boolean isopen = false;

	@Override
	protected void onSendCmd() {

		ShowProgressDialog("Save", "Save settings..");
		String addr = mApp.getBleManager().getBlueAddr();
		mApp.getBleManager().connectBtDevice(addr, new BleManager.OnConnectedCallBack() {

			@Override
			public void onConnectedCallback() {

				// With the stopwatch open this sends false and with it closed true. The boolean
				// form of the call is used here, the int form for reset.
				mApp.getBleManager().stopWatchOption(!isopen);

			}
		});

	}

	@Override
	protected void onCreate(Bundle arg0) {

		super.onCreate(arg0);
		mBtn_Send.setText(getResources().getString(R.string.lable_startwatch));
		mReset_btn = (Button) findViewById(R.id.reset_stopwatch);
		mReset_btn.setText(R.string.lable_resetwatch);
		mReset_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String addr = mApp.getBleManager().getBlueAddr();
				// Reset shows no progress dialog. Its reply still passes through handleAction,
				// which dismisses any dialog that is open.
				mApp.getBleManager().connectBtDevice(addr, new BleManager.OnConnectedCallBack() {

					@Override
					public void onConnectedCallback() {

						mApp.getBleManager().stopWatchOption(2);

					}
				});

			}
		});

		mTitleLayout.setBackgroundColor(Color.rgb(86, 177, 151));

	}

	@Override
	protected int getTipId() {

		return R.string.sw_tip;
	}

	@Override
	protected int getBtnTextId() {

		return R.string.lable_startwatch;
	}

	@Override
	protected int getBackgroundId() {

		return R.drawable.stopwatch_bg;
	}

	@Override
	protected int getTitleTextId() {

		return R.string.stopwatch;
	}

	@Override
	protected void handleAction(String action, Intent intent) {

		intent.getIntExtra("status", -1);
		dismissProgressDialog();
		String lable = "";
		// Called for every registered action, including disconnect and device-not-found, so the
		// manager's pending command ends whatever the outcome.
		mApp.getBleManager().onCmdSendComplete();
		if (action.equalsIgnoreCase("com.dalberix.mobile.action.stopwatch_open")) {
			lable = getResources().getString(R.string.lable_pausewatch);
			mBtn_Send.setText(lable);
			isopen = true;
			mReset_btn.setVisibility(View.VISIBLE);
		} else if (action.equalsIgnoreCase("com.dalberix.mobile.action.stopwatch_close")) {
			lable = getResources().getString(R.string.lable_startwatch);
			mBtn_Send.setText(lable);
			isopen = false;
			mReset_btn.setVisibility(View.GONE);
		} else if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")) {
			// nothing to update on disconnect
		} else if (action.equalsIgnoreCase("com.dalberix.mobile.action.stopwatch_RESET")) {
			lable = getResources().getString(R.string.lable_startwatch);
			mBtn_Send.setText(lable);
			isopen = false;
			mReset_btn.setVisibility(View.GONE);
		} else if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.action.action_device_notfound")) {
			T.showShort(mContext, R.string.lable_device_notfound);
		}

	}

	@Override
	protected void registerAction() {

		// These five actions are exactly the ones handleAction branches on. An action not listed
		// here never reaches it.
		mActions.addAction("com.dalberix.mobile.action.stopwatch_open");
		mActions.addAction("com.dalberix.mobile.action.stopwatch_close");
		mActions.addAction("com.dalberix.mobile.action.stopwatch_RESET");
		mActions.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
		mActions.addAction("com.dalberix.ble.broadcast.action.action_device_notfound");
	}

	@Override
	protected int getSketchImageId() {

		return R.drawable.stopwatch;
	}

	protected void ShowProgressDialog(String title, String text) {

		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setTitle(title);
		progress.setMessage(text);
		progress.show();
	}

	protected void dismissProgressDialog() {

		if (progress != null)
			progress.dismiss();
	}

	protected ProgressDialog progress = null;

}
