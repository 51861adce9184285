/*
 * Shows one day's sleep summary drawn by SleepView and lets the user step a day back or forward,
 * with arrows or with swipe broadcasts. It also has a share button that saves and shares a
 * screenshot. date and cal hold the shown day. setLeftData and setRightData move cal and then call
 * update_view, which reads the figures from SleepView and writes them to the text views. Stepping
 * more than 29 days back broadcasts a sync request and shows a dialog. Navigation is blocked while
 * the dialog shows, and the OK broadcast closes it and redraws. Tapping the date toggles a week
 * button that opens SleepWeekActivity.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;
import com.dalberix.util.BitmapUtils;
import com.dalberix.util.ScreenShotUtils;
import com.dalberix.util.T;
import com.dalberix.util.TimeUtils;
import com.dalberix.util.Utils;
import com.dalberix.views.SleepView;
import com.dalberix.views.SleepWeekPerImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SleepActivity extends BaseTitleBarActivity {
	
    

	/**
	 * A static field, so the view assigned in onCreate stays referenced after this activity is
	 * gone, until another instance overwrites it.
	 */
	public static View title = null;
	public static int title_height = 0;
    private TextView dateView = null;
    private TextView monthButton = null;
    private TextView weekButton = null;
    private ImageView preDateView;
    private ImageView nextDateView;
    /**
     * True while the week button is visible. Both day steps hide the button again and reset this
     * flag.
     */
    private boolean expand_w_m = false;
    private final int color_orange = 0xFFF36B38;
    private final int color_blue = 0xFF00A2E8;
    private final int color_black = 0xff000000;
    private SleepView sleepView;
    private SleepWeekPerImageView goalPerImageView;
    private Intent intent_to_week = new Intent();
    private TextView startTimeView;
    private TextView stopTimeView;
    private TextView sleepTimeView;
    private TextView goalPerView;
    private TextView deepView;
    private TextView lightView;
    private TextView totalTimeView;
    private TextView toSleepView;
    private TextView wakeTimeView;
    private TextView wakeOnceView;
    /**
     * The day being shown. It starts as now, and after each step it is copied from cal.
     */
    private Date date = new Date();
    /**
     * Starts at the current moment and moves one day per step. setRightData compares it with now
     * to stop at today.
     */
    private Calendar cal = Calendar.getInstance();
    private BroadCastCallback mReceiver = new BroadCastCallback();
    private IntentFilter mActions = new IntentFilter();
    private Bitmap screenShotBitmap;
    private ImageView shareImage;
	@Override
	protected int getTitleTextId() {
		return R.string.sleep_Details;
	}
	private void update_view(Date d){
		
		sleepView.init_sleep_data(d);
		Log.d("chjchj","start time = "+String.valueOf(sleepView.getStartTime())+"stop time = "+String.valueOf(sleepView.getEndTime()));
		// Start and end are treated as seconds. 0 for either one shows 00:00 for both. Multiplying
		// by 1000L keeps the product in long arithmetic before it becomes milliseconds.
		if(sleepView.getStartTime()!=0 && sleepView.getEndTime()!=0){
			Date dStart = new Date(sleepView.getStartTime()*1000L);
			
			startTimeView.setText(new SimpleDateFormat(
					 "HH:mm").format(dStart));
			 Date dStop = new Date(sleepView.getEndTime()*1000L);
			stopTimeView.setText(new SimpleDateFormat(
					 "HH:mm").format(dStop));
		}else{
			 startTimeView.setText("00:00");
			 stopTimeView.setText("00:00");
		}
		
		
		// Minutes are shown as H:MM, with a zero added under 10. For example, 485 gives 485/60 = 8
		// and 485%60 = 5, shown as 8:05. Deep, light and total times below use the same rule.
		if((sleepView.get_sleep_time()%60)<10){
			sleepTimeView.setText(""+String.valueOf(sleepView.get_sleep_time() / 60)+":0"+String.valueOf(sleepView.get_sleep_time() % 60));
		}else{
			sleepTimeView.setText(""+String.valueOf(sleepView.get_sleep_time() / 60)+":"+String.valueOf(sleepView.get_sleep_time() % 60));
		}
		goalPerView.setText(""+String.valueOf(sleepView.goal_percent())+"%");
		
		
		if((sleepView.get_sleep_deep_time()%60)<10){
			deepView.setText(""+String.valueOf(sleepView.get_sleep_deep_time() / 60)+":0"+String.valueOf(sleepView.get_sleep_deep_time() % 60));
		}else{
			deepView.setText(""+String.valueOf(sleepView.get_sleep_deep_time() / 60)+":"+String.valueOf(sleepView.get_sleep_deep_time() % 60));
		}
		if((sleepView.get_sleep_light_time()%60)<10){
			lightView.setText(""+String.valueOf(sleepView.get_sleep_light_time() / 60)+":0"+String.valueOf(sleepView.get_sleep_light_time() % 60));
		}else{
			lightView.setText(""+String.valueOf(sleepView.get_sleep_light_time() / 60)+":"+String.valueOf(sleepView.get_sleep_light_time() % 60));
		}
		if((sleepView.get_sleep_total_time()%60)<10){
			totalTimeView.setText(""+String.valueOf(sleepView.get_sleep_total_time() / 60)+":0"+String.valueOf(sleepView.get_sleep_total_time() % 60));
		}else{
			totalTimeView.setText(""+String.valueOf(sleepView.get_sleep_total_time() / 60)+":"+String.valueOf(sleepView.get_sleep_total_time() % 60));
		}
		
		// The fall-asleep value is divided by 60 before display, while the wake values are shown
		// as SleepView returns them.
		toSleepView.setText(""+String.valueOf(sleepView.get_fall_sleep_time()/60));
		wakeTimeView.setText(""+String.valueOf(sleepView.get_wake_time()));
		wakeOnceView.setText(""+String.valueOf(sleepView.get_wake_once()));
		goalPerImageView.setPercentage(sleepView.get_sleep_deep_time(),sleepView.get_sleep_light_time(),sleepView.get_wake_time());
		
		// The buttons are looked up again and new listeners are set on every update, each
		// replacing the previous one.
		preDateView = (ImageView)findViewById(R.id.sleep_left_button);
		nextDateView = (ImageView)findViewById(R.id.sleep_right_button);
		
		Date dnow = new Date();
		String strLanguage = getResources().getConfiguration().locale.getLanguage();
		// Both dates go through getCurrentTimeSeconds with the same 0, 0, 0 arguments. Equal
		// results show the Today label, and anything else shows a formatted date.
		long todayt = TimeUtils.getCurrentTimeSeconds(dnow,0, 0, 0);
		long datet = TimeUtils.getCurrentTimeSeconds(d,0, 0, 0);
		if(todayt == datet){
			dateView.setText(getString(R.string.lable_today));
		}
		else{
			// Only French uses the day-first format. Every other language, including the ch
			// branch, gets yyyy-MM-dd.
			if(strLanguage.equals("fr")){
				dateView.setText(new SimpleDateFormat("dd-MM-yyyy").format(d));
			}else if(strLanguage.equals("ch")){
				dateView.setText(new SimpleDateFormat("yyyy-MM-dd").format(d));
			}else{
				dateView.setText(new SimpleDateFormat("yyyy-MM-dd").format(d));
			}
		}
		 
		preDateView.setOnClickListener(new View.OnClickListener(){
      		@Override
			public void onClick(View view){
      		// Steps are ignored while the sync dialog shows, so the day cannot change before the
      		// older data arrives.
      		if(progress!=null &&  progress.isShowing()){
      			return;
      		}
			setLeftData();
			}
      	});
		nextDateView.setOnClickListener(new View.OnClickListener(){
      		@Override
			public void onClick(View view){
      		if(progress!=null &&  progress.isShowing()){
      			return;
      		}
			setRightData();
			}
      	});
		long last_dt = TimeUtils.getCurrentTimeSeconds(d, 0, 0, 0);
		long today_dt = TimeUtils.getCurrentTimeSeconds(new Date(),0, 0, 0);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep_analysis);
		initTitlebar();
		// Stored in the static field so it can be reached through the class.
		title = findViewById(R.id.activity_sleep_title);
		
		dateView = (TextView)findViewById(R.id.sleep_date_show);
		monthButton = (TextView)findViewById(R.id.sleep_month_show_button);
		weekButton = (TextView)findViewById(R.id.sleep_week_show_button);
		intent_to_week.setClass(this, SleepWeekActivity.class);
		sleepView = (SleepView)findViewById(R.id.sleep_step_data_view);
		
		
		startTimeView = (TextView)findViewById(R.id.sleep_start_time);
		stopTimeView = (TextView)findViewById(R.id.sleep_end_time);
		sleepTimeView = (TextView)findViewById(R.id.sleep_time);
		goalPerView = (TextView)findViewById(R.id.goal_percent);
		deepView = (TextView)findViewById(R.id.deep_sleep_time);
		lightView = (TextView)findViewById(R.id.light_sleep_time);
		totalTimeView = (TextView)findViewById(R.id.total_time);
		toSleepView = (TextView)findViewById(R.id.to_sleep);
		wakeTimeView = (TextView)findViewById(R.id.sleep_wake_time);
		wakeOnceView = (TextView)findViewById(R.id.wake);
		goalPerImageView = (SleepWeekPerImageView)findViewById(R.id.sleep_goal_percentage_image);
		
		
		final RelativeLayout rela=(RelativeLayout) findViewById(R.id.title_right_layout);
		shareImage = new ImageView(SleepActivity.this);
		shareImage.setImageResource(R.drawable.share);
		setRightView(shareImage);
		setRightViewClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title background is cleared before the capture.
				rela.setBackgroundColor(Color.TRANSPARENT);
				try {
					// The screenshot thread starts 500 ms later, without holding up the UI thread.
					v.postDelayed(new Runnable() {
						public void run() {
							// The screenshot Runnable runs on a new thread so the capture and file
							// save do not run on the UI thread.
							new Thread(SleepActivity.this.run).start();
						}
					}, 500);
				} catch (Exception e) {
					e.printStackTrace();		
				} 
				
			}
		});
        // Draws the current day before the touch listeners and receiver are set up.
        update_view(date);
        
       weekButton.setOnTouchListener(new View.OnTouchListener(){
       	 @Override
       	 public boolean onTouch(View view, MotionEvent event) {
           // Returning true consumes every event. The color acts as press feedback, and the week
           // screen opens only on ACTION_UP.
           if (event.getAction() == MotionEvent.ACTION_DOWN) { 
           	weekButton.setTextColor(color_orange);
           }else if(event.getAction() == MotionEvent.ACTION_UP){ 
        	   weekButton.setTextColor(color_black);
        	   startActivity(intent_to_week);
           }
          return true;
        }
      });
       dateView.setOnTouchListener(new View.OnTouchListener(){
          @Override
          public boolean onTouch(View view, MotionEvent event) {
        	  if (event.getAction() == MotionEvent.ACTION_DOWN) { 
         		dateView.setTextColor(color_orange);
         		Log.d("chjchj","dateView ACTION_DOWN");
         	}else if(event.getAction() == MotionEvent.ACTION_UP){    
         		dateView.setTextColor(color_black);
         		// Each completed tap flips the week button between visible and gone.
         		if(expand_w_m){
         			expand_w_m = false;
             		weekButton.setVisibility(View.GONE);
         		}else{
         			expand_w_m = true;
             		weekButton.setVisibility(View.VISIBLE);
         		}
         		Log.d("chjchj","dateView ACTION_UP");
         	}
         	 else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE){
         		dateView.setTextColor(color_black);
         		Log.d("chjchj","dateView ACTION_CANCEL");
               } 
        	 
        	  return true;
         	}
       });
       // Paired with the unregister in onDestroy.
       registerReceiver();
  
       
       
	}
	
	/**
	 * 
	 * 截屏并分享
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {
			try {
				// Runs on a worker thread. A bitmap is saved under a random 18-character name and
				// the share call gets the file path. A null bitmap sends message 2 so the toast is
				// shown through the handler.
				screenShotBitmap = ScreenShotUtils.takeScreenShots(SleepActivity.this);
				if (screenShotBitmap != null) {
					String path;
					String randomImageName = Utils.getRandomString(18);
					path = BitmapUtils.saveScreenImg(screenShotBitmap, randomImageName);
					
					Log.i("shareMsg", "shareMsg=" + path);
					Utils.shareMsg(SleepActivity.this, null, null,null,path);
				}else{
					// 2: screenshot failed
					handler.sendEmptyMessage(2);
				}
					} catch (Exception e) {
						Log.i("stepActivity+ScreenShotUtils","error screenShot");
					e.printStackTrace();

			}
		}
	};
/*	 
	 *Toast消息提示
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				T.showShort(SleepActivity.this, getString(R.string.share_screenshot_error_message));
				break;
			}

		}
	};
	
	
	protected ProgressDialog progress = null;

	/**
	 * Touching outside does not close the dialog, so it normally stays until the OK broadcast
	 * calls dismissProgressDialog.
	 */
	protected void ShowProgressDialog(String msg) {
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setCanceledOnTouchOutside(false);
		progress.setMessage(msg);
		progress.show();
	}

	protected void dismissProgressDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}
	
	private void setLeftData(){
		// cal moves first and date copies it, so the two stay on the same day.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		date = cal.getTime();
		
		Log.d("SleepActivity", new SimpleDateFormat("yyyy-MM-dd").format(date));
		long d_time_start = TimeUtils.getCurrentTimeSeconds(
				date, 0, 0, 0);
		
		Date now_d = new Date();
		long now_time_start = TimeUtils.getCurrentTimeSeconds(
				now_d, 0, 0, 0);

		if (expand_w_m) {
			expand_w_m = false;
			weekButton.setVisibility(View.GONE);
		}

		update_view(date);
		// 29*24*3600 = 2,505,600 seconds. On a 24-hour day boundary, 29 days back gives exactly
		// 2,505,600, which is not greater, so no sync is sent. 30 days back gives 2,592,000, which
		// sends a sync. The view has already drawn local data and redraws when the OK broadcast
		// arrives.
		if (now_time_start - d_time_start > 29 * 24 * 3600) {
			Intent intent = new Intent();
			String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30";
			intent.setAction(action);
			// Sends the shown day's value from getCurrentTimeSeconds with the 0, 0, 0 arguments.
			intent.putExtra("d_time", d_time_start);
			getApplicationContext().sendBroadcast(intent);
			ShowProgressDialog(getString(R.string.wait_for_30d_before_data));
		}
	}
	private void setRightData(){
		cal.add(Calendar.DAY_OF_MONTH, 1);
		Date d = new Date();
		// A step that passes the current moment is undone, so the view never goes beyond today.
		// Since cal starts at now, pressing next on today does nothing.
		if (cal.getTime().after(d)) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
			return;
		} else {
			date = cal.getTime();
		}
		Log.d("SleepActivity", new SimpleDateFormat("yyyy-MM-dd").format(date));

		if (expand_w_m) {
			expand_w_m = false;
			weekButton.setVisibility(View.GONE);
		}

		update_view(date);
	}
	/**
	 * register broadcast.
	 */
	private void registerReceiver() {

		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30_OK");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT");

		// Sets the filter to the highest priority value.
		mActions.setPriority(Integer.MAX_VALUE);
		registerReceiver(mReceiver, mActions);
	}
	
	class BroadCastCallback extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Actions are matched without regard to case. The two swipe actions follow the same
			// dialog guard as the arrow buttons.
			if (action
					.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30_OK")) {
				dismissProgressDialog();
				update_view(date);
            }else if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT")) {
            	Log.i("velocity", "ACTION_SYNC_DAT_VELOCITYTRACKER");
            	if(progress!=null && progress.isShowing()){
					return;
				}
				setLeftData();
			}else if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT")) {
				if(progress!=null && progress.isShowing()){
					return;
				}
				setRightData();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// After unregistering, the receiver and filter are set to null, so a second call would
		// skip the unregister.
		if(mReceiver!=null){
       	unregisterReceiver(mReceiver);
       	mActions = null;
       	mReceiver = null;
		}
		super.onDestroy();
	}

}
