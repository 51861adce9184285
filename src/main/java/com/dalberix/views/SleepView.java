/*
 * A View that draws one day's sleep records as a timeline of bars and reports totals for them.
 * init_sleep_data loads the records and the goal, caps each record at five minutes, sums deep,
 * light and wake seconds, finds sleep onset and counts awakenings, then builds one rectangle per
 * record. onDraw recomputes sizes, sets up the popup window on the first draw, and paints the bars
 * and two end markers. Touching a bar highlights its run of same-level records and shows a
 * floating popup with the run's time range and level; lifting or cancelling clears it. Fast
 * horizontal drags send a left or right broadcast, at most once per gesture.
 */
package com.dalberix.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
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

import com.dalberix.activity.SleepActivity;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.MotionData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SleepView extends View{

	/**
	 * 横向滑动的最小速度
	 */
	private static final int XSPEED_MIN = 1000;

	/**
	 * sleep x方向滑动 速度范围
	 */
	private static final int XSPEED_MOVE_MIN = 1700;
	/**
	 * 横向滑动的最小距离
	 */
	private static final int XDISTANCE_MIN = 60;
	private final String TAG = "SleepView";
	private Desktoplayout mDesktopLayout; // 弹窗布局
	private Context mContext;
	private TextView mPopTextView1, mPopTextView2, mPopTextView3;

	private Paint mPaint, mPaint2;


	/**
	 * Horizontal span between the two end markers: view width minus start_stop_icon_width on each
	 * side; it stays 0 until the first onDraw.
	 */
	private float data_width;
	private float mWidth, mHeight;
	/**
	 * Pixels per five-minute slot; init_rect converts seconds to x by multiplying by
	 * cell_width/300.
	 */
	private float cell_width = 0;
	/**
	 * Margin at each end of the timeline, and the base width of the triangle markers drawn there.
	 */
	private float start_stop_icon_width = 30.0f;
	// 橙色-824520
	private final int color_orange  = 0xFFF36B38;
	// 深蓝-16777088 浅蓝-16735512 灰色-4144960
	private final int color_blue = 0xFF000080;
	private final int color_blue_light = 0xFF00A2E8;
	private final int color_wake = 0xFFC0C0C0;
	private final int color_blue2  = 0xFF712AF2;
	
	/**
	 * Values of getSleep_v(); the totals treat any level at or below 2 as asleep.
	 */
	private final int SLEEP_DEEP = 1;
	private final int SLEEP_LIGHT = 2;
	private final int SLEEP_WAKE = 3;
	
	private WindowManager mWindowManager = null;
	private WindowManager.LayoutParams mLayoutParams = null;
	private boolean popViewIsOn = false;
	/**
	 * top_y is the view's y in its window, read once on the first draw; touchindex is the bar
	 * under the finger or -1, and touchindex_start/end bound the run of same-level bars around it.
	 */
	private int top_y, touchindex = -1, touchindex_start = -1, touchindex_end = -1;
	/**
	 * One rectangle per record in md order, so index i means the same record in both lists.
	 */
	private List<Rect> dataRect = new ArrayList<Rect>();

    private int sleep_cel_count = 0;
	/**
	 * Times are in seconds: start_time is the first record's timestamp and end_time the last
	 * record's timestamp plus its capped duration; both are 0 with no records.
	 */
	private long starttime, start_time = 0, end_time = 0;
	private List<MotionData> md;
	private int cell_size = 0;
	private Date date = new Date();
	
	/**
	 * Totals in seconds; the getters divide by 60 to report minutes.
	 */
	private int sleep_time_count = 0, sleep_deep_time = 0, 
			sleep_light_time = 0, sleep_wake_time = 0, 
			sleep_total_time = 0, goal_percent = 0;
	
	/**
	 * Seconds from the first record to sleep onset and to the first deep run, and the number of
	 * returns to wake; all are set in init_sleep_data.
	 */
	private int to_sleep_time = 0;
	private int fall_sleep_time = 0;
	private int wake_once = 0;
	
	/**
	 * Replaced by the stored goal in init_sleep_data.
	 */
	private int sleep_goal_min = 480/60;
	/*sleeping time /(60*goal hour)*/

	private int down_flag = 0;
	private RelativeLayout touch_rl;


	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ss");
	
	public SleepView(Context context) {
		super(context);
		mContext = context;
		mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();
		Log.d(TAG, "StepView 1.");
	}

	public SleepView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
		mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();
		Log.d(TAG, "StepView 2.");
	}

	public SleepView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();
		Log.d(TAG, "StepView 3.");
	}

	public long getStartTime() {
		return start_time;
	}

	public long getEndTime() {
		return end_time;
	}

	public int get_sleep_time() {
		return sleep_time_count / 60;
	}

	/**
	 * Integer division of asleep seconds times 100 by sleep_goal_min*60, truncating; a stored goal
	 * of 0 makes it throw ArithmeticException.
	 */
	public int goal_percent() {
		return (sleep_time_count * 100) / (sleep_goal_min * 60);
	}

	public int get_sleep_deep_time() {
		return sleep_deep_time / 60;
	}

	public int get_sleep_light_time() {
		return sleep_light_time / 60;
	}

	public int get_sleep_total_time() {
		return sleep_total_time / 60;
	}

	public int get_to_sleep_time() {
		return to_sleep_time;
	}
	public int get_fall_sleep_time() {
		return fall_sleep_time;
	}
	public int get_wake_once(){
		return wake_once;
	}
	public int get_wake_time() {
		return sleep_wake_time / 60;
	}

	/**
	 * Reads the goal and day d's records for the current user, resets and recomputes every total,
	 * then rebuilds the bars and redraws; the getters reflect only the last call. Start and end
	 * come from the first and last records, so they assume time order.
	 */
	public void init_sleep_data(Date d) {
		String userid = DiDBFunctions.getCurrentUserid(getContext());
		sleep_goal_min = DiDBFunctions.getSleepGoals(getContext(), userid);
		Log.d(TAG, "sleep_goalmin = "+sleep_goal_min );
		md = DiDBFunctions.getSleepDatas(getContext(), d, userid);
		cell_size = md.size();
		if (cell_size > 0) {
			start_time = md.get(0).getTimestamp();
			// The last record is capped before end_time is taken, so a long final record extends
			// the timeline by at most five minutes.
			if( md.get(md.size() - 1).getDuration() > 5 * 60L){
				md.get(md.size() - 1).setDuration(5 * 60L);
			}
			end_time = md.get(md.size() - 1).getTimestamp()
					+ md.get(md.size() - 1).getDuration();
		} 
		else {
			start_time = 0;
			end_time = 0;
		}
		
		sleep_time_count = 0;
		sleep_deep_time = 0;
		sleep_light_time = 0;
		sleep_total_time = 0;
		to_sleep_time = 0;
		fall_sleep_time = 0;
		wake_once = 0;
		
		// 0xff means no earlier record, so neither onset test can fire at i = 0 or 1, keeping
		// md.get(i-1) and md.get(i-2) in range.
		int pre_v = 0xff;
		int pre2_v = 0xff;
		sleep_wake_time = 0;
		for (int i = 0; i < cell_size; i++) {
			// Each record counts for at most five minutes in every total and in the bars.
			if( md.get(i).getDuration() > 5 * 60L){
				md.get(i).setDuration(5 * 60L);
			}
			sleep_total_time += md.get(i).getDuration();
			
			// Onset is the start of the first two consecutive asleep records. For example, levels
			// 3,3,2,2 at 0,300,600,900 s fire at i = 3 and give 600 - 0 = 600 s. A zero result,
			// when the first two records are already asleep, becomes 120 s so that 0 can keep
			// meaning not found.
			if(to_sleep_time == 0 ){
				if(pre_v <= 2 && md.get(i).getSleep_v() <= 2){
					to_sleep_time = (int) (md.get(i-1).getTimestamp() - md.get(0).getTimestamp());
					if(to_sleep_time == 0 ){
						to_sleep_time = 60 * 2;
					}
				}
			}
			
			// Same idea for the first three consecutive deep records, timed from the first of the
			// three; a zero result becomes 300 s.
			if(fall_sleep_time == 0){
				if (pre2_v == 1 && pre_v == 1 && md.get(i).getSleep_v() == 1){
					fall_sleep_time = (int) (md.get(i-2).getTimestamp() - md.get(0).getTimestamp());
					if(fall_sleep_time == 0) {
						fall_sleep_time = 60 * 5;
					}
				}
			}
			
			// Counts entries into wake only after onset is found, so wake before first falling
			// asleep is ignored.
			if (to_sleep_time != 0 && pre_v != SLEEP_WAKE && md.get(i).getSleep_v() == SLEEP_WAKE){
				wake_once ++;
			}	
			
			// Levels 1 and 2 add to asleep time, split into deep and light; every other level adds
			// to wake time.
			if (md.get(i).getSleep_v() <= 2) {
				sleep_time_count += md.get(i).getDuration();
				if (md.get(i).getSleep_v() == 1){
					sleep_deep_time += md.get(i).getDuration();
				}
				else{
					sleep_light_time += md.get(i).getDuration();
				}
			} 
			else {
				sleep_wake_time += md.get(i).getDuration();
			}
			
			pre2_v = pre_v;
			pre_v = md.get(i).getSleep_v();
		}
		// a trailing wake phase is not counted as waking up
		if(wake_once >0 && md.get(md.size() - 1).getSleep_v() == SLEEP_WAKE){
			wake_once -- ;
		}

		// data_width comes from the last onDraw; before any draw it is 0, so cell_width is 0 until
		// onDraw recomputes it and rebuilds the bars.
		if (cell_size > 0) {
			start_time = md.get(0).getTimestamp();
			end_time = md.get(md.size() - 1).getTimestamp()
					+ md.get(md.size() - 1).getDuration();
			cell_width = (end_time - start_time
					+ 3 * 60) / (5 * 60); // 5 minutes one mark
			Log.d(TAG, "cell_width1:" + cell_width);
			cell_width = data_width / cell_width;//data_width / cell size
			Log.d(TAG, "cell_width2:" + cell_width);
		}

		Log.d(TAG, "init_data " + "w:" + mWidth + " h:" + mHeight
				+ " md.size()=" + cell_size);

		init_rect();
		invalidate();
	}

	/**
	 * Runs on every draw: refreshes the size and slot width, but leaves the bars as they are.
	 */
	private void init_data() {
		mWidth = getWidth();
		mHeight = getHeight();
		data_width = mWidth - start_stop_icon_width * 2;//between start and end point 
		if (cell_size > 0) {
			start_time = md.get(0).getTimestamp();
			end_time = md.get(md.size() - 1).getTimestamp()
					+ md.get(md.size() - 1).getDuration();
			// Counts whole slots after adding three minutes, truncated by long division: a 3600 s
			// span gives (3600+180)/300 = 12, and with data_width 600 each slot is 50 px. A span
			// under 120 s gives 0 slots and an infinite float width.
			cell_width = (end_time - start_time
					+ 3 * 60) / (5 * 60);  // 5 minutes one mark
			Log.d(TAG, "cell_width1:" + cell_width);
			cell_width = data_width / cell_width;//data_width / cell size
			Log.d(TAG, "cell_width2:" + cell_width);
		}
	}

	/**
	 * A record t seconds after start_time starts at x = 30 + t*cell_width/300; for example, t =
	 * 600 with cell_width 50 gives 130.
	 */
	private void init_rect() {
		Rect rect = null;
		if (dataRect.size() > 0)
			dataRect.clear();
		for (int i = 0; i < cell_size; i++) {
			rect = new Rect();
			// joins the previous cell when the gap between them is under 10 s
			if (i > 0 && md.get(i).getTimestamp()
						- (md.get(i - 1).getTimestamp() + md.get(i - 1)
								.getDuration()) < 10)
				rect.left = dataRect.get(i - 1).right;
			else {
				rect.left = (int) (start_stop_icon_width + ((md.get(i).getTimestamp()-  start_time) * cell_width /(5* 60)));
			}
			
			// If the next record starts within 10 s of this one's end, the bar stretches to the
			// next bar's left edge. Otherwise, and for the last record, it is one slot wide
			// whatever its duration.
			if (i < cell_size - 1) {
				if (md.get(i + 1).getTimestamp()
						- (md.get(i).getTimestamp() + md.get(i).getDuration()) < 10)
					rect.right = (int) (start_stop_icon_width + ((md.get(i + 1)
							.getTimestamp() - start_time) * cell_width / (5 * 60)));

				else {
					rect.right = (int) (rect.left + cell_width);
				}
			} else {
				rect.right = (int) (rect.left + cell_width);
			}
			
			// Height encodes the level: deep bars fill the bottom third, light bars two thirds,
			// and wake bars all but the top 20 px; any other level keeps top 0, so the bar is full
			// height.
			rect.bottom = (int) mHeight;
			if (md.get(i).getSleep_v() == 1) {
				rect.top = (int) (mHeight - mHeight/3);
			} else if (md.get(i).getSleep_v() == 2) {
				rect.top = (int) (mHeight - mHeight*2/3);
			} else if (md.get(i).getSleep_v() == 3) {
				rect.top = (int) (20);
			}
			dataRect.add(rect);


		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		init_data();
		// First draw only: builds the popup window and layout, records the view's window y and the
		// bar paint, and builds the bars now that the size is known. Later size changes keep the
		// bars from the last init_rect call.
		if (mWindowManager == null) {
			createWindowManager();
			createDesktopLayout();
			int[] location = new int[2];
			getLocationInWindow(location);
			top_y = location[1];
			mPaint2 = new Paint();
			mPaint2.setColor(color_blue);
			mPaint2.setAntiAlias(true);
			mPaint2.setStrokeWidth(5f);
			init_rect();
		}
		drawStepData(canvas, touchindex);
		// draw start and end point
		drawStartEndPoint(start_stop_icon_width, mWidth - start_stop_icon_width,canvas);

		super.onDraw(canvas);
	}

	/**
	 * Colors each bar by its record's level, or orange when it lies in the touched run; this
	 * relies on dataRect and md having the same length.
	 */
	private void drawStepData(Canvas canvas, int h_light) {

		for (int i = 0; i < dataRect.size(); i++) {
			if(i>=touchindex_start && i<=touchindex_end && touchindex !=-1)
			{
				mPaint2.setColor(color_orange);
			}
			else{
			if (md.get(i).getSleep_v() == SLEEP_DEEP)
				mPaint2.setColor(color_blue);
			else if (md.get(i).getSleep_v() == SLEEP_LIGHT)
				mPaint2.setColor(color_blue_light);
			else
				mPaint2.setColor(color_wake);
			}	
			canvas.drawRect(dataRect.get(i), mPaint2);
			
		}
	}

	/**
	 * Draws a triangle at each end of the data area, start_stop_icon_width wide at the bottom edge
	 * and half that tall. The second drawPath repaints the shared path, which by then holds both
	 * triangles.
	 */
	private void drawStartEndPoint(float start_x, float end_x, Canvas canvas) {
		mPaint = new Paint();
		mPaint.setColor(color_blue2);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(5f);

		Path path = new Path();
		path.moveTo(start_x - start_stop_icon_width / 2, mHeight);
		path.lineTo(start_x, mHeight - start_stop_icon_width / 2);
		path.lineTo(start_x + start_stop_icon_width / 2, mHeight);
		canvas.drawPath(path, mPaint);
		path.moveTo(end_x - start_stop_icon_width / 2, mHeight);
		path.lineTo(end_x, mHeight - start_stop_icon_width / 2);
		path.lineTo(end_x + start_stop_icon_width / 2, mHeight);
		canvas.drawPath(path, mPaint);
	}

	private void createDesktopLayout() {
		mDesktopLayout = new Desktoplayout(getContext());
	}
	/**
	 * Hit-tests the point in view coordinates and takes the first bar that contains it, then
	 * widens the highlight outward over neighbors with the same level.
	 */
	private void showPopDesk(float x, float y) {
		int index = -1;
		for(int i=0;i<dataRect.size();i++){
			if(x>=dataRect.get(i).left && x<=dataRect.get(i).right 
					&& y>=dataRect.get(i).top && y<=dataRect.get(i).bottom){
				index = i;
				break;
			}
		}
		if(index!=-1)  //found
		{
			touchindex_start = index;
			for(int i=index-1;i>=0;i--)   //before current point
			{
				if(md.get(index).getSleep_v() != md.get(i).getSleep_v()){//current index is diff to previous
			           break;
			    }
				touchindex_start = i;
			}
			touchindex_end = index;
			for(int i=index+1;i<dataRect.size();i++)   //after current point
			{
				if(md.get(index).getSleep_v() != md.get(i).getSleep_v()){//current index is diff to next
			           break;
			    }
				touchindex_end = i;
			}
			
		}
		Log.d(TAG, "index = " + index+" x="+x+" y="+y+" size="+dataRect.size());
		if (index != -1) {
		      Log.d(TAG, "top_y = " + top_y + " dataRect.get(index).top=" + dataRect.get(index).top + " SleepActivity.title_height="+ SleepActivity.title.getHeight());
			mPopTextView1 = mDesktopLayout.getPopTViewId();

			Date dStart,dStop;
            // Timestamps are seconds, hence the *1000 for Date; the text spans from the run's
            // first start to its last record's end.
            dStart = new Date(md.get(touchindex_start).getTimestamp()*1000L);
            dStop = new Date((md.get(touchindex_end).getTimestamp()+md.get(touchindex_end).getDuration())*1000L);
			mPopTextView1.setText((new SimpleDateFormat("HH:mm"))
					.format(dStart) + "-" + (new SimpleDateFormat("HH:mm"))
					.format(dStop));   
			mPopTextView2 = mDesktopLayout.getPopTimeViewId();
            mPopTextView2.setVisibility(View.INVISIBLE);

			// type
			mPopTextView3 = mDesktopLayout.getCyclingTViewId();
			if (md.get(index).getSleep_v() == SLEEP_DEEP)
				mPopTextView3.setText(mContext.getString(R.string.sleepview_color_blue));
			else if (md.get(index).getSleep_v() == SLEEP_LIGHT)
				mPopTextView3.setText(mContext.getString(R.string.sleepview_color_blue_light));
			else if (md.get(index).getSleep_v() == SLEEP_WAKE)
				mPopTextView3.setText(mContext.getString(R.string.sleepview_color_wake));
			mPopTextView3.setVisibility(View.VISIBLE);

			// A popup that is already showing is moved and redrawn only when the finger reaches a
			// different bar.
			if (popViewIsOn) {
				if (touchindex != index) {
					mLayoutParams.x = (int) dataRect.get(index).left;
					// The popup is placed at the bar's left edge and at the bar's top plus the
					// view's window y, minus the height of SleepActivity.title.
					mLayoutParams.y = (int)dataRect.get(index).top+ top_y - SleepActivity.title.getHeight();
					showDesk();
					touchindex = index;
					invalidate();
				}
			} else {
				mLayoutParams.x = (int) dataRect.get(index).left;
				mLayoutParams.y = (int)dataRect.get(index).top + top_y - SleepActivity.title.getHeight();
				showDesk();
				invalidate();
			}
			touchindex = index;
		} else {
			touchindex = -1;
			if(popViewIsOn){	
				invalidate();
			}
			closeDesk();
		}

	}

	/**
	 * The first show adds the layout to the window manager and later shows only reposition it, so
	 * addView is not repeated while popViewIsOn is true.
	 */
	private void showDesk() {
		if (!popViewIsOn) {
			mWindowManager.addView(mDesktopLayout, mLayoutParams);
			popViewIsOn = true;
		} else {
			mWindowManager.updateViewLayout(mDesktopLayout, mLayoutParams);
		}
	}

	/**
	 * Does nothing unless the popup is showing, so up, cancel and detach can all call it.
	 */
	public void closeDesk() {
		if (popViewIsOn) {
			mWindowManager.removeView(mDesktopLayout);
			popViewIsOn = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// A screen closed while the popup shows takes the popup with it.
		closeDesk();
		super.onDetachedFromWindow();
	}

	/**
	 * The popup is a separate window from the application context's window service. It is
	 * positioned by x and y from the top-left corner and is not focusable, so focus stays with the
	 * screen beneath. The 50,50 start is overwritten before each show.
	 */
	private void createWindowManager() {

		mWindowManager = (WindowManager) getContext().getApplicationContext()
				.getSystemService("window");
		mLayoutParams = new WindowManager.LayoutParams();
		// type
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
	 * The tracker lives from the first event of a gesture to ACTION_UP; xDown and xMove are raw
	 * screen x positions.
	 */
	private VelocityTracker mVelocityTracker;
    private int mMaxVelocity;
    private int mPointerId;
    private float xDown,xMove;
    private Date downTime,upTime;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        final VelocityTracker velTracker = mVelocityTracker;

        // Speed and distance are read before this event's computeCurrentVelocity and xMove update,
        // so each test uses the values left by the previous event.
        final float velocityX = velTracker.getXVelocity(mPointerId);//x
        int distanceX = (int)(xMove - xDown);
        int xSpeed = (int)velocityX;
        Intent intentOk = new Intent();
        String actionOK ;
        switch (event.getAction()) {
		// A new gesture re-arms the swipe broadcast and shows the popup for the bar under the
		// finger.
		case MotionEvent.ACTION_DOWN:
			downTime = new Date(System.currentTimeMillis());
            xDown = event.getRawX();
            Log.i(TAG,"xDown="+xDown);
            mPointerId = event.getPointerId(0);
            down_flag = 0;
			showPopDesk(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			upTime = new Date(System.currentTimeMillis());
            long durationOfClick = upTime.getTime() - downTime.getTime();

			touchindex = -1;

			invalidate();
			closeDesk();

			// Velocity in pixels per second, clamped to plus or minus 2000.
			velTracker.computeCurrentVelocity(1000, 2000);
			xMove = event.getRawX();
            Log.i(TAG,"mMaxVelocity="+mMaxVelocity);
            Log.i(TAG,"distanceX+xSpeed="+ distanceX+" | "+ xSpeed );

            // A rightward fling sends the LEFT action and a leftward one the RIGHT action.
            // down_flag allows one broadcast per gesture, so one already sent during MOVE blocks
            // another on UP.
            if (xSpeed > XSPEED_MIN && distanceX > XDISTANCE_MIN && down_flag ==0) {
                actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT";
                intentOk.setAction(actionOK);
                mContext.sendBroadcast(intentOk);
                down_flag = 1;
            } else if (xSpeed < -XSPEED_MIN && distanceX < -XDISTANCE_MIN && down_flag ==0) {
                actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT";
                intentOk.setAction(actionOK);
                mContext.sendBroadcast(intentOk);
                down_flag = 1;
            }

            // The tracker is recycled at the end of each gesture, and the next event obtains a
            // fresh one.
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            Log.d(TAG, "ACTION_UP");

			break;
		case MotionEvent.ACTION_CANCEL:
			// A gesture taken by the parent clears the highlight and the popup, as a release does.
			touchindex = -1;
			invalidate();
			closeDesk();
			break;
		case MotionEvent.ACTION_MOVE:

            showPopDesk(event.getX(), event.getY());

			velTracker.computeCurrentVelocity(1000, 2000);
            xMove = event.getRawX();
            Log.i(TAG,"mMaxVelocity mov="+mMaxVelocity);
            Log.i(TAG,"distanceX+xSpeed mov="+distanceX+" | " +xSpeed);

            // Mid-gesture swipes need 1700 px/s instead of 1000, so only fast drags fire before
            // release.
            if (xSpeed > XSPEED_MOVE_MIN && distanceX > XDISTANCE_MIN && down_flag ==0) {
                actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT";
                intentOk.setAction(actionOK);
                mContext.sendBroadcast(intentOk);
                down_flag = 1;
            } else if (xSpeed < -XSPEED_MOVE_MIN && distanceX < -XDISTANCE_MIN && down_flag ==0) {
                actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT";
                intentOk.setAction(actionOK);
                mContext.sendBroadcast(intentOk);
                down_flag = 1;
            }
			break;
		default:
			break;
		}
		// Consumes every event so the view receives the rest of the gesture.
		return true;
	}
}
