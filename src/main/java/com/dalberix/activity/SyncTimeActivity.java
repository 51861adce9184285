/*
 * Lets the user pick a device from DeviceListActivity, then connects to the returned address and,
 * in the connected callback, requests a time sync. The service is bound with mConnection in each
 * onStart. If mService is still null when the result arrives, nothing is sent. Back disconnects
 * BLE before leaving.
 */
package com.dalberix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalberix.app.DigiService;
import com.dalberix.ble.BleManager;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.DebugInfo;

public class SyncTimeActivity extends BaseTitleBarActivity {
	private static final int REQ_DEVICE_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_time_layout);
		initTitlebar();

		findViewById(R.id.btn_synctime).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SyncTimeActivity.this, DeviceListActivity.class);
				startActivityForResult(intent, REQ_DEVICE_CODE);
			}
		});

	}

	@Override
	protected int getTitleTextId() {
		return R.string.title_sync_time;
	}

	@Override
	protected void onActivityResult(final int requestcode, final int resultcode, Intent intent) {

		// Only a RESULT_OK reply to the device request is handled. Any other result just goes to
		// the superclass.
		if (requestcode == REQ_DEVICE_CODE && resultcode == Activity.RESULT_OK) {
			intent.getStringExtra("devicename");
			final String daddr = intent.getStringExtra("deviceaddr");
			// The pick can return before the bound service is available. In that case the result
			// is dropped and the user must pick again.
			if (mService == null) {
				DebugInfo.PrintMessage("fuck you.....");
				return;
			}
			mApp.getBleManager().connectBtDevice(daddr, new BleManager.OnConnectedCallBack() {

				@Override
				public void onConnectedCallback() {

					mApp.getBleManager().requestSyncTime();
				}
			});
		}
		super.onActivityResult(requestcode, resultcode, intent);
	}

	@Override
	public void onBackPressed() {
		// Drops the BLE link opened for the sync before the screen closes.
		mApp.disconnectBle();
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		bindService(new Intent(mContext, DigiService.class), mConnection, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

}
