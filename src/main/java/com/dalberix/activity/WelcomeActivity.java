/*
 * Shows a splash screen that first ends the process on devices older than API 18 or without
 * Bluetooth LE, and turns the Bluetooth adapter on if it is off. Two seconds later it routes the
 * user: with no stored profile to login, with mService set to HomeActivity, and otherwise it
 * starts DigiService and waits for its started broadcast before opening home.
 */
package com.dalberix.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalberix.app.DigiService;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.UserProfile;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.T;

public class WelcomeActivity extends BaseActivity {
	private ImageView mImage_welcome;
	private BroadcastReceiver mReceiver;
	private IntentFilter mActions;
	/**
	 * Broadcast action the receiver registered below waits for before it leaves the splash screen.
	 */
	public static final String ACTION_SERVICE_STARTED = "com.dalberix.broadcast.action.service.started";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkRuntime();
		setContentView(R.layout.activity_welcome);
		initCom();
		mImage_welcome = (ImageView) findViewById(R.id.image_waiting);
		// The two-second delay keeps the splash visible and runs on the main looper, so the UI
		// calls inside are allowed.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// A welcome screen left meanwhile starts nothing.
				if (isFinishing())
					return;
				UserProfile usersetting = DiDBFunctions
						.getUserCurrentProfile(mContext);
				if (usersetting == null) {
					Intent start = new Intent(WelcomeActivity.this,
							UserLoginActivity.class);
					startActivity(start);
					WelcomeActivity.this.finish();
					return;
				}
				// mService being set means no start broadcast is needed, so home opens at once.
				if (mService != null) {
					Intent start = new Intent();
					start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					start.setClass(mContext, HomeActivity.class);
					startActivity(start);
					WelcomeActivity.this.finish();
				} else {
					// wait for the service to report that it has started
					mActions = new IntentFilter();
					mActions.addAction(ACTION_SERVICE_STARTED);

					// Matches the action again with equalsIgnoreCase before opening home and
					// finishing.
					mReceiver = new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							DebugInfo
									.PrintMessage("onservice started.on received welcome......");
							if (intent.getAction().equalsIgnoreCase(
									ACTION_SERVICE_STARTED)) {

								Intent start = new Intent();
								start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								start.setClass(mContext, HomeActivity.class);
								startActivity(start);
								WelcomeActivity.this.finish();

							}
						}
					};
					// The receiver is registered before startService, so a broadcast sent right
					// after the service starts is not missed.
					registerReceiver(mReceiver, mActions);
					startService(new Intent(mContext, DigiService.class));
				}

			}
		}, 2000);

	}

	public void initComponent() {
		Intent in = new Intent(this, UserLoginActivity.class);
		startActivity(in);
		finish();
	}

	public void checkRuntime() {
		// Bluetooth LE APIs begin at API level 18. System.exit ends the whole process, not only
		// this activity.
		if (Build.VERSION.SDK_INT < 18) {
			T.showShort(mContext, "your android system version is too low");
			finish();
			System.exit(0);
		}
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			T.showShort(mContext, "not support ble");
			finish();
			System.exit(0);
		}
	}

	@Override
	protected void onDestroy() {
		// Both fields are set only on the path that registers the receiver, so unregistering
		// happens only when a registration took place.
		if (mActions != null && mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}
	
	private void initCom() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter blueAdapter = bluetoothManager.getAdapter();
		if (blueAdapter == null) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			// enable() is called directly when the adapter is off, without a prompt to the user; a
			// device with no adapter gets a toast and the screen finishes.
			if (!blueAdapter.isEnabled()) {
				blueAdapter.enable();
			}
		}
	}
}
