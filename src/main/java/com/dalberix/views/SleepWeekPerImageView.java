/*
 * A horizontal bar that splits the view's width into deep, light and wake segments in proportion
 * to three values; setPercentage stores them and requests a redraw, and onDraw paints the segments
 * left to right.
 */
package com.dalberix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SleepWeekPerImageView extends View {

	// 深蓝-16777088 浅蓝-16735512 灰色-4144960
	private final int color_blue = 0xFF000080;
	private final int color_blue_light = 0xFF00A2E8;
	private final int color_wake = 0xFFC0C0C0;
	
	/**
	 * Raw amounts rather than percentages: each segment's share is its value over the sum of all
	 * three.
	 */
	private int deep_t = 0, light_t = 0, wake_t = 0;
	
	public SleepWeekPerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPercentage(int deep, int light, int wake) {
		deep_t = deep;
		light_t = light;
		wake_t = wake;
		invalidate();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint mPaint = new Paint();
		
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(5f);
		
		Rect rect = new Rect();
		// With all three at zero, the bar is a single block in the wake color instead of dividing
		// by a zero sum.
		if (deep_t == 0 && light_t == 0 && wake_t == 0) {
			mPaint.setColor(color_wake);
			rect.left = 0;
			rect.top = 0;
			rect.right = this.getWidth();
			rect.bottom = this.getBottom();
			canvas.drawRect(rect, mPaint);
		} else {
			mPaint.setColor(color_blue);
			rect.left = 0;
			rect.top = 0;
			// Widths use truncating integer division with a 1 px step between segments; for
			// example, width 400 with 2,1,1 gives 0–200, 201–301 and 302–402.
			rect.right = this.getWidth() * deep_t / (deep_t + light_t + wake_t);
			rect.bottom = this.getBottom();
			canvas.drawRect(rect, mPaint);
			
			mPaint.setColor(color_blue_light);
			rect.left = rect.right + 1;
			rect.top = 0;
			rect.right = rect.left + this.getWidth() * light_t / (deep_t + light_t + wake_t);
			rect.bottom = this.getBottom();
			canvas.drawRect(rect, mPaint);
			
			mPaint.setColor(color_wake);
			rect.left = rect.right + 1;
			rect.top = 0;
			rect.right = rect.left + this.getWidth() * wake_t / (deep_t + light_t + wake_t);
			rect.bottom = this.getBottom();
			canvas.drawRect(rect, mPaint);
		}
		
		super.onDraw(canvas);
	}
	
}
