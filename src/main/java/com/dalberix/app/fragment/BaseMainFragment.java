/*
 * Builds the shared title bar for main screens: the left and right buttons open the side menus
 * through the callback, the title comes from the subclass's resource id, and the right image shows
 * the band's connection state. onViewCreated finds the views, then initStatus reads the BLE
 * connect state, puts the service in the foreground when one was given, and passes a matching
 * action to handleAction. handleAction is the same entry point used for later connection
 * broadcasts.
 */
package com.dalberix.app.fragment;

import android.app.Notification;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalberix.ble.BleManager;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.DebugInfo;

public abstract class BaseMainFragment extends BaseFragment
{
	protected TextView mTextTitle;
	protected View mBtn_device;
	protected View mBtn_options;
	protected ImageView mRightImage;
	protected ImageView mLeftImage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Runs first so mApp is set before initStatus reads the BLE manager.
		super.onViewCreated(view, savedInstanceState);
		mBtn_options = (View) view.findViewById(R.id.btn_left);
		mRightImage = (ImageView) view.findViewById(R.id.title_right_image);
		mLeftImage = (ImageView) view.findViewById(R.id.title_left_image);
		// Clicks go to mCallback, which must be assigned, as GoalsFragment.getInstance does,
		// before the user can tap.
		mBtn_options.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				mCallback.showLeftMenu();
			}
		});
		
		mBtn_device = (View) view.findViewById(R.id.btn_right);
		mBtn_device.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mCallback.showRightMenu();
			}
		});
		mTextTitle = (TextView) view.findViewById(R.id.tv_title);
		mTextTitle.setText(getResources().getString(this.getTitleResId()));
		// Called last, because handleAction draws on mRightImage, which is found above.
		this.initStatus();
	}
	
	public void initStatus()
	{
		int state = mApp.getBleManager().getConnectState();
		String action = "";
		// Only when a service was handed in does the fragment start it in the foreground, with an
		// ongoing, non-clearable notification under id 1.
		if(mService != null){
			Notification notify = new Notification();
			notify.flags = Notification.FLAG_ONGOING_EVENT;
			notify.flags |= Notification.FLAG_NO_CLEAR;
			notify.flags |= Notification.FLAG_FOREGROUND_SERVICE;
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			mService.startForeground(1, notify);
			Log.d("chjchj", "mService.startForeground(1, notification);");
		}
		// Connected and ready show the connected icon, disconnected the disconnected one. Any other
		// state passes an empty string, which matches no branch and leaves the icon unchanged.
		if(state == BluetoothProfile.STATE_CONNECTED || state == BleManager.STATE_CONNECTED_AND_READY){
			action = "com.dalberix.ble.broadcast.ACTION_GATT_CONNECTED";
		}else if(state == BluetoothProfile.STATE_DISCONNECTED){
			action = "com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED";
		}
		handleAction(action, null);
	}
	
	@Override
	public void handleAction(String action,Intent intent)
	{
		DebugInfo.PrintMessage("MainBase action = "+action);
		if(action.equals("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTED")){
        	mRightImage.setImageResource(R.drawable.dconnected);
        }else if(action.equals("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")){
        	mRightImage.setImageResource(R.drawable.ddisconnected);
        }else if(action.equals("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTFAILED")){
        }
	}
	protected abstract int getTitleResId();
}
