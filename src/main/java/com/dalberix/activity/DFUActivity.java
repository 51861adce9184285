/*
 * Runs a firmware update for a connected band. For most devices it downloads the firmware file on
 * a background thread, checks its MD5 and then asks the band over BLE to reboot into DFU mode;
 * BB07 devices skip the download and are asked straight away. When a reboot broadcast arrives, it
 * scans for a device advertising a DFU name and starts DfuService with that device's address, the
 * file path and device-type flags. DfuService progress broadcasts drive the progress bar, and at
 * 100% the activity resets the BLE state, deletes the file and returns to HomeActivity.
 */
package com.dalberix.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberix.app.fragment.MenuFragmentRight;
import com.dalberix.ble.BleManager;
import com.dalberix.dfu.DfuService;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.DownloadFile;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;
import com.dalberix.util.Utils;
import com.dalberix.util.ValidatorUtil;

import java.io.File;

public class DFUActivity extends BaseTitleBarActivity {

	private DownloadFile mDownFile;
	/**
	 * Name passed to DownloadFile for the saved file.
	 */
	private String filename = "digicarefw";
	
	private ProgressBar mProgressBar;
	private TextView mTextView;
	private Handler mHandler = new DownHandler();;
	/**
	 * Set only when the download completes, so on the BB07 path DfuService receives an empty path.
	 */
	private String mFirmwarePath = "";
	private Thread mDownThread = null;

	private String mDownurl;

	// ble 设备相关-- start--
	private final int SCAN_DURATION = 25 * 1000;

	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Shared by the scan callback and the scan timeout; whichever clears it first decides between
	 * starting DFU and giving up.
	 */
	private boolean mIsScanning = false;

	private BluetoothManager mBluetoothManager;

	// ble 设备相关-- END--

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dfu);
		initTitlebar();
		// Must run before registerReceiver below, because the filter is empty until these actions
		// are added.
		registerAction();
		String name = PreferencesUtils.getString(mContext,
				"key_device_name");
		if (Utils.is_bb07_device(name)) {
			isBb07Device = true;
		}
		registerReceiver(mBroadCastcall, mIntentfilter);
		// BB07 devices skip the download and MD5 check and request DFU mode immediately.
		if (isBb07Device) {
			initView();
			sendDFUcmd();
			mTextView.setText(getString(R.string.lable_dfu_downloaded));
		} else {
			Intent intent = getIntent();
			mDownurl = intent.getStringExtra("downurl");
			md5 = intent.getStringExtra("md5");
			initView();
			initDownload();
		}
		// The adapter is only used by startScan, which runs after a later reboot broadcast, so
		// setting it up last in onCreate is early enough.
		setBluetoothAdapter();
		String fwversion = PreferencesUtils.getString(mContext, "fwversion");
		// Like the air flag below, this is set after the DFU request but before any scan, so it is
		// ready when the service is started.
		if (Utils.is_eri_camera_v(fwversion)) {// 相机版本
			isCameraVersion = true;
		}
		if (Utils.is_air_device(name)) {
			isAirDevice = true;
		}
	}

	@SuppressLint("HandlerLeak")
	class DownHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bun = msg.getData();
			// Download progress messages arrive here on the main thread. For example, MSG_DOWNING
			// with progress 42 shows the downloading label plus "42%" and fills the bar to 42 of
			// 100.
			switch (msg.what) {
			case DownloadFile.MSG_DOWNING:
				int p = bun.getInt("progress");
				mTextView.setText(getString(R.string.lable_dfu_downloading)+p+"%");
				mProgressBar.setProgress(p);
				break;
			case DownloadFile.MSG_DOWNCOMPLETE:
				mFirmwarePath = bun.getString("savepath");
				mProgressBar.setProgress(100);
				mProgressBar.invalidate();
				DebugInfo.PrintMessage("MSG_DOWNCOMPLETE");
				DebugInfo.PrintMessage("mFirmWarePAth-->" + mFirmwarePath);
				mTextView.setText(getString(R.string.lable_dfu_downloaded));
				DebugInfo.PrintMessage("TAG", "ValidatorUtil.md5sum"+ValidatorUtil.md5sum(mFirmwarePath));
				// A mismatch, or a missing md5 extra, only shows a toast; no DFU command is sent
				// and the screen stays open.
				if(ValidatorUtil.md5sum(mFirmwarePath).equals(md5)){
					//校验成功
					sendDFUcmd();
					mTextView.setText(getString(R.string.lable_dfu_downloaded));
				}else{
					T.showShort(getApplicationContext(), "md5 error");
				}
				break;
			case DownloadFile.MSG_DOWNEXCEPTION:
				mProgressBar.setProgress(bun.getInt("progress"));
				break;
			default:
				break;
			}
		}
	}

	public void initDownload() {
		if (mHandler == null) {
			mHandler = new DownHandler();
		}
		// Saves into mService's download path; the thread reports back through mHandler.
		mDownFile = new DownloadFile(mHandler, filename,
				mService.getDownLoadPath(), mDownurl);
		mDownThread = new Thread(mDownFile);
		mDownThread.start();

	}

	public void initView() {
		mProgressBar = (ProgressBar) findViewById(R.id.pb_fw_update);
		mProgressBar.setMax(100);
		mTextView = (TextView) findViewById(R.id.update_tv_tip);
	}

	class BroadCastCallback extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			handlerBroadCast(intent);
		}
	}

	private void handlerBroadCast(Intent intent) {
		String action = intent.getAction();
		// A GATT disconnect is only logged.
		if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")) {
			DebugInfo.PrintMessage("handlerBroadCast1");
		} else if ("no.nordicsemi.android.broadcast.dfu.BROADCAST_PROGRESS".equals(action)) {
			// Defaults to 0 when the broadcast carries no progress value.
			final int progress = intent.getIntExtra("no.nordicsemi.android.extra.dfu.EXTRA_DATA", 0);

			mProgressBar.setProgress(progress);
			mTextView.setText(getString(R.string.lable_dfu_updating));
			DebugInfo.PrintMessage("mProgressBar==-->" + progress);
			// Completion resets the shared BLE manager to disconnected and releases its DFU wait
			// lock before going back to the home screen.
			if (progress == 100) {
				EnteredDfu = false;
				mApp.getBleManager().sendBtBroadCast(
						"com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
				mApp.getBleManager().setConnectState(0);
				mTextView.setText(getString(R.string.lable_dfu_updated));
				deleteFileBin();
				Intent in = new Intent(getApplicationContext(),
						HomeActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				mApp.getBleManager().clearWaitDFULock();
				finish();
			}
		} else if ("com.dalberix.broadcast.action_update_failed".equals(action)) {
			Toast.makeText(mContext, "upgrade Failed", Toast.LENGTH_SHORT)
					.show();
			stopService(new Intent(DFUActivity.this, DfuService.class));
			mApp.getBleManager().clearWaitDFULock();
			finish();
		} else if ("com.dalberix.mobile.action.pwoernap_dfu".equals(action)) {//设备重启 -DFU模式
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(re_connect<3){
				startScan();
			}else {
				finish();
			}
			re_connect++;
			DebugInfo.PrintMessage("handlerBroadCast3 re_connect = "+ re_connect);
		}
	}

	protected BroadCastCallback mBroadCastcall = new BroadCastCallback();
	protected IntentFilter mIntentfilter = new IntentFilter();
	private boolean EnteredDfu = false;

	private void registerAction() {

		mIntentfilter
				.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
		mIntentfilter.addAction("no.nordicsemi.android.broadcast.dfu.BROADCAST_PROGRESS");
		mIntentfilter.addAction("com.dalberix.broadcast.action_update_failed");
		mIntentfilter.addAction("com.dalberix.mobile.action.pwoernap_dfu");
	}

	@Override
	protected void onDestroy() {
		if (mDownFile != null) {
			mDownFile.mDownFlag = false;
		}
		unregisterReceiver(mBroadCastcall);
		stopService(new Intent(DFUActivity.this, DfuService.class));
		mApp.getBleManager().clearWaitDFULock();
		super.onDestroy();
	}

	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if(device.getName()!=null){
				DebugInfo.PrintMessage("on scan-->device-->"
						+ device.getName() + ":addr--" + device.getAddress());
				// Accepts ERI_DFU for non-air devices, AIR_DFU for air devices, and either DC7_DFU
				// or AIR_DFU for BB07 devices. Matches are only taken while a scan is active.
				if (device != null
						&& mIsScanning
						&& ((device.getName()
								.equalsIgnoreCase("ERI_DFU") && !isAirDevice)
								|| (device.getName().equalsIgnoreCase("AIR_DFU") && isAirDevice)
								|| (device.getName()
										.equalsIgnoreCase("DC7_DFU") || device
										.getName().equalsIgnoreCase(
												"AIR_DFU")) && isBb07Device)) {
					DebugInfo.PrintMessage("on scan-->device-->"
							+ device.getName() + ":addr--" + device.getAddress());
					try {
						final String addr = device.getAddress();
						final String name = device.getName();
						// Stopping the scan and clearing mIsScanning means later callbacks for the
						// same advertiser are ignored. It also stops the 25-second timeout from
						// closing the screen.
						mBluetoothAdapter.stopLeScan(mLEScanCallback);
						mIsScanning = false;
						// Waits 4000 ms before setting the status text and starting DfuService.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// A screen left meanwhile has stopped the update service.
								if (isFinishing())
									return;
								if (isBb07Device) {//BB07
										mTextView.setText(getString(R.string.lable_connecting)
															+ "DC7");
								}else{
									if (isAirDevice) {
										mTextView.setText(getString(R.string.lable_connecting)
												+ "MARIO");
									} else {
										mTextView.setText(getString(R.string.lable_connecting)
												+ "ERI");
									}
								}
								Intent service = new Intent(DFUActivity.this, DfuService.class);
								service.putExtra(
										"no.nordicsemi.android.extra.dfu.EXTRA_DEVICE_ADDRESS", addr);
								service.putExtra("no.nordicsemi.android.extra.dfu.EXTRA_DEVICE_NAME",
										name);
								service.putExtra("no.nordicsemi.android.extra.dfu.EXTRA_FILE_PATH",
										mFirmwarePath);
								// BB07 updates always send isnetfile false and isdc7Version true.
								// Other devices send the isNetFile field, which stays true.
								if (isBb07Device) {
									service.putExtra("isnetfile", false);
									service.putExtra("isdc7Version", true);
								} else {
									service.putExtra("isnetfile",
											isNetFile);
									service.putExtra("isdc7Version", false);
								}
								service.putExtra("iscameraversion",
										isCameraVersion);

								service.putExtra("isairVersion",
										isAirDevice);
								startService(service);
							}
						}, 4000);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private void startScan() {
		// Each call also schedules its own timeout, so a rescan after a reboot broadcast gets a
		// fresh 25-second window.
		mBluetoothAdapter.startLeScan(mLEScanCallback);
		mIsScanning = true;
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Still scanning after SCAN_DURATION means no matching DFU device was seen, so the
				// screen closes.
				if (mIsScanning) {
					mBluetoothAdapter.stopLeScan(mLEScanCallback);
					mIsScanning = false;
					T.showShort(getApplicationContext(), "没找到进入DFU状态的设备");
					DFUActivity.this.finish();
				}
			}
		}, SCAN_DURATION);
	}

	private void setBluetoothAdapter() {
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	@Override
	public void onBackPressed() {
		stopService(new Intent(DFUActivity.this, DfuService.class));
		DFUActivity.this.finish();
		super.onBackPressed();
	}

	@Override
	protected int getTitleTextId() {
		return R.string.lable_update_fireware;
	}

	public void sendDFUcmd() {

		// The DFU request is sent only when the band is connected and ready and no sync is
		// running. Otherwise a toast is shown and nothing is sent.
		if (!(mApp.getBleManager().getConnectState() == BleManager.STATE_CONNECTED_AND_READY)
				|| MenuFragmentRight.isSyncing) {
			Toast.makeText(mContext, getString(R.string.tip_band_noconnect),
					Toast.LENGTH_SHORT).show();

		} else {
			// ask the band to reboot into DFU mode
			mApp.getBleManager().requestDFU();
			mApp.getBleManager().onCmdSendComplete();
			// Gives each new DFU request a fresh budget of three rescans.
			re_connect = 0;
		}
	}

	private String md5 = "";
	private boolean isNetFile = true;
	private int re_connect = 0;

	private boolean isCameraVersion = false;
	private boolean isAirDevice =false;
	private boolean isBb07Device =false;
	/**
	 * Removes the downloaded firmware after a successful update; an empty path, as on the BB07
	 * path, is skipped.
	 */
	public void deleteFileBin() {
		if (mFirmwarePath != null && mFirmwarePath.length() != 0) {
			File binfile = new File(mFirmwarePath);
			if (binfile.exists()) {
				binfile.delete();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes the back key's down event so the hardware key does not leave the screen during
		// an update. Every other key returns false.
		if (KeyEvent.ACTION_DOWN == event.getAction()) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				return true;
			}
		}
		return false;
	}
}
