/*
 * Loads one day's motion records from the database and shows them as 48 half-hour bars, with a
 * popup window over the touched bar. init_md_data resets the totals and fills per-cell arrays that
 * feed the getters, then has setupDataRect turn the arrays into bar rectangles. onDraw sizes the
 * view, creates the popup window objects on its first run and paints the bars and two end markers.
 * Touch handling reads the rectangles from that first draw, so onDraw must run before touches
 * reach showPopDesk. A fast horizontal swipe sends a broadcast intent instead.
 */
package com.dalberix.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.MotionData;
import com.dalberix.model.UserProfile;
import com.dalberix.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every aggregate lives in a field, so each getter returns what the most recent init_md_data call
 * computed, or the initial values if it has not run.
 */
public class StepView extends View {
	private final String TAG = "StepView";	
	
	private float mHeight;
	private float mWidth;

	private Paint mPaint;
	/**
	 * Width reserved at each side for the triangle markers. The bars fill the width left between
	 * the two margins.
	 */
	private float start_stop_icon_width = 30;

	/**
	 * Both are recomputed by init_data on each draw. A 540 px wide view gives data_width 480 and
	 * cell_width 10.
	 */
	private float data_width;
	private float cell_width;
	
	private final int color_orange = 0xfff36b38;
	private final int color_blue = 0xff17a46b;
	private final int color_blue_run = 0xff00a2e8;
	private final int color_gray = 0xffc0c0c0;	
	/* 自行车 */
	private final int color_cycling = 0xffcec622; 
	private Paint mPaint2;
	/**
	 * The popup layout, its window manager and its layout params are created together on the first
	 * onDraw and are reused afterwards.
	 */
	private Desktoplayout mDesktopLayout;
	private WindowManager mWindowManager = null;
	private WindowManager.LayoutParams mLayoutParams = null;
	/**
	 * Time of the last ACTION_DOWN seen by onActionMove. It is used to treat a quick second press
	 * as a request to close the popup.
	 */
	private long starttime;
	/**
	 * Tracks whether mDesktopLayout is currently added to the window manager, so showDesk and
	 * closeDesk add and remove it only once.
	 */
	private boolean popViewIsOn = false;
	private TextView mPopTextView1;
	private TextView mPopTextView2;
	/* 自行车 */
	private TextView mCyclingTextView;

	/**
	 * Cell under the finger, or -1 for none. drawStepData draws this cell highlighted.
	 */
	private int touchindex = -1;
	/**
	 * Set when the view is built. init_md_data compares the requested day with this day to decide
	 * whether the day is still running.
	 */
	private Date date = new Date();
	
	private List<Rect> dataRect = null;
	/**
	 * Each cell covers 30 minutes, so 48 cells span a day from its midnight.
	 */
	private final int all_rect_count = 48; // half hour 
	/**
	 * Scale for the bar heights. It is reset to 1000 on each load and raised to the tallest cell,
	 * so the bars never exceed the view and a low day is not stretched.
	 */
	private int step_cell_max = 1000;
	/**
	 * Bar height per cell: steps from walking and running records plus calories/6 from cycling and
	 * swimming records. steps_runandwalking keeps steps only, for the popup. step_run keeps the
	 * running subset.
	 */
	private int[] step_in48_cell = new int[all_rect_count];
	private int[] steps_runandwalking_in48_cell = new int[all_rect_count];
	private int[] step_run_in48_cell = new int[all_rect_count];
	private int step_goal_percentage;
	/* 自行车 */
	private int[] step_cycling_in48_cell = new int[all_rect_count];
	private int[] time_cycling_in48_cell = new int[all_rect_count];
	/**
	 * Sum of calories from type 2 and 3 records, in the records' own units.
	 */
	private int cycling_calories = 0;
	private final int cycling_1min_steps = 80;
	
	/**
	 * Distinct powers of two, ORed into step_type. A caller can test each activity seen that day
	 * with a bitwise AND.
	 */
	private final int ACTIVITY_WALK		= 1;
	private final int ACTIVITY_RUN 		= 2;
	private final int ACTIVITY_SWIM 		= 4;
	private final int ACTIVITY_SLEEP 	= 8;
	/* 自行车 */
	private final int ACTIVITY_CYCLING 	= 16;
	
	
	private int step_all = 0; 
	private int step_time_all = 0;
	private int step_type = 0;
	private int step_distance = 0;   //0.1m
	private int step_calories = 0;   //0.01Kcal
	private int rest_calories = 0;   //Kcal
	/**
	 * Longest continuous activity in seconds. getStepContinueMaxTime reports it in whole minutes.
	 */
	private int step_continue_time = 0;
	private long step_start_time = 0;
	private long step_stop_time = 0;	
	/**
	 * Replaced on each load by the stored point goal times 10.
	 */
	private int steps_goal = 10000;	
	private int distance_unit = 0;
	/**
	 * Set to 0 on ACTION_DOWN and to 1 after a swipe broadcast, so one gesture sends at most one
	 * broadcast.
	 */
	private int down_flag = 0;
	private VelocityTracker mVelocityTracker; // 用于判断甩动手势 
	/**
	 * Swipe speed thresholds in pixels per second. A release needs 1000, while a swipe detected
	 * during a move needs 1700.
	 */
	private final static int XSPEED_MIN = 1000;
	
	List<MotionData> md; 
	
	private final static int XSPEED_MOVE_MIN = 1700;
	
	private final static int XDISTANCE_MIN = 60; // 滑动的最小距离 
	private int mPointerId; // 多点触摸 
	private float xDown; // 记录手指按下时的横坐标。 
	private float xMove; // 记录手指移动时的横坐标。
	private Date upTime; 
	private Date downTime;
    private int mMaxVelocity; // 多点触摸的最大速度 
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ss");
	private RelativeLayout touch_rl;
	private Context mContext;
	/**
	 * Position of the view within its window, read on the first draw. top_y becomes the popup's y.
	 */
	private int top_x;
	private int top_y;

	/**
	 * Every constructor keeps the context for sending broadcasts and reads the fling velocity
	 * limit.
	 */
	public StepView(Context context) {
		super(context);
		mContext = context;
		 mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();

		
	}
	
	
	public StepView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
		 mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();
			String phonetype = Build.MANUFACTURER + "_" + Build.DEVICE + "_" + Build.MODEL;
			Log.d(TAG, "phonetype=" + phonetype);

		
		
	}


	
	
	public StepView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		 mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();

	}
	

	
	/**
	 * Runs at the start of each onDraw, because the size is only known after layout. Before
	 * layout, getWidth and getHeight return 0.
	 */
	private void init_data() {
		mHeight = this.getHeight();
		mWidth = this.getWidth();
		data_width = mWidth - start_stop_icon_width*2;
		cell_width = data_width/all_rect_count;
	}	
	
	
	public int getStepCount() {
		return step_all;
	}
	
	
	
	public int getCyclingCalories() {
		Log.d(TAG, "getCyclingCalores = " + cycling_calories);
		return cycling_calories;
	}
	
	public int getStepTimeCount() {
		return step_time_all;
	}
	
	
	/**
	 * Cycling calories count as steps at the same 6:1 rate the bars use. With 5000 steps, 1200
	 * calories and a goal of 10000: (5000+200)*100/10000 = 52. Integer division truncates the
	 * result.
	 */
	public int getGoalPercentage() {
		return (step_all + cycling_calories/6)*100 / steps_goal;
	
	}
	
	public int getStepType() {
		return step_type;

	}
	
	public int getStepDistanceUnit() {
		return distance_unit;
	}
	
	/**
	 * step_distance is stored in 0.1 m units, so dividing by 10 gives the plain unit. With unit 1,
	 * 50000 becomes 50000*0.621/10 = 3105 instead of 5000.
	 */
	public int getStepDistance() {
		
		if (distance_unit == 1) {
			return (int)((double)step_distance* 0.621 / 10);
		}
		
		return step_distance/10;
	}
	
	public int getRestCalories() {
		return rest_calories;
	}
	
	
	/**
	 * Converts 0.01 kcal units to whole kcal and truncates. For example, 12345 becomes 123.
	 */
	public int getStepCalories() {
		return step_calories/100;				
	}
	
	public int getStepContinueMaxTime() {
		return step_continue_time/60;
	}

	
	public long getStepStartTime() {
		return step_start_time;
	}
	
	public long getStepStopTime() {
		return step_stop_time;
		
	}
	
	
	
	/**
	 * Recomputes everything for day d and then redraws. The cell walk below only moves forward, so
	 * records are expected in ascending timestamp order. An earlier record would be added to
	 * whichever cell is current.
	 */
	public void init_md_data( Date d) {
		step_all = 0; 
		step_time_all = 0;
		step_goal_percentage = 0;
		step_type = 0;
		step_distance = 0;
		step_calories = 0;
		rest_calories = 0;
		step_continue_time = 0;
		step_start_time = 0;
		step_stop_time = 0;	
		/* 自行车 */
		cycling_calories = 0;
		
		
		
		step_cell_max = 1000;
		// Both values are the start of a day in seconds. When they are equal, d is the same day as
		// date and resting calories are counted only up to now.
		long todaytime = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0);
		
		long currtime = TimeUtils.getCurrentTimeSeconds(d, 0, 0, 0);
		
		
		UserProfile userset = DiDBFunctions.getUserCurrentProfile(this.getContext());
		// The profile drives the goal, the distance unit, the weight and the age that are used
		// below.
		steps_goal = DiDBFunctions.getPointGoals(this.getContext(), userset.getUserid())*10;
		distance_unit = userset.getH_unit();  // M=0  or Mile = 1;
		
		long birthday = userset.getBirthday();
		Calendar cal = Calendar.getInstance();     
		Calendar cal2 = Calendar.getInstance();     
		cal.setTimeInMillis(birthday);
		// Age is the difference of calendar years, whether or not the birthday has passed this
		// year.
		int y = cal2.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
		
		
		
		if (currtime  == todaytime) {
			
			// Minutes since that midnight: current milliseconds minus the day start, which is in
			// seconds and is scaled by 1000.
			long min = (cal2.getTimeInMillis() - 1000L*todaytime)/60000;
			Log.d(TAG, "min=" + min);
			// Up to 7 hours, the rate is weight*0.4 per hour, scaled by 1.1, 1.0 or 0.9 by age.
			// Weight 70, 120 minutes, age 25: 1.1*(70*2*0.4) = 61.6, stored as 61.
			if (min < 60*7) {   //12:00am ~7:00am
				if (y < 30) {                                  //age < 30
					rest_calories = (int) (1.1*(userset.getWeight()*min/60.0*0.4)); 
				}else if (y < 40){                             //30    <= age <    40
					rest_calories = (int) (1.0*(userset.getWeight()*min/60.0*0.4)); 
				}else {                                        //40    <= age
					rest_calories = (int) (0.9*(userset.getWeight()*min/60.0*0.4)); 
				}
				
			}else if (min < 60*23) { //7:00am ~ 11:00pm

				// After the first 7 hours at 0.4, each later hour adds weight*0.9. Weight 70, age
				// 35, 600 minutes: 196 + 70*3*0.9 = 385.
				if (y < 30) {                                  //age < 30
					rest_calories = (int) (1.1*(userset.getWeight()*7.0*0.4)); 
				}else if (y < 40){                             //30    <= age <    40
					rest_calories = (int) (1.0*(userset.getWeight()*7.0*0.4)); 
				}else {                                        //40    <= age
					rest_calories = (int) (0.9*(userset.getWeight()*7.0*0.4)); 
				}	
				
				if (y < 30) {                                  //age < 30
					rest_calories += (int) ((1.1*userset.getWeight()*(min-7*60)/60 * 0.9)); 
				}else if (y < 40){                             //30    <= age <    40
					rest_calories += (int) ((1.0*userset.getWeight()*(min-7*60)/60 * 0.9)); 
				}else {                                        //40    <= age
					rest_calories += (int) ((0.9*userset.getWeight()*(min-7*60)/60 * 0.9)); 
				}				
				
				
				
			}else {        //11:00pm ~ 12:00am
				if (y < 30) {                                  //age < 30
					rest_calories = (int) (1.1*(userset.getWeight()*(min - 16*60)/60.0 * 0.4 +
							14.4*userset.getWeight()));
				}else if (y < 40){                             //30    <= age <    40
					rest_calories = (int) (1.0*(userset.getWeight()*(min - 16*60)/60.0 * 0.4 +
							14.4*userset.getWeight()));
				}else {                                        //40    <= age
					rest_calories = (int) (0.9*(userset.getWeight()*(min - 16*60)/60.0 * 0.4 +
							14.4*userset.getWeight()));
				}
			
				
				
			}
		}else {
			// A past day gets the full-day value of the 23:00 branch at 1440 minutes: 8 hours at
			// 0.4 (3.2) plus 14.4, times weight and the age factor.
			if (y < 30) {                                  //age < 30
				rest_calories = (int) (1.1*(3.2*userset.getWeight() + 14.4*userset.getWeight())); 
			}else if (y < 40){                             //30    <= age <    40
				rest_calories = (int) (1.0*(3.2*userset.getWeight() + 14.4*userset.getWeight())); 
			}else {                                        //40    <= age
				rest_calories = (int) (0.9*(3.2*userset.getWeight() + 14.4*userset.getWeight())); 
			}
			
		}
		
		
		
		
		
		md = DiDBFunctions.getMotionDatas( this.getContext(), d, userset.getUserid());
		 // Cell k covers the seconds from start_time_0h+1800k up to but not including
		 // start_time_0h+1800(k+1).
		 long start_time_0h = TimeUtils.getCurrentTimeSeconds(d, 0, 0, 0); 

		for (int i = 0; i < all_rect_count; i++) {
			step_in48_cell[i] = 0;
			step_run_in48_cell[i] = 0;
	        /* 自行车 */
			step_cycling_in48_cell[i] = 0;
			steps_runandwalking_in48_cell[i] = 0;
			time_cycling_in48_cell[i] = 0;
		}
		
		// continue_time counts records in the current activity run, including tolerated inactive
		// ones. no_active_time counts the inactive records at its end.
		int curr_cell_num = 0;
		int continue_time = 0;
		int no_active_time = 0;
		for (int i=0;i < md.size();i++) {
			long stop_time = start_time_0h + (curr_cell_num + 1) * 60*30;

			
			if(md.get(i).getDuration()  > 600) { 
				md.get(i).setDuration(60);   //cap durations over 10 minutes
			}
			// The first record with steps sets the start time. Zero-step records before it are
			// ignored.
			if (step_start_time == 0 ) { //find the first data to get start point 
				if (md.get(i).getSteps() > 0 ) {
					step_start_time = (int)md.get(i).getTimestamp(); 
				}
				
			}
			step_all += md.get(i).getSteps(); 
			step_distance += md.get(i).getDistance();
			
			step_calories += md.get(i).getCaloris();    //0.01 kcal
			

			// Record types map as 0 walk, 1 run, 2 swim, 3 cycling. Other types set no bit.
			if (md.get(i).getType() == 0) {
				step_type |= ACTIVITY_WALK;
			}else if(md.get(i).getType() == 1) {
				step_type |= ACTIVITY_RUN;
		    }else if (md.get(i).getType() == 3) {
				step_type |= ACTIVITY_CYCLING;

		    }else if (md.get(i).getType() == 2) {
				step_type |= ACTIVITY_SWIM;
		    }
			
			
			// A record is inactive when it is not cycling and has fewer than 12 steps, or is
			// cycling with fewer than 80 calories. Inactive records stay in the run unless the
			// span from the last active record to the next record exceeds 240 seconds.
			if ((md.get(i).getSteps() < 12 && md.get(i).getType() != 3) || (md.get(i).getType() == 3 && md.get(i).getCaloris() < 80)) { //<12 step or bike < 80cal
				no_active_time += 1;
				// The first and last records skip the gap test and simply extend the run.
				if (i < md.size() - 1 && i > 0) {
					if(i- no_active_time <0 ) {
							continue_time = 0;
							
						}
					 else if ((md.get(i+1).getTimestamp() - md.get(i- no_active_time).getTimestamp()) > 240) {

						// The run is scored only if it holds more counted records than its
						// trailing inactive ones. Its length ends at the last active record's
						// timestamp plus duration.
						if (continue_time > no_active_time - 1) {
							int i1 = continue_time - (no_active_time-1);

							int step_continue_time_tmp = (int)(md.get(i- no_active_time).getTimestamp() + md.get(i- no_active_time).getDuration() - md.get(i-(continue_time-1)).getTimestamp());
							if (step_continue_time_tmp > step_continue_time)  step_continue_time = step_continue_time_tmp;

						}
						continue_time = 0;
						
						
						
					}else {
					continue_time += 1;
					}
				}else {
					continue_time += 1;
				}
			}else {
				
				// A gap of more than 240 seconds before an active record closes the previous run.
				// Records at 1000, 1060 and 1120 with continue_time 3 score 1120-1000+60 = 180
				// seconds.
				if (i > 0) {
					if ((md.get(i).getTimestamp() - md.get(i-1).getTimestamp()) > 240) {
						//>4min  not continu;

						int step_continue_time_tmp = 1;
						if (continue_time == 0) {
							// With no counted records, the run is scored as one 60-second record.
							step_continue_time_tmp = 60; //base data must use 60 sec
						} else if(i- continue_time >=0) {
							step_continue_time_tmp = (int)((md.get(i-1).getTimestamp() - md.get(i- (continue_time)).getTimestamp()) + 60);
						}
						if (step_continue_time_tmp > step_continue_time)  step_continue_time = step_continue_time_tmp;
									
						continue_time = 0;

					}
				}
				no_active_time = 0;
				continue_time += 1;
			}
			
			

			
			
        // One record is one minute. It counts toward active time for walking or running with at
        // least 12 steps, or cycling or swimming with more than 80 calories. The stop time is the
        // last walk, run, swim or cycle record, including low ones.
        if ( md.get(i).getSteps() > 0 && ( md.get(i).getType() == 1 || md.get(i).getType() == 0)) {  // 只有计数> 0 才统计  走步Type	
        	if (md.get(i).getSteps() >= 12) {  //< 12 steps/min ignore
				step_time_all  += 1;    //min
        	}
			step_stop_time = (int) md.get(i).getTimestamp();
		}else if  ((md.get(i).getType() == 3 ||   md.get(i).getType() == 2)) { /* 自行车 */
        	if (md.get(i).getCaloris() > 80) {
				step_time_all  += 1;    //min
			}
			step_stop_time = (int) md.get(i).getTimestamp();
			cycling_calories += md.get(i).getCaloris();
        	
        	
    	}
		
		
		
		// A record before the current cell's end goes into that cell. Otherwise later cells are
		// skipped until one contains it.
		if(md.get(i).getTimestamp() < stop_time) {
			if (md.get(i).getType() == 3 || md.get(i).getType() == 2) {    //自行车
				// Calories/6 puts cycling on the step scale, so 300 adds 50 to the bar.
				step_in48_cell[curr_cell_num] += md.get(i).getCaloris()/6; 
				if (md.get(i).getCaloris() > 80)  {
					time_cycling_in48_cell[curr_cell_num] += 1;
				}
			}else {
				steps_runandwalking_in48_cell[curr_cell_num] += md.get(i).getSteps(); 
				step_in48_cell[curr_cell_num] += md.get(i).getSteps(); 
			}
			
			if (md.get(i).getType() == 1) {                        //run
				step_run_in48_cell[curr_cell_num] += md.get(i).getSteps(); 
				Log.d(TAG, "run=" + md.get(i).getSteps());
			}else if (md.get(i).getType() == 3 || md.get(i).getType() == 2) {    //自行车
			    step_cycling_in48_cell[curr_cell_num] += md.get(i).getCaloris()/6; 
			}
			
			if (step_in48_cell[curr_cell_num] > step_cell_max)
				step_cell_max = step_in48_cell[curr_cell_num];


		}else {
			if (step_in48_cell[curr_cell_num] > step_cell_max) {
				step_cell_max = step_in48_cell[curr_cell_num];
			}
			curr_cell_num += 1;
	        stop_time = start_time_0h + (curr_cell_num + 1) * 60*30;
	
			// Skips empty cells. Once the index reaches 48, records are no longer added to any
			// cell.
			for (;md.get(i).getTimestamp() >= stop_time && curr_cell_num < all_rect_count;) {
				curr_cell_num += 1;
		        stop_time = start_time_0h + (curr_cell_num + 1) * 60*30;          
			}
			
			if (curr_cell_num < all_rect_count) {			
				
				if (md.get(i).getType() == 3 || md.get(i).getType() == 2) {  /* 自行车 */
					step_in48_cell[curr_cell_num] += md.get(i).getCaloris()/6;
					if (md.get(i).getCaloris() > 80) {
						time_cycling_in48_cell[curr_cell_num] += 1;

					}
				}else {
					steps_runandwalking_in48_cell[curr_cell_num] += md.get(i).getSteps(); 
					step_in48_cell[curr_cell_num] += md.get(i).getSteps();
				}
				
				if (md.get(i).getType() == 1)  {//only runmode
					step_run_in48_cell[curr_cell_num] += md.get(i).getSteps();
					Log.d(TAG, "run=" + md.get(i).getSteps());
				}else if (md.get(i).getType() == 3 || md.get(i).getType() == 2) {
					step_cycling_in48_cell[curr_cell_num] += md.get(i).getCaloris()/6;
				}
				
				if (step_in48_cell[curr_cell_num] > step_cell_max)
					step_cell_max = step_in48_cell[curr_cell_num];
			}
		}

		}
		
			// A run still open after the last record is closed here, ending at the last active
			// record's timestamp plus its duration.
			if (continue_time > no_active_time) {
				int step_continue_time_tmp = (int)(md.get(md.size()-1- no_active_time).getTimestamp() - md.get(md.size()-1-continue_time +1).getTimestamp() +  md.get(md.size()-1-no_active_time).getDuration());
				if (step_continue_time_tmp > step_continue_time)  step_continue_time = step_continue_time_tmp;

			}
		
		// The new heights need new rectangles before the redraw.
		setupDataRect();
		invalidate();
			
	}
	
	/**
	 * Cell i starts at margin + i*cell_width and is one pixel narrower than the cell, which leaves
	 * a gap. With height 200, max 1000 and value 250, top = 200*750/1000 = 150. Empty cells get
	 * zero height.
	 */
	private void setupDataRect() {//48 cell
		if (dataRect != null ) dataRect.clear();
		else dataRect = new ArrayList<Rect>();
		for (int i = 0; i < all_rect_count; i++) {
			Rect rect = new Rect();
			rect.left =(int) (start_stop_icon_width + i*cell_width);
			rect.right = (int) (rect.left + cell_width - 1);
			rect.bottom = (int) mHeight;
			if (step_in48_cell[i] == 0) rect.top = rect.bottom ;
			else 		rect.top = (int)(mHeight*(step_cell_max-step_in48_cell[i])/step_cell_max);
			dataRect.add(rect);
		}
	}
	
	/**
	 * The first draw builds the popup objects, the paint and the rectangles. Later draws rebuild
	 * the rectangles only when the height no longer matches the first bar's bottom.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		init_data();
		int h_light = touchindex;  //to set when draw or click

	    if (mWindowManager == null) {
			createWindowManager();
			createDesktopLayout();
			int[] location = new int[2] ;
			this.getLocationInWindow(location) ;  
			top_x=location[0];
			top_y=location[1]; 


	    	mPaint2 = new Paint();
			mPaint2.setColor(color_blue);
			mPaint2.setAntiAlias(true);
			mPaint2.setStrokeWidth(5);

	    	
	    	setupDataRect();
			Log.d(TAG,  "step all = " + step_all +  " step_cell_max = " + step_cell_max + " this.getTop()=" + this.getTop());

	    }else {
	    	if (dataRect.get(0).bottom != (int)mHeight) {
	    		setupDataRect();

	    	}
	    }
		
		// Bars first, so the markers on the bottom edge are painted over them.
		drawStepData(canvas, h_light);
		drawStartEndPoint(start_stop_icon_width, mWidth-start_stop_icon_width, canvas);
		super.onDraw(canvas);
	}
	
	/**
	 * Each bar is drawn in one color: orange over a full-height gray column for the touched cell,
	 * blue otherwise. An untouched cell then gets its running share painted from the top, ending
	 * in a white line, and its cycling share painted from the bottom.
	 */
	private void drawStepData(Canvas canvas, int h_light) {
		Rect rect_run = new Rect();
		Rect rect_time = new Rect();
		/* 自行车 */
		Rect rect_cycling = new Rect();
		// draw cell;
		for (int i = 0; i < dataRect.size(); i++) {
			if (h_light == i) { 
				rect_time.top = 1;
				rect_time.bottom = (int) mHeight;
				rect_time.left =dataRect.get(i).left; 
				rect_time.right =dataRect.get(i).right; 
				mPaint2.setColor(color_gray);
				canvas.drawRect(rect_time, mPaint2);		
				mPaint2.setColor(color_orange);

			}else mPaint2.setColor(color_blue);
			canvas.drawRect(dataRect.get(i), mPaint2);
			if (step_run_in48_cell[i] > 0 && h_light != i) {
				 mPaint2.setColor(color_blue_run);
				 rect_run.top = dataRect.get(i).top;
				 rect_run.left = dataRect.get(i).left;
				 rect_run.right = dataRect.get(i).right;
				 // The running part is proportional to running steps over the cell total. A 51 px
				 // bar from 150 with 100 of 250 steps ends at 150+20 = 170.
				 rect_run.bottom = dataRect.get(i).top + (dataRect.get(i).bottom - dataRect.get(i).top + 1) *step_run_in48_cell[i] / (step_in48_cell[i]);
				 
				
				 canvas.drawRect(rect_run, mPaint2);
				 
				 rect_run.top = rect_run.bottom - 1;
				 
				 
				 mPaint2.setColor(Color.WHITE);
				 canvas.drawRect(rect_run, mPaint2);
				 
				 
			}
			/* 自行车 */
			if (step_cycling_in48_cell[i] > 0 && h_light != i) {
                int top = dataRect.get(i).top;
				// The cycling part starts below the non-cycling share. Top 150, height 51, 50 of
				// 250 gives a top of 150+51*200/250 = 190, down to the bottom.
				rect_cycling.top = top + (dataRect.get(i).bottom - dataRect.get(i).top+1)*(step_in48_cell[i]-step_cycling_in48_cell[i])/(step_in48_cell[i]);
                rect_cycling.left = dataRect.get(i).left;
				rect_cycling.right = dataRect.get(i).right;
				rect_cycling.bottom =(int) mHeight;
				mPaint2.setColor(color_cycling);
				canvas.drawRect(rect_cycling, mPaint2);		

				
			}
			
			
			
			
		}  		
	}
	
	/**
	 * Draws orange triangles whose base lies on the bottom edge, centered on start_x and end_x.
	 * Each is icon/2 high and half as wide as it is high on each side, which is 15 px with the
	 * default 30.
	 */
	private void drawStartEndPoint(float start_x, float end_x, Canvas canvas ) { //down icon
		mPaint  = new Paint();
		mPaint.setColor(color_orange);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(5);		
		Path path = new Path(); //triangle
		path.moveTo(start_x - start_stop_icon_width/2, mHeight);
		path.lineTo(start_x, mHeight - start_stop_icon_width/2);
		path.lineTo(start_x + start_stop_icon_width/2, mHeight);
		canvas.drawPath(path, mPaint);
		path.moveTo(end_x - start_stop_icon_width/2, mHeight);
		path.lineTo(end_x, mHeight - start_stop_icon_width/2);
		path.lineTo(end_x + start_stop_icon_width/2, mHeight);
		canvas.drawPath(path, mPaint);
		
	}


	
	private void createDesktopLayout() {
		mDesktopLayout = new Desktoplayout(getContext());
	}

	
	
	/**
	 * A press that comes 200 to 500 ms after the previous one closes the popup. Otherwise the
	 * popup is moved so its bottom-right corner sits at the finger's screen position.
	 */
	private void onActionMove(MotionEvent event) {
		long stime; 
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			stime = System.currentTimeMillis() - starttime;
			if (stime > 200 && stime < 500) { 
				closeDesk();
				return ;
			}
			starttime = System.currentTimeMillis();

		}
		
        mLayoutParams.x = (int) (event.getRawX() - mDesktopLayout.getWidth());
        mLayoutParams.y = (int) (event.getRawY() - mDesktopLayout.getHeight());
        mWindowManager.updateViewLayout(mDesktopLayout, mLayoutParams);
	}
	
	
	/**
	 * Matches x against the bar columns. Any y at or above a bar's bottom selects it, so touching
	 * above a short bar still picks that column. The popup is placed at the bar's left edge and at
	 * top_y.
	 */
	private void showPopDesk(float x , float y) {  //draw  rect data
		int index = -1;
		for (int i = 0; i < dataRect.size(); i++) {
			if (x >= dataRect.get(i).left && x <=dataRect.get(i).right && y <= dataRect.get(i).bottom ) {
				index = i; 
				break;
			}
		}
		if (index != -1 ) {     //  touch the rect view		
			mPopTextView1 = mDesktopLayout.getPopTViewId();
			mPopTextView1.setText(String.valueOf(steps_runandwalking_in48_cell[index])+" "+this.getContext().getString(R.string.unit_step));  //step
			mPopTextView2 = mDesktopLayout.getPopTimeViewId();
		    // Two cells per hour: index 21 gives hour 10 and, being odd, the label 10:30-10:59.
		    if (index %2 == 0) {
		    	mPopTextView2.setText(String.valueOf(index/2) + ":00-" + String.valueOf(index/2) + ":29");  // 10:00-10:29 
		    }else {
		    	mPopTextView2.setText(String.valueOf(index/2)  + ":30-" + String.valueOf(index/2) + ":59");// 10:30-10:59 
		    }



			mCyclingTextView = mDesktopLayout.getCyclingTViewId();
		// The cycling line appears only when the cell has at least one cycling minute above 80
		// calories.
		if (time_cycling_in48_cell[index] > 0) {
			mCyclingTextView.setVisibility(View.VISIBLE);
		    mCyclingTextView.setText("Cycling " + String.valueOf(time_cycling_in48_cell[index]) + " Min");
		}else {
			mCyclingTextView.setVisibility(View.GONE);
		}

		    // While the popup is showing, it is moved and the view redrawn only when the finger
		    // enters a different cell.
		    if (popViewIsOn == true) {
		    	if (touchindex != index) {
		    		mLayoutParams.x = dataRect.get(index).left;
		    		mLayoutParams.y = top_y;

			        showDesk();
			        touchindex = index;
			        invalidate();
		    	}
		    } else {
		    	mLayoutParams.x = dataRect.get(index).left;
		    	mLayoutParams.y = top_y;
		        showDesk();
		        invalidate();
		    }
		    touchindex = index;
		}else {   //no rect view
			// With no cell under the finger, the highlight is cleared. A redraw is requested only
			// if a popup was showing.
			touchindex = -1;
			if (popViewIsOn == true)  invalidate();
			
			closeDesk();
			
		}
		
		
	}
	
	


	/**
	 * Adds the popup window on first show and only moves it afterwards.
	 */
	private void showDesk() {
        if(popViewIsOn == false) {
        	mWindowManager.addView(mDesktopLayout, mLayoutParams);
        	popViewIsOn = true;
        	Log.d(TAG, "popViewIsOn ==false");
        } else {
        	mWindowManager.updateViewLayout(mDesktopLayout, mLayoutParams);
         	Log.d(TAG, "popViewIsOn ==true");
        }
	}
	
	/**
	 * Public so the host can remove the popup. Calling it with no popup showing does nothing.
	 */
	public void closeDesk() {
        if(popViewIsOn == true) {
        	mWindowManager.removeView(mDesktopLayout);
        	popViewIsOn = false;
     	}
 	}



	/**
	 * The popup is an overlay window created through the application context. It is not focusable,
	 * so key input stays with the activity. Top-left gravity makes x and y offsets from the
	 * top-left corner. The initial position 50,50 is replaced before the popup is shown.
	 */
	private void createWindowManager() {
		mWindowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.x = 50;
        mLayoutParams.y = 50;
	}
	
	/**
	 * The velocity and distanceX are read before the switch, so they come from the previous
	 * event's computation and the previous xMove. A positive speed and distance send the LEFT
	 * action, a negative pair sends RIGHT. Returning true keeps the rest of each gesture coming
	 * here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 if (mVelocityTracker == null) {  
		        mVelocityTracker = VelocityTracker.obtain();  
		    }  
		    mVelocityTracker.addMovement(event);  
		    final VelocityTracker velTracker = mVelocityTracker;  
		    float velocityX = velTracker.getXVelocity(mPointerId);  
		    int distanceX = (int)(xMove - xDown);  //<0 right, >0 left
		    String actionOK = "";
		    int xSpeed = (int)velocityX;
		    Intent intentOk = new Intent();
	
		  switch (event.getAction()) { 
		  case MotionEvent.ACTION_MOVE:
			   // Reports velocity in pixels per second, capped at 2000, so the 1700 move threshold
			   // can still be reached.
			   velTracker.computeCurrentVelocity(1000, 2000);	

			  xMove = event.getRawX();
			    if (xSpeed > XSPEED_MOVE_MIN && distanceX >XDISTANCE_MIN && down_flag == 0) {
					actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT";
				    intentOk.setAction(actionOK);
				    mContext.sendBroadcast(intentOk);
				    down_flag = 1;

				}else if(xSpeed < -XSPEED_MOVE_MIN && distanceX < -XDISTANCE_MIN && down_flag == 0) {
					actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT";
				    intentOk.setAction(actionOK);
					mContext.sendBroadcast(intentOk);
				
				    down_flag = 1;

				}
		       showPopDesk(event.getX(), event.getY());    //touch show popup view

		        break;     
		  
		    case MotionEvent.ACTION_DOWN:   
		    	downTime = new Date(System.currentTimeMillis());
		        xDown = event.getRawX();   
		        // Get the pointer ID   
		        mPointerId = event.getPointerId(0);
		        down_flag = 0;
		        // A press alone already shows the popup for the cell under the finger.
		        showPopDesk(event.getX(), event.getY());    //touch show popup view

		        break;   
		    case MotionEvent.ACTION_UP:
		    	  upTime = new Date(System.currentTimeMillis());
		    	  long duration = upTime.getTime() - downTime.getTime();
			        // A release clears the highlight and closes the popup before checking for a
			        // swipe.
			        touchindex = -1;
			        invalidate();

			    closeDesk();
		        // 求伪瞬时速度   
			    velTracker.computeCurrentVelocity(1000, 2000);	

			    xMove = event.getRawX();

			    if (xSpeed > XSPEED_MIN && distanceX >XDISTANCE_MIN && down_flag == 0) {
					actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT";
				    intentOk.setAction(actionOK);
				    mContext.sendBroadcast(intentOk);
				    down_flag = 1;

				}else if(xSpeed < -XSPEED_MIN && distanceX < -XDISTANCE_MIN && down_flag == 0) {
					actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT";
				    intentOk.setAction(actionOK);
				   mContext.sendBroadcast(intentOk);
				
				    down_flag = 1;

				}
			    
		        // The tracker is released at the end of each gesture. The next event obtains a new
		        // one.
		        if (mVelocityTracker != null) {  
		            // 回收速率计算对象，释放资源   
		            mVelocityTracker.clear();  
		            mVelocityTracker.recycle();  
		            mVelocityTracker = null;  
		        }   
		        break;
		    	
		    case MotionEvent.ACTION_CANCEL:   
		        // A gesture taken by the parent clears the highlight and the popup, as a release does.
		        touchindex = -1;
		        invalidate();
		        closeDesk();
		        if (mVelocityTracker != null) {  
		            // 回收速率计算对象，释放资源   
		            mVelocityTracker.clear();  
		            mVelocityTracker.recycle();  
		            mVelocityTracker = null;


		        }   
		    break;    

		    default:   
		        break; 
		    }
		return true;
	}

}
