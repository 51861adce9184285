/*
 * Draws a seven-day bar chart of motion data and turns horizontal swipes into broadcasts.
 * init_md_data loads the week from DiDBFunctions, sums the weekly totals that the getters expose,
 * counts the days that met the goal and sets bar heights. On its first pass, onDraw lays out the
 * seven columns from the label positions that StepWeekActivity holds in static fields, then draws
 * dashed guide lines and the bars. md must be loaded with at least seven entries before the first
 * onDraw, since that pass reads md.get(0) to md.get(6).
 */
package com.dalberix.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.dalberix.activity.StepWeekActivity;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.model.MotionData;
import com.dalberix.model.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StepWeekView extends View {
	/**
	 * Per-day arrays indexed 0 to 6, in the same order as the md list.
	 */
	private int[] week_blocks_center_x = new int[7];
	private int[] week_blocks_height = new int[7];
	private int[] week_blocks_cycling_height = new int[7];
	/**
	 * Zero means the column layout has not been computed yet, so onDraw uses it as its first-pass
	 * flag.
	 */
	private int week_blocks_width = 0;
	private float mWidth;
	private float mHeight;
	private Paint mPaint2;
	private final int color_orange = 0xFFF36B38;
	private final int color_blue = 0xFF00A2E8;
	private final int color_cycling = 0xFFCEC622;
	private int week_label1_left_x;
	private int week_label7_left_x;
	private List<MotionData> md;
	private RelativeLayout touch_rl;
	private int week_step_count = 0;
	private int week_goal_once = 0;
	private int week_distance_count = 0;
	private int week_step_time = 0;
	private int week_calorie_count = 0;
	/**
	 * Replaced in init_md_data by the stored point goal times ten.
	 */
	private int steps_goal = 10000;
	private int distance_unit = 0;
	/**
	 * Set to 1 after a swipe broadcast and reset to 0 on ACTION_DOWN, so one gesture sends at most
	 * one broadcast.
	 */
	private int down_flag = 0;
	/**
	 * Thresholds are in pixels per second, because velocity is computed with 1000 ms units, and
	 * the distance is in raw pixels.
	 */
	private static final int XSPEED_MIN = 1000;
	private static final int XSPEED_MOVE_MIN=1700;
	private static final int XDISTANCE_MIN = 60;
	private int mMaxVelocity;
	private VelocityTracker mVelocityTracker;
	private int mPointerId;
	private float xDown;
	private float xMove;
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ss");
	private Context mContext;
	private Date downTime;
	private Date upTime;

	public StepWeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();
	}

	public int getStepCount() {
		return week_step_count;
	}

	public int getGoalOnce() {
		return week_goal_once;
	}

	public int getDistance() {
		// The stored distance is divided by ten, and unit 1 also scales it by 0.621; for example,
		// 52000 gives 5200, or 3229 with unit 1.
		if (distance_unit == 1) {
			return (int) (week_distance_count * 0.621 / 10);
		} else {
			return week_distance_count / 10;
		}
	}

	public int getStepTime() {
		return week_step_time;
	}

	public int getCalorie() {
		return week_calorie_count / 100;
	}

	/**
	 * getHeight() is zero before layout, which leaves every bar at zero height, but onDraw's first
	 * pass recomputes the heights once the view has a size.
	 */
	public void init_md_data(Date day) {
		String userid = DiDBFunctions.getCurrentUserid(getContext());
		md = DiDBFunctions.getWeekMotionDatas(getContext(), day, userid);
		steps_goal = DiDBFunctions.getPointGoals(getContext(), userid) * 10;
		UserProfile userset = DiDBFunctions.getUserProfile(getContext(), userid);
		distance_unit = userset.getH_unit();

		week_step_count = 0;
		week_goal_once = 0;
		week_distance_count = 0;
		week_step_time = 0;
		week_calorie_count = 0;

		for (int i = 0; i < 7; i++) {
			int steps = md.get(i).getSteps();
			week_step_count += steps;
			// A day meets the goal when its steps plus cycling calories divided by six reach the
			// goal; for example, 8000 steps with 1200 cycling calories counts as 8200.
			if (steps + md.get(i).getCyclingCaloris()/6 >= steps_goal) {
				week_goal_once++;
			}
			week_distance_count += md.get(i).getDistance();
			week_step_time += md.get(i).getDuration();
			week_calorie_count += md.get(i).getCaloris();
			// The cap is applied after the totals, so the totals use the uncapped steps while the
			// bar is limited to the full view height; with a 300 px view, 7500 steps gives 150 px.
			if (steps > 15000) {
				steps = 15000;
			}
			week_blocks_height[i] = getHeight() * steps / 15000;
			// Cycling calories divided by six are drawn on the same 15000-step scale.
			week_blocks_cycling_height[i] = getHeight()
					* (md.get(i).getCyclingCaloris()/6) / 15000;
			Log.d("stepweek", "week init" + i + "=" + week_blocks_height[i]
					+ " steps=" + steps + " getHeight()=" + getHeight());

		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (week_blocks_width == 0) {
			mPaint2 = new Paint();
			mPaint2.setColor(color_blue);
			mPaint2.setAntiAlias(true);
			mPaint2.setStrokeWidth(5);
			mWidth = getWidth();
			mHeight = getHeight();
			week_label1_left_x = StepWeekActivity.week_label1_left_x;
			week_label7_left_x = StepWeekActivity.week_label7_left_x;
			Log.d("stepweek", "l1=" + week_label1_left_x + " l7="
					+ week_label7_left_x);

			// Each column is one sixth of the span between the first and last labels, and a bar
			// takes two thirds of a column; with labels at 40 and 640, bars are 66 px wide and
			// centred at 90, 190, 290 and so on.
			week_blocks_width = (week_label7_left_x - week_label1_left_x) * 2
					/ 3 / 6;
			for (int i = 0; i < 7; i++) {
				week_blocks_center_x[i] = week_label1_left_x
						+ ((week_label7_left_x - week_label1_left_x) / 6) * i
						+ ((week_label7_left_x - week_label1_left_x) / 6) / 2;
			}

			for (int i = 0; i < 7; i++) {
				int steps = md.get(i).getSteps();
				if (steps > 15000) {
					steps = 15000;
				}
				week_blocks_height[i] = getHeight() * steps / 15000;
				week_blocks_cycling_height[i] = getHeight()
						* (md.get(i).getCyclingCaloris()/6) / 15000;
				Log.d("stepweek", "week " + i + "=" + week_blocks_height[i]
						+ " steps=" + steps + " getHeight()=" + getHeight());

			}
		}

		if (week_blocks_width != 0) {
			drawLine(canvas);
			drawStepWeekData(canvas);
		}

		super.onDraw(canvas);
	}

	private void drawStepWeekData(Canvas canvas) {
		Rect rect = new Rect();
		for (int i = 0; i < 7; i++) {
			mPaint2.setColor(color_orange);
			// The orange step bar rises from the bottom edge, and the cycling bar is stacked one
			// pixel above it with the same width.
			rect.left = week_blocks_center_x[i] - week_blocks_width / 2;
			rect.right = week_blocks_center_x[i] + week_blocks_width / 2;
			rect.bottom = getHeight();
			rect.top = getHeight() - week_blocks_height[i];
			Log.d("stepweek", "l=" + rect.left + " r=" + rect.right + " t="
					+ rect.top + " b=" + rect.bottom);
			canvas.drawRect(rect, mPaint2);
			mPaint2.setColor(color_cycling);
			rect.bottom = rect.top - 1;
			rect.top = rect.bottom - week_blocks_cycling_height[i];
			canvas.drawRect(rect, mPaint2);
		}
	}

	/**
	 * Draws three dashed horizontal lines: at one third and two thirds of the height above the
	 * bottom, and along the top edge, which marks the 15000-step cap.
	 */
	private void drawLine(Canvas canvas) {

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLUE);
		// Path对象用于描述路径
		Path path = new Path();
		path.moveTo(0, getHeight() - mHeight / 3);
		path.lineTo(getWidth(), getHeight() - mHeight / 3);
		// 画布根据路径进行绘画
		PathEffect effects = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		paint.setPathEffect(effects);
		canvas.drawPath(path, paint);

		paint.setColor(Color.GREEN);
		path.reset();
		path.moveTo(0, getHeight() - mHeight * 2 / 3);
		path.lineTo(getWidth(), getHeight() - mHeight * 2 / 3);
		paint.setPathEffect(effects);
		canvas.drawPath(path, paint);

		paint.setColor(Color.BLUE);
		path.reset();
		path.moveTo(0, 0);
		path.lineTo(getWidth(), 0);
		paint.setPathEffect(effects);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Obtained lazily and recycled on ACTION_UP or ACTION_CANCEL, so each gesture starts with
		// a fresh tracker.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		VelocityTracker velocityTracker = mVelocityTracker;
		// vX and deltaX are read before this event updates the tracker or xMove, so they
		// reflect the last computed state.
		final float vX = velocityTracker.getXVelocity(mPointerId);

		final int deltaX = (int) (xMove - xDown);

		int vX_i = (int) vX;

		Intent intent = new Intent();
		String intent_action = "";

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downTime = new Date(System.currentTimeMillis());
			xDown = event.getRawX();
			mPointerId = event.getPointerId(0);
			down_flag = 0;
			break;
		case MotionEvent.ACTION_UP:
			upTime = new Date(System.currentTimeMillis());
			long diff_time = upTime.getTime() - downTime.getTime();
			velocityTracker.computeCurrentVelocity(1000, 2000);
			xMove = event.getRawX();
			// Rightward motion, meaning positive velocity and distance, sends the LEFT action and
			// leftward motion sends RIGHT; both speed and distance must pass their thresholds.
			if (vX_i > XSPEED_MIN && deltaX > XDISTANCE_MIN && down_flag == 0) {
				intent_action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT";
				intent.setAction(intent_action);
				mContext.sendBroadcast(intent);
				down_flag = 1;
			} else if (vX_i < -XSPEED_MIN && deltaX < -XDISTANCE_MIN && down_flag == 0) {
				intent_action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT";
				intent.setAction(intent_action);
				mContext.sendBroadcast(intent);
				down_flag = 1;
			}

			// The tracker is cleared and released here, so the next ACTION_DOWN obtains a new one.
			if (mVelocityTracker != null) {
				mVelocityTracker.clear();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			velocityTracker.computeCurrentVelocity(1000, 2000);
			xMove = event.getRawX();

			// During a move the speed threshold is 1700, higher than 1000 at release, so a swipe
			// fires early only when it is fast; the 2000 cap passed to computeCurrentVelocity
			// bounds the value compared.
			if (vX_i > XSPEED_MOVE_MIN && deltaX > XDISTANCE_MIN && down_flag == 0) {
				
				intent_action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT";
				intent.setAction(intent_action);
				mContext.sendBroadcast(intent);
				down_flag = 1;

			} else if (vX_i < -XSPEED_MOVE_MIN && deltaX < -XDISTANCE_MIN
					&& down_flag == 0) {
				intent_action = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT";
				intent.setAction(intent_action);
				mContext.sendBroadcast(intent);
				down_flag = 1;
			}

			break;
		case MotionEvent.ACTION_CANCEL:
			// 释放
			if (mVelocityTracker != null) {
				mVelocityTracker.clear();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		default:
			break;
		}

		// Returning true for every event keeps this view receiving the MOVE and UP events of the
		// gesture.
		return true;
	}
}
