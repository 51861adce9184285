/*
 * A LinearLayout whose onDraw runs two helper methods before the default drawing.
 */
package com.dalberix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TimelineItembg extends LinearLayout {
	public TimelineItembg(Context context, AttributeSet attrs) {	
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawLeftTriangle();
		drawRightCircle();
		super.onDraw(canvas);
	}
	
	private void drawLeftTriangle(){
		Path path = new Path();
		Paint mPaint_green = new Paint();
		//抗锯齿   
		mPaint_green.setAntiAlias(true);  
		//画笔宽度   
		mPaint_green.setStrokeWidth(10);
		mPaint_green.setColor(Color.rgb(201, 61, 93));
		
		// The path starts halfway down the left edge and runs 50 px right to the bottom, using
		// getLeft and getTop, which are positions in the parent.
		path.moveTo(getLeft(), getTop()+getHeight()/2);
		path.lineTo(getLeft()+50, getBottom());
		
	}
	
	private void drawRightCircle(){
		
	}
	
}
