/*
 * Recovers a device's firmware over Bluetooth LE DFU. onCreate calls check_FirmwareUpdate, which
 * posts the device details to a server. The reply either starts a download thread, whose
 * DownHandler reports progress and MD5-checks the finished file, or shows the recovery dialog
 * directly. Confirming the dialog scans for a device advertising a DFU name, then hands its
 * address and the firmware path to DfuService. Progress, failure and reconnect broadcasts from the
 * service come back through BroadCastCallback and drive the progress bar, a rescan or closing the
 * page. A looping ViewPager of four images advances every two seconds until onDestroy.
 */
package com.dalberix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberix.dfu.DfuService;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.libs.http.DownloadFile;
import com.dalberix.libs.http.IHttpRequest;
import com.dalberix.libs.http.SyncHttpRequest;
import com.dalberix.libs.http.UrlConnectionRequest;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;
import com.dalberix.util.Utils;
import com.dalberix.util.ValidatorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重启升级dfu recover固件升级的页面
 * */
@SuppressLint("HandlerLeak")
public class RecoveryDFUActivity extends BaseTitleBarActivity implements
		ViewPager.OnPageChangeListener {
	private static final String TAG = "UPDATE_FIRWARE--->";
	
	/**
	 * Set to true only after a downloaded file passes the MD5 check, and false when the server
	 * offers no update or cannot be reached; it is passed to DfuService as the "isnetfile" extra.
	 */
	private boolean isNetFile;//标示的是是否是要从网上下载的固件
	/**
	 * 将要应用于download_fw的filename检查网络更新的文件名
	 * */
	private String filename = "digicarefw";

	/**
	 * Carries download progress messages and also the scan timeout and the delayed DFU start;
	 * startScan creates it if no download ever ran.
	 */
	private Handler mHandler;
	private String mDownurl;
	private DownloadFile mDownFile;

	private ProgressBar mProgressBar;
	private TextView mTextView;
	
	/**
	 * Stays empty unless a download completes, so deleteFileBin does nothing for a recovery
	 * without a downloaded file.
	 */
	private String mFirmwarePath = "";
	private Thread mDownThread = null;
	public static final String FILE_DIR="download_fw";//本应用固件保存路径
	/**
	 * Milliseconds a scan may run before startScan's timeout stops it and closes the page.
	 */
	final private int SCAN_DURATION =30*1000;
	private boolean mIsScanning=false;

	protected BroadCastCallback mBroadCastcall = new BroadCastCallback();
	protected IntentFilter mIntentfilter = new IntentFilter();
	
	public BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	/**
	 * Expected checksum from the server reply, compared with the MD5 of the downloaded file in
	 * DownHandler.
	 */
	private String md5str="";

	/**
	 * Both flags are derived from stored preferences in check_FirmwareUpdate; they choose the
	 * request parameters and which DFU device name the scan accepts.
	 */
	private boolean isCameraVersion=false;
	private boolean isAirDevice=false;

	/*
	 * vp实现循环使用
	 * */
	private ViewPager mViewPager;
	private TextView tvDescription;
	private LinearLayout llPoints;
	private AlertDialog dlog;
	private String[] imageDescriptions;
	private List<ImageView> imageViewList;
	/**
	 * Index of the lit indicator dot, always in 0..3 because it is stored modulo the image count.
	 */
	private int previousSelectPosition = 0;
	/**
	 * Keeps the autoChange thread running; onDestroy clears it to end that loop.
	 */
	private boolean isLoop = true;

	/**
	 * Counts scan attempts: the dialog's OK button leaves it at 1, and each reconnect broadcast
	 * increments it, so at most two rescans follow before the update is reported failed.
	 */
	private int re_connect=0;
	private String bd=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recovery_dfu);
		initTitlebar();
		
		initView();
		autoChange();
		setBluetoothAdapter();
		
		// The filter must hold its actions before registerReceiver is called, or no broadcasts
		// would be delivered.
		registerAction();
		registerReceiver(mBroadCastcall, mIntentfilter);
		
		/*
		 * 开始构造更新和对话框
		 * */
		String fwversion = PreferencesUtils.getString(mContext,"fwversion");
		// Presets the build shown in the dialog for camera firmware; check_FirmwareUpdate sets bd
		// again for every path before the dialog is shown.
		if(Utils.is_eri_camera_v(fwversion)){
			bd="20150325";
		}
		// Built once and shown later by the server reply or the download handler, which replace
		// the message first. The negative button is labelled OK and starts the scan; the positive
		// button is labelled cancel and closes the page.
		dlog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.recover_to) + bd)
			.setTitle(getString(R.string.help_fix))
			.setNegativeButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
				re_connect=0;
				startScan();
				re_connect++;
      	 }
	    })
	    .setPositiveButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
	        finish();
	    }}).create();
		
		check_FirmwareUpdate();
	}
	
	/**
	 * 开始下载固件
	 * */
	public void initDownload(){
		// DownloadFile reports MSG_DOWNING, MSG_DOWNEXCEPTION and MSG_DOWNCOMPLETE to this
		// handler, which runs them on the main thread.
		mHandler = new DownHandler();
		// 初始化时开始下载
		mDownFile = new DownloadFile(mHandler, filename, getDownloadPath(),
				mDownurl);
		// 开线程
		mDownThread = new Thread(mDownFile);
		mDownThread.start();
	}

	public void initView() {
		mProgressBar = (ProgressBar) findViewById(R.id.pb_fw_update);
		mProgressBar.setMax(100);
		mTextView = (TextView) findViewById(R.id.update_tv_tip);
		/*
		 * 这个页面需要实现vp轮换
		 * */
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		tvDescription = (TextView) findViewById(R.id.tv_image_description);
		llPoints = (LinearLayout) findViewById(R.id.ll_points);
		
		prepareData();
		ViewPagerAdapter adapter=new ViewPagerAdapter();
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(this);
		// Dot 0 and description 0 are lit first, which matches the starting page chosen below.
		tvDescription.setText(imageDescriptions[previousSelectPosition]);
		llPoints.getChildAt(previousSelectPosition).setEnabled(true);
		// Starts near the middle of the endless adapter so the user can swipe either way. The
		// start is rounded down to a multiple of the image count. Example with four images:
		// MAX_VALUE/2 is 1073741823, and 1073741823 % 4 is 3, so the start is 1073741820, whose
		// position % 4 is 0.
		int n=( Integer.MAX_VALUE / 2 ) % imageViewList.size();
		int itemPosition=(Integer.MAX_VALUE / 2) - n;
		mViewPager.setCurrentItem(itemPosition);
	}

	/**
	 * Builds one ImageView and one 5x5 dot per image, so imageViewList and the children of
	 * llPoints keep the same indexes.
	 */
	private void prepareData() {
		imageViewList = new ArrayList<ImageView>();
		int[] imageResIDs = getImageResIDs();
		imageDescriptions = getImageDescription();
		for (int i = 0; i < imageResIDs.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setBackgroundResource(imageResIDs[i]);
			imageViewList.add(iv);

			View view = new View(this);
			view.setBackground(getResources().getDrawable(R.drawable.point_background));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(5, 5);
			lp.leftMargin = 10;
			view.setLayoutParams(lp);
			view.setEnabled(false);
			llPoints.addView(view);
		}

	}

	private int[] getImageResIDs() {
		return new int[] { R.drawable.v1, R.drawable.v2, R.drawable.v3,
				R.drawable.v4 };
	}

	private String[] getImageDescription() {
		return new String[] { "1", "2", "3", "4" };
	}

	/**
	 * Reports MAX_VALUE pages and maps each page onto the four shared ImageViews by position
	 * modulo the list size, so the pager appears to loop without end.
	 */
	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;//这个方法用来判断是否由对象生成界面
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the shared view for this position's index; instantiateItem later adds the
			// same view again.
			container.removeView( imageViewList.get( position % imageViewList.size() ) );
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView( imageViewList.get( position % imageViewList.size() ) );// 把View对象添加到container中
			return imageViewList.get( position % imageViewList.size() );
		}

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageSelected(int position) {
		// Reduces the huge page index to an image index. Example: position 1073741825 % 4 is 1, so
		// description 1 shows and dot 1 is lit in place of the previous one.
		tvDescription.setText( imageDescriptions[ position % imageViewList.size() ] );
		llPoints.getChildAt(previousSelectPosition).setEnabled(false);
		llPoints.getChildAt(position % imageViewList.size()).setEnabled(true);
		previousSelectPosition = position % imageViewList.size();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the autoChange loop and the running download, and unregisters the receiver
		// registered in onCreate.
		isLoop = false;
		if (mDownFile != null) {
			mDownFile.mDownFlag = false;
		}
		unregisterReceiver(mBroadCastcall);
		stopService(new Intent(this, DfuService.class));
	}

	/**
	 * A background thread sleeps 2000 ms per pass and messages the main-thread handler, which
	 * moves the pager one page forward; it ends once isLoop is false.
	 */
	private void autoChange() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isLoop == true) {
					SystemClock.sleep(2000);
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
		
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
		}
	};


	class BroadCastCallback extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			handlerBroadCast(intent);
		}

	}

	/**
	 * Runs on the main thread and applies DownloadFile's messages to the progress bar and text.
	 */
	@SuppressLint("HandlerLeak")
	class DownHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// 获取进度则显示，下载完成才进行更新，否则toast没下载好
			Bundle bun = null;
			switch (what) {
			case DownloadFile.MSG_DOWNING:
				// 下载中
				bun = msg.getData();
				RecoveryDFUActivity.this.mTextView.setText("dowloading.."
						+ bun.getInt("progress") + "%");
				RecoveryDFUActivity.this.mProgressBar.setProgress(bun
						.getInt("progress"));
				break;
			case DownloadFile.MSG_DOWNEXCEPTION:
				// 下载异常
				bun = msg.getData();
				Toast.makeText(getApplicationContext(), "download exception",
						Toast.LENGTH_SHORT).show();
				break;
			case DownloadFile.MSG_DOWNCOMPLETE:
				// 下载完成
				bun = msg.getData();
				// Hashes the saved file and checks it against md5str from the server reply. Only a
				// match sets isNetFile and offers the dialog, so the download is flashed only
				// after the user confirms.
				RecoveryDFUActivity.this.mFirmwarePath = bun
						.getString("savepath");
				RecoveryDFUActivity.this.mProgressBar.setProgress(100);
				RecoveryDFUActivity.this.mProgressBar.invalidate();
				DebugInfo.PrintMessage("MSG_DOWNCOMPLETE");
				DebugInfo.PrintMessage("mFirmWarePAth-->" + mFirmwarePath);
				String str=ValidatorUtil.md5sum(mFirmwarePath);
				if(str.equals(md5str)){
					dlog.getWindow().setGravity(Gravity.BOTTOM);
					dlog.setMessage(getString(R.string.recover_to_new));
					dlog.show();
					isNetFile=true;
					mTextView.setText(getString(R.string.lable_dfu_downloaded));
					
				}else{
					Toast.makeText(getApplicationContext(), "md5 error",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}

	private void setBluetoothAdapter() {
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	@Override
	public void onBackPressed() {
		// Stops any scan in progress and the DFU service before leaving the page.
		mBluetoothAdapter.stopLeScan(mLEScanCallback);
		stopService(new Intent(this, DfuService.class));
		finish();
		super.onBackPressed();
	}

	/**
	 * Starts a LE scan and posts a SCAN_DURATION timeout tagged with the scan callback. If the
	 * callback has found a device by then, mIsScanning is false and the timeout does nothing;
	 * otherwise the scan stops and the page closes.
	 */
	private void startScan() {
		mBluetoothAdapter.startLeScan(mLEScanCallback);
		mIsScanning = true;
		if(mHandler==null)
			mHandler=new DownHandler();
		// 设备扫描时返回仪器名称，地址
		if (mIsScanning) {
			Log.d(TAG,"dfu recover startScan");
			// An earlier scan's timeout, posted under the scan callback as its token, is
			// cancelled so that it cannot end this scan early.
			mHandler.removeCallbacksAndMessages(mLEScanCallback);
			mHandler.postAtTime(new Runnable() {
				public void run() {
					if (mIsScanning) {
						mBluetoothAdapter.stopLeScan(mLEScanCallback);
						T.showShort(getApplicationContext(), "没找到进入DFU状态的设备");
						finish();
					}
				};
			}, mLEScanCallback, SystemClock.uptimeMillis() + SCAN_DURATION);
		}
	}

	/**
	 * Accepts only a device advertising the DFU name that matches isAirDevice. It stops the scan
	 * and clears mIsScanning, so later results and the timeout are ignored. After 5000 ms it
	 * starts DfuService with the address, name and firmware path.
	 */
	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (device != null) {
				DebugInfo.PrintMessage("on dfu scan-->device-->"+device.getName()+":addr--"+device.getAddress());
				if (device.getName() != null && mIsScanning) {
					if(
							(device.getName().equalsIgnoreCase("ERI_DFU") && isAirDevice==false)
							||(device.getName().equalsIgnoreCase("AIR_DFU") && isAirDevice==true)
							){
						DebugInfo.PrintMessage("on not dfu scan-->device-->"+device.getName()+":addr--"+device.getAddress());
						try {
							String addr = device.getAddress();
							final String name = device.getName();
							DebugInfo.PrintMessage("on scan-->devicename=" + name
									+ "\naddr=" + addr);
							mBluetoothAdapter.stopLeScan(mLEScanCallback);
							mIsScanning = false;
							
							mHandler.postDelayed(new Runnable() {
								public void run() {
									if(name.equals("ERI_DFU") ) {
										mTextView.setText(getString(R.string.lable_connecting) + "ERI");
									}else{
										mTextView.setText(getString(R.string.lable_connecting) + "MARIO");
									}
									
									Intent service = new Intent(RecoveryDFUActivity.this,
											DfuService.class);
									/*
									 * 设备名称 地址 更新文件路径
									 */
									service.putExtra(
											"no.nordicsemi.android.extra.dfu.EXTRA_DEVICE_ADDRESS", addr);
									service.putExtra("no.nordicsemi.android.extra.dfu.EXTRA_DEVICE_NAME",
											name);
									service.putExtra("no.nordicsemi.android.extra.dfu.EXTRA_FILE_PATH",
											mFirmwarePath);
									
									/*
									 * 标记是否是从网上下载的固件
									 * */
									service.putExtra("isnetfile", isNetFile);
									service.putExtra("iscameraversion", isCameraVersion);
									// Any accepted name other than ERI_DFU marks the air variant
									// for the service.
									if(name.equalsIgnoreCase("ERI_DFU")){
										service.putExtra("isairVersion", false);
									}else{
										service.putExtra("isairVersion", true);
									}
										
									
									startService(service);
								}
							}, 5000);
							

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}

			}
		}
	};

	/**
	 * Handles the three actions registered in registerAction. Progress reaching 100 deletes any
	 * downloaded file, stops the service and closes the page. A failure broadcast stops the
	 * service and closes the page. A reconnect broadcast rescans while re_connect is below 3 and
	 * fails otherwise; re_connect is incremented in both cases.
	 */
	private void handlerBroadCast(Intent intent) {
		String action = intent.getAction();
		if ("no.nordicsemi.android.broadcast.dfu.BROADCAST_PROGRESS".equals(action)) {
			int progress = intent.getIntExtra("no.nordicsemi.android.extra.dfu.EXTRA_DATA", 0);
			mProgressBar.setProgress(progress);
			
			mTextView.setText(getString(R.string.lable_dfu_updating));
			DebugInfo.PrintMessage(TAG , "progress-->" + progress);
			if (progress == 100) {
				mTextView.setText(getString(R.string.lable_dfu_updated));
				deleteFileBin();
				stopService(new Intent(RecoveryDFUActivity.this,
						DfuService.class));
				this.finish();
			}
		} else if ("com.dalberix.broadcast.action_update_failed".equals(action)) {
			Toast.makeText(getApplicationContext(), "Update Failed",
					Toast.LENGTH_SHORT).show();
			stopService(new Intent(RecoveryDFUActivity.this, DfuService.class));
			this.finish();
		}else if ("com.dalberix.mobile.action.pwoernap_dfu".equals(action)) {
				if(re_connect<3)
				startScan();
				else{
					Toast.makeText(getApplicationContext(), "Update Failed",
							Toast.LENGTH_SHORT).show();
					stopService(new Intent(RecoveryDFUActivity.this, DfuService.class));
					this.finish();
				}
			re_connect++;
		}
		

	}

	private void registerAction() {
		mIntentfilter.addAction("no.nordicsemi.android.broadcast.dfu.BROADCAST_PROGRESS");
		mIntentfilter.addAction("com.dalberix.broadcast.action_update_failed");
		mIntentfilter.addAction("com.dalberix.mobile.action.pwoernap_dfu");
	}
	
	/**
	 * Removes only a file saved by a download; it returns early when the path is empty.
	 */
	public void deleteFileBin(){
		if(mFirmwarePath==null||mFirmwarePath.length()==0){
			return;
		}
		File binfile=new File(mFirmwarePath);
		if(binfile.exists()){
			binfile.delete();
		}
	}
	
	
	/**
	 * Uses the download_fw folder on external storage when it is mounted, and the app's disk cache
	 * directory otherwise.
	 */
	private String getDownloadPath(){
		// 判断sdcard存在且可读
		String mDownPath;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mDownPath = Utils.getSDPath() + File.separator
					+ RecoveryDFUActivity.FILE_DIR;
		} else {
			mDownPath = Utils.getDiskCacheDir(getApplicationContext(),
					RecoveryDFUActivity.FILE_DIR).getAbsolutePath();
		}
		return mDownPath;
	}
	
	/**
	 * Reads the stored firmware version, hardware version and device name, fills in defaults for
	 * the two version strings and sets the camera and air flags. It then posts the client, build
	 * and hardware revision to the update endpoint on a background request. The reply handlers
	 * either start the download or show the recovery dialog.
	 */
	public void check_FirmwareUpdate() {
		DebugInfo.PrintMessage("UPDATE_FIRWARE--->", "check_FirewareUpdate");
		IHttpRequest httprequest;
		String fwversion = PreferencesUtils.getString(mContext,
				"fwversion");
		if (fwversion == null || fwversion.length() == 0) {
			fwversion = "ERI_FW_V1.5.3";
		}
		String builddate = PreferencesUtils.getString(mContext,
				"fwbuilddate");
		if (builddate != null && builddate.length() == 0) {
		}
		String hardversion = PreferencesUtils.getString(mContext,
				"hardversion");
		if (hardversion == null || hardversion.length() == 0) {
			hardversion = "ERI_PCB_V5_IN";
		}
		
		if(Utils.is_eri_camera_v(fwversion)){
			isCameraVersion=true;
		}else{
			isCameraVersion=false;
		}
		
		
		String name = PreferencesUtils.getString(mContext,
				"key_device_name");
		if(Utils.is_air_device(name)){
			isAirDevice=true;
		}else{
			isAirDevice=false;
		}
		DebugInfo.PrintMessage(TAG, "check_FirewareUpdate 2");

		// Both reply handlers return at once if the page is finishing, and otherwise dismiss the
		// wait dialog that was shown before the request.
		httprequest = new UrlConnectionRequest(new BaseRequestListener(
				new AbsResponseHandler() {
					
					@Override
					public void parseResult(String result) {
						// A page already left has no window for the dialogs.
						if (isFinishing())
							return;
						dismissProgressDialog();
						JSONObject json;
						DebugInfo.PrintMessage(result);
						try {
							json = new JSONObject(result);
							int isUpdate = json.getInt("isUpdate");
							// With no update, the dialog offers recovery to the build in bd and
							// isNetFile stays false, so the service gets no downloaded path.
							if (isUpdate != 1) {
								dlog.getWindow().setGravity(Gravity.BOTTOM);
								dlog.setMessage(getString(R.string.recover_to) + bd);
								dlog.show();
								isNetFile=false;
							} else {
								String filename = json.getString("fileName");
								String hardtype = json
										.getString("harewareRevision");
								String md5 = json.getString("md5");
								md5str=md5;
								DebugInfo.PrintMessage("TAG", "filemd5="+md5);
								// The download address is built from the reply's harewareRevision
								// and fileName.
								String downurl = "https://api.vendor.example/firmware/"
										+ hardtype + "/" + filename;
								mDownurl=downurl;
								DebugInfo.PrintMessage("TAG", "Recovery DFU download url="+downurl);
								initDownload();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailed(int code, String result) {
						if (isFinishing())
							return;
						dismissProgressDialog();
						Toast.makeText(getApplicationContext(), getString(R.string.service_connect_fail), Toast.LENGTH_SHORT).show();
						dlog.getWindow().setGravity(Gravity.BOTTOM);
						dlog.setMessage(getString(R.string.recover_to) + bd);
						dlog.show();
						isNetFile=false;
						DebugInfo.PrintMessage(TAG, "check_FirewareUpdate 3");
					}
				}));
		String hardwareRevision = "hwe";//硬件版本
		// A hardware version ending in "OUT" (case-insensitive) selects hwa, and anything else
		// keeps hwe. Example: the default ERI_PCB_V5_IN ends in "_IN" and stays hwe.
		if(hardversion.length() >= 3 && hardversion.substring(hardversion.length()-3, hardversion.length()).equalsIgnoreCase("OUT")){
			hardwareRevision="hwa";
		}
		
		Map<String,String> map=new HashMap<String, String>();
		if(isCameraVersion==true){
			hardwareRevision="hwa";
			map.put("client", "android");
			map.put("firmwareBuildDate", "20150325");
			bd="20150325";
			map.put("hardwareRevision", hardwareRevision);
		}else{
			map.put("client", "android");
			map.put("firmwareBuildDate", "20150327");
			bd="20150327";
			map.put("hardwareRevision", hardwareRevision);
		}
		
		// Checked last, so an air device overrides the camera and non-camera values and always
		// sends airhwc with its own build.
		if(isAirDevice==true){
			hardwareRevision="airhwc";
			map.put("client", "android");
			map.put("firmwareBuildDate", "20150415");
			bd="20150415";
			map.put("hardwareRevision", hardwareRevision);
		}

		ShowProgressDialog("", getString(R.string.tip_wait));
		new SyncHttpRequest(httprequest, "https://api.vendor.example/help/appversion", map,
				"POST").start();

	}
	
	protected ProgressDialog progress=null;
	/**
	 * Reuses one ProgressDialog for the whole page and only changes its title and text.
	 */
	protected void ShowProgressDialog(String title, String text) {
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setTitle(title);
		progress.setMessage(text);
		progress.show();
	}

	protected void dismissProgressDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	@Override
	protected int getTitleTextId() {
		return R.string.lable_update_fireware;
	}


}
