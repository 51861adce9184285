/*
 * A side-menu fragment that shows the last connected BLE band, its connection and sync state, and
 * a list of feature options that depends on the stored device name and firmware build date. On
 * view creation it loads the cached user's last connected device from the database and, when both
 * name and address are non-empty, starts connecting at once. Action strings passed to handleAction
 * switch the sync button, progress bar, tip text and add-device row, and set the static isSyncing
 * flag. Item clicks map list positions to activities, so that mapping must match the order in
 * which initOptions adds options.
 */
package com.dalberix.app.fragment;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberix.activity.ActivityAlertActivity;
import com.dalberix.activity.Antilost;
import com.dalberix.activity.CyclingtrackActivity;
import com.dalberix.activity.DeviceActivity;
import com.dalberix.activity.IdleAlertActivity;
import com.dalberix.activity.PowerNapActivity;
import com.dalberix.activity.RaiseHandligntOnActivity;
import com.dalberix.activity.SettingBacklightTime;
import com.dalberix.activity.SleeptrackActivity;
import com.dalberix.activity.SmartAlarmActivity;
import com.dalberix.activity.StopWatchActivity;
import com.dalberix.app.DigiApplication;
import com.dalberix.app.DigiService;
import com.dalberix.app.adapter.OptionAdapter;
import com.dalberix.ble.BleManager;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.BleDevice;
import com.dalberix.model.Option;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;

import java.util.ArrayList;
import java.util.List;

public class MenuFragmentRight extends BaseFragment {

	private ListView mListview;
	private OptionAdapter mAdapter;
	/**
	 * Null means the list has not been built yet; initOptions builds it only while this is null,
	 * so clearing it to null is how a rebuild is forced.
	 */
	private List<Option> mOptions;
	private Button mBtn_sync;
	/**
	 * Static, so it is shared by every instance. Only the syncing action sets it true; the
	 * connected, disconnected and sync-done actions set it false. Item clicks are refused while it
	 * is true.
	 */
	public static boolean isSyncing = false;
	private ProgressBar mSyncProgressbar;
	private View mAddDeviceView;
	private TextView mText_Tips;
	/**
	 * Compared with "AIR" and "MARIO" to decide whether to show the press-the-button toast.
	 */
	private String mName;
	/**
	 * Target of the sync button's connect call. It is set from the last connected device or by
	 * updateDeviceStateView.
	 */
	private String mAddr;
	private View mDeviceStateView;
	private ImageView logo_iv;
    
    @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState)
    {   	
    	View 	menuView;
    	menuView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_menuright, null);
    	return menuView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	mListview = (ListView) view.findViewById(R.id.device_option);
    	mBtn_sync = (Button) view.findViewById(R.id.progress_sync);
    	logo_iv = (ImageView) view.findViewById(R.id.erilogo);
    	mSyncProgressbar = (ProgressBar)view.findViewById(R.id.progress_scan);
    	mText_Tips = (TextView)view.findViewById(R.id.connect_state);
    	
    	// Sync swaps the button for the progress bar at once. The handleAction branches swap them
    	// back later.
    	mBtn_sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtn_sync.setVisibility(View.GONE);
				mSyncProgressbar.setVisibility(View.VISIBLE);
				if(null != mName && (mName.equals("AIR") || mName.equals("MARIO"))){
					Toast.makeText(getActivity(), getResources().getString(R.string.notify_press_air_button), Toast.LENGTH_LONG).show();
				}
				/**
				 * connect to target device
				 */
				BleManager.OnConnectedCallBack oc = new BleManager.OnConnectedCallBack() {
					@Override
					public void onConnectedCallback() {
						// Once connected, the time is synced first and the data is requested
						// second, both on the same BleManager.
						mApp.getBleManager().requestSyncTime();
						mApp.getBleManager().requestData();
					}					
				};
				// Connects to whatever mAddr holds at click time, with this callback rather than
				// mInitDeviceInfo.
				mApp.getBleManager().connectBtDevice(mAddr,oc);
			}
		});
    	
    	mDeviceStateView = view.findViewById(R.id.device_state);
    	mDeviceStateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int connectState = mApp.getBleManager().getConnectState();
				// Only the ready state opens the device screen. Every other state gets the
				// not-connected tip.
				if(connectState == BleManager.STATE_CONNECTED_AND_READY)
				{
					Intent intent = new Intent(getActivity(),DeviceActivity.class);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(getActivity(), getResources().getString(R.string.tip_band_noconnect), Toast.LENGTH_SHORT).show();
				}
				
			
			}
		});
    	 
    	mAddDeviceView = (RelativeLayout) view.findViewById(R.id.find_device);
    	// The toast is shown whatever the device name is, unlike in the sync and startup paths.
    	mAddDeviceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // mCallback is the MenuOptions passed to getInstance.
			    mCallback.searchDevice();
				Toast.makeText(getActivity(), getResources().getString(R.string.notify_press_air_button), Toast.LENGTH_LONG).show();
			}
		});
    	mListview.setOnItemClickListener(new Itemclick());
    	
    	mService = ((DigiApplication)getActivity().getApplication()).getDigiService();
    	
    	// May return null when the user has never connected a device. In that case name and mAddr
    	// stay null.
    	BleDevice bd = DiDBFunctions.getLastconnDevice(getActivity(), mApp.getCacheUser().getUserid());
    	String name = null;
    	if(bd != null)
    	{
    		name = bd.getName();
    		mAddr = bd.getAddr();
    	}
    	// Both name and address must be non-empty. Otherwise nothing below runs, so no device
    	// panel is filled and no connection is started.
    	if(name != null && name.length() != 0 && mAddr != null && mAddr.length() != 0)
    	{
    		mDeviceStateView.setVisibility(View.VISIBLE);
    		((TextView) mDeviceStateView.findViewById(R.id.connect_state)).setText(getString(R.string.lable_connecting));
    		((TextView) mDeviceStateView.findViewById(R.id.name)).setText(name);
    		((TextView) mDeviceStateView.findViewById(R.id.address)).setText(mAddr);
    		mName = name;
    		
    		// Builds the option list from the stored device name before the connection completes.
    		initOptions();
    		mSyncProgressbar.setVisibility(View.VISIBLE);
    		mBtn_sync.setVisibility(View.GONE);
    		BleManager ble = mApp.getBleManager();
    		// The startup connection uses the manager's own mInitDeviceInfo callback, not the
    		// sync-and-request callback of the sync button.
    		ble.connectBtDevice(mAddr, ble.mInitDeviceInfo);
    		if(mName.equals("AIR") || mName.equals("MARIO")){
    			Toast.makeText(getActivity(), getResources().getString(R.string.notify_press_air_button), Toast.LENGTH_LONG).show();
    		}
    	}
    }
    
    /**
     * Hands over the MenuOptions that the add-device row uses to start a device search.
     */
    public static MenuFragmentRight getInstance(MenuOptions menuoption){
    	MenuFragmentRight fragment = new MenuFragmentRight();
    	fragment.mCallback = menuoption;
    	return fragment;
    }
    @Override
    public void handleAction(String action,Intent intent){
    	DebugInfo.PrintMessage("TAG", "MenuRight action = "+action);
    	// On connect the option list is built if it was not built yet, sync becomes available
    	// again and the add-device row is hidden.
    	if(action.equals("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTED"))
    	{
    		initOptions();
    		mSyncProgressbar.setVisibility(View.GONE);
    		mBtn_sync.setVisibility(View.VISIBLE);
    		mText_Tips.setVisibility(View.VISIBLE);
    		mText_Tips.setText(getString(R.string.lable_connected));
    		mAddDeviceView.setVisibility(View.GONE);
    		isSyncing = false;
    	}
    	else if(action .equals("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED"))
    	{
    		mAddDeviceView.setVisibility(View.VISIBLE);
    		mSyncProgressbar.setVisibility(View.GONE);
    		mBtn_sync.setVisibility(View.VISIBLE);
    		mText_Tips.setVisibility(View.VISIBLE);
			mText_Tips.setText(getString(R.string.lable_disconnected));
    		DebugInfo.PrintMessage("TAG", "MenuRight on disconnected");
    		isSyncing = false;	
    	}
    	else if(action.equals("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTFAILED"))
    	{
    		mAddDeviceView.setVisibility(View.VISIBLE);
    		mText_Tips.setVisibility(View.VISIBLE);
    		mText_Tips.setText("failed..");
    		mBtn_sync.setVisibility(View.VISIBLE);
    		mSyncProgressbar.setVisibility(View.GONE);
    	}
    	else if(action.equals("com.dalberix.broadcast.ble.initcomplete")){
    		mSyncProgressbar.setVisibility(View.VISIBLE);
    		mAddDeviceView.setVisibility(View.GONE);
    		mBtn_sync.setVisibility(View.GONE);
    		mText_Tips.setVisibility(View.VISIBLE);
    		mText_Tips.setText(getString(R.string.lable_connected));
    	}else if(action.equals("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTTING"))
    	{
    		mSyncProgressbar.setVisibility(View.VISIBLE);
    		mText_Tips.setText(getString(R.string.lable_connecting));
    		mBtn_sync.setVisibility(View.GONE);
    		mAddDeviceView.setVisibility(View.GONE);
    	}
    	else if(action.equals("com.dalberix.broadcast.syncingdata.sucess"))
    	{
    		mDeviceStateView.setVisibility(View.VISIBLE);
    		mAddDeviceView.setVisibility(View.GONE);
    		mBtn_sync.setVisibility(View.GONE);
    		mSyncProgressbar.setVisibility(View.VISIBLE);
    		mText_Tips.setVisibility(View.VISIBLE);
			mText_Tips.setText(getString(R.string.lable_syncing));
    		isSyncing = true;		
    	}
    	else if(action.equals("com.dalberix.broadcast.syncdata.sucess"))
    	{
    		mDeviceStateView.setVisibility(View.VISIBLE);
    		mAddDeviceView.setVisibility(View.GONE);
    		mSyncProgressbar.setVisibility(View.GONE);
    		mText_Tips.setVisibility(View.GONE);
    		mBtn_sync.setVisibility(View.VISIBLE);
    		isSyncing = false;
    	}
    	else if(action.equals("com.dalberix.broadcast.ble.conn.timeout"))
    	{
    		mAddDeviceView.setVisibility(View.VISIBLE);
    		mSyncProgressbar.setVisibility(View.GONE);
    		mBtn_sync.setVisibility(View.VISIBLE);
    		mText_Tips.setVisibility(View.VISIBLE);
			mText_Tips.setText("");
    	}
    	else if(action.equals("com.dalberix.ble.broadcast.ACTION_GATT_READINFO_COMPILTE"))
    	{
    		Log.d("chjchj", " r ACTION_GATT_READINFO_COMPILTE");
    		// Dropping the old list lets initOptions rebuild it from the preferences, such as the
    		// device name and firmware build date, which may have changed after the info read.
    		if(mOptions != null)
    			mOptions.clear();
    		mOptions = null;
    		initOptions();
    		mListview.invalidate();
    	}
    }
    
    /**
     * for connect device from search device fragment
     * @param dname
     * @param addr
     */
    public void updateDeviceStateView(String dname,String addr)
    {
    	// Fills the device panel for a device picked elsewhere and connects without a scan. It
    	// uses connectBtDeviceNoScan, unlike the startup path.
    	mDeviceStateView.setVisibility(View.VISIBLE);
		((TextView) mDeviceStateView.findViewById(R.id.connect_state)).setText(getString(R.string.lable_connecting));
		((TextView) mDeviceStateView.findViewById(R.id.name)).setText(dname);
		((TextView) mDeviceStateView.findViewById(R.id.address)).setText(addr);
		mSyncProgressbar.setVisibility(View.VISIBLE);
		mBtn_sync.setVisibility(View.GONE);
		// Stored so that later sync clicks target this device.
		mAddr = addr;
		mName = dname;
		mAddDeviceView.setVisibility(View.GONE);
		Log.d("chjchj","updateDeviceStateView maddr="+mAddr);
		mApp.getBleManager().connectBtDeviceNoScan(mAddr, mApp.getBleManager().mInitDeviceInfo);
    }
    
    /**
     * Builds the list once and wires it to a new adapter. BB07 gets 2 options and AIR or MARIO
     * gets 1. Any other name, including a missing one, gets 7, 10 or 12 options depending on the
     * firmware build date.
     */
    private void initOptions(){
    	String deviceName;  	
    	/**
    	 * init options
    	 */
    	if(null == mOptions)
    	{
    		mOptions = new ArrayList<Option>();
	    	
	    	/**
			 * get device name from prefence
			 */
		    deviceName = PreferencesUtils.getString(getActivity(), "key_device_name");
    		Log.d("chjchj","deviceName = "+ deviceName);
    		if(null != deviceName && deviceName.equals("BB07"))
    		{
    			logo_iv.setImageResource(R.drawable.airlogo);
    			mOptions.add(new Option(getString(R.string.lable_smartalarms), R.drawable.menu_option_clock));
    			mOptions.add(new Option(getString(R.string.lable_lost_detect), R.drawable.option_powernap));
    		}else if(null != deviceName && (deviceName.equals("AIR") || deviceName.equals("MARIO"))){
    			logo_iv.setImageResource(R.drawable.airlogo);
    			mOptions.add(new Option(getString(R.string.lable_smartalarms), R.drawable.menu_option_clock));
    		}
    		else
    		{
    			logo_iv.setImageResource(R.drawable.searcheri);
    			mOptions.add(new Option(getString(R.string.lable_sleepmode), R.drawable.menu_option_sleep));
    			mOptions.add(new Option(getString(R.string.lable_stopwatch), R.drawable.option_stopwatch));
    			mOptions.add(new Option(getString(R.string.lable_powernap), R.drawable.option_powernap));
    			mOptions.add(new Option(getString(R.string.lable_smartalarms), R.drawable.menu_option_clock));
    			mOptions.add(new Option(getString(R.string.lable_idlealert), R.drawable.option_idle));
    			mOptions.add(new Option(getString(R.string.lable_activity_alert), R.drawable.menu_option_activity));
    			mOptions.add(new Option(getString(R.string.backlight_time_tv), R.drawable.menu_option_lightautoon));
    			int build_date;
    			// A missing preference yields "20140620". A value that DigiService.isInteger
    			// rejects falls back to the same number, and both give the 7 base options.
    			String	date = PreferencesUtils.getString( getActivity(),"fwbuilddate","20140620");
    			if(DigiService.isInteger(date)){
    				build_date = Integer.parseInt(date);
    			}else{
    				build_date = 20140620;
    			}
    			// Example: "20150101" parses to 20150101, which is at least 20141209 but below
    			// 20150310. That adds positions 7 to 9 for a total of 10. At 20150310 or later,
    			// lost detect (10) and cycling (11) follow, for 12.
    			if(build_date >= 20141209){
    				mOptions.add(new Option(getString(R.string.lable_activity_raishand_lighton), R.drawable.backlight_time));
    				mOptions.add(new Option(getString(R.string.lable_activity_sms_notify), R.drawable.option_stopwatch));
        			mOptions.add(new Option(getString(R.string.lable_activity_call_notify), R.drawable.option_stopwatch));
					if(build_date >= 20150310){
						mOptions.add(new Option(getString(R.string.lable_lost_detect), R.drawable.option_powernap));
						mOptions.add(new Option(getString(R.string.lable_activity_cycling), R.drawable.menuoptioncycling));
					}
    			}
    		}
    		// Showing the list hides the add-device row.
    		mAddDeviceView.setVisibility(View.GONE);
    		mAdapter = new OptionAdapter(getActivity(), mOptions);
    		mListview.setAdapter(mAdapter);
    		mListview.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Handles option clicks. It picks the branch from the device name read from preferences at
     * click time, and within that branch acts on the clicked position.
     */
    private class Itemclick implements AdapterView.OnItemClickListener{

    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position,
    			long id) {	
    		/**
    		 * if device is syncing ,
    		 * it can't refresh data
    		 */
			if(isSyncing)
			{
				T.showShort(getActivity(), getString(R.string.tip_wait_syncing));
				return;
			}
			
			// This is read again here, not kept from initOptions. The branch therefore follows the
			// current preference, which should match the one the list was built from.
			String deviceName = PreferencesUtils.getString(getActivity(), "key_device_name");
			if(deviceName != null  && 
					(deviceName.equals("AIR") || deviceName.equals("MARIO"))){
				/**
				 * air option item click listen
				 */
	    		switch (position) {
				case 0:
				{
					/**
					 * Smart alarm 
					 */
	    			Intent intent = new Intent();
        			intent.setClass(getActivity(), SmartAlarmActivity.class);
        			startActivity(intent);
				}
					break;

				default:
					break;
				}
			}else if(deviceName != null && deviceName.equals("BB07")){
				/**
				 * BB07 option item click listen
				 */
	    		switch (position) {
				case 0:
				{
					/**
					 * Smart alarm 
					 */
	    			Intent intent = new Intent();
        			intent.setClass(getActivity(), SmartAlarmActivity.class);
        			startActivity(intent);
				}
					break;
                // Sync and connect activity only shows the wait tip. A connected or ready device
                // is disconnected and a notice is shown, so Antilost opens only on a later click
                // after the device has disconnected.
                case 1:
           
                	/**
  					 * 只有在未连接时进行之前进行同步，同步以后直接进入到丢失设备界面
  					 */
                	if(isSyncing)
  					{
  						T.showShort(getActivity(), getString(R.string.tip_wait_syncing));
  					}
                	else if(mApp.getBleManager().getConnectState() == BluetoothProfile.STATE_CONNECTING || mApp.getBleManager().getConnectState() == BleManager.STATE_DISCONNECTING)
					{
						T.showShort(getActivity(), getString(R.string.tip_wait_syncing));
					}
                	else
                	{
                		// Both BluetoothProfile.STATE_CONNECTED and the manager's ready state
                		// count as connected here.
                		if(mApp.getBleManager().getConnectState() == BluetoothProfile.STATE_CONNECTED || mApp.getBleManager().getConnectState() == BleManager.STATE_CONNECTED_AND_READY)
            			{
	            			mApp.getBleManager().disconnectBt();
	            			T.showShort(getActivity(), getString(R.string.entry_lost_disconnect_notify));
            			}
	            			
	            		else //自动帮用户去搜索并连接上设备
	            		{
	            			Intent intent = new Intent();
	            			intent.setClass(getActivity(), Antilost.class);
	            			startActivity(intent);
	            		}
                	}                 	
                	break;
				default:
					break;
				}
			}else{
				/**
				 * other device option item click listen
				 */
	    		switch (position) {
				case 0:
				{
					//进到追踪界面，只显示某天的数据，不同步数据
            		Intent intent = new Intent();
            		intent.setClass(getActivity(), SleeptrackActivity.class);
            		startActivity(intent);
				}
					break;
					
				case 1:
				{
					Intent intent = new Intent();
        			intent.setClass(getActivity(), StopWatchActivity.class);
        			startActivity(intent);
				}
					break;
					
				case 2:
				{
					Intent intent = new Intent();
        			intent.setClass(getActivity(), PowerNapActivity.class);
        			startActivity(intent);
				}
					break;
				case 3:
				{
					/**
					 * Smart alarm 
					 */
					Intent intent = new Intent();
        			intent.setClass(getActivity(), SmartAlarmActivity.class);
        			startActivity(intent);
				}
					break;
				case 4:
				{
					/**
					 * Idle alert 
					 */
					Intent intent = new Intent();
        			intent.setClass(getActivity(), IdleAlertActivity.class);
        			startActivity(intent);
				}
					break;
				case 5:
				{
					/**
					 * Activity alert 
					 */
					Intent intent = new Intent();
        			intent.setClass(getActivity(), ActivityAlertActivity.class);
        			startActivity(intent);
				}
					break;
				case 6:
				{
					/**
					 * back light auto on setting
					 */
					Intent intent = new Intent();
					intent.setClass(getActivity(), SettingBacklightTime.class);
					startActivity(intent);
				}
					break;
				case 7:
				{
					/**
					 * back light RaiseHandlight auto on setting
					 */
					Intent intent = new Intent();
					intent.setClass(getActivity(), RaiseHandligntOnActivity.class);
					startActivity(intent);
				}
					break;
				// Lost detect, position 10, exists only for firmware built on 20150310 or later.
				// It uses the same flow as BB07 position 1.
				case 10:
				{
					/**
					 * 只有在未连接时进行之前进行同步，同步以后直接进入到丢失设备界面
					 */
					if(isSyncing)
					{
						T.showShort(getActivity(), getString(R.string.tip_wait_syncing));
					}
                	else if(mApp.getBleManager().getConnectState() == BluetoothProfile.STATE_CONNECTING || mApp.getBleManager().getConnectState() == BleManager.STATE_DISCONNECTING)
					{
						T.showShort(getActivity(), getString(R.string.tip_wait_syncing));
					}
                	else
                	{
                		if(mApp.getBleManager().getConnectState() == BluetoothProfile.STATE_CONNECTED || mApp.getBleManager().getConnectState() == BleManager.STATE_CONNECTED_AND_READY)
            			{
	            			mApp.getBleManager().disconnectBt();
	            			T.showShort(getActivity(), getString(R.string.entry_lost_disconnect_notify));
            			}
	            			
	            		else //自动帮用户去搜索并连接上设备
	            		{
	            			Intent intent = new Intent();
	            			intent.setClass(getActivity(), Antilost.class);
	            			startActivity(intent);
	            		}
                	}
				}
				break;
				// There is no break, so this case runs on into default, which only breaks.
				case 11:
                {
				   //进入骑车界面
            		Intent intent = new Intent();
            		intent.setClass(getActivity(), CyclingtrackActivity.class);
            		startActivity(intent);
                }  
				default:
					break;
				}
			}
    		
    		
    		
    	}
    }

}
