/*
 * Lets the user set a nightly sleep goal in minutes and a daily activity goal in points on two
 * slider views, then saves them. Submitting fills unset bars with defaults, writes the goals to
 * the database and posts them to a server. When the band is connected and ready, it also sends
 * them with profile data to the band and stores them in the user table with a change broadcast. A
 * receiver registered with the view reloads the bars from the database on a goals broadcast and
 * confirms a settings sync with a toast.
 */
package com.dalberix.app.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.dalberix.app.DigiService;
import com.dalberix.ble.BleManager;
import com.dalberix.db.DbComm;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.libs.http.IHttpRequest;
import com.dalberix.libs.http.SyncHttpRequest;
import com.dalberix.libs.http.UrlConnectionRequest;
import com.dalberix.model.UserProfile;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.TimeUtils;
import com.dalberix.views.SeekDistview;

import java.util.HashMap;
import java.util.Map;

public class GoalsFragment extends BaseMainFragment {

	private SeekDistview mSleep;
	private SeekDistview mPoints;
	private Button mSave;
	private BroadcastReceiver mReceiver;
	private IntentFilter mActions;
	private UserProfile mUser = null;
	public static final String GOALS_RECEIVER ="com.dalberix.mobile.actions.goals";
	public static final String GOALS_CHANGE ="com.dalberix.mobile.actions.goals_change";
	protected ProgressDialog progress = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_goals, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String preferences = PreferencesUtils.getString(getActivity(), "key_username");
		Log.i("--------", "--preferences="+preferences);
		mSleep = (SeekDistview)view.findViewById(R.id.sleep_goals);
		// Formats minutes as hours and two-digit minutes, so 485 reads 8h05. A value of 0 is shown
		// as the 8h00 default, because the first branch builds 8h0 and the min-below-10 branch
		// then pads it.
		mSleep.setTextfilter(new SeekDistview.TextFilter() {

			@Override
			public String getText(int progress) {
				int hour;
				int min;
				String maxText = "";
				hour = (progress) / 60;
				min = progress % 60 ;
				if(hour==0 &&min == 0){
					hour = 8;
					min = 0;
					maxText = hour + "h" + min ;
				}
				if(min >= 10){
					maxText = hour + "h" + min ;
				}else if(min > -1 && min < 10){
					maxText = hour + "h" +"0"+ min;
				}

				return maxText;
			}
		});
		mSleep.setItemName(getResources().getString(R.string.lable_sleep));
		// The sleep range is 0 to 600 minutes, or 10 hours. 480 is passed as the command progress,
		// the same default onSubmit substitutes for 0.
		mSleep.setSeekBarMax(600);
		mSleep.setProgressStatus(DiDBFunctions.getSleepGoals(getActivity(), mApp.getCacheUser().getUserid()));
		mSleep.setCommandProgress(480);
		mSleep.setImageIndicator(R.drawable.me_bar_sleep_icon);

		mPoints = (SeekDistview)view.findViewById(R.id.points_goals);
		mPoints.setTextfilter(new SeekDistview.TextFilter() {

			@Override
			public String getText(int progress) {
				String maxText = progress + " Points";
				// An untouched bar at 0 is shown as the 1000-point default that onSubmit sends.
				if(progress == 0){
					maxText = 1000 + " Points";
				}

				return  maxText;
			}
		});
		mPoints.setItemName(getResources().getString(R.string.lable_activity));
		mPoints.setImageIndicator(R.drawable.me_bar_move_icon);
		mPoints.setSeekBarMax(5000);
		mPoints.setProgressStatus(DiDBFunctions.getPointGoals(getActivity(), mApp.getCacheUser().getUserid()));
		mPoints.setCommandProgress(1000);
		mPoints.setCalculation();

		mSave = (Button)view.findViewById(R.id.btn_goals_save);
		mSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
		// The receiver and filter are created once and reused if the view is rebuilt; onDestroy
		// unregisters the receiver.
		if(mReceiver == null){
			mReceiver = new GoalsBroadcastReceiver();
		}
		if(mActions == null){
			mActions = new IntentFilter();
			mActions.addAction(GOALS_RECEIVER);
			mActions.addAction("com.dalberix.broadcast.action.ACTION_SETTING_SYNC");
		}
		getActivity().registerReceiver(mReceiver, mActions);
	}
	/**
	 * Factory that sets the service and callback the base classes read; a fragment made only with
	 * new leaves both null.
	 */
	public static GoalsFragment getInstance(GoalsFragment.MenuOptions callback,DigiService service)
	{
		GoalsFragment fragment = new GoalsFragment();
		fragment.mService = service;
		fragment.mCallback = callback;
		return fragment;
	}

	@Override
	public void handleAction(String action, Intent arg1) {
		// Only the base icon handling applies; goals add no action of their own.
		super.handleAction(action, arg1);

	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	public void onSubmit(){
		// Read up front; the band is written only when this address is non-null.
		String addr = mApp.getBleManager().getBlueAddr();
		int sleepgoals = mSleep.getProgress();
		if(sleepgoals == 0)
			sleepgoals = 480;
		int pointgoals = mPoints.getProgress();
		if(pointgoals == 0)
			pointgoals = 1000;
		// The profile is fetched once and cached in mUser for later submits. If none exists, the
		// band step is skipped, but updateGoal and submitService still run.
		if(mUser == null)
			mUser = DiDBFunctions.getUserProfile(getActivity(), mApp.getCacheUser().getUserid());
		if(mUser != null)
		{
			// Age counts whole years up to today and is floored at 20, so a difference of 17 is
			// sent as 20.
			int age = TimeUtils.getAge(mUser.getBirthday());
			if(age < 20)
				age = 20;
			final int finalage = age;
			final int height = mUser.getHeight();
			final int weight = (int) mUser.getWeight();
			final int temptype = mUser.getT_unit();
			final int taptype = mUser.getH_unit();
			// Points map to steps at ten per point, and minutes to whole hours, so 1000 points
			// becomes 10000 steps and 450 minutes becomes 7.
			final int stepgoals = pointgoals*10;
			final int sleepgoals_final = sleepgoals/60;
			int connectstate = mApp.getBleManager().getConnectState();
			// Any state other than ready shows the not-connected toast and skips the band write and
			// saveUserGoals. The database update and server post below still run.
			if(connectstate != BleManager.STATE_CONNECTED_AND_READY){
				Toast.makeText(getActivity(), getString(R.string.tip_band_noconnect), Toast.LENGTH_SHORT).show();
			}else if(addr != null){
				String mDeviceName = PreferencesUtils.getString(getActivity(), "key_device_name");
				if(mDeviceName != null && (mDeviceName.equals("AIR")
						|| mDeviceName.equals("MARIO"))){
					Toast.makeText(getActivity(), getResources().getString(R.string.notify_press_air_button), 5000).show();
				}
				// Settings are sent only once the connect callback fires, which is why the values
				// are captured in final locals.
				mApp.getBleManager().connectBtDevice(addr,new BleManager.OnConnectedCallBack() {
					
					@Override
					public void onConnectedCallback() {
						mApp.getBleManager().sendSetting(finalage,height,weight,taptype,temptype,stepgoals,8,sleepgoals_final);
						
					}
				});
				// Runs right after the connect request, without waiting for the callback.
				saveUserGoals(sleepgoals,pointgoals);
			}
		}
		// Takes minutes and points, not the hours and steps sent to the band.
		DiDBFunctions.updateGoal(pointgoals, sleepgoals, mApp.getCacheUser().getUserid(), getActivity().getApplicationContext());
		submitService(sleepgoals,pointgoals);
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_goals;
	}

	private void saveUserGoals(int sleepgoals,int pointgoals)
	{
		String userid = mApp.getCacheUser().getUserid();
		// Selects the user's row by id and writes the new values to sleepgoals and sportpoints;
		// GOALS_CHANGE then tells other listeners that the goals moved.
		String where = "userid"+"="+userid;
		ContentValues cv = new ContentValues();
		cv.put("sleepgoals", sleepgoals);
		cv.put("sportpoints", pointgoals);
		getActivity().getContentResolver().update(DbComm.USER_TABLE.CONTENT_URI,
				cv, where, null);
		Intent intent = new Intent(GOALS_CHANGE);
		getActivity().sendBroadcast(intent);
	}

	private void submitService(int sleepgoals,int pointgoals)
	{	
		// Unix time in whole seconds, sent as a string.
		Long longTime = System.currentTimeMillis()/1000;
		String timeStamp = longTime.toString();
		Log.i("-------timestapme", "----"+timeStamp);
		// The response handler enables the save button on success and only logs on failure.
		IHttpRequest httprequest = new UrlConnectionRequest(new BaseRequestListener(new AbsResponseHandler() {

			@Override
			public void parseResult(String result) {
				mSave.setEnabled(true);
				Log.i("---goals_right", result.toString());
			}

			@Override
			public void onFailed(int status_code, String result) {
				Log.i("---goals_error", result.toString());
			}
		}));
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_id", mApp.getCacheUser().getUserid());
		// The goals as onSubmit stored them, with its defaults for an unset bar.
		map.put("steps_goals", pointgoals+"");
		map.put("sleep_goals", sleepgoals+"");
		map.put("timestamp", timeStamp);
		map.put("command", "1");
		// Sends the map as a POST; the result arrives in the handler above.
		new SyncHttpRequest(httprequest, "https://api.fitband.example/v2/user/goals",map, "POST").start();
		
	}
	protected void ShowProgressDialog(String windowtitle,String showstr){
		// One dialog is created lazily and reused, with its title and message replaced on each
		// call.
		if(progress == null){
			progress = new ProgressDialog(getActivity());
		}
		progress.setTitle(windowtitle);
		progress.setMessage(showstr);	
		progress.show();
	}
	protected void dismissProgressDialog(){
		// Does nothing if the dialog was never created.
		if(progress != null){
			progress.dismiss();
		}
	}
	class GoalsBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionStr = intent.getAction();
			// A goals broadcast reloads both bars from the database for the cached user; a
			// settings sync only shows the saved toast.
			if(actionStr.equals(GOALS_RECEIVER)){
				Log.i("-----goals", "com.goals");
				mSleep.setProgressStatus(DiDBFunctions.getSleepGoals(getActivity(), mApp.getCacheUser().getUserid()));
				mPoints.setProgressStatus(DiDBFunctions.getPointGoals(getActivity(), mApp.getCacheUser().getUserid()));
			}else if(actionStr.equals("com.dalberix.broadcast.action.ACTION_SETTING_SYNC")){
				Toast.makeText(getActivity(), getString(R.string.lable_save_sucess), Toast.LENGTH_SHORT).show();
			}
		}

	}

}
