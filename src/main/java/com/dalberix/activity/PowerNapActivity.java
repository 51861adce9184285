/*
 * Drives the power-nap screen. Pressing the send button connects to the stored Bluetooth device
 * and asks it to switch power nap to the opposite of its last known state. Replies arrive as
 * broadcasts handled in handleAction, which closes the progress dialog, updates the button label
 * and records the new state in isopen. A GATT disconnect shows a failure message instead.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.dalberix.ble.BleManager;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.T;

public class PowerNapActivity extends BaseModeActivity {
	
	/**
	 * Last state reported by the device; it starts false, so the first command asks to open.
	 */
	private boolean isopen = false;
	protected ProgressDialog progress = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleLayout.setBackgroundColor(Color.rgb(0x45, 0x82, 0xB7));
		
	}

	@Override
	protected void onSendCmd() {
		ShowProgressDialog(getString(R.string.lable_save),
				getString(R.string.lable_save_set));
		
		String addr = mApp.getBleManager().getBlueAddr();
		// The command is sent only from the connection callback, after the link is up.
		mApp.getBleManager().connectBtDevice(addr, new BleManager.OnConnectedCallBack() {
			
			@Override
			public void onConnectedCallback() {
				mApp.getBleManager().powerNapOption(!isopen);
				
			}
		});
		
		
	}
	
	@Override
	protected int getTipId() {
		
		return R.string.power_nap_tip;
	}
	
	@Override
	protected int getBtnTextId() {
		
		return R.string.power_nap_start;
	}
	
	@Override
	protected int getBackgroundId() {
		
		return R.drawable.powernap_bg;
	}
	
	@Override
	protected int getTitleTextId() {
		
		return R.string.power_nap_title;
	}
	
	@Override
	protected void handleAction(String action, Intent intent) {
		// The pending command is marked complete and the dialog closed for each registered action,
		// disconnect included.
		mApp.getBleManager().onCmdSendComplete();
		dismissProgressDialog();
		if(action.equalsIgnoreCase("com.dalberix.mobile.action.pwoernap_open")){
			mBtn_Send.setText(getString(R.string.lable_closepowernap));
			isopen = true;
		}else if (action.equalsIgnoreCase("com.dalberix.mobile.action.pwoernap_close")){
			mBtn_Send.setText(getString(R.string.lable_openpowernap));
			isopen = false;
		}else if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")){
			T.showShort(getApplicationContext(), getString(R.string.lable_save_failed));
		}
		
	}
	
	@Override
	protected void registerAction() {
		
		// The three actions handleAction compares against; the match ignores case but not
		// spelling.
		mActions.addAction("com.dalberix.mobile.action.pwoernap_open");
		mActions.addAction("com.dalberix.mobile.action.pwoernap_close");
		mActions.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
		
	}
	
	@Override
	protected int getSketchImageId() {
		
		return R.drawable.powernap;
	}
	
	/**
	 * Reuses one dialog across sends and only changes its title and text.
	 */
	protected void ShowProgressDialog(String title,String text) {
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

}
