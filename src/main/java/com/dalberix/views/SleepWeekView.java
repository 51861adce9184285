/*
 * Draws a week of sleep as seven stacked bars (deep, light, wake) over three dashed guide lines,
 * and turns horizontal swipes into broadcasts. init_sleep_data loads the week and the user's sleep
 * goal through DiDBFunctions. It derives per-day averages that the get_ methods return in minutes,
 * sizes the bars and requests a redraw. It must run before the first onDraw, which reads md.
 * onDraw lays out bar positions from label positions published as static fields by
 * SleepWeekActivity, and draws only once that layout gives a nonzero bar width; onTouchEvent
 * follows one gesture at a time with a VelocityTracker and down_flag.
 */
package com.dalberix.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.dalberix.activity.SleepWeekActivity;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.model.SleepWeekData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SleepWeekView extends View {

	private final String TAG = "SleepWeekView";
	private Paint mPaint2;
	private SleepWeekData md; // 周的睡眠数据
	private int[] week_blocks_center_x = new int[7]; // 柱状体中心点
	private int[] week_deep_sleep_blocks_height = new int[7]; // 深睡眠柱状体高度
	private int[] week_light_sleep_blocks_height = new int[7]; // 浅睡眠柱状体高度
	private int[] week_wake_sleep_blocks_height = new int[7]; // 清醒柱状体高度
	private float mWidth;// 画布
	private float mHeight;// 画布
	/**
	 * Zero means layout is not done yet; onDraw repeats its setup on every draw until the label
	 * positions give a nonzero width.
	 */
	private int week_blocks_width = 0;// 宽度
	private int week_label1_left_x;// 第1个标签的左侧x
	private int week_label7_left_x;// 第7个标签的左侧x

	private Date date = new Date();
	private final int color_orange = 0xfff36b38;// 橙色
	private final int color_blue = 0xff000080;// 蓝色
	private final int color_blue_light = 0xff00a2e8;// 浅蓝色
	private final int color_wake = 0xffc0c0c0;// 灰色
	// data
	private int sleep_average_time = 0;
	/**
	 * Number of days in the loaded week whose deep plus light sleep reaches 28800 seconds, which
	 * is 8 hours; it is a count and is not averaged.
	 */
	private int goal = 0;
	/**
	 * After init_sleep_data these totals hold per-day averages in seconds over the days that have
	 * data; the getters convert them to whole minutes.
	 */
	private int total_time = 0;
	private int total_deep_time = 0;
	private int total_light_time = 0;
	private int total_wake_time = 0;
	private int total_asleep_time = 0;
	/**
	 * Average wake-ups per day with data, kept as a float so fractions survive, e.g. 3 wake-ups
	 * over 2 days gives 1.5.
	 */
	private float woke_once = 0;
	/**
	 * Replaced by the stored goal in init_sleep_data before any use.
	 */
	private int sleep_goal_min = 8;
	private int goal_percentage;

	// VelocityTracker
	private float xDown, xMove;// 用于记录按下和移动的坐标
	private Date downTime,upTime;//用于记录点击时长
	private int mMaxVelocity;//VelocityTracker允许的最大滑动速度
	private VelocityTracker mVelocityTracker;///VelocityTracker对象
	private Context mContext;
	private int mPointerId;
	/**
	 * Set to 1 once a swipe broadcast is sent and reset to 0 on ACTION_DOWN, so one gesture sends
	 * at most one broadcast even though both MOVE and UP can trigger one.
	 */
	private int down_flag;
	private static final int XDISTANCE_MIN = 60;//滑动的最小距离(水平距离)
	//X方向滑动速度的阈值
	private static final int XSPEED_MIN = 1000;//防止过于敏感
	private static final int XSPEED_MOVE_MIN = 1700;//防止过于敏感
	private RelativeLayout touch_rl;

	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ss");
	
	public SleepWeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();
	}

	// init the data
	public void init_sleep_data(Date d) {
		String userid = DiDBFunctions.getCurrentUserid(getContext());
		// get week data.
		md = DiDBFunctions
				.getSleepWeekDatas(getContext(), d, userid);
		
		sleep_goal_min = DiDBFunctions.getSleepGoals(getContext(), userid);
		// init the data
		int day_num = 0;
		int tmp = 0;
		goal = 0;
		total_time = 0;
		total_wake_time = 0;
		total_light_time = 0;
		total_deep_time = 0;
		total_asleep_time = 0;
		woke_once = 0;
		goal_percentage = 0;
		sleep_average_time = 0;
		// Days with any nonzero deep, light or wake value count toward day_num; all-zero days are
		// left out of every average, and an empty week leaves every value at 0.
		for (int i = 0; i < 7; i++) {
			if (md.getSleep_deep_time(i) != 0 || md.getSleep_light_time(i) != 0
					|| md.getSleep_wake_time(i) != 0) {
				day_num++;
			}
			// 总入睡时间
			tmp += md.getSleep_deep_time(i) + md.getSleep_light_time(i);
			// 超过8个小时的天数
			int amount = md.getSleep_deep_time(i) + md.getSleep_light_time(i);
			// 28800 seconds is 8*60*60, the same unit as the 12*60*60 used for bar heights.
			if (amount >= 28800) {
				goal++;
			}
			// 总时间
			total_time += md.getSleep_deep_time(i) + md.getSleep_light_time(i)
					+ md.getSleep_wake_time(i);
			// 醒来的时间
			total_wake_time += md.getSleep_wake_time(i);
			// 浅浅睡眠时间
			total_light_time += md.getSleep_light_time(i);
			// 深度睡眠时间
			total_deep_time += md.getSleep_deep_time(i);
			// 总入睡时间
			total_asleep_time += md.getSleep_asleep_time(i);
			Log.d(TAG , "md.getSleep_asleep_time(i) = " + md.getSleep_asleep_time(i));
			
		}
		// 平均时间
		if (day_num > 0) {
			// Averages divide by day_num, not 7: 3 recorded days totalling 72000 s of deep plus
			// light sleep give 24000 s, and get_sleep_average_time returns 400.
			sleep_average_time = tmp / day_num;
			total_time /= day_num;
			total_wake_time /= day_num;
			total_light_time /= day_num;
			total_deep_time /= day_num;
			total_asleep_time /= day_num;
			woke_once = (float) md.getWoke_once() / day_num;

			// Percent of goal over the recorded days, with the goal multiplied by 60 to match tmp,
			// e.g. tmp 50400 over 2 days with a goal of 480 gives 5040000 / 57600 = 87.
			goal_percentage = tmp * 100/(sleep_goal_min * day_num * 60);
		}
		// 计算块状的高度
		for (int i = 0; i < 7; i++) {
			// Twelve hours fill the whole view height: with getHeight() 600 and 10800 s of deep
			// sleep the bar is 150 px. Before layout getHeight() is 0 and every height comes out
			// 0, which onDraw's setup pass corrects.
			week_deep_sleep_blocks_height[i] = getHeight()
					* md.getSleep_deep_time(i) / (12 * 60 * 60);
			week_light_sleep_blocks_height[i] = getHeight()
					* md.getSleep_light_time(i) / (12 * 60 * 60);
			week_wake_sleep_blocks_height[i] = getHeight()
					* md.getSleep_wake_time(i) / (12 * 60 * 60);
		}
		
		invalidate();// 重绘
	}
	//////////////////////////////////////////////////////////

	public int get_asleep_time(){
		// Integer division truncates to whole minutes, e.g. 5399 s gives 89; the other minute
		// getters behave the same way.
		return total_asleep_time/60;
	}
	
	public int get_sleep_average_time() {
		return sleep_average_time/60;
	}

	public int get_goal() {
		// A count of days rather than a duration, so it is returned unconverted.
		return goal;
	}

	public int get_total_time() {
		return total_time/60;
	}

	public int get_total_wake_time() {
		return total_wake_time/60;
	}

	public int get_total_deep_time() {
		return total_deep_time/60;
	}

	public int get_total_light_time() {
		return total_light_time/60;
	}

	public float get_woke_once() {
		return woke_once;
	}
	
	public int get_goal_percentage(){
		return goal_percentage;
	}
	
	// /////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Setup caches the view size and label positions and computes bar geometry; once
		// week_blocks_width is nonzero, later draws reuse these values without recomputing.
		if (week_blocks_width == 0) {
			mPaint2 = new Paint();
			mPaint2.setColor(0xff000080);
			mPaint2.setAntiAlias(true);
			mPaint2.setStrokeWidth(5);
			
			mWidth = this.getWidth();
			mHeight = this.getHeight();
			week_label1_left_x = SleepWeekActivity.week_label1_left_x;
			week_label7_left_x = SleepWeekActivity.week_label7_left_x;
			Log.d("chjchj", "l1=" + week_label1_left_x + " l7=" + week_label7_left_x);
			// Each bar is two thirds of one of the six gaps between the first and seventh labels,
			// e.g. labels at 100 and 700 give 600*2/3/6 = 66 px.
			week_blocks_width = (week_label7_left_x - week_label1_left_x) * 2
					/ 3 / 6;
			// Centres sit half a gap right of each label's left edge: with the same labels the gap
			// is 100 and the centres are 150, 250, ..., 750.
			for (int i = 0; i < 7; i++) {//算出每一个柱状体的中心点
				week_blocks_center_x[i] = week_label1_left_x
						+ ((week_label7_left_x - week_label1_left_x) / 6) * i
						+ ((week_label7_left_x - week_label1_left_x) / 6) / 2;
			}
			// Repeated here because init_sleep_data may have run before the view had a height.
			for (int i = 0; i < 7; i++) {//算出每一个柱状体的高度
				week_deep_sleep_blocks_height[i] = getHeight()
						* md.getSleep_deep_time(i) / (12 * 60 * 60);
				week_light_sleep_blocks_height[i] = getHeight()
						* md.getSleep_light_time(i) / (12 * 60 * 60);
				week_wake_sleep_blocks_height[i] = getHeight()
						* md.getSleep_wake_time(i) / (12 * 60 * 60);
				Log.d("SleepWeekView", "md.getSleep_deep_time(i)" + md.getSleep_deep_time(i));
			}
		}
		// Equal label positions leave the width at 0, so nothing is drawn and setup is retried on
		// the next draw.
		if (week_blocks_width != 0) {
			drawLine(canvas);//画线
			drawSleepWeekData(canvas);//画柱状体
		}

		super.onDraw(canvas);
	}

	////////////////
	private void drawSleepWeekData(Canvas canvas) {
		//分别代表深睡，浅睡，醒的块
		Rect rect_deep = new Rect();
		Rect rect_light = new Rect();
		Rect rect_wake = new Rect();
		// The three Rects are reused for every day, and each segment's bottom comes from the top
		// of the one below. A zero-height deep segment therefore still shifts light and wake up by
		// the 1 px gap.
		for (int i = 0; i < 7; i++) {
			//深睡
			mPaint2.setColor(color_blue);
			// The segments stack upward from the view's bottom edge, with a 1 px gap between deep,
			// light and wake.
			rect_deep.left = week_blocks_center_x[i] - week_blocks_width / 2;
			// Integer halving drops odd pixels: widths 66 and 67 both span center-33 to center+33.
			rect_deep.right = week_blocks_center_x[i] + week_blocks_width / 2;
			rect_deep.bottom = this.getHeight();
			rect_deep.top = this.getHeight() - week_deep_sleep_blocks_height[i];
			canvas.drawRect(rect_deep, mPaint2);
			//浅睡
			mPaint2.setColor(color_blue_light);
			rect_light.left = week_blocks_center_x[i] - week_blocks_width / 2;
			rect_light.right = week_blocks_center_x[i] + week_blocks_width / 2;
			rect_light.bottom = rect_deep.top - 1;
			rect_light.top = rect_light.bottom
					- week_light_sleep_blocks_height[i];
			canvas.drawRect(rect_light, mPaint2);
			//醒
			mPaint2.setColor(color_wake);// 灰色
			rect_wake.left = week_blocks_center_x[i] - week_blocks_width / 2;
			rect_wake.right = week_blocks_center_x[i] + week_blocks_width / 2;
			rect_wake.bottom = rect_light.top - 1;
			rect_wake.top = rect_wake.bottom - week_wake_sleep_blocks_height[i];
			canvas.drawRect(rect_wake, mPaint2);
		}
	}

	private void drawLine(Canvas canvas) {
		// Guide lines sit one third and two thirds of the height above the bottom and at the top
		// edge; on the 12-hour bar scale they mark 4, 8 and 12 hours.
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff0000ff);// 蓝色
		Path path = new Path();
		
		//画蓝线
		path.moveTo(0, this.getHeight() - mHeight / 3);
		path.lineTo(this.getWidth(),  this.getHeight() - mHeight / 3);
		// Dashes of 5 px on and 5 px off, starting 1 px into the pattern; this one effect is
		// reused for all three lines.
		PathEffect effects = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		paint.setPathEffect(effects);
		canvas.drawPath(path, paint);

		//绿线
		paint.setColor(0xff00ff00); // 绿色
		path.reset();
		path.moveTo(0,  this.getHeight() - mHeight * 2 / 3);
		path.lineTo(this.getWidth(),  this.getHeight() - mHeight * 2 / 3);
		paint.setPathEffect(effects);
		canvas.drawPath(path, paint);

		//蓝线
		paint.setColor(0xff0000ff); // 蓝色
		path.reset();
		path.moveTo(0, 0);
		path.lineTo(this.getWidth(), 0);
		paint.setPathEffect(effects);
		canvas.drawPath(path, paint);
	}
	//通过滑动swipe来切换下一页
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// create velocityTracker
		if (mVelocityTracker == null){
			// A new tracker is obtained on the first event after the previous one was recycled on
			// UP or CANCEL.
			mVelocityTracker = VelocityTracker.obtain();
		}
		// add movement
		mVelocityTracker.addMovement(event);
		// compute velocity
		VelocityTracker velTracker = mVelocityTracker;
		// xSpeed and distanceX are taken before the switch updates the velocity and xMove, so each
		// decision uses the values left by the previous event; on UP those come from the last
		// MOVE.
		float velocityX = velTracker.getXVelocity(mPointerId);
		//计算两个event之间的距离用于和下面速度一起判断是否为滑动手势
		int distanceX = (int) (xMove - xDown);
		int xSpeed =(int) velocityX;
		Intent intentOk = new Intent();
		String actionOK;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			//记录一下点击的开始时间
			downTime = new Date(System.currentTimeMillis());
			// get first pointer coordinate
			xDown = event.getRawX();
			Log.i(TAG, "xDown="+xDown);
			// get id of point index
			mPointerId = event.getPointerId(0);
			down_flag =0;
			break;
		case MotionEvent.ACTION_UP:
			//记录一下点击的结束时间
			upTime = new Date(System.currentTimeMillis());
			long downupTime_duration = upTime.getTime() - downTime.getTime();
			//计算速度，单位决定上面所定义的阈值大小
			velTracker.computeCurrentVelocity( 1000,  2000.0f);
			// get last pointer coordinate
			xMove = event.getRawX();
			Log.i(TAG, "mMaxVelocity="+mMaxVelocity);
			Log.i(TAG, "distanceX+xSpeed="+distanceX+" | "+xSpeed);
			// 根据滑动距离和速度判断左滑还是右滑
			//left
			if (xSpeed>XSPEED_MIN&&distanceX>XDISTANCE_MIN&&down_flag ==0) {
				actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT";
				intentOk.setAction(actionOK);
				mContext.sendBroadcast(intentOk);
				down_flag = 1;
			}
			//right
			else if (xSpeed<-XSPEED_MIN&&distanceX<-XDISTANCE_MIN&&down_flag ==0) {
				actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT";
				intentOk.setAction(actionOK);
				mContext.sendBroadcast(intentOk);
				down_flag = 1;
			}
			// Released after every UP so the next gesture starts with an empty movement history.
			if (mVelocityTracker != null) {
				// After use velocityTracker, recycle it;
				mVelocityTracker.clear();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 移动过程中快速滑动也可以切换页面
			//left
			//get velocity
			velTracker.computeCurrentVelocity( 1000,  2000.0f);
			//get mov event coordinate
			xMove = event.getRawX();
			Log.i(TAG, "mMaxVelocity mov="+mMaxVelocity);
			Log.i(TAG, "distanceX+xSpeed mov="+distanceX+" | "+xSpeed);
			// During a move a swipe needs more speed (1700 instead of 1000) over the same 60 px
			// distance.
			if (xSpeed>XSPEED_MOVE_MIN&&distanceX>XDISTANCE_MIN&&down_flag ==0) {
				actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT";
				intentOk.setAction(actionOK);
				mContext.sendBroadcast(intentOk);
				down_flag = 1;
			}
			//right
			else if (xSpeed<-XSPEED_MOVE_MIN&&distanceX<-XDISTANCE_MIN&&down_flag ==0) {
				actionOK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT";
				intentOk.setAction(actionOK);
				mContext.sendBroadcast(intentOk);
				down_flag = 1;
			}
			break;
		// A cancelled gesture sends nothing and releases the tracker the same way as UP.
		case MotionEvent.ACTION_CANCEL:
			// recycle velocityTracker;
			if (mVelocityTracker != null) {
				// After use velocityTracker, recycle it;
				mVelocityTracker.clear();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}
		// must return true not false, or will trigger every action only once
		return true;
	
	}

}
