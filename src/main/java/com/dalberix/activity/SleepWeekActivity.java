/*
 * Shows one week of sleep data, Monday through Sunday, and lets the user move a week back or
 * forward with arrow buttons or broadcast swipe actions. cal1 is the shared cursor: every path
 * leaves it on the Monday of the shown week, and date is reset to that same instant before
 * update_data loads SleepWeekView and copies its figures into the text views. Going back past a
 * threshold broadcasts a sync request and blocks navigation behind a progress dialog until an OK
 * broadcast reloads the week. The share icon takes a screenshot on a worker thread and passes the
 * saved image to a share helper.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;
import com.dalberix.util.BitmapUtils;
import com.dalberix.util.ScreenShotUtils;
import com.dalberix.util.T;
import com.dalberix.util.TimeUtils;
import com.dalberix.util.Utils;
import com.dalberix.views.SleepWeekPerImageView;
import com.dalberix.views.SleepWeekView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SleepWeekActivity extends BaseTitleBarActivity {
	/**
	 * Left x positions of the first and last weekday labels, written by the layout listeners in
	 * onCreate; they are public static, so other classes can read them without a reference to this
	 * activity.
	 */
	public static int week_label1_left_x = 0;
	public static int week_label7_left_x = 0;
	private final String TAG = "SleepWeekActivity";
	private TextView sleepWeek = null;
	private TextView weekButton = null;
	private TextView dateButton = null;
	private final int color_orange = 0xFFF36B38;
	private final int color_blue = 0xFF00A2E8;
	private final int color_black = 0xFF000000;
	private Intent intent_to_date = new Intent();
	private boolean expand_w_m = false;
	private TextView w1_label = null;
	private TextView w7_label = null;
	@Override
	protected int getTitleTextId() {
		return R.string.sleep_weeks;
	}
	private ImageView preWeekButtonView;
	private ImageView nextWeekButtonView;
	/**
	 * Set to cal1's Monday after each navigation step; the sync-OK receiver reloads the week from
	 * it.
	 */
	private Date date = new Date();
	/**
	 * Cursor for the displayed week; between method calls it points at the Monday of that week and
	 * keeps the time of day from when it was created.
	 */
	private Calendar cal1 = Calendar.getInstance();
	private SleepWeekView sleepWeekView = null;
	
	private ImageView shareImage;
	
	private TextView sleepAverageTimeView;
	
	private TextView goalView;
	
	private TextView totalTimeView;
	
	private TextView totalWakeTimeView;
	
	private TextView wokeOnceView;
	
	private TextView goalPercentageView;
	
	private SleepWeekPerImageView goalPerImageView;
	
	private TextView asleepTimeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep_week);
		initTitlebar();

		sleepWeek = (TextView) findViewById(R.id.sleep_week_date_show);

		weekButton = (TextView) findViewById(R.id.sleep_week_show_button_inweek);
		dateButton = (TextView) findViewById(R.id.sleep_date_show_button_inweek);

		sleepWeekView=(SleepWeekView)findViewById(R.id.sleep_week_data_view);
		
		sleepAverageTimeView = (TextView) findViewById(R.id.sleep_week_time);
		
		goalView = (TextView) findViewById(R.id.sleep_week_goal);
		
		totalTimeView = (TextView) findViewById(R.id.sleep_week_time_all);
		
		totalWakeTimeView = (TextView) findViewById(R.id.sleep_week_wake);
		
		wokeOnceView = (TextView) findViewById(R.id.sleep_week_woke);
		
		goalPercentageView = (TextView) findViewById(R.id.sleep_week_goal_percentage);
		
		goalPerImageView = (SleepWeekPerImageView) findViewById(R.id.sleep_week_goal_percentage_image);
		
		asleepTimeView = (TextView) findViewById(R.id.sleep_week_to_sleep);
		
		final RelativeLayout rela=(RelativeLayout) findViewById(R.id.title_right_layout);
		intent_to_date.setClass(this, SleepActivity.class);
		
		// Calendar counts Sunday as 1 and Monday as 2, so this moves back to Monday: on a
		// Wednesday (4) it adds 2-4 = -2, and on Sunday, where 2-1 would step forward a day, it
		// goes back 6 instead.
		int day_of_week = cal1.get(Calendar.DAY_OF_WEEK);
		Log.d(TAG, "date.getDay() = " + day_of_week);
		if (day_of_week == 1) {
			cal1.add(Calendar.DATE, -6);
		} else {
			cal1.add(Calendar.DATE, 2 - day_of_week);
		}
		date = cal1.getTime();
		// Only the "fr" language gets day-first dates; "ch" and every other language use
		// year-first, so the last two branches format the same way.
		String strLanguage = getResources().getConfiguration().locale.getLanguage();
		String week1;
		String week7;
		if(strLanguage.equals("fr"))
		{
			week1 = new SimpleDateFormat("dd-MM-yyyy").format(date);
			// Steps to Sunday to format the end of the range, then steps back so cal1 stays on
			// Monday; without the -6, every later week would be shifted by six days.
			cal1.add(Calendar.DATE, 6);
			date = cal1.getTime();
			cal1.add(Calendar.DATE, -6);
			week7 = new SimpleDateFormat("dd-MM-yyyy").format(date);
		}else if(strLanguage.equals("ch"))
		{
			week1 = new SimpleDateFormat("yyyy-MM-dd").format(date);
			cal1.add(Calendar.DATE, 6);
			date = cal1.getTime();
			cal1.add(Calendar.DATE, -6);
			week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
		}else{
			week1 = new SimpleDateFormat("yyyy-MM-dd").format(date);
			cal1.add(Calendar.DATE, 6);
			date = cal1.getTime();
			cal1.add(Calendar.DATE, -6);
			week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
		}
		sleepWeek.setText(week1 + "/" + week7);
		
		// The block above leaves date on Sunday, so it is reset to Monday before the data is
		// loaded.
		date = cal1.getTime();

		shareImage = new ImageView(this);
		shareImage.setImageResource(R.drawable.share);
		setRightView(shareImage);
		setRightViewClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the background of the title's right-side layout before the capture is
				// taken.
				rela.setBackgroundColor(Color.TRANSPARENT);
				try {
					// The screenshot thread starts 500 ms later, without holding up the UI thread.
					v.postDelayed(new Runnable() {
						public void run() {
							new Thread(SleepWeekActivity.this.run).start();
						}
					}, 500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		update_data(date);

		preWeekButtonView = (ImageView) findViewById(R.id.sleep_week_left_button);
		preWeekButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				setLeftData();	
			}
		});
		nextWeekButtonView = (ImageView) findViewById(R.id.sleep_week_right_button);
		nextWeekButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRightData();
			}
		});

		// Highlights the label while pressed; on release it opens SleepActivity and finishes this
		// one, so the daily view replaces the weekly view instead of stacking on top of it.
		// Returning true consumes every touch event, so no click listener on this view would fire.
		dateButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					dateButton.setTextColor(color_orange);
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					dateButton.setTextColor(color_black);
					startActivity(intent_to_date);
					finish();
				}
				return true;
			}
		});

		w1_label = (TextView) findViewById(R.id.sleep_week_1_label);
		ViewTreeObserver vto = w1_label.getViewTreeObserver();
		// The chart stays hidden until the first weekday label has a nonzero left position, so it
		// is shown only after layout has placed that label; the listener is never removed, so the
		// stored x is refreshed on every layout pass.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				week_label1_left_x = w1_label.getLeft();
				
				if (sleepWeekView.getVisibility() != View.VISIBLE) {
					if ((week_label1_left_x != 0) && (week_label1_left_x != 0)) {
						sleepWeekView.setVisibility(View.VISIBLE);
						Log.d("chjchj", "stepWeekView.setVisibility1");
					}
				}
				Log.d("chjchj", "week_label_left_x=" + week_label1_left_x);
			}
		});

		w7_label = (TextView) findViewById(R.id.sleep_week_7_label);
		ViewTreeObserver vto7 = w7_label.getViewTreeObserver();
		// Records the seventh label's left position on each layout pass and applies the same
		// visibility check as the first label's listener.
		vto7.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				week_label7_left_x = w7_label.getLeft();
				
				if (sleepWeekView.getVisibility() != View.VISIBLE) {
					if ((week_label1_left_x != 0) && (week_label1_left_x != 0)) {
						sleepWeekView.setVisibility(View.VISIBLE);
						Log.d("chjchj", "stepWeekView.setVisibility2");
					}
				}
				Log.d("chjchj", "week_label7_left_x=" + week_label7_left_x);
			}
		});
		// Registered here and unregistered in onDestroy, so navigation broadcasts reach this
		// activity only while it exists.
		registerReceiver();
	}

	private Bitmap screenShotBitmap;

	/**
	 * Runs on the worker thread started by the share click. A captured image is saved under an
	 * 18-character random name and handed to the share helper; a null capture posts message 2 so
	 * the error toast is shown through the handler; exceptions are only logged.
	 */
	Runnable run = new Runnable() {
		public void run() {
			try {
				screenShotBitmap = ScreenShotUtils.takeScreenShots(SleepWeekActivity.this);

				if (screenShotBitmap != null) {
					String filename = Utils.getRandomString(18);
					String imgPath = BitmapUtils.saveScreenImg(screenShotBitmap, filename);
					Log.i("shareMsg", "shareMsg=" + imgPath);
					Utils.shareMsg(SleepWeekActivity.this, null, null, null, imgPath);
				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				Log.i("stepActivity+ScreenShotUtils", "error screenShot");
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created while the activity is constructed, so its messages are handled on the main thread;
	 * only what == 2, the screenshot failure, has an effect.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				T.showShort(SleepWeekActivity.this, getString(R.string.share_screenshot_error_message));
				break;
			}
		}
	};

	/**
	 * Loads the week starting at date into the chart view and then reads its computed figures
	 * back, so init_sleep_data has to run before any of the getters.
	 */
	private void update_data(Date date){
		sleepWeekView.init_sleep_data(date);
		// Splits the value by 60 and zero-pads the remainder: 425 gives 7:05, and 490 gives 8:10.
		if (sleepWeekView.get_sleep_average_time() % 60 < 10) {
			sleepAverageTimeView.setText(String.valueOf(sleepWeekView.get_sleep_average_time() / 60) + ":0" + String.valueOf(sleepWeekView.get_sleep_average_time() % 60));
		} else {
			sleepAverageTimeView.setText(String.valueOf(sleepWeekView.get_sleep_average_time() / 60) + ":" + String.valueOf(sleepWeekView.get_sleep_average_time() % 60));
		}
		
		goalView.setText(String.valueOf(sleepWeekView.get_goal()));
		
		//总睡眠时长
		if (sleepWeekView.get_total_time() % 60 < 10) {
			totalTimeView.setText(String.valueOf(sleepWeekView.get_total_time() / 60) + ":0" + String.valueOf(sleepWeekView.get_total_time() % 60));
		} else {
			totalTimeView.setText(String.valueOf(sleepWeekView.get_total_time() / 60) + ":" + String.valueOf(sleepWeekView.get_total_time() % 60));
		}

		//清醒时长
		totalWakeTimeView.setText(String.valueOf(sleepWeekView.get_total_wake_time()));
		
		//醒来次数
		float woke_once = sleepWeekView.get_woke_once();
		// A nonzero count below 1 is shown as 1 instead of rounding to 0; larger values round half
		// up, so 2.5 shows 3.
		if(woke_once == 0){
			wokeOnceView.setText("0");
		}else if(woke_once < 1){
			wokeOnceView.setText("1");
		}else{
			wokeOnceView.setText(new BigDecimal(woke_once).setScale(0,BigDecimal.ROUND_HALF_UP).toString());
		}
		
		// 达标百分比
		goalPercentageView.setText(String.valueOf(sleepWeekView.get_goal_percentage()) + "%");
		
		// The percentage image is drawn from the deep, light and wake totals of the same loaded
		// week.
		goalPerImageView.setPercentage(sleepWeekView.get_total_deep_time(), sleepWeekView.get_total_light_time(), sleepWeekView.get_total_wake_time());
		
		//入睡时间
		asleepTimeView.setText(String.valueOf(sleepWeekView.get_asleep_time()));
	}
	
	protected ProgressDialog progress = null;

	/**
	 * Reuses one dialog instance that cannot be dismissed by touching outside; whether it is
	 * showing is what setLeftData and setRightData check to block navigation while a sync is
	 * pending.
	 */
	protected void ShowProgressDialog(String message) {
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setCanceledOnTouchOutside(false);
		progress.setMessage(message);
		progress.show();
	}

	protected void dismissProgressDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}
	
	/**
	 * 根据左右滑动来显示当前数据
	 */
	private void setLeftData(){
		// Ignores the request while the sync dialog is showing, so the week cannot move before the
		// requested data arrives.
		if ((progress == null) || (progress.isShowing() != true)) {
			// Moves back one full week, then repeats the Monday-to-Sunday formatting from
			// onCreate, leaving cal1 on the new Monday.
			cal1.add(Calendar.DATE, -7);
			date = cal1.getTime();
			String strLanguage = getResources().getConfiguration().locale.getLanguage();
			String week1;
			String week7;
			if(strLanguage.equals("fr")){
				week1 = new SimpleDateFormat("dd-MM-yyyy").format(date);
				cal1.add(Calendar.DATE, 6);
				date = cal1.getTime();
				cal1.add(Calendar.DATE, -6);
				week7 = new SimpleDateFormat("dd-MM-yyyy").format(date);
			}else if(strLanguage.equals("ch")){
				week1 = new SimpleDateFormat("yyyy-MM-dd").format(date);
				cal1.add(Calendar.DATE, 6);
				date = cal1.getTime();
				cal1.add(Calendar.DATE, -6);
				week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
			}else{
				week1 = new SimpleDateFormat("yyyy-MM-dd").format(date);
				cal1.add(Calendar.DATE, 6);
				date = cal1.getTime();
				cal1.add(Calendar.DATE, -6);
				week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
			}
			sleepWeek.setText(week1 + "/" + week7);
			
			date = cal1.getTime();
			update_data(date);
			// Compares the new Monday with today, both passed to TimeUtils with zeroed time
			// fields; when they differ by more than 2505600, a sync request carrying the Monday
			// value as the week1 extra is broadcast, and the dialog blocks navigation until
			// ACTION_SYNC_DATA_7_DAY_BEFORE30_OK arrives.
			long d_time_start = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0);
			long now_time_start = TimeUtils.getCurrentTimeSeconds(new Date(), 0, 0, 0);
			if ((now_time_start - d_time_start) > 2505600) {
				Intent intent = new Intent();
				String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30";
				intent.setAction(action);
				intent.putExtra("week1", d_time_start);
				Log.d("SleepWeekActivity", "d_time_start = " + d_time_start);
				this.getApplicationContext().sendBroadcast(intent);
				ShowProgressDialog(getString(R.string.wait_for_30d_before_data));
			}
		}
	}
	
	private void setRightData(){
		if ((progress == null) || (progress.isShowing() != true)) {
			Calendar caltmp = Calendar.getInstance();
			// Steps forward a week and undoes the step when the new Monday lies after the current
			// moment, so the current week is the newest reachable: from this week's Monday, +7
			// lands on next Monday, which is after now, so cal1 goes back 7.
			cal1.add(Calendar.DATE, 7);
			if (cal1.after(caltmp)) {
				cal1.add(Calendar.DATE, -7);
			} else {
				date = cal1.getTime();
				String strLanguage = getResources().getConfiguration().locale.getLanguage();
				String week1;
				String week7;
				if(strLanguage.equals("fr"))
				{
					week1 = new SimpleDateFormat("dd-MM-yyyy").format(date);
					cal1.add(Calendar.DATE, 6);
					date = cal1.getTime();
					cal1.add(Calendar.DATE, -6);
					week7 = new SimpleDateFormat("dd-MM-yyyy").format(date);
				}else if(strLanguage.equals("ch"))
				{
					week1 = new SimpleDateFormat("yyyy-MM-dd").format(date);
					cal1.add(Calendar.DATE, 6);
					date = cal1.getTime();
					cal1.add(Calendar.DATE, -6);
					week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
				}else{
					week1 = new SimpleDateFormat("yyyy-MM-dd").format(date);
					cal1.add(Calendar.DATE, 6);
					date = cal1.getTime();
					cal1.add(Calendar.DATE, -6);
					week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
				}
				sleepWeek.setText(week1 + "/" + week7);
				
				date = cal1.getTime();
				update_data(date);
			}
		}
	}
	/**
	 * 广播接收
	 */

	private BroadCastCallback mReceiver=new BroadCastCallback();
	private IntentFilter mActions=new IntentFilter();
	
	private void registerReceiver() {

		// Covers sync completion and the left and right swipe requests; the maximum priority only
		// matters for ordered broadcasts.
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT");
		mActions.setPriority(Integer.MAX_VALUE);
		
		registerReceiver(mReceiver, mActions);
	}
	@Override
	protected void onDestroy() {
		// The fields are cleared after unregistering, so a repeated call skips the unregister.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mActions = null;
			mReceiver = null;
		}
		super.onDestroy();
	}
	/**
	 * Registered without a handler, so onReceive runs on the main thread and may touch views and
	 * the dialog directly; the swipe actions reuse the button handlers, including their dialog
	 * check.
	 */
	class BroadCastCallback extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK")) {
				Log.d("DigiService", "r ACTION_SYNC_DATA_7_DAY_BEFORE30_OK");
				dismissProgressDialog();
				update_data(date);
				
			}else if(action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT")){
				Log.i("velocity", "ACTION_SYNC_DAT_VELOCITYTRACKER");
				SleepWeekActivity.this.setLeftData();
			}else if(action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT")){
				SleepWeekActivity.this.setRightData();
			}
		}
	}

}
