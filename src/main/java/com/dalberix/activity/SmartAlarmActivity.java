/*
 * Lists the current user's alarms loaded from the local database, and lets the user add, edit,
 * switch on or off and delete them. The save button connects to the band over BLE and sends the
 * whole list. It also posts the list to a server, but only if isFixed marks unsent edits. The
 * band's outcome comes back as a broadcast to AlertBroadcast, which closes the progress dialog
 * and, on success, stores the list in the database. The adapter, the click handlers and both sync
 * paths all read and change the one shared mAlerts list in place.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalberix.app.ContextUtils;
import com.dalberix.ble.BleManager;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.libs.http.IHttpRequest;
import com.dalberix.libs.http.SyncHttpRequest;
import com.dalberix.libs.http.UrlConnectionRequest;
import com.dalberix.model.SmartClock;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAlarmActivity extends BaseTitleBarActivity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; REQ_MODIFY
	 * is also sent to the editor as its "code" extra.
	 */
	public static final int REQ_ADD_CODE = 1;
	public static final int REQ_MODIFY = 2;
	/**
	 * Row index of the last tapped alarm; onActivityResult reads it back when the edit result
	 * arrives.
	 */
	private int mCurrentPosition;

	private ListView mListView;
	private ImageView mAddClock, mSave;
	private AlertAdapter mAdapter;
	private List<SmartClock> mAlerts;
	
	private BroadcastReceiver mReceiver;
	private IntentFilter mActionFilter;
	/**
	 * Set by an edit result or a switch toggle; syncAlertToServer does nothing while it is false,
	 * and a successful band sync clears it.
	 */
	private boolean isFixed = false;
	/**
	 * True once the band connected during a save; deleting an alarm re-sends the list to the band
	 * only then, and adding a blank row resets it.
	 */
	private boolean flag_submit = false;
	
	/**
	 * Item id of the delete entry, the one item onCreateContextMenu adds.
	 */
	private static final int MENU1 = 0;
	private static final int MENU2 = 1;
	/**
	 * Created on first use by ShowProgressDialog and then reused.
	 */
	protected ProgressDialog progress = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smartclock);
		initTitlebar();
		initview();
		
		mSave = new ImageView(mContext);
	    mSave.setImageResource(R.drawable.save);
		setRightView(mSave);
		setRightViewClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With an empty list the click does nothing, so no dialog is left open with no
				// broadcast to close it.
				if (mAlerts.size() != 0) {
					Log.i("---22", "---22");
					ShowProgressDialog(getString(R.string.lable_save),getString(R.string.lable_save_set));
					String addr = mApp.getBleManager().getBlueAddr();
					PreferencesUtils.getString(mContext, "key_device_name");
					// Registered before connecting, so a band that is not found, cannot be
					// connected or drops the link still ends the save with its message.
					mActionFilter = new IntentFilter();
					mActionFilter
							.addAction("com.dalberix.broadcast.addalert.sucess");
					mActionFilter
							.addAction("com.dalberix.broadcast.alertfailed.sucess");
					mActionFilter
							.addAction("com.dalberix.broadcast.removealert.sucess");
					mActionFilter
							.addAction("com.dalberix.broadcast.modify.sucess");
					mActionFilter
							.addAction("com.dalberix.broadcast.syncalert.sucess");
					mActionFilter
							.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
					mActionFilter.addAction("com.dalberix.ble.broadcast.action.action_device_notfound");
					mActionFilter.addAction("com.dalberix.broadcast.action.NOTIFY_CONNECT_FAIL");
					// Only the first save registers a receiver; later clicks rebuild the filter,
					// but the first registration stays in use until onDestroy.
					if (mReceiver == null) {
						mReceiver = new AlertBroadcast();
						registerReceiver(mReceiver,
								mActionFilter);
					}
					// The callback runs after the connection is made; it sends mAlerts to the band
					// along with the success action that AlertBroadcast listens for.
					mApp.getBleManager().connectBtDevice(addr,
							new BleManager.OnConnectedCallBack() {
								@Override
								public void onConnectedCallback() {
									
									flag_submit = true;
									mApp.getBleManager().syncAlertData(
											mAlerts,
											"com.dalberix.broadcast.syncalert.sucess");
								}
							});
					// Starts right after the connection request without waiting for it, so the
					// server may be updated even when the band save fails.
					syncAlertToServer();
				} 
			}
		});
		mTitleLayout.setBackgroundColor(Color.rgb(135, 206, 255));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only if a save created the receiver; unregistering a receiver that was never
		// registered would throw.
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// An alarm whose repeat is zero or less is one-shot; it is shown as off if its time has
		// passed or it is already off. For example, a repeat of 0 set for an hour ago turns off.
		// Every other alarm stays on.
		long timeStr = System.currentTimeMillis(); 
		for (int i = 0; i < mAlerts.size(); i++) {
			if ((timeStr > mAlerts.get(i).getTime() && mAlerts.get(i).getRepeat() <= 0)||!mAlerts.get(i).isOpened()){
				Log.d("alarm","timeStr = " +timeStr + " alarmtime=" + mAlerts.get(i).getTime());
				mAlerts.get(i).setOpened(false);
				mAdapter.notifyDataSetChanged();
			}else{
				Log.d("alarm","timeStr2 = " +timeStr + " alarmtime=" + mAlerts.get(i).getTime());
				mAlerts.get(i).setOpened(true);
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}


	@Override
	protected int getTitleTextId() {
		return R.string.lable_smartalarms;
	}

	private void initview() {
		
		mAddClock = (ImageView) findViewById(R.id.add_clock);
		mAddClock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Inserts a blank alarm at the top unless the list holds exactly five entries.
				if (mAlerts.size() != 5) {
					mAlerts.add(0, new SmartClock());
					mAdapter.notifyDataSetChanged();
					flag_submit = false;
				}
			}
		});
		mListView = (ListView) findViewById(R.id.alert_list);
		// Must run before onResume, which reads mAlerts and mAdapter.
		mAlerts=DiDBFunctions.getSmartClocks(mContext,
				mApp.getCacheUser().getUserid());
		
		DebugInfo.PrintMessage("TAG", mAlerts.size()+"");
		mAdapter = new AlertAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new Itemclick());
		registerForContextMenu(mListView);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed editor results are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_MODIFY) {
				// Relies on mCurrentPosition having been set by Itemclick before the editor was
				// opened.
				SmartClock am = mAlerts.get(mCurrentPosition);
				int hour = intent.getIntExtra("hour",0);
				int mins = intent.getIntExtra("min",0);
				// The next time at that hour and minute: at 14:30:25 a result of 7:00 gives
				// tomorrow 07:00:00.
				Calendar ca = Calendar.getInstance();
					ca.set(Calendar.HOUR_OF_DAY, hour);
					ca.set(Calendar.MINUTE, mins);
					ca.set(Calendar.SECOND, 0);
					ca.set(Calendar.MILLISECOND, 0);
					if (ca.getTimeInMillis() <= System.currentTimeMillis())
						ca.add(Calendar.DAY_OF_MONTH, 1);
				// The weekday flags from the editor are turned into the stored repeat value by
				// ContextUtils.getFrequece.
				boolean[] repeat = intent.getBooleanArrayExtra("repeat");
				am.setRepeat(ContextUtils.getFrequece(repeat,getApplicationContext()));
				am.setTime(ca.getTimeInMillis());							
				mAdapter.notifyDataSetChanged();
				isFixed = true;
				
			}
			// The new alarm is appended at the end and starts switched off; isFixed is left as it
			// was, so the server post still needs another edit first.
			if (requestCode == REQ_ADD_CODE) {
				SmartClock sc = new SmartClock();
				int hour = intent.getIntExtra("hour",0);
				int mins = intent.getIntExtra("min",0);
				Calendar ca = Calendar.getInstance();
					ca.set(Calendar.HOUR_OF_DAY, hour);
					ca.set(Calendar.MINUTE, mins);
					ca.set(Calendar.SECOND, 0);
					ca.set(Calendar.MILLISECOND, 0);
					if (ca.getTimeInMillis() <= System.currentTimeMillis())
						ca.add(Calendar.DAY_OF_MONTH, 1);
				sc.setTime(ca.getTimeInMillis());
				sc.setOpened(false);
				boolean[] repeat = intent.getBooleanArrayExtra("repeat");
				sc.setRepeat(ContextUtils.getFrequece(repeat,getApplicationContext()));
				mAlerts.add(sc);
				mAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Posts user_id, command "1" and a JSON array holding one object per alarm. Each object has
	 * its time, its repeat shifted right by two, and its switch state as 1 or 0. The response and
	 * any failure are ignored by the empty handler.
	 */
	public void syncAlertToServer() {
		if (!isFixed) {
			return;
		}
		if (mAlerts == null || mAlerts.size() == 0) {
			return;
		}
		IHttpRequest httprequest = new UrlConnectionRequest(
				new BaseRequestListener(new AbsResponseHandler() {

					@Override
					public void parseResult(String result) {
					}

					@Override
					public void onFailed(int what, String code) {
					}

				}));
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("user_id", mApp.getCacheUser().getUserid());
		map.put("command", "1");
		JSONArray datas = new JSONArray();
		Log.d("app-debug", "alarm size="+mAlerts.size());
		for (int i = 0; i < mAlerts.size(); i++) {
			SmartClock am = mAlerts.get(i);
			JSONObject data = new JSONObject();
			try {
				// Formats the time as twelve digits, with a two-digit year, in the default time
				// zone.
				data.put("time",
						new SimpleDateFormat("yyMMddHHmmss").format(new Date(am.getTime())));
				Log.d("app-debug", "alarm t=" + new SimpleDateFormat("yyMMddHHmmss").format(new Date(am.getTime())) + " repeat = " + (am.getRepeat() >> 2) + "open =" +am.isOpened());
				// The shift drops the two low bits, so a stored repeat of 12 is sent as 3.
				data.put("frequece", (am.getRepeat() >> 2));
				data.put("open_status", am.isOpened() ? 1 : 0);
				datas.put(i, data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		map.put("data", datas.toString());
		new SyncHttpRequest(httprequest, "https://api.alarmsync.example/clock/sync", map, "POST").start();
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header shows a 1-based position, so the first row is titled with 1.
		int index = info.position + 1;
		menu.setHeaderTitle(getString(R.string.lable_smart) + index);
		menu.add(0, MENU1, 0, getString(R.string.lable_smart_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Deleting saves the shortened list to the database at once and re-sends it to the band
		// only when flag_submit is set; the server is not told of the delete here.
		String addr = mApp.getBleManager().getBlueAddr();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Log.i("alertlist", "list_index=" + info.position);
		switch (item.getItemId()) {
		case MENU1:
			if (mAlerts != null && mAlerts.size() > 0) {
				mAlerts.remove(info.position);
				mAdapter.notifyDataSetChanged();
				DiDBFunctions.saveSmartClocks(getAlertsJson(), mApp.getCacheUser().getUserid(),
						mContext);
				if(flag_submit){
					mApp.getBleManager().connectBtDevice(addr, 
					new BleManager.OnConnectedCallBack() {
						@Override
						public void onConnectedCallback() {
							mApp.getBleManager().syncAlertData(
									mAlerts,
									"com.dalberix.broadcast.syncalert.sucess");
						}
					});
				}
			}
			break;
		}
		return true;
	}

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
	/**
	 * Every registered action tells the BLE manager its command finished and closes the dialog.
	 * Only the sync success action stores the list and clears isFixed. The add, remove, modify and
	 * alert-failed actions close the dialog without a message.
	 */
	class AlertBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mApp.getBleManager().onCmdSendComplete();
			String action = intent.getAction();
			dismissProgressDialog();
			if (action.equalsIgnoreCase("com.dalberix.broadcast.syncalert.sucess")) {
				T.showShort(mContext, R.string.lable_save_sucess);
				DiDBFunctions.saveSmartClocks(getAlertsJson(), mApp.getCacheUser().getUserid(),
						mContext);
				isFixed = false;
			} else if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")){
				T.showShort(mContext, R.string.lable_save_failed);
			} else if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.action.action_device_notfound")) {
				T.showShort(mContext, R.string.lable_device_notfound);
			} else if (action.equalsIgnoreCase("com.dalberix.broadcast.action.NOTIFY_CONNECT_FAIL")) {
				T.showShort(mContext, R.string.tip_band_noconnect);
			}
		}
	}

	/**
	 * Records the tapped row, then opens AlertSettingActivity with that row's time and repeat; the
	 * position is sent under the key "postion".
	 */
	private class Itemclick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			mCurrentPosition = position;
			SmartClock am = mAlerts.get(mCurrentPosition);
			Intent intent = new Intent(SmartAlarmActivity.this, AlertSettingActivity.class);
			intent.putExtra("postion", position);
			intent.putExtra("code", REQ_MODIFY);
			intent.putExtra("time", am.getTime());
			intent.putExtra("repeat", am.getRepeat());
			startActivityForResult(intent, REQ_MODIFY);
		}

	}


	/**
	 * Returns an empty string for a null or empty list. Otherwise each entry is replaced by
	 * SmartClock.getJsonString's output; any JSONException makes the whole result an empty string.
	 */
	public String getAlertsJson() {
		if (mAlerts == null || mAlerts.size() == 0)
			return "";
		JSONArray jarray = new JSONArray(mAlerts);
		for (int i = 0, size = mAlerts.size(); i < size; i++)
			try {
				jarray.put(i, SmartClock.getJsonString(mAlerts.get(i)));
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
		return jarray.toString();
	}
	private class AlertAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAlerts.size();
		}

		@Override
		public Object getItem(int position) {
			return mAlerts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so the ids shift whenever a row is inserted or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, but its child views are looked up again on every bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.smartalert_item, null);
			}
		
				SmartClock am = mAlerts.get(position);
				ImageView checkState = (ImageView) convertView.findViewById(R.id.alert_close);
				TextView time = (TextView) convertView.findViewById(R.id.alerttime);
				TextView repeat = (TextView) convertView
						.findViewById(R.id.alert_repeat);
				time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(
						am.getTime())));
				repeat.setText(ContextUtils.getStringByRepeat(getApplicationContext(),
						am.getRepeat()));
				checkState
				.setImageResource(am.isOpened() ? R.drawable.switchon
						: R.drawable.switchoff);
				// A new listener is set on each bind, so a recycled switch always acts on the row
				// it currently shows.
				checkState.setOnClickListener(new SwitchClick(position,
						checkState));
			
			return convertView;
		}
	}

	/**
	 * Flips one alarm's switch and its icon directly, without refreshing the adapter, and marks
	 * the list for the server sync.
	 */
	private class SwitchClick implements View.OnClickListener {
		private int position;
		private ImageView mBtn;

		public SwitchClick(int pos, ImageView btn) {
			position = pos;
			mBtn = btn;
		}

		@Override
		public void onClick(View v) {
			
			SmartClock am = mAlerts.get(position);
			boolean newstate = false;
			if (am.isOpened()) {
				newstate = false;
			} else {
				newstate = true;
			}
			int resid = newstate ? R.drawable.switchon
					: R.drawable.switchoff;
			mBtn.setImageResource(resid);
			am.setOpened(newstate);
			isFixed =true;
			if(am.getRepeat() <= 0){
				// one-shot alarm already past: move it forward by whole days
				long timeStr = System.currentTimeMillis(); 
				if(timeStr > am.getTime()){
					// Steps forward one day at a time until the alarm is no longer in the past,
					// whether it is being turned on or off. For example, 07:00 three days ago,
					// with the time now 12:00, takes four steps and lands on 07:00 tomorrow. The
					// list is stored only when the time moves.
					while(timeStr > am.getTime()){
						am.setTime(am.getTime()+24*60*60*1000);
					}
					DiDBFunctions.saveSmartClocks(getAlertsJson(), mApp.getCacheUser().getUserid(),
							mContext);
				}
			}
		}
	}

}
