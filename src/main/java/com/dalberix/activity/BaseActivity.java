/*
 * Serves as the base for the app's activities: it keeps the application context and the
 * application object, and gets the DigiService instance. onCreate first takes the service the
 * application holds, then binds DigiService so the connection callback can replace mService with
 * the one from the binder. onResume takes it from the application again, and onDestroy unbinds.
 * The class also has helpers to check for Bluetooth LE support, log the screen size and show two
 * kinds of dialog.
 */
package com.dalberix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.dalberix.app.DigiApplication;
import com.dalberix.app.DigiService;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.DebugInfo;

public abstract class BaseActivity extends Activity {
	protected Context mContext;
	protected DigiService mService;
	protected DigiApplication mApp;

	/**
	 * On connect, the binder is cast to DigiService.LocalBinder to reach the service. On
	 * disconnect, mService keeps its last value.
	 */
	protected ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((DigiService.LocalBinder) service).getSystemService();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		mApp = (DigiApplication) this.getApplication();
		// Binding completes asynchronously, so until onServiceConnected runs, mService holds
		// whatever the application returned.
		mService = mApp.getDigiService();
		bindService(new Intent(mContext, DigiService.class), mConnection, Context.BIND_AUTO_CREATE);
		getDisplay_2();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * Finishes and exits the process if the API level is below 18 or the device lacks the
	 * Bluetooth LE feature.
	 */
	public void verifyRuntime() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Toast.makeText(mContext, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			System.exit(0);
		}
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			System.exit(0);
		}
	}

	public void getDisplay_2() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		DebugInfo.PrintMessage("width*height---->" + width + "x" + height);
	}

	/**
	 * Shows a hint dialog with OK and cancel buttons.
	 * 
	 * @param context
	 * @param info
	 * @param oc
	 * @param occ
	 */
	@SuppressLint("NewApi")
	public void showAlertDialog(Context context, String info, DialogInterface.OnClickListener oc,
			DialogInterface.OnClickListener occ) {
		// On Honeycomb and later, the holo light theme is used. In both branches the OK text sits
		// on the negative button with oc, and the cancel text sits on the positive button with
		// occ.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setMessage(info)
					.setTitle(getString(R.string.heart_hint_tv)).setNegativeButton(getString(R.string.dialog_ok), oc)
					.setPositiveButton(getString(R.string.dialog_cancel), occ).show();
		} else {
			new AlertDialog.Builder(context).setMessage(info).setTitle(getString(R.string.heart_hint_tv))
					.setNegativeButton(getString(R.string.dialog_ok), oc)
					.setPositiveButton(getString(R.string.dialog_cancel), occ).show();
		}
	}

	/**
	 * Shows a help dialog with a single OK button.
	 * 
	 * @param info
	 * @param title
	 * @param context
	 */
	public void showHelpDialog(String info, String title, Context context) {
		// A null listener means the OK button only dismisses the dialog.
		new AlertDialog.Builder(context).setMessage(info).setTitle(title)
				.setPositiveButton(getString(R.string.dialog_ok), null).show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		mApp = (DigiApplication) this.getApplication();
		mService = mApp.getDigiService();
	}
}
