/*
 * Hosts the main screen in a sliding-menu activity: a left menu, a right menu and a content area
 * whose fragments are swapped by tag. Every fragment gets the same MenuOptionImp so it can open
 * menus, switch content or start a device search, plus the DigiService reference held at the time
 * it is created. ActionReceiver routes BLE and sync broadcasts to the right menu and the home
 * fragment, and connect/disconnect also to every other content fragment created so far. The
 * service is bound and the receiver registered in onCreate, and both are released in onDestroy.
 * The back key closes a menu, returns to the home fragment, or, on a second press within two
 * seconds, uploads statistics and exits.
 */
package com.dalberix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.dalberix.app.DigiApplication;
import com.dalberix.app.DigiService;
import com.dalberix.app.fragment.BaseFragment;
import com.dalberix.app.fragment.BaseMainFragment;
import com.dalberix.app.fragment.FriendsFragment;
import com.dalberix.app.fragment.GoalsFragment;
import com.dalberix.app.fragment.HomeMainFragment;
import com.dalberix.app.fragment.InboxFragment;
import com.dalberix.app.fragment.MenuFragmentLeft;
import com.dalberix.app.fragment.MenuFragmentRight;
import com.dalberix.app.fragment.SettingFragment;
import com.dalberix.app.fragment.TimeLineFragment;
import com.dalberix.db.DbComm;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.libs.http.IHttpRequest;
import com.dalberix.libs.http.SyncHttpRequest;
import com.dalberix.libs.http.UrlConnectionRequest;
import com.dalberix.model.BleDevice;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;
import com.framework.slidemenu.SlidingFragmentActivity;
import com.framework.slidemenu.SlidingMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * In this class we get the gatt service. So we provide it to all of the mainfragments.
 */
public class HomeActivity extends SlidingFragmentActivity {
	private MenuFragmentLeft mMenuLeft;
	private MenuFragmentRight mMenuRight;
	/**
	 * Content fragments created on demand by ChangeMainFragment. It stays null until the first
	 * switch, and the home fragment added at startup is never put in it, so dispatchBroadcast
	 * reaches only the other fragments.
	 */
	private List<BaseMainFragment> mMainFragments;
	/**
	 * The fragment shown in the content area. ChangeMainFragment hides it before showing the next
	 * one, and onKeyDown checks its type to decide whether back returns home.
	 */
	private Fragment mPre_Fragment;
	/**
	 * Kept separately because ActionReceiver always talks to the startup home fragment, whichever
	 * fragment is shown.
	 */
	private HomeMainFragment mMainFragment;
	private MenuOptionImp mOption;

	/**
	 * Snapshot of the BLE manager's last action taken in onPause and compared in onResume.
	 */
	private String mLastAction;

	/**
	 * Filled from the application in onCreate until the asynchronous bind callback replaces it. A
	 * fragment keeps whatever value this had when getMainFragmentByTag created it.
	 */
	private DigiService mService;
	private DigiApplication mApp;

	protected ActionReceiver mBroadCastcall = new ActionReceiver();
	protected IntentFilter mIntentfilter = new IntentFilter();
	/**
	 * Matched in onActivityResult to recognise results from DeviceListActivity.
	 */
	private final int REQ_DEVICE_CODE = 1;

	protected ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((DigiService.LocalBinder) service).getSystemService();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugInfo.PrintMessage("TAG", "home activity on created");
		// BIND_AUTO_CREATE creates the service if it isn't running. The binding is paired with
		// unbindService in onDestroy.
		bindService(new Intent(getApplicationContext(), DigiService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Must exist before initView, because every menu and content fragment is built with this
		// callback object.
		mOption = new MenuOptionImp();
		mApp = (DigiApplication) getApplication();
		mService = mApp.getDigiService();
		initView();
		initBroadcast();
	}

	/**
	 * Registers the receiver once per activity; onDestroy unregisters it. An action added here has
	 * no effect unless ActionReceiver has a branch for it.
	 */
	public void initBroadcast() {
		mIntentfilter.addAction("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTED");
		mIntentfilter.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
		mIntentfilter.addAction("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTFAILED");
		mIntentfilter.addAction("com.dalberix.broadcast.ble.initcomplete");
		mIntentfilter.addAction("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTTING");
		mIntentfilter.addAction("com.dalberix.ble.broadcast.ACTION_GATT_READINFO_COMPILTE");
		mIntentfilter.addAction("com.dalberix.broadcast.syncingdata.sucess");
		mIntentfilter.addAction("com.dalberix.broadcast.syncdata.sucess");
		mIntentfilter.addAction("com.dalberix.broadcast.ble.conn.timeout");
		mIntentfilter.addAction("com.dalberix.mobile.actions.goals_change");
		mIntentfilter.addAction("com.dalberix.ble.broadcast.action.action_device_notfound");
		registerReceiver(mBroadCastcall, mIntentfilter);
	}

	/*
	 * init the main view
	 */
	public void initView() {
		addLeftMenu();
		getSlidingMenu().setMode(2);
		getSlidingMenu().setTouchModeAbove(1);
		setContentView(R.layout.frag_content_container);
		addMainFragment();
		addRightMenu();
		menuSetting();
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		unregisterReceiver(mBroadCastcall);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Recorded so that onResume can tell whether the BLE state moved on while the screen was
		// paused.
		this.mLastAction = mApp.getBleManager().getLastActions();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebroadcasts the latest action only when both values are non-empty and differ. For
		// example, if the activity was paused with action A and resumed with action B, B is sent
		// and ActionReceiver handles it again. If no action was recorded at pause, nothing is
		// sent.
		String action = mApp.getBleManager().getLastActions();
		if (action != null && action.length() != 0) {
			if (mLastAction != null && mLastAction.length() != 0) {
				if (!action.equals(mLastAction)) {
					Intent intent = new Intent(action);
					sendBroadcast(intent);
					DebugInfo.PrintMessage("TAG", "HomeAction=" + action);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// If no sync is running, reconnection is turned off, the link is dropped and the connect
		// state is reset to 0 before finishing. While syncing, the link is left untouched.
		if (!MenuFragmentRight.isSyncing) {
			mApp.getBleManager().isNeedReconnect = false;
			mApp.getBleManager().disconnectBt();
			mApp.getBleManager().setConnectState(0);
		}
		super.onBackPressed();
	}

	private void addMainFragment() {
		// The same instance becomes both the shown fragment and the receiver target, and it is
		// tagged "main" so ChangeMainFragment("main") finds it instead of creating another.
		mPre_Fragment = mMainFragment = HomeMainFragment.getInstance(mOption, mService);
		this.getFragmentManager().beginTransaction().add(mPre_Fragment, "main");
		this.getFragmentManager().beginTransaction().add(R.id.content_frame_container, mPre_Fragment, "main")
				.replace(R.id.content_frame_container, mPre_Fragment).commit();
	}

	private void addRightMenu() {
		this.getSlidingMenu().setSecondaryMenu(R.layout.frag_menu_right_container);
		this.getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
		mMenuRight = MenuFragmentRight.getInstance(mOption);
		this.getFragmentManager().beginTransaction().replace(R.id.menu_right_container, mMenuRight).commit();
	}

	private void addLeftMenu() {
		this.setBehindContentView(R.layout.frag_menu_left_container);
		FragmentTransaction t = this.getFragmentManager().beginTransaction();
		mMenuLeft = MenuFragmentLeft.getInstance(mOption);
		t.replace(R.id.menu_left_container, mMenuLeft);
		t.commit();
	}

	private void menuSetting() {
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowWidth(5);
		sm.setBehindScrollScale(0.8f);
		sm.setTouchModeAbove(1);
	}

	/**
	 * Looks the fragment up by tag and creates it through getMainFragmentByTag only on first use,
	 * recording it in mMainFragments. It then closes any open menu and, in one transaction, hides
	 * the previous fragment and shows the new one, so fragments are kept alive rather than
	 * recreated.
	 */
	public void ChangeMainFragment(String tag) {
		FragmentTransaction t = this.getFragmentManager().beginTransaction();
		BaseMainFragment frag = (BaseMainFragment) this.getFragmentManager().findFragmentByTag(tag);
		if (frag == null) {
			frag = getMainFragmentByTag(tag);
			t.add(R.id.content_frame_container, frag, tag);
			if (mMainFragments == null)
				mMainFragments = new ArrayList<BaseMainFragment>();
			mMainFragments.add(frag);
		}
		// The animated showContent closes whichever sliding menu is open, so a menu item tap lands
		// on the new content.
		HomeActivity.this.getSlidingMenu().showContent(true);
		t.hide(mPre_Fragment);
		t.show(frag);
		mPre_Fragment = frag;
		t.commit();
	}

	/**
	 * Known tags are "inbox", "friend", "timeline", "goals", "setting" and "main". The settings
	 * fragment also gets a callback that routes its logout request to LoginOut.
	 */
	public BaseMainFragment getMainFragmentByTag(String tag) {
		BaseMainFragment instance = null;
		if (tag.equals("inbox")) {
			instance = InboxFragment.getInstance(mOption, mService);
		} else if (tag.equals("friend")) {
			instance = FriendsFragment.getInstance(mOption, mService);
		} else if (tag.equals("timeline")) {
			instance = TimeLineFragment.getInstance(mOption, mService);
		} else if (tag.equals("goals")) {
			instance = GoalsFragment.getInstance(mOption, mService);
		} else if (tag.equals("setting")) {
			instance = SettingFragment.getInstance(mOption, mService);
			((SettingFragment) instance).setOnLoginOut(new SettingFragment.LoginOut() {
				@Override
				public void onLoginOut() {
					LoginOut();
				}
			});
		} else if (tag.equals("main")) {
			instance = HomeMainFragment.getInstance(mOption, mService);
		}
		return instance;
	}

	/**
	 * Passed to every fragment so they can drive the sliding menu, content switching and device
	 * search without holding the activity.
	 */
	class MenuOptionImp implements BaseFragment.MenuOptions {

		@Override
		public void showLeftMenu() {
			HomeActivity.this.showMenu();
		}

		@Override
		public void showRightMenu() {
			HomeActivity.this.showSecondaryMenu();
		}

		@Override
		public void showContent(boolean isanimatioin) {
			HomeActivity.this.getSlidingMenu().showContent(isanimatioin);
		}

		@Override
		public void changeMainFragment(String tag) {
			HomeActivity.this.ChangeMainFragment(tag);
		}

		@Override
		public void searchDevice() {
			Intent intent = new Intent(HomeActivity.this, DeviceListActivity.class);
			// The chosen device comes back through onActivityResult under REQ_DEVICE_CODE.
			HomeActivity.this.startActivityForResult(intent, REQ_DEVICE_CODE);
		}

	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
		// Only successful device-list results are used, and an empty or missing address is
		// ignored. Otherwise the device is stored as the last connection for the current profile,
		// and the right menu shows its name and address.
		if (resultcode == RESULT_OK && requestcode == REQ_DEVICE_CODE) {
			String dname = intent.getStringExtra("devicename");
			String daddr = intent.getStringExtra("deviceaddr");
			if (daddr == null || daddr.length() == 0) {
				return;
			}
			DiDBFunctions.updateLastConn(getApplicationContext(),
					DiDBFunctions.getUserCurrentProfile(getApplicationContext()).getUserid(),
					new BleDevice(dname, daddr));
			mMenuRight.updateDeviceStateView(dname, daddr);
		}
		super.onActivityResult(requestcode, resultcode, intent);
	}

	class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action goes to a fixed set of targets. Most reach only the right menu; connect
			// and disconnect also reach the home fragment and the other content fragments.
			String action = intent.getAction();
			DebugInfo.PrintMessage("TAG", "onReceive HomeAction=" + action);
			if (action.equals("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTED")) {
				mMenuRight.handleAction(action, intent);
				mMainFragment.handleAction(action, intent);
				// Other content fragments get the action with a null intent, so their handleAction
				// must not read extras.
				dispatchBroadcast(action);
			} else if (action.equals("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")) {
				mMenuRight.handleAction(action, intent);
				mMainFragment.handleAction(action, intent);
				dispatchBroadcast(action);
			} else if (action.equals("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTFAILED")) {
				mMenuRight.handleAction(action, intent);
			} else if (action.equals("com.dalberix.broadcast.ble.initcomplete")) {
				mMenuRight.handleAction(action, intent);
			} else if (action.equals("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTTING")) {
				mMenuRight.handleAction(action, intent);
			} else if (action.equals("com.dalberix.ble.broadcast.ACTION_GATT_READINFO_COMPILTE")) {
				mMenuRight.handleAction(action, intent);
			} else if (action.equals("com.dalberix.broadcast.syncdata.sucess")) {
				// The "flag" extra (default false) picks whether the toast reports new data or no
				// new data.
				boolean flag = intent.getBooleanExtra("flag", false);
				DebugInfo.PrintMessage("TAG", "flag ==" + flag);
				if (flag) {
					T.showShort(getApplicationContext(), getString(R.string.lable_newdata));
				} else {
					T.showShort(getApplicationContext(), getString(R.string.lable_nonewdata));
				}
				// After the toast, the BLE manager is told the command finished, then the right
				// menu and home fragment update, and the left menu rechecks its camera entry.
				mApp.getBleManager().onCmdSendComplete();
				mMenuRight.handleAction(action, intent);
				mMainFragment.handleAction(action, intent);

				mMenuLeft.checkCameraMenu();
			} else if (action.equals("com.dalberix.broadcast.syncingdata.sucess")) {
				mMenuRight.handleAction(action, intent);
			} else if (action.equals("com.dalberix.broadcast.ble.conn.timeout")) {
				mMenuRight.handleAction(action, intent);
			} else if (action.equals("com.dalberix.mobile.actions.goals_change")) {
				mMainFragment.onGoalsChange();
			} else if (action.equals("com.dalberix.ble.broadcast.action.action_device_notfound")) {
				mMainFragment.onGoalsChange();
				T.showShort(getApplicationContext(), getString(R.string.lable_device_notfound));
			}
		}

	}

	/*
	 * broadcast to the current mainfragments
	 */
	public void dispatchBroadcast(String action) {
		// Sends only the action string with a null intent, and does nothing before any fragment
		// has been switched to.
		if (mMainFragments != null && mMainFragments.size() != 0) {
			for (BaseMainFragment fragment : mMainFragments) {
				fragment.handleAction(action, null);
			}
		}
	}

	@SuppressLint("NewApi")
	public void LoginOut() {
		// The button labelled OK is set as the negative button and performs the logout; the cancel
		// button only closes the dialog.
		AlertDialog.Builder ad = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		ad.setMessage(getString(R.string.lable_exittips));
		ad.setTitle("Log out");
		ad.setNegativeButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Logout order: drop BLE and reset the state, clear the saved device name and
				// address, mark the user as not last logged in, then open the login screen with
				// CLEAR_TOP and finish this activity.
				mApp.disconnectBle();
				mApp.getBleManager().setConnectState(0);
				PreferencesUtils.putString(getApplicationContext(), "key_device_name", "");
				PreferencesUtils.putString(getApplicationContext(), "key_device_addr", "");
				logOutUser(((DigiApplication) getApplication()).getCacheUser().getUserid());
				Intent intent = new Intent(getApplicationContext(), UserLoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		ad.setPositiveButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		ad.show();
	}

	/**
	 * Double-press window in milliseconds; touchTime holds the time of the last first press.
	 */
	private long waitTime = 2000;
	private long touchTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (returns true); other keys go to the superclass. For example, a first
		// press at 10000 ms shows the hint and sets touchTime. A second press at 11500 ms
		// (difference 1500, under 2000) exits, while one at 12500 ms (difference 2500) only shows
		// the hint again.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_BACK == keyCode)) {
			long currentTime = System.currentTimeMillis();
			if (this.getSlidingMenu().isMenuShowing()) {
				this.getSlidingMenu().toggle(true);
			} else if (!(mPre_Fragment instanceof HomeMainFragment)) {
				this.ChangeMainFragment("main");
			} else {
				if ((currentTime - touchTime) >= waitTime) {
					T.showShort(this, this.getString(R.string.lable_press_again));
					touchTime = currentTime;
				} else {
					this.submitService();
					// The shotImage directory on external storage is removed recursively before
					// leaving.
					String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "shotImage";
					Log.i("down", "down=" + path);
					File file = new File(path);
					deleteFile(file);
					this.onBackPressed();
				}
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Sets lastlogin to 0 through the content provider on the row matching userid; other columns
	 * are unchanged.
	 */
	private void logOutUser(String userid) {
		ContentValues values = new ContentValues();
		values.put("lastlogin", 0);
		this.getContentResolver().update(DbComm.USER_TABLE.CONTENT_URI, values, "userid=?", new String[] { userid });
	}

	/**
	 * Recursively deletes a file or a directory with its contents.
	 */
	private static void deleteFile(File file) {
		// A missing path does nothing. A directory's children are removed first, then the
		// directory itself; a null listFiles result is treated like an empty directory. The
		// results of delete are ignored.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				if (files == null || files.length == 0) {
					file.delete();
					return;
				}
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
				file.delete();
			}
		}
	}

	/**
	 * submit homemainpage or coutinug goals for user's data
	 * */
	private void submitService() {
		// Reads the continuous-goal count, completed-goal count and maximum score for the cached
		// user and posts them with two fixed flags. The response handler ignores both success and
		// failure, so the upload never affects the exit.
		int continuous_target_days = DiDBFunctions.getContinuGoals(getApplicationContext(),
				mApp.getCacheUser().getUserid());
		int total_target = DiDBFunctions.getGoalsCompleteCount(getApplicationContext(),
				mApp.getCacheUser().getUserid());
		int highest_score = DiDBFunctions.getMaxScore(getApplicationContext(), mApp.getCacheUser().getUserid());
		IHttpRequest httprequest = new UrlConnectionRequest(new BaseRequestListener(new AbsResponseHandler() {

			@Override
			public void onFailed(int status, String url) {
			}

			@Override
			public void parseResult(String result) {
			}
		}));
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_id", mApp.getCacheUser().getUserid());
		map.put("achieved_target_days", continuous_target_days + "");
		map.put("highest_score", highest_score + "");
		map.put("total_target", total_target + "");
		map.put("plus_achieved_days_flag", "1");
		map.put("command", "0");
		new SyncHttpRequest(httprequest, "https://api.fitband.example/v2/user/userStatistic", map, "POST").start();
	}
}
