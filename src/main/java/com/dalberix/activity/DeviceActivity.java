/*
 * Shows the stored BLE device's details: logo, battery voltage, firmware version, serial and build
 * date, all read from preferences. It also offers a disconnect button and a firmware check. The
 * check needs STATE_CONNECTED_AND_READY. BB07 devices compare the stored build date with
 * build_date_bb07 locally and may open DFUActivity at once. Other devices go through
 * check_FirmwareUpdate, which posts the build date and a hardware revision to the server and, when
 * an update exists, asks before starting DFUActivity with a download URL and md5. A receiver for
 * the disconnect broadcast, registered in onCreate and released in onDestroy, hides the disconnect
 * button and any progress dialog.
 */
package com.dalberix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberix.ble.BleManager;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.libs.http.IHttpRequest;
import com.dalberix.libs.http.SyncHttpRequest;
import com.dalberix.libs.http.UrlConnectionRequest;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;
import com.dalberix.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends BaseTitleBarActivity {
	
	private Button mBtn_checkVersion;
	private Button mBtn_disconnect;
	private TextView mText_Firmware;
  
	private TextView mText_sns;
	
	private TextView mText_fixDate;
	
	protected ActionReceiver mBroadCastcall = null;
	protected IntentFilter   mIntentfilter = null;
	
	private int build_date = 20141201;
	/**
	 * Threshold for BB07 firmware. A stored fwbuilddate that parses to a smaller integer makes the
	 * check button open DFUActivity without asking the server.
	 */
	private int build_date_bb07 = 20151229;
	
	/**
	 * These flags are set from the device name and firmware version; they pick the
	 * hardwareRevision sent to the server and whether an available update only shows a notice.
	 */
	private boolean isCameraVersion = false;
	private boolean isBb07Version = false;
	private boolean isAirDevice = false;
	
	private RelativeLayout v_lv ;
	private TextView v_tv;
	/**
	 * Created lazily by ShowProgressDialog and reused afterwards; dismissed on a server reply, on
	 * a request failure or on the disconnect broadcast.
	 */
	private ProgressDialog progress = null;
	private ImageView air_lv;
	@Override
	protected int getTitleTextId() {
		return R.string.lable_device_info;
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.ac_device_about);
		mBroadCastcall = new ActionReceiver();
		// Only the disconnect action is filtered. onDestroy unregisters the receiver whenever it
		// is non-null.
		registerReceiver(mBroadCastcall, new IntentFilter("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED"));
		initTitlebar();
		
		air_lv = (ImageView)findViewById(R.id.user_avart);
		mBtn_checkVersion = (Button)findViewById(R.id.check_firware);
		mBtn_disconnect = (Button)findViewById(R.id.btn_disconnect);
		
		v_tv = (TextView)findViewById(R.id.v_tx);
		v_lv = (RelativeLayout)findViewById(R.id.v_rl);
		
		String deviceName = PreferencesUtils.getString(DeviceActivity.this,"key_device_name");
		Log.d("devtrace", "deviceName = "+deviceName+" v= "+ PreferencesUtils.getFloat(DeviceActivity.this,"key_battery_air"));
		// AIR and MARIO show only the raw voltage. A stored value of 1 or less leaves the battery
		// row hidden for every device type.
		if(deviceName!= null && (deviceName.equals("AIR") || deviceName.equals("MARIO"))){
			air_lv.setImageResource(R.drawable.airlogo);
			float air_battery = PreferencesUtils.getFloat(DeviceActivity.this,"key_battery_air");
			if(air_battery >1){
			v_lv.setVisibility(View.VISIBLE);
			 v_tv.setText(air_battery+"V");
			}
		}else if(deviceName!= null && deviceName.equals("BB07")){
			air_lv.setImageResource(R.drawable.airlogo);
			float air_battery = PreferencesUtils.getFloat(DeviceActivity.this,"key_battery_air");
			if(air_battery >1){
				// piecewise linear mapping of battery voltage to percent
				int percent;
			      // Worked example: 3.75 V skips the 3.87 and 3.8 tests and falls into the 3.7
			      // branch, 70 + 20*0.05/0.0999… = 80. Anything at or below 3.3 V reports 1, and
			      // anything above 3.87 V reports 100.
			      if (air_battery>3.87) percent=100;
			      else if (air_battery > 3.8) percent = (int)(90 + 10*(air_battery-3.8)/0.07000000000000028);
			      else if (air_battery > 3.7) percent = (int)(70 + 20*(air_battery-3.7)/0.09999999999999964); 
			      else if (air_battery > 3.5) percent = (int)(20 + 50*(air_battery-3.5)/0.20000000000000018); 
			      else if (air_battery > 3.4) percent = (int)(10 + 10*(air_battery-3.4)/0.10000000000000009); 
			      else if (air_battery > 3.3) percent = (int)(1 + 9*(air_battery-3.3)/0.10000000000000009); 
			      else percent = 1; 
			      v_lv.setVisibility(View.VISIBLE);
				 v_tv.setText(air_battery+"V"+" ("+percent+"%)");
			}
		}
		
		// The disconnect button is offered only while connected or ready.
		if(mApp.getBleManager().getConnectState() == BluetoothProfile.STATE_CONNECTED 
				|| mApp.getBleManager().getConnectState()  == BleManager.STATE_CONNECTED_AND_READY){
			mBtn_disconnect.setVisibility(View.VISIBLE);
		}
		
		mBtn_disconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The steps run in this order: the pending command state is ended, the link is
				// dropped, and the manager's state is set to 0. Then the same action that
				// ActionReceiver listens for is broadcast.
				mApp.getBleManager().onCmdSendComplete();
    			mApp.getBleManager().disconnectBt();
    			mApp.getBleManager().setConnectState(0);
    			mApp.getBleManager().sendBtBroadCast("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
    			mBtn_disconnect.setVisibility(View.GONE);
			}
		});
		
		mBtn_checkVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every branch below requires STATE_CONNECTED_AND_READY; in any other state only
				// the not-connected tip appears.
				if(mApp.getBleManager().getConnectState() == BleManager.STATE_CONNECTED_AND_READY){
					
					//start DFU....
					String name = PreferencesUtils.getString(mContext, "key_device_name");
					// A BB07 name routes to the local build-date comparison instead of the server
					// query in check_FirmwareUpdate.
					if(Utils.is_bb07_device(name))
						 isBb07Version = true;
					Log.d("devtrace", "isBb07Version = "+isBb07Version);
					if(isBb07Version){
					String builddate = PreferencesUtils.getString(mContext, "fwbuilddate");
					Log.d("devtrace", "KEY_FW_BUILDDATE = "+builddate);
					// BB07 firmware older than build_date_bb07 opens DFU directly, with no server
					// query. Nothing happens while no build date is stored.
					if(builddate == null || builddate.length() ==0 )
						return;
					// Parsed as a plain integer. For example, "20151001" is below 20151229 and
					// opens DFUActivity, while "20160105" shows the latest-version toast.
					int fw_date  = Integer.parseInt(builddate);
					if(fw_date < build_date_bb07){
						 // This intent carries no downurl or md5 extras, unlike the one built from
						 // a server reply.
						 Intent in = new Intent();
						 in.setClass(mContext,DFUActivity.class);
						if(mApp.getBleManager().getConnectState() == BleManager.STATE_CONNECTED_AND_READY)
							startActivity(in);
					}else
						Toast.makeText(mContext, getString(R.string.lable_lastversion), Toast.LENGTH_SHORT).show();
					}else
					check_FirmwareUpdate();
				}else
					T.showShort(mContext, getString(R.string.tip_band_noconnect));
			}
		});
		
		mText_Firmware = (TextView)findViewById(R.id.fw_version);
		// The firmware version, serial and build date are shown exactly as stored, with no
		// formatting.
		mText_Firmware.setText(PreferencesUtils.getString(mContext, "fwversion"));
		
		mText_sns = (TextView)findViewById(R.id.device_sns);
		mText_sns.setText(PreferencesUtils.getString(mContext, "fwsns"));
		
		mText_fixDate = (TextView)findViewById(R.id.fix_date);
		mText_fixDate.setText(PreferencesUtils.getString(mContext, "fwbuilddate"));
	}
	
	/**
	 * Asks the update server whether newer firmware exists for this build date and hardware
	 * revision. It returns silently, without a request or progress dialog, when the stored
	 * firmware version, build date or hardware version is empty.
	 */
	public void check_FirmwareUpdate(){
		
		String fwversion = PreferencesUtils.getString(mContext, "fwversion");
		if(fwversion == null || fwversion.length() ==0 )
			return;
		
		String builddate = PreferencesUtils.getString(mContext, "fwbuilddate");
		if(builddate == null || builddate.length() ==0 )
			return;
		
		String hardversion = PreferencesUtils.getString(mContext, "hardversion");
		
		if(hardversion == null || hardversion.length() ==0 )
			return;
		
		String name = PreferencesUtils.getString(mContext, "key_device_name");
		
		// The first match wins, so an AIR device is not also marked as camera or BB07 here. The
		// camera test looks at the firmware version string, not the device name.
		if(Utils.is_air_device(name))
			isAirDevice = true;
		else if(Utils.is_eri_camera_v(fwversion))
		    isCameraVersion = true;
		else if(Utils.is_bb07_device(name))
		    isBb07Version = true;
			
		  // The handler is built first but used only by the request started at the end of the
		  // method. Both the failure and success paths dismiss the progress dialog before anything
		  // else.
		  IHttpRequest httprequest = new UrlConnectionRequest(new BaseRequestListener(new AbsResponseHandler() {
				
				@Override
				public void onFailed(int statusCode, String content) {
					dismissProgressDialog();
				}
				
				@Override
				public void parseResult(String result){
					dismissProgressDialog();
				
					try {
						DebugInfo.PrintMessage(result);
						  JSONObject jobj = new JSONObject(result);

						   // Any isUpdate other than 1 counts as up to date. Invalid JSON or a
						   // missing key ends in the catch below, which only prints the stack
						   // trace and shows no message.
						   if(jobj.getInt("isUpdate") != 1){
							   Toast.makeText(mContext, getString(R.string.lable_lastversion), Toast.LENGTH_SHORT).show();
						   }else{
							   
							   // Camera firmware only gets a notice, with no DFU offered.
							   if(isCameraVersion){
								   Toast.makeText(mContext, getString(R.string.new_version_notify), Toast.LENGTH_SHORT).show();
							   }else{
						   
							   String filename = jobj.getString("fileName");
							   String hardtype = jobj.getString("harewareRevision");
							   String md5       = jobj.getString("md5");
							   DebugInfo.PrintMessage("TAG", "filemd5="+md5);
							   
							   // The path comes from the reply's harewareRevision and fileName;
							   // for example, "hwd" and "a.zip" give a URL ending in
							   // /firmware/hwd/a.zip.
							   String downurl = "https://api.firmware-host.example/firmware/"+hardtype+"/"+filename;
							   
							   final Intent in = new Intent();
							   in.setClass(mContext,DFUActivity.class);
							   in.putExtra("downurl", downurl);
							   in.putExtra("md5", md5);
							   
							   
								 new AlertDialog.Builder(DeviceActivity.this)
								 .setMessage(getString(R.string.dfu_upload_notify))  
								 .setIcon(android.R.drawable.ic_dialog_info)                         
								 .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {  
								     @Override  
								     public void onClick(DialogInterface dialog, int which) {
								    	 // The connection is checked again when OK is pressed,
								    	 // because the link can change while the dialog is open.
								    	 if(mApp.getBleManager().getConnectState() == BleManager.STATE_CONNECTED_AND_READY)
											 startActivity(in);
										 else
											 T.showShort(mContext, getString(R.string.tip_band_noconnect));
								    } 
								  }) 
								  .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {  
								     @Override  
								     public void onClick(DialogInterface dialog, int which) {                            
								        	
									 } 
								  }).show();
							  
							 }
						   }
						  
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}));
		  
		  // The default is hwd. A hardversion ending in "OUT" in any case gives hwa, and the
		  // length test keeps substring from failing on strings shorter than 3. Camera firmware
		  // also forces hwa, and an AIR device forces airhwb, overriding the suffix. For example,
		  // "v2out" on a non-AIR, non-camera device sends hwa.
		  String hardwareRevision = "hwd" ;
		  if(hardversion.length() >= 3 && hardversion.substring(hardversion.length() - 3, hardversion.length()).equalsIgnoreCase("OUT"))
			   hardwareRevision = "hwa";
		   if(isCameraVersion)
			   hardwareRevision = "hwa";
		   else if(isAirDevice)
			   hardwareRevision = "airhwb";
		  
		  Map<String,String> map = new HashMap<String,String>();
		  map.put("client", "android");
		  map.put("firmwareBuildDate", builddate);
		  map.put("hardwareRevision", hardwareRevision);
		  // The dialog is shown before the request starts. It stays up until the handler or a
		  // disconnect broadcast dismisses it.
		  ShowProgressDialog("", getString(R.string.tip_wait));
		  new SyncHttpRequest(httprequest, "https://api.firmware-host.example/help/appversion",map, "POST").start();
	}
	
	/**
	 * One dialog instance is reused; each call only replaces its title and message.
	 */
	private void ShowProgressDialog(String title,String text){
		if(progress == null)
			progress = new ProgressDialog(this);
            progress.setTitle(title);
            progress.setMessage(text);
            progress.show();
	}
	
	protected void  dismissProgressDialog(){
		if(progress!= null)
           progress.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		// Skipped when onCreate never reached the registration.
		if (mBroadCastcall != null) 
			unregisterReceiver(mBroadCastcall);
		super.onDestroy();
	}
	
	/**
	 * An inner class, so it can reach the activity's button and dialog directly.
	 */
	class ActionReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			DebugInfo.PrintMessage("TAG","onReceive DeviceAction=" +action);
			
			// Any other action is logged and ignored.
			if (action.equals("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")) {
				T.showShort(mContext, "Connecte Disconnect..");
				dismissProgressDialog();
                    mBtn_disconnect.setVisibility(View.GONE);
			}
		}
	}
	
}
