/*
 * Scans for Bluetooth LE devices and returns the one the user picks. onCreate gets the adapter,
 * builds the list and starts a scan at once. Scan callbacks move to the UI thread and add devices
 * named ERI, AIR, MARIO or BB07 in any case. A device seen again only has its signal updated, and
 * the list is kept sorted with SearchDevice.SearchCompare. A scan ends after SCAN_PERIOD, on the
 * scan button, on pause or destroy, or when a row is tapped. Tapping a row also returns RESULT_OK
 * with devicename and deviceaddr extras and finishes.
 */
package com.dalberix.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberix.digicaremobile.R;
import com.dalberix.model.SearchDevice;
import com.dalberix.util.DebugInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceListActivity extends BaseActivity {
	public static final String TAG = "DeviceListActivity";

    private Handler mHandler;
    /**
     * True between startLeScan and the matching stop. Each stop path checks it, so stopLeScan is
     * not repeated for a scan already stopped.
     */
    private boolean mScanning;
    /**
     * In milliseconds, as Handler.postDelayed takes it, so a scan stops itself after 16 seconds.
     */
    private static final long SCAN_PERIOD = 16000;
    
    private BluetoothAdapter    mBtAdapter; 
    private DeviceAdapter       deviceAdapter;
    private ListView            newDevicesListView;
    private ProgressBar  mProgress;
    private TextView mEmptyList;
    
    	/**
    	 * The adapter holds this same list object. Each new scan clears the list rather than
    	 * replacing it, so the adapter keeps seeing the current contents.
    	 */
    	List <SearchDevice> deviceList ;
    	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		// Created on the UI thread, so the delayed stop also runs there and may update views.
		mHandler = new Handler();
	
		initCom();
		// initCom has already called finish(). Returning here leaves the views and the list unset.
		if (mBtAdapter == null)
			return;
		
		mProgress = (ProgressBar) findViewById(R.id.progress_scan);
		mEmptyList = (TextView) findViewById(R.id.no_device);
		
		populateList();
		
		 final Button cancelButton = (Button) findViewById(R.id.button_scan);
		 cancelButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(final View v) {
	                if (!mScanning) {
	                    // Search for remote devices
	                	scanLeDevice(true);
	                } else {
	                    // Stop existing search
	                	scanLeDevice(false);
	                }
	            }
	        });
		 
		 findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
             public void onClick(final View v) {
            	 onBackPressed();
             }
         });
	}
	

	private void initCom() {
	      final BluetoothManager bluetoothManager =
	              (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	      // getAdapter yields null on hardware without Bluetooth, which the check below handles.
	      mBtAdapter = bluetoothManager.getAdapter();
		  
		// Using the Bluetooth LE API
	        // Checks if Bluetooth is supported on the device.
	        if (mBtAdapter == null) {
	            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
	            finish();
	            return;
	        }
	}
	
	private void populateList() {
		Log.d(TAG, "populateList");
		
		// This must run before any scan, because scanLeDevice clears deviceList and notifies
		// deviceAdapter.
		deviceList = new ArrayList<SearchDevice>();
		deviceAdapter = new DeviceAdapter(mContext, deviceList);
		
		newDevicesListView = (ListView) findViewById(R.id.device_list);
		newDevicesListView.setAdapter(deviceAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);
		//default search when start
		scanLeDevice(true);
	}
	
	/**
	 * Starting a scan clears earlier results, cancels an earlier scan's pending stop and schedules
	 * a stop after SCAN_PERIOD. Stopping cancels nothing that is pending. Both paths end by
	 * showing either the list or the empty message.
	 */
	private void scanLeDevice(final boolean enable) {
			
			  // The delayed Runnable below keeps this reference so it can restore the button after
			  // the timeout.
			  final Button cancelButton = (Button) findViewById(R.id.button_scan);
	            
	            if (enable) 
	            {
	                // A stop still pending from an earlier scan would end this one early.
	                mHandler.removeCallbacksAndMessages(null);
	                // This runnable still fires after a manual stop and reapplies the
	                // stopped-state views. The mScanning test keeps it from calling stopLeScan a
	                // second time.
	                mHandler.postDelayed ( new Runnable() {
	                    @Override
	                    public void run() {
	                        if (mScanning) 
	                        {
		                    	mScanning = false;
		                    	mBtAdapter.stopLeScan(mLeScanCallback);
		                    	Log.d("devtrace"," stop1");
		                    }
		                    mProgress.setVisibility(View.GONE);
		                    cancelButton.setVisibility(View.VISIBLE);
		                    
		                    if (!deviceList.isEmpty()) {
		                        mEmptyList.setVisibility(View.GONE);
		                        newDevicesListView.setVisibility(View.VISIBLE);
		                    } else {
		                        mEmptyList.setVisibility(View.VISIBLE);
		                        newDevicesListView.setVisibility(View.GONE);
		                    }
	                    }
	                }, SCAN_PERIOD);
	                
	                // The old rows are removed before startLeScan, so results from an earlier scan
	                // are not shown alongside new ones.
	                deviceList.clear();
	                deviceAdapter.notifyDataSetChanged();
	                mEmptyList.setVisibility(View.GONE);
	                
	                mScanning = true;
	                mBtAdapter.startLeScan(mLeScanCallback);
	                Log.d("devtrace"," start");
	                mProgress.setVisibility(View.VISIBLE);
	                cancelButton.setVisibility(View.GONE);
	            } else 
	            {
	                if (mScanning) 
	                {
	                	mScanning = false;
	                	mBtAdapter.stopLeScan(mLeScanCallback);
	                	Log.d("devtrace"," stop2");
	                }
	                mProgress.setVisibility(View.GONE);
	                cancelButton.setVisibility(View.VISIBLE);
	                
	                 if (!deviceList.isEmpty()) {
	                        mEmptyList.setVisibility(View.GONE);
	                        newDevicesListView.setVisibility(View.VISIBLE);
	                    } else {
	                        mEmptyList.setVisibility(View.VISIBLE);
	                        newDevicesListView.setVisibility(View.GONE);
	                    }
	            }
		}
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Scan results may arrive off the main thread. All list changes go through
            // runOnUiThread, the thread the adapter reads from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	Log.d("devtrace","onLeScan 0 ");
                    if (device != null) {
                    	addDevice(device,rssi);
                    }
                }
            });
        }
    };
    
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Stopping before finishing ensures no further callbacks add to the list once the
            // result is set.
            if (mScanning) {
                mScanning = false;
                mBtAdapter.stopLeScan(mLeScanCallback);
                Log.d("devtrace"," stop3");
            }
            
        	Intent result= new Intent();
            // position indexes deviceList directly, which matches the rows because the adapter
            // shares the same list.
            result.putExtra("devicename", deviceList.get(position).name);
            result.putExtra("deviceaddr", deviceList.get(position).address);
            setResult(RESULT_OK, result);
            finish();
        }
    };
    
    private void addDevice(BluetoothDevice device,int rssi) {
    	try{
		boolean deviceFound = false;

		if((device != null)&&(device.getName() != null)&&
				((device.getName().equalsIgnoreCase("ERI"))||(device.getName().equalsIgnoreCase("AIR"))
						||(device.getName().equalsIgnoreCase("MARIO"))
						||(device.getName().equalsIgnoreCase("BB07")))){

	    Log.d("devtrace", "addDevice = "+device.getAddress());
		// The address decides duplicates. A device already listed only gets its rssi refreshed.
		for (SearchDevice sm : deviceList) {
			if (sm.address.equals(device.getAddress())) {
				deviceFound = true;
				sm.rssi= rssi;
				break;
			}
		}

		SearchDevice sm = new SearchDevice();
		sm.address = device.getAddress();
		sm.name = device.getName();
		sm.rssi = rssi;

		// A new SearchDevice is built on every call but is added only when its address was not
		// found.
		if (deviceFound == false) {
				deviceList.add(sm);
		}
		
		// Sorting runs on every accepted result, but the adapter is notified only when a device
		// was added.
		Collections.sort(deviceList,new SearchDevice.SearchCompare());
		DebugInfo.PrintMessage("TAG", "devicename="+sm.name+
				   "addr = "+sm.address+
				   "deviceFound = "+deviceFound+
				   "deviceList.size = "+deviceList.size());
		 if (deviceFound == false)
                deviceAdapter.notifyDataSetChanged();
		 }
    	}catch(Exception e){
    		// Any exception while matching, sorting or notifying is printed, and that scan result
    		// is dropped.
    		e.printStackTrace();
    	}
	}
	
	  @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Stopping also updates the views, so it must run while they still exist. Without an
	        // adapter onCreate ended before the views were set up.
	        if (mBtAdapter != null)
	        	scanLeDevice(false);
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        // The scan stops whenever the activity leaves the foreground, which also resets the
	        // progress and button views.
	        scanLeDevice(false);
	    }
	
	
	/**
	 * Reads the same list object as deviceList, so clears and adds in the activity change what
	 * getCount reports.
	 */
	class DeviceAdapter extends BaseAdapter {

		Context context;
		List<SearchDevice> devices;
		LayoutInflater inflater;

		public DeviceAdapter(Context context, List<SearchDevice> devices) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.devices = devices;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, since the rows have no other stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are inflated once, and their child views are cached in the tag for reuse on
			// later calls.
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.device_item, null);
				viewHolder.tvadd = (TextView) convertView.findViewById(R.id.address);
				viewHolder.tvname = (TextView) convertView.findViewById(R.id.name);
				viewHolder.tvrssi = (TextView) convertView.findViewById(R.id.rssi);
				viewHolder.ivlogo = (ImageView) convertView.findViewById(R.id.erilogo);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			SearchDevice sm = deviceList.get(position);
			
			// MARIO, AIR and BB07 rows get the air logo, matched by exact case; every other name
			// gets the default search logo.
			if(viewHolder.tvname.getText().toString().trim()!= null  && (sm.name.equals("MARIO") || sm.name.equals("AIR") || sm.name.equals("BB07"))){
				viewHolder.ivlogo.setImageResource(R.drawable.airlogo);
			}else{
				viewHolder.ivlogo.setImageResource(R.drawable.searcheri);
			}
			viewHolder.tvrssi.setVisibility(View.VISIBLE);
			// The rssi is cast to byte before display. Values in -128..127 are unchanged, so -67
			// shows as "-67db". A value of 0 leaves the text view as it was.
			byte rssival = (byte) sm.rssi;
			if(rssival != 0)
			viewHolder.tvrssi.setText(String.valueOf(rssival) + "db");
			viewHolder.tvname.setText(sm.name);
			viewHolder.tvadd.setText(sm.address);
			viewHolder.tvrssi.setVisibility(View.VISIBLE);
			return convertView;
		}
		
		private class ViewHolder {
			  private TextView tvadd,tvname,tvrssi;
			  private ImageView ivlogo;
		}
	}
	
	
}
