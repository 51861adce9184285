/*
 * Shows one Monday-to-Sunday week of step totals drawn by StepWeekView, with summary labels for
 * steps, goal, distance, time and calories. cal1 holds the Monday of the shown week and date
 * mirrors it; the arrow buttons and the swipe broadcasts move both by seven days and then reload
 * through update_data. Moving forward stops at the current week. When the shown week starts more
 * than 29 days back, a sync broadcast goes out and a progress dialog stays up until the matching
 * OK broadcast triggers a reload. The share icon takes a screenshot on a worker thread and shares
 * the saved file.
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

import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.UserProfile;
import com.dalberix.util.BitmapUtils;
import com.dalberix.util.ScreenShotUtils;
import com.dalberix.util.T;
import com.dalberix.util.TimeUtils;
import com.dalberix.util.Utils;
import com.dalberix.views.StepWeekView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StepWeekActivity extends BaseTitleBarActivity {
	private final String TAG = "StepWeekActivity";
	// stepWeek is date,such as 2014-12-01/2014-12-07
	private TextView stepWeek = null;
	private TextView weekButton = null;
	// dateButton jump to Date Activity
	private TextView dateButton = null;
	// color for TextView
	private final int color_orange = 0xFFF36B38;
	private final int color_blue = 0xff00a2e8;
	private final int color_black = 0xFF000000;

	private Intent intent_to_date = new Intent();
	private boolean expand_w_m = false;

	private ImageView preWeekButtonView;
	private ImageView nextWeekButtonView;
	private TextView w1_label = null;
	private TextView w7_label = null;
	public static int week_label1_left_x = 0;
	public static int week_label7_left_x = 0;

	private StepWeekView stepWeekView = null;

	private TextView stepPointView;
	private TextView stepGoalView;
	private TextView distanceView;
	private TextView timeView;
	private TextView calorieView;
	private TextView step_week_distance_unit_view;

	private Date date = new Date();// 周视图左边周的日期
	private Calendar cal1 = Calendar.getInstance();

	private BroadCastCallback mReceiver = new BroadCastCallback();
	private IntentFilter mActions = new IntentFilter();

	/**
	 * Loads the week starting at d into stepWeekView, then copies its totals into the labels.
	 * Distance is divided by 1000 before formatting. Time is split with /60 and %60, and the
	 * remainder is padded to two digits, so 125 shows as "2:05".
	 */
	private void update_data(Date d) {
		stepWeekView.init_md_data(d);
		float distance = (float) ((float) (stepWeekView.getDistance()) / 1000.0);

		stepPointView.setText(String.valueOf(stepWeekView.getStepCount()));
		stepGoalView.setText(String.valueOf(stepWeekView.getGoalOnce()));
		// "0.00" keeps a leading zero below 1, so 0.5 shows as "0.50". "#.00" drops it only when
		// there is no integer digit, so 3.4 shows as "3.40".
		if (distance < 1) {
			distanceView.setText(new DecimalFormat("0.00").format(distance));
		} else {
			distanceView.setText(new DecimalFormat("#.00").format(distance));
		}
		if (stepWeekView.getStepTime() % 60 < 10) {
			timeView.setText(String.valueOf(stepWeekView.getStepTime() / 60) + ":0"
					+ String.valueOf(stepWeekView.getStepTime() % 60));
		} else {
			timeView.setText(String.valueOf(stepWeekView.getStepTime() / 60) + ":"
					+ String.valueOf(stepWeekView.getStepTime() % 60));
		}

		calorieView.setText(String.valueOf(stepWeekView.getCalorie()));
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_step_week);
		initTitlebar();
		stepWeek = (TextView) findViewById(R.id.step_week_date_show);

		weekButton = (TextView) findViewById(R.id.step_week_show_button_inweek);
		dateButton = (TextView) findViewById(R.id.step_date_show_button_inweek);
		stepWeekView = (StepWeekView) findViewById(R.id.step_week_data_view);

		stepPointView = (TextView) findViewById(R.id.step_week_point);
		stepGoalView = (TextView) findViewById(R.id.step_week_goal);
		distanceView = (TextView) findViewById(R.id.step_week_distance);
		timeView = (TextView) findViewById(R.id.step_week_time);
		calorieView = (TextView) findViewById(R.id.step_week_calorie);
		// Final so the share listener can reach it. The listener makes this title bar area
		// transparent before the capture.
		final RelativeLayout rela = (RelativeLayout) findViewById(R.id.title_right_layout);
		step_week_distance_unit_view = (TextView) findViewById(R.id.step_week_distance_unit);

		String userid = mApp.getCacheUser().getUserid();
		UserProfile userset = DiDBFunctions.getUserProfile(mContext, userid);
		// Only the unit label is chosen here. update_data formats the distance number the same way
		// for either unit.
		if (userset.getH_unit() == 1) {
			step_week_distance_unit_view.setText(getString(R.string.unit_mile));
		} else {
			step_week_distance_unit_view.setText("km");
		}

		// Moves cal1 back to the Monday of the current week. Calendar numbers Sunday as 1 and
		// Monday as 2. Wednesday (4) gives 2 - 4 = -2 days. Sunday gives -6, so Sunday counts as
		// the end of the week.
		int day_of_week = cal1.get(Calendar.DAY_OF_WEEK);
		Log.d(TAG, "date.getDay() = " + day_of_week);
		if (day_of_week == Calendar.SUNDAY) {
			cal1.add(Calendar.DATE, -6);
		} else {
			cal1.add(Calendar.DATE, 2 - day_of_week);
		}
		date = cal1.getTime();
		String strLanguage = getResources().getConfiguration().locale.getLanguage();
		String week1;
		String week7;
		// Only "fr" uses day-first dates. Every other language, including "ch", formats the same
		// way.
		if (strLanguage.equals("fr")) {
			week1 = new SimpleDateFormat("dd-MM-yyyy").format(this.date);

			// Moves cal1 forward six days to read the Sunday, then back again, so cal1 stays on
			// the Monday that later navigation steps from.
			cal1.add(Calendar.DATE, 6);
			date = cal1.getTime();
			cal1.add(Calendar.DATE, -6);
			week7 = new SimpleDateFormat("dd-MM-yyyy").format(date);
		} else if (strLanguage.equals("ch")) {
			week1 = new SimpleDateFormat("yyyy-MM-dd").format(this.date);

			cal1.add(Calendar.DATE, 6);
			date = cal1.getTime();
			cal1.add(Calendar.DATE, -6);
			week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
		} else {
			week1 = new SimpleDateFormat("yyyy-MM-dd").format(this.date);

			cal1.add(Calendar.DATE, 6);
			date = cal1.getTime();
			cal1.add(Calendar.DATE, -6);
			week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
		}
		stepWeek.setText(week1 + "/" + week7);

		date = cal1.getTime(); // first day of the shown week

		// share image
		shareImage = new ImageView(this);

		shareImage.setImageResource(R.drawable.share);
		setRightView(shareImage);
		setRightViewClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clears the title bar background before the capture. The capture runs on a new
				// thread 500 ms later.
				rela.setBackgroundColor(Color.TRANSPARENT);
				try {
					// The screenshot thread starts 500 ms later, without holding up the UI thread.
					v.postDelayed(new Runnable() {
						public void run() {
							new Thread(StepWeekActivity.this.run).start();
						}
					}, 500);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		// Used by the date button. finish() after starting it takes this screen off the back
		// stack.
		intent_to_date.setClass(this, StepActivity.class);

		preWeekButtonView = (ImageView) findViewById(R.id.step_week_left_button);
		preWeekButtonView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setLeftData();

			}

		});

		nextWeekButtonView = (ImageView) findViewById(R.id.step_week_right_button);
		nextWeekButtonView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				setRightData();

			}

		});

		// Returning true consumes every touch. ACTION_DOWN highlights the text in orange, and
		// ACTION_UP restores black and opens the daily view.
		dateButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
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

		w1_label = (TextView) findViewById(R.id.step_week_1_label);
		ViewTreeObserver vto = w1_label.getViewTreeObserver();
		// Runs on every layout pass, not just the first. It publishes the first day label's left x
		// in a static field, and stepWeekView is made visible only once that position is nonzero.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				week_label1_left_x = w1_label.getLeft();
				if ((stepWeekView.getVisibility() != View.VISIBLE) && week_label1_left_x != 0
						&& week_label1_left_x != 0) {
					stepWeekView.setVisibility(View.VISIBLE);
					Log.d("chjchj", "stepWeekView.setVisibility1");
				}
				Log.d("chjchj", "week_label_left_x=" + week_label1_left_x);
			}
		});

		w7_label = (TextView) findViewById(R.id.step_week_7_label);
		ViewTreeObserver vto7 = w7_label.getViewTreeObserver();
		// Records the seventh label's left x. It reveals stepWeekView under the same test as the
		// first listener, which checks week_label1_left_x.
		vto7.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				week_label7_left_x = w7_label.getLeft();
				if ((stepWeekView.getVisibility() != View.VISIBLE) && week_label1_left_x != 0
						&& week_label1_left_x != 0) {
					stepWeekView.setVisibility(View.VISIBLE);
					Log.d("chjchj", "stepWeekView.setVisibility2");
				}
				Log.d("chjchj", "week_label7_left_x=" + week_label7_left_x);

			}
		});

		/* sync data */
		registerReceiver();

		// Weeks starting more than 29 days ago are requested from the device
		// explicitly
		long d_time_start = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0);
		Date now_d = new Date();
		// Both values come from the same TimeUtils call with zero hour, minute and second. 2505600
		// seconds is 29 × 86400, so the request fires for weeks whose Monday is at least 30 days
		// back. The "week1" extra carries the Monday's seconds.
		if (TimeUtils.getCurrentTimeSeconds(now_d, 0, 0, 0) - d_time_start > 2505600L) {

			Intent intent = new Intent();
			String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30";
			intent.setAction(action);
			intent.putExtra("week1", d_time_start);
			Log.d("StepWeekActivity", "d_time_start = " + d_time_start);
			getApplicationContext().sendBroadcast(intent);
			ShowProgressDialog(getString(R.string.wait_for_30d_before_data));
		}
	}

	@Override
	protected int getTitleTextId() {

		return R.string.step_weeks;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the figures reload when returning to this screen, using whatever
		// week date currently holds.
		update_data(date);
	}

	/**
	 * Reuses one dialog instance. Tapping outside cannot dismiss it, so it stays until
	 * dismissProgressDialog is called, normally on the sync OK broadcast.
	 */
	protected void ShowProgressDialog(String text) {
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setCanceledOnTouchOutside(false);
		progress.setMessage(text);
		progress.show();
	}

	protected void dismissProgressDialog() {
		if (progress != null)
			progress.dismiss();
	}

	protected ProgressDialog progress = null;

	/*** 向左滑动 */
	private void setLeftData() {

		// Steps cal1 back one week. The rest mirrors onCreate: format both ends, restore cal1 to
		// Monday, reload, then check whether the older week needs a device sync.
		cal1.add(Calendar.DATE, -7);
		date = cal1.getTime();
		String strLanguage = getResources().getConfiguration().locale.getLanguage();
		String week1;
		String week7;
		if (strLanguage.equals("fr")) {
			week1 = new SimpleDateFormat("dd-MM-yyyy").format(this.date);
			cal1.add(Calendar.DATE, 6);
			date = cal1.getTime();
			cal1.add(Calendar.DATE, -6);
			week7 = new SimpleDateFormat("dd-MM-yyyy").format(date);
		} else if (strLanguage.equals("ch")) {
			week1 = new SimpleDateFormat("yyyy-MM-dd").format(this.date);
			cal1.add(Calendar.DATE, 6);
			date = cal1.getTime();
			cal1.add(Calendar.DATE, -6);
			week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
		} else {
			week1 = new SimpleDateFormat("yyyy-MM-dd").format(this.date);
			cal1.add(Calendar.DATE, 6);
			date = cal1.getTime();
			cal1.add(Calendar.DATE, -6);
			week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
		}
		stepWeek.setText(week1 + "/" + week7);
		// date was left on the Sunday by the end-label step. It must return to the Monday because
		// update_data and the sync check both treat it as the week start.
		date = cal1.getTime();
		update_data(this.date);

		// Weeks starting more than 29 days ago are requested from the device
		// explicitly
		long d_time_start = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0);
		long now_time_start = TimeUtils.getCurrentTimeSeconds(new Date(), 0, 0, 0);
		if (now_time_start - d_time_start > 2505600L) {

			Intent intent = new Intent();
			String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30";
			intent.setAction(action);
			intent.putExtra("week1", d_time_start);
			Log.d("StepWeekActivity", "d_time_start = " + d_time_start);
			getApplicationContext().sendBroadcast(intent);
			ShowProgressDialog(getString(R.string.wait_for_30d_before_data));
		}
	}

	/*** 向右滑动 */
	private void setRightData() {

		// Reference point for the current time. A step that puts cal1's Monday after now is
		// undone, so from the current week the next tap leaves everything unchanged.
		Calendar caltmp = Calendar.getInstance();
		// No sync check on this path, since moving forward only approaches the current date.
		cal1.add(Calendar.DATE, 7);
		if (cal1.after(caltmp)) {
			cal1.add(Calendar.DATE, -7);

		} else {
			date = cal1.getTime();
			String strLanguage = getResources().getConfiguration().locale.getLanguage();
			String week1;
			String week7;
			if (strLanguage.equals("fr")) {
				week1 = new SimpleDateFormat("dd-MM-yyyy").format(this.date);
				cal1.add(Calendar.DATE, 6);
				date = cal1.getTime();
				cal1.add(Calendar.DATE, -6);
				week7 = new SimpleDateFormat("dd-MM-yyyy").format(date);
			} else if (strLanguage.equals("ch")) {
				week1 = new SimpleDateFormat("yyyy-MM-dd").format(this.date);
				cal1.add(Calendar.DATE, 6);
				date = cal1.getTime();
				cal1.add(Calendar.DATE, -6);
				week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
			} else {
				week1 = new SimpleDateFormat("yyyy-MM-dd").format(this.date);
				cal1.add(Calendar.DATE, 6);
				date = cal1.getTime();
				cal1.add(Calendar.DATE, -6);
				week7 = new SimpleDateFormat("yyyy-MM-dd").format(date);
			}
			stepWeek.setText(week1 + "/" + week7);
			date = cal1.getTime();
			update_data(this.date);
		}
	}

	private void registerReceiver() {

		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK");

		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT");

		// Priority only affects ordering for ordered broadcasts. Registration goes through the
		// activity context, so the receiver is tied to this activity's lifetime.
		mActions.setPriority(Integer.MAX_VALUE);

		registerReceiver(mReceiver, mActions);
	}

	@Override
	protected void onDestroy() {

		// Nulling mReceiver after unregistering makes a second pass skip unregisterReceiver, which
		// would throw for a receiver that is no longer registered.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mActions = null;
			mReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Routes the sync OK reply and the swipe actions. On OK, the dialog is dismissed and the
	 * currently shown week is reloaded. LEFT and RIGHT run the same methods as the arrow buttons.
	 */
	class BroadCastCallback extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK")) {
				Log.d("DigiService", "r ACTION_SYNC_DATA_7_DAY_BEFORE30_OK");
				dismissProgressDialog();
				update_data(date);
				// get the value at the date and refresh the ui

			} else if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT")) {

				Log.i("velocity", "ACTION_SYNC_DAT_VELOCITYTRACKER");
				setLeftData();
			} else if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT")) {

				setRightData();
			}
		}
	}

	/********** 截屏分享 ************/

	private Bitmap screenShotBitmap;// 截取屏幕的bitmap
	private ImageView shareImage;
	/**
	 * Saves the screenshot under a random 18-character name and shares its path. A null capture or
	 * a failure posts message 2 so the error toast appears on the handler's thread.
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {

			try {
				// Runs on the worker thread started from the share click, 500 ms after the title
				// bar is made transparent.
				Bitmap imgBitmap = ScreenShotUtils.takeScreenShots(StepWeekActivity.this);
				screenShotBitmap = imgBitmap;
				if (screenShotBitmap != null) {

					String imgName = Utils.getRandomString(18);
					String imgUrl = BitmapUtils.saveScreenImg(screenShotBitmap, imgName);
					Log.i("shareMsg", "shareMsg=" + imgUrl);
					Utils.shareMsg(StepWeekActivity.this, null, null, null, imgUrl);
				} else {

					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {

				Log.i("stepActivity+ScreenShotUtils", "error screenShot");
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}

		}
	};
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, the
	 * main thread, so the toast for what 2 is shown from there. Other codes are ignored.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {

			case 2:
				T.showShort(StepWeekActivity.this, getString(R.string.share_screenshot_error_message));
				break;

			default:
				break;
			}
		}

	};

}
