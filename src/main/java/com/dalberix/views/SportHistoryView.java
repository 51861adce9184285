/*
 * Draws a 29-day history chart with two polylines, daily points against a left-hand step scale and
 * daily calories against a right-hand calorie scale, plus date lines, dashed grid lines, axis
 * labels and a legend. Everything happens inside onDraw: each draw reads the current user's
 * profile and queries DiDBFunctions once per day for both values. It then maps the values to pixel
 * points inside 60 px horizontal and 40 px vertical padding and paints. Between draws only the
 * reused arrays persist.
 */
package com.dalberix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.UserProfile;

import java.util.Calendar;
import java.util.Date;

public class SportHistoryView extends View {

	private Paint mPaint;
	private Paint mPaint2;
	private int MAX_DAYS = 29;	//最大天数
	/**
	 * Eight date lines split 29 days into seven gaps of 4 days, so line i falls on data point 4i.
	 */
	private int DAYLINE_NUM = 8;	//日期数目
	
	/**
	 * Points are clamped and scaled to MAX_STEPS/10 = 1500, while the left labels and the black
	 * line use MAX_STEPS itself, so each label reads ten times the plotted points value.
	 */
	private int MAX_STEPS = 15000;
	private int MAX_CALORIES = 1200;
	private int[] sportpoint = new int[MAX_DAYS];
	private int[] calories = new int[MAX_DAYS];
	private int dayShow[] = new int[6];
	private int mWidth;
	private int mHeight;
	private Point[] historyXY = new Point[MAX_DAYS];
	private Point[] caloriesXY = new Point[MAX_DAYS];
	private int pad_x = 60;
	private int pad_y = 40;
	private int chart_start_x,chart_end_x,chart_start_y,chart_end_y;
	
	private Date date = new Date(); 
	private Context mContext;
	
	public SportHistoryView(Context context) {
		super(context);
		mContext = context;
		// Width and height are 0 before layout; onDraw reads them again on every draw.
		this.mWidth=this.getWidth();
		this.mHeight=this.getHeight();
	}

	public SportHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
		this.mWidth = this.getWidth();
		this.mHeight = this.getHeight();
	}
	
	private final int color_gray = 0xffc0c0c0;
	private final int color_steps = 0xff53b3ed;
	private final int color_calories = 0xffed5565;
	private final int color_line = 0xffe1e1e1;
	private final int color_day = 0xffcccccc;
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		{
			UserProfile userset = DiDBFunctions
					.getUserCurrentProfile(mContext);//读取当前用户信息

			this.mWidth=this.getWidth();
			this.mHeight=this.getHeight();
			// The plot area spans pad_x to width-pad_x-1 horizontally and pad_y to height-pad_y-1
			// vertically.
			chart_start_x = pad_x;
			chart_end_x = mWidth - pad_x - 1;
			chart_start_y = pad_y;
			chart_end_y = (mHeight - pad_y - 1);
			
			for(int i = 0;i < MAX_DAYS;i++)
			{
				// Day offsets run from -29 for i = 0 to -1 for i = 28.
				sportpoint[i] = DiDBFunctions.getPointOneDay(mContext, userset.getUserid(), i - MAX_DAYS);
				historyXY[i] = new Point();
				// With width 1080 the plot is 960 px wide, and point 14 sits at 60 + 960*14/28 =
				// 540.
				historyXY[i].x = pad_x + (mWidth - pad_x*2) * i/(MAX_DAYS-1);
				int pp = sportpoint[i] > MAX_STEPS/10?MAX_STEPS/10:sportpoint[i];
				// A value of 750 maps halfway: with height 880 the plot is 800 px tall and y = 40
				// + 750*800/1500 = 440.
				historyXY[i].y = pad_y + ((MAX_STEPS/10)-pp) * (mHeight - pad_y*2) / (MAX_STEPS/10);
				
				// Divided by 100, then clamped at MAX_CALORIES = 1200 for the right-hand scale.
				calories[i] = DiDBFunctions.getCaloriesOneDay(mContext, i - MAX_DAYS, userset.getUserid()) / 100;
				caloriesXY[i] = new Point();
				caloriesXY[i].x = historyXY[i].x = pad_x + (mWidth - pad_x*2) * i/(MAX_DAYS-1);
				int pp2 = (calories[i] > MAX_CALORIES)?MAX_CALORIES:calories[i];
				// E.g. a stored 60000 becomes 600 and lands at mid-height; anything above 1200
				// after division sits on the top edge.
				caloriesXY[i].y = pad_y + (MAX_CALORIES-pp2) * (mHeight - pad_y*2) / MAX_CALORIES;	
			}
			
			//画每天的竖线
			mPaint = new Paint();
			mPaint.setColor(color_day);//灰色
			mPaint.setTextSize(25);
			Calendar ca=Calendar.getInstance(); 
			// Date labels start 29 days back, the same day as data point 0, and advance 28/7 = 4
			// days per line.
			ca.add(Calendar.DATE, -MAX_DAYS);
			Rect rect = new Rect();
			Rect rectTmp = new Rect();
			for(int i = 0;i<DAYLINE_NUM;i++)
			{
				rect.top = pad_y;
				// Integer math makes line i coincide with data point 4i, since 960*i/7 equals
				// 960*4i/28.
				rect.left = pad_x + (mWidth - pad_x*2) * i/(DAYLINE_NUM-1);
				rect.right = pad_x + (mWidth - pad_x*2) * i/(DAYLINE_NUM-1) + 1;
				rect.bottom = mHeight - pad_y;
				mPaint.setColor(color_line);//浅灰色
				canvas.drawRect(rect, mPaint);
				
				//绘制日期称呼
				mPaint.getTextBounds(String.valueOf(ca.get(Calendar.DATE)), 0, 1,rectTmp);
				int strwidth=rectTmp.width();                                      
				mPaint.setColor(color_day);//灰色
				// The date is centred on its line using the measured width, with its baseline two
				// thirds of the way into the bottom padding.
				canvas.drawText(String.valueOf(ca.get(Calendar.DATE)),rect.left-strwidth/2,mHeight-pad_y/3,mPaint);
				ca.add(Calendar.DATE, (MAX_DAYS-1)/(DAYLINE_NUM-1));
			}
			
			//画横向虚线
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xff0000ff);//蓝色
			Path path = new Path();
			// Only even i adds a segment, giving six lines at 0%, 20%, ..., 100% of the plot
			// height, all stroked in one drawPath.
			for (int i=0; i<11; i++) {
				if(i%2==0)
				{
					path.moveTo(chart_start_x, pad_y + (mHeight - pad_y*2) * i / 10);
					path.lineTo(chart_end_x, pad_y + (mHeight - pad_y*2) * i / 10);
					mPaint.setColor(color_line);//浅灰色
				}
					
			}
			PathEffect effects = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
			mPaint.setPathEffect(effects);
			canvas.drawPath(path, mPaint);
			
			//画黑线
			mPaint.setColor(0xff000000);//黑色
			// Zero-length gaps make this pattern draw as a solid line.
			PathEffect effects1 = new DashPathEffect(new float[] { 5,0,5,0}, 1);
			mPaint.setPathEffect(effects1);
			Path path2 = new Path();
			// 10000 on the 15000 scale sits one third down from the plot top.
			path2.moveTo(chart_start_x, pad_y + (MAX_STEPS-10000)  * (mHeight - pad_y*2) / MAX_STEPS);
			path2.lineTo(chart_end_x, pad_y + (MAX_STEPS-10000)  * (mHeight - pad_y*2) / MAX_STEPS);
			canvas.drawPath(path2, mPaint);
			
			mPaint.setTextSize(20);
			mPaint.setColor(color_steps);//蓝色
			for (int i=0; i<11; i++) {
				if(i%2==0)
				{
					mPaint.getTextBounds(String.valueOf(((10-i) * (MAX_STEPS/10))), 0, String.valueOf(((10-i) * (MAX_STEPS/10))).length(),rectTmp);   
					int strwidth = rectTmp.width();                                      
					int y = pad_y + (mHeight - pad_y*2) * i / 10;   
					// Step labels end 5 px left of the plot and use their grid line's y as
					// baseline.
					int x = chart_start_x - strwidth - 5;   
					canvas.drawText(String.valueOf(((10-i) * (MAX_STEPS/10))),x,y,mPaint);
				}
			}
			mPaint.setColor(color_calories);//红色
			for (int i=0; i<11; i++) {
				if(i%2==0)
				{
					mPaint.getTextBounds(String.valueOf(((10-i) * (MAX_CALORIES/10))), 0, String.valueOf(((10-i) * (MAX_CALORIES/10))).length(),rectTmp);   
					int strwidth = rectTmp.width();                                      
					int y = pad_y + (mHeight - pad_y*2) * i / 10;   
					// Calorie labels start 2 px right of the plot edge at the same heights.
					int x = chart_end_x + 2;   
					canvas.drawText(String.valueOf(((10-i) * (MAX_CALORIES/10))),x,y,mPaint);
				}
			}
			
			Paint paint = new Paint(); //设置一个笔刷大小是5的画笔
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setColor(color_steps);
			paint.setAntiAlias(true);
			
			// Consecutive points are joined, so 29 points give 28 segments per series.
			for(int i = 0;i < MAX_DAYS - 1;i++)
			{
				canvas.drawLine(historyXY[i].x, historyXY[i].y, historyXY[i+1].x, historyXY[i+1].y, paint);
			}
	
			paint.setColor(color_calories);
			for(int i = 0;i < MAX_DAYS - 1;i++)
			{
				canvas.drawLine(caloriesXY[i].x, caloriesXY[i].y, caloriesXY[i+1].x, caloriesXY[i+1].y, paint);
			}
			
			mPaint.setTextSize(30);
			mPaint.getTextBounds(getContext().getString(R.string.lable_chart_steps), 0, getContext().getString(R.string.lable_chart_steps).length(),rectTmp);   
			int strwidth1 = rectTmp.width();                                      
			int strheight = rectTmp.height();   
			mPaint.getTextBounds(getContext().getString(R.string.lable_chart_calories), 0, getContext().getString(R.string.lable_chart_calories).length(),rectTmp);   
			int strwidth2 = rectTmp.width();                                     
			
			paint.setColor(color_steps);
			int y = strheight;   
			// The legend is placed from the right edge: a sample line as long as the steps label,
			// an 8 px gap, the label, then the same for calories, with both sample lines using the
			// steps label width.
			int x = mWidth - strwidth1*2 - strwidth2*2 - pad_x -10;   
			// Sample lines sit at half the text height and the text baseline at the full height,
			// which keeps the legend at the very top of the view.
			canvas.drawLine(x,strheight/2,x+strwidth1,strheight/2,paint);
			x = x+strwidth1+8;
			mPaint.setColor(color_steps);	
			canvas.drawText(getContext().getString(R.string.lable_chart_steps),x,y,mPaint);
			
			x = x+strwidth1+8;
			paint.setColor(color_calories);
			canvas.drawLine(x,strheight/2,x+strwidth1,strheight/2,paint);
			x = x+strwidth1+8;
			mPaint.setColor(color_calories);	
			canvas.drawText(getContext().getString(R.string.lable_chart_calories),x,y,mPaint);
		}
	 
	}
	
	
}
