/*
 * Shows one day of activity data from a StepView: step points, active time, goal percentage,
 * activity icons, distance, longest continuous activity, calories and start/stop times. It also
 * saves a daily progress record to the database. The shown day moves one day at a time through the
 * arrow buttons or through velocity-tracker broadcasts. Moving more than 29 days back sends a sync
 * broadcast and shows a progress dialog, which blocks further moves until the _OK broadcast
 * arrives. update_view redraws everything and is called from onStart, from each move and from the
 * sync reply. A share button takes a screenshot on a background thread, saves it and shares the
 * saved file.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.GoalsProgress;
import com.dalberix.model.UserProfile;
import com.dalberix.util.BitmapUtils;
import com.dalberix.util.ScreenShotUtils;
import com.dalberix.util.T;
import com.dalberix.util.TimeUtils;
import com.dalberix.util.Utils;
import com.dalberix.views.StepView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StepActivity extends BaseTitleBarActivity {
	
	
	private StepView stepView = null; 
	
	private TextView dateView = null;
	private TextView monthButton = null;
	private TextView weekButton = null;
	private TextView activeTimeUnitView = null;
	private TextView longContinuetimeUnitView = null;
	private TextView activePointView = null;
	private TextView activeTimeView = null;
	private TextView activeGoalView = null;
	
	private ImageView walkView;
	private ImageView runView;
	private ImageView swimView;
	private ImageView cyclingView;
	
	private TextView distanceUnitView;
	private TextView distanceView;
	
	private TextView longContinuetimeView;
	
	private TextView totalCalorieView;
	private TextView activeCalorieView;
	private TextView restCalorieView;
	
	private ImageView preDayButton;
	private ImageView nextDayButton;
	
	private TextView startTimeView;
	private TextView stopTimeView;
	
	private ImageView iv_Qq;
	private ImageView iv_Qqzone;
	private ImageView iv_facebook;
	private ImageView iv_twitter;
	private ImageView iv_wechat;
	private ImageView iv_wechatmoments;
	
	/**
	 * True while the week button is shown; a tap on the date toggles it, and every change of day
	 * hides it again.
	 */
	private boolean expand_w_m = false;
	
	/**
	 * The day being shown. It starts as now and is replaced by cal's time whenever a move is
	 * accepted.
	 */
	private Date date = new Date();
	
	/**
	 * Static, so it is shared by every instance and holds the title view found by the most
	 * recently created activity.
	 */
	public static View title = null;
	
	/**
	 * ARGB values used for touch feedback: orange while pressed, black once released.
	 */
	private final int color_orange = 0xfff36b38;
	private final int color_blue = 0xff00a2e8;
	private final int color_black = 0xFF000000;
	
	
	//匹配Activity
	private final int ACTIVITY_WALK = 1;
	/**
	 * Bit flags tested against StepView.getStepType(). Each is a distinct power of two, so one
	 * value can carry several activities; 3 means walk and run.
	 */
	private final int ACTIVITY_RUN = 2;
	private final int ACTIVITY_SWIM = 4;
	private final int ACTIVITY_SLEEP = 8;
	private final int ACTIVITY_CYCLING = 16;
	
	
	private int step_type;
	/**
	 * Navigation cursor moved one day at a time. It keeps the time of day from when the activity
	 * object was built, and setRightData relies on that time.
	 */
	private Calendar cal = Calendar.getInstance();
	
	/**
	 * Its target class is set in onCreate and it is started when the week button is released.
	 */
	private Intent intent_to_week = new Intent();
	
	
	private View view;
	private Bitmap screenShotBitmap;
	/**
	 * The screenshot-and-share job. It is built in onCreate and each share tap starts it on a new
	 * thread.
	 */
	Runnable run;

	private ImageView shareImage;
	/**
	 * Called once at the end of onCreate and matched by the unregister in onDestroy. The three
	 * actions are the sync reply and the left and right swipe requests handled by
	 * BroadCastCallback.
	 */
	private void registerReceiver() {
		
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30_OK");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT");
		mActions.addAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT");
		
		// Priority only matters for ordered broadcasts, where the highest value is delivered to
		// this receiver first.
		mActions.setPriority(Integer.MAX_VALUE);
		registerReceiver(mReceiver, mActions);
	}
	/**
	 * Both the receiver and the filter are created with the object, so they exist before onCreate
	 * calls registerReceiver.
	 */
	private BroadCastCallback mReceiver = new BroadCastCallback();
    private IntentFilter mActions = new IntentFilter();
    
	@Override
	protected
	void onDestroy() {
		// Both fields are cleared after unregistering, so a repeat call skips the unregister.
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
			mActions = null;
			mReceiver = null;
		}
		super.onDestroy();
	}
	

	
	
	
	/**
	 * Created in onCreate on the UI thread, so the background share job can send message 2 here to
	 * show the error toast.
	 */
	Handler handler;
	/**
	 * stepView.init_md_data(d) must run first, because every getter used below reads the data it
	 * loaded for day d.
	 */
	public void update_view(Date d){
		stepView.init_md_data(d);
    	/*current active tab*/
    	activePointView.setText(String.valueOf(stepView.getStepCount()));	
    	
    	// The day is cut to midnight, so every redraw of the same day stores the same date value
    	// in the progress record.
    	Calendar now =  Calendar.getInstance(Locale.getDefault());
		now.setTime(d);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		
		GoalsProgress progress = new GoalsProgress();
		progress.goals = DiDBFunctions.getPointGoals(this, mApp.getCacheUser().getUserid());
		progress.mType = 0;
		// Cycling calories count one point per 6. With 5000 steps and 600 cycling calories, the
		// progress is (5000 + 600/6)/10 = 510.
		progress.progress = (stepView.getStepCount()+stepView.getCyclingCalories()/6)/10;
		progress.date = now.getTimeInMillis();
		DiDBFunctions.insertOrFixProgress(this, progress, mApp.getCacheUser().getUserid());
		
    	// Under 60 the value is shown as minutes. From 60 up it is shown as H:MM with the hour
    	// unit and a zero-padded remainder, so 125 gives "2:05" and 130 gives "2:10".
    	if(stepView.getStepTimeCount() < 60){
    		activeTimeUnitView.setText(R.string.unit_minute);
    		activeTimeView.setText(String.valueOf(stepView.getStepTimeCount()));
        }else{
        	if(stepView.getStepTimeCount()%60 < 10){
        		activeTimeView.setText(String.valueOf(stepView.getStepTimeCount()/60)+":0"+String.valueOf(stepView.getStepTimeCount()%60));
        	}
        	else{
        		activeTimeView.setText(String.valueOf(stepView.getStepTimeCount()/60)+":"+String.valueOf(stepView.getStepTimeCount()%60));
        	}
    		activeTimeUnitView.setText(R.string.unit_hour);
    		
        }
    	activeGoalView.setText(String.valueOf(stepView.getGoalPercentage())+"%");
    	

    	Date dnow = new Date();
    	String strLanguage = getResources().getConfiguration().locale.getLanguage();
    	
    	// Both days are cut to midnight seconds, so any time on the current day is shown as
    	// "today" rather than as a date.
    	long todayt = TimeUtils.getCurrentTimeSeconds(dnow, 0, 0, 0);
    	if(todayt == TimeUtils.getCurrentTimeSeconds(d, 0, 0, 0)){
    		dateView.setText(getString(R.string.lable_today));
    	}else if(strLanguage.equals("fr")){
    		dateView.setText(new SimpleDateFormat("dd-MM-yyyy").format(d));
    	}else if(strLanguage.equals("ch")){
        	dateView.setText(new SimpleDateFormat("yyyy-MM-dd").format(d));
        }else{
        	dateView.setText(new SimpleDateFormat("yyyy-MM-dd").format(d));
        }
    	
    	// Each icon is shown only when its bit is set. INVISIBLE, unlike GONE, keeps the icon's
    	// layout space, so the other icons don't shift.
    	step_type = stepView.getStepType();
        if((step_type & ACTIVITY_WALK) != 0)
        	walkView.setVisibility(View.VISIBLE);
        else
        	walkView.setVisibility(View.INVISIBLE);
        if((step_type & ACTIVITY_RUN) != 0)
        	runView.setVisibility(View.VISIBLE);
        else
        	runView.setVisibility(View.INVISIBLE);
        if((step_type & ACTIVITY_SWIM) != 0)
        	swimView.setVisibility(View.VISIBLE);
        else
        	swimView.setVisibility(View.INVISIBLE);
        if((step_type & ACTIVITY_CYCLING) != 0)
        	cyclingView.setVisibility(View.VISIBLE);
        else
        	cyclingView.setVisibility(View.INVISIBLE);
        
        // Below 1 the pattern "0.00" keeps the leading zero (0.45 shows as "0.45"; "#.00" would
        // give ".45"). From 1 up, 3.456 shows as "3.46".
        float distance = (float)((float)stepView.getStepDistance()/1000.0);
        if(distance < 1){
        	DecimalFormat decimalFormat = new DecimalFormat("0.00");
        	distanceView.setText(decimalFormat.format(distance));
        }
        else{
        	DecimalFormat decimalFormat = new DecimalFormat( "#.00"); 
        	distanceView.setText(decimalFormat.format(distance));
        }
        
        // The unit label comes from the current profile: h_unit 1 selects the mile string, and any
        // other value shows "km".
        UserProfile userset = DiDBFunctions.getUserCurrentProfile(getApplicationContext());
		if(userset.getH_unit() == 1)//mile
			distanceUnitView.setText(getString(R.string.unit_mile));
		else
			distanceUnitView.setText("km");
        
        // Same H:MM rule as active time: 65 gives "1:05" with the hour unit.
        if(stepView.getStepContinueMaxTime() < 60){
        	longContinuetimeUnitView.setText(R.string.unit_minute);
        	longContinuetimeView.setText(String.valueOf(stepView.getStepContinueMaxTime()));
        }
        else{
        	longContinuetimeUnitView.setText(R.string.unit_hour);
        	if(stepView.getStepContinueMaxTime()%60 < 10){
        		longContinuetimeView.setText(String.valueOf(stepView.getStepContinueMaxTime()/60)+":0"+String.valueOf(stepView.getStepContinueMaxTime()%60));
        	}
        	else{
        		longContinuetimeView.setText(String.valueOf(stepView.getStepContinueMaxTime()/60)+":"+String.valueOf(stepView.getStepContinueMaxTime()%60));
        	}
        }
        
         // Total calories are the active and rest calories added together.
         totalCalorieView.setText(String.valueOf(stepView.getStepCalories() + stepView.getRestCalories()));
         activeCalorieView.setText(String.valueOf(stepView.getStepCalories()));
         restCalorieView.setText(String.valueOf(stepView.getRestCalories()));
        
        
        
        Log.d("devlog","start time = "+String.valueOf(stepView.getStepStartTime())+"stop time = "+ String.valueOf(stepView.getStepStopTime()));
        // If both times are zero, "00:00" is shown instead of formatting time zero. The seconds
        // are cast to long before multiplying by 1000 so the millisecond value cannot overflow an
        // int.
        if(((stepView.getStepStartTime()) != 0)||((stepView.getStepStopTime()) != 0)){
        	Date dStart= new Date((long)stepView.getStepStartTime()*1000);
        	startTimeView.setText(new SimpleDateFormat("HH:mm").format(dStart)); // step start time 
        	Date dStop= new Date((long)stepView.getStepStopTime()*1000);
        	stopTimeView.setText(new SimpleDateFormat("HH:mm").format(dStop)); 
        	
        	Log.d("devlog", "s1="+new SimpleDateFormat("HH:mm").format(
		    		dStart)
		    		+" s2="+
		    		new SimpleDateFormat("HH:mm").format(
		    				dStop));
        }else{
        	stopTimeView.setText("00:00");
            startTimeView.setText("00:00");
        }
        
        long last_time_start = TimeUtils.getCurrentTimeSeconds(d, 0, 0, 0);
        Date now_d = new Date();
        long now_time_start = TimeUtils.getCurrentTimeSeconds(now_d, 0, 0, 0);
      }
	
	@Override
	protected void onCreate(Bundle arg0) {
		// Inflates the layout and title bar, finds the views, builds the share button, screenshot
		// job and handler, wires the navigation and touch listeners, and registers the broadcast
		// receiver last.
		super.onCreate(arg0);
		setContentView(R.layout.activity_step);
		initTitlebar();
		title = (View)findViewById(R.id.activity_step_title);
		  
		  stepView = (StepView)findViewById(R.id.step_data_view);
		  
		  dateView = (TextView)findViewById(R.id.step_date_show);
		  monthButton = (TextView)findViewById(R.id.step_month_show_button);
		  weekButton = (TextView)findViewById(R.id.step_week_show_button);
		  intent_to_week.setClass(this, StepWeekActivity.class);
		  
		  activePointView = (TextView)findViewById(R.id.active);
		  activeTimeView = (TextView)findViewById(R.id.active_time);
		  activeGoalView = (TextView)findViewById(R.id.active_goal);
		  activeTimeUnitView = (TextView) findViewById(R.id.active_time_unit);
		  
    	  walkView = (ImageView)findViewById(R.id.activity_walking_icon);
    	  runView = (ImageView)findViewById(R.id.activity_running_icon);
          swimView = (ImageView)findViewById(R.id.activity_swimming_icon);
          cyclingView = (ImageView)findViewById(R.id.activity_cycling_icon);
          
          distanceUnitView = (TextView) findViewById(R.id.distance_unit);
          distanceView = (TextView) findViewById(R.id.distance);
		  
          longContinuetimeView = (TextView) findViewById(R.id.long_active_time);
          longContinuetimeUnitView = (TextView)findViewById(R.id.long_active_time_unit);
          
          totalCalorieView = (TextView)findViewById(R.id.total_calorie);
          activeCalorieView = (TextView)findViewById(R.id.active_calorie);
          restCalorieView =(TextView) findViewById(R.id.rest_calorie);
          
          preDayButton = (ImageView)findViewById(R.id.step_left_button);
    	  nextDayButton = (ImageView)findViewById(R.id.step_right_button);
    	  
    	  startTimeView = (TextView)findViewById(R.id.start_time);
    	  stopTimeView = (TextView)findViewById(R.id.end_time);
    	  
    	  RelativeLayout layout = (RelativeLayout) findViewById(R.id.title_right_layout);
			// The share icon is created in code and placed as the title bar's right view; the
			// right-view click listener below starts the screenshot.
			shareImage = new ImageView(this);
    		  shareImage.setImageResource(R.drawable.share);
    		  setRightView(shareImage);
    	
			setRightViewClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The screenshot is saved and shared off the UI thread, 500 ms later, without
						// holding up the UI thread. A failure comes back through handler as message 2.
						v.postDelayed(new Runnable() {
							public void run() {
								new Thread(StepActivity.this.run).start();
							}
						}, 500);

					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			});

			// A random 18-character tag names the saved image, and its path is handed to
			// Utils.shareMsg. A null bitmap sends message 2; exceptions are only logged.
			run = new Runnable() {

				@Override
	           public void run() {
				  try {

					   screenShotBitmap=ScreenShotUtils.takeScreenShots(StepActivity.this);
					
				   if (screenShotBitmap != null) {
					   String tag = Utils.getRandomString(18);
					   String path=BitmapUtils.saveScreenImg(screenShotBitmap, tag);
				       Log.i("shareMsg", "shareMsg="+path);
				       Utils.shareMsg(StepActivity.this, null, null, null, path);
					   } else {
						   // screenshot failed, report it on the UI thread
						   handler.sendEmptyMessage(2);
					  }
				   } catch (Exception e) {
				          Log.i("stepActivity+ScreenShotUtils","error screenShot");
					      e.printStackTrace();
					   }
				};

			};

			// Only message 2 is handled; it shows a short toast with the screenshot error text.
			handler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);

					switch (msg.what) {

					case 2:
						T.showShort(StepActivity.this,
								getString(R.string.share_screenshot_error_message));
						break;
					}

		};

		};
          
          
          
          preDayButton.setOnClickListener(new View.OnClickListener(){
        	    
				@Override
				public void onClick(View arg0) {
					setLeftData();
				}
			   
		  });
          
          nextDayButton.setOnClickListener(new View.OnClickListener(){

				
				public void onClick(View arg0) {
					
					setRightData();
				}
				
	         });
	         
	         // Returning true on ACTION_DOWN is what lets this listener receive the matching
	         // ACTION_UP. The release restores black and opens the week view.
	         weekButton.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() == MotionEvent.ACTION_DOWN){
					   weekButton.setTextColor(color_orange);
					}
					else if(arg1.getAction() == MotionEvent.ACTION_UP){
						 weekButton.setTextColor(color_black);
						 startActivity(intent_to_week);
					}
					return true;
				}
	        	 
	         });
	         
	         // Press turns the date orange. Release restores black and toggles the week button.
	         // Cancel or outside only restores the color, without toggling.
	         dateView.setOnTouchListener(new View.OnTouchListener(){

         		@Override
         		public boolean onTouch(View arg0, MotionEvent arg1) {
         			if(arg1.getAction() == MotionEvent.ACTION_DOWN){
         				
         				dateView.setTextColor(color_orange);
         			}else if(arg1.getAction() == MotionEvent.ACTION_UP){
         				 dateView.setTextColor(color_black);
         				 if(expand_w_m){
                 	    	expand_w_m = false;
                			weekButton.setVisibility(View.GONE);
                 	    }else{
                 	    	expand_w_m = true;
                			weekButton.setVisibility(View.VISIBLE);
                 	    }
         			}else if((arg1.getAction() == MotionEvent.ACTION_CANCEL)
         				  || (arg1.getAction() == MotionEvent.ACTION_OUTSIDE)){
         				dateView.setTextColor(color_black);
         			}
         			return true;
         		}
	        	 
	         });
	         
	         registerReceiver();
	}

	/**
	 * Moves are ignored while the progress dialog is showing, so no new day is picked while a sync
	 * is pending. The view is redrawn at once and again when the _OK reply arrives.
	 */
	private void setLeftData() {
		
		if(progress != null && progress.isShowing())
			return;
		cal.add(cal.DATE, - 1);
		
		date = cal.getTime();
		Log.d("devlog", new SimpleDateFormat("yyyy-MM-dd").format(
		    		date
				 ));
		/**** days older than the synced range are requested from the device ****/
		long d_time_start = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0);
				Date now_d = new Date();
				long now_time_start = TimeUtils.getCurrentTimeSeconds(now_d, 0, 0, 0);
				
				// The limit is 29 × 86400 = 2,505,600 seconds. A day exactly 29 days back is not
				// requested, while one 30 days back (2,592,000) is requested with its midnight
				// seconds as d_time.
				if((now_time_start - d_time_start) > (29*24*3600)){
					Intent intent = new Intent();  
					String action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30";
					intent.setAction(action);
					intent.putExtra("d_time", d_time_start);
				    getApplicationContext().sendBroadcast(intent);
				    ShowProgressDialog(getString(R.string.wait_for_30d_before_data));
				}
				if(expand_w_m){
    	    		expand_w_m = false;
   					weekButton.setVisibility(View.GONE);
     	    	}
		update_view(date);
		
	}
	/**
	 * cal moves forward one day, but if that lands after now it is stepped back and nothing is
	 * redrawn, so the view never goes past the current day. From yesterday, the new time is today
	 * at cal's stored time of day, which is accepted.
	 */
	private void setRightData() {
		
		if(progress != null && progress.isShowing())
			return;
		cal.add(cal.DATE, 1);
		Date d = new Date();
		
        if(cal.getTime().after(d)){
       	 cal.add(cal.DATE, -1);
        }else{
        	date = cal.getTime();
    		Log.d("devlog", new SimpleDateFormat("yyyy-MM-dd").format(
		    		date
    				 ));
    		
    		
    		
    		if(expand_w_m){
	    		expand_w_m = false;
				weekButton.setVisibility(View.GONE);
 	    	}
    		update_view(date);
    		
        }
	}
	/**
	 * Redrawing here refreshes the data each time the activity becomes visible, including on
	 * return from the week view.
	 */
	@Override
	protected void onStart() {
		update_view(date);
		
		super.onStart();
	}
	
	
	@Override
	protected int getTitleTextId() {
		return R.string.step_Details;
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * One dialog is created and then reused. Touches outside it don't cancel it, so it stays until
	 * dismissProgressDialog runs.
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
		if (progress != null) {
			progress.dismiss();
		}
	}
	/**
	 * Besides showing sync progress, its showing state acts as the lock checked by setLeftData and
	 * setRightData.
	 */
	protected ProgressDialog progress = null;
	
	
	
	
	
	/**
	 * Inner class, so it calls the activity's methods directly. Actions are matched without regard
	 * to case. The sync reply closes the dialog and redraws the current day; the two tracker
	 * actions behave like the arrow buttons.
	 */
	class BroadCastCallback extends BroadcastReceiver {
		
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			
				if(action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30_OK")){
					dismissProgressDialog();
					update_view(date);
				}else if(action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT")){
					Log.i("velocity", "ACTION_SYNC_DAT_VELOCITYTRACKER");
					setLeftData();
				}else if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT")) {
					setRightData();
				}
			
		}
    }

}
