/*
 * Vertical layout that builds three stacked TextViews with placeholder text, two at size 18 and
 * the last at 15, and hands them out through getters so callers can set their text. One
 * wrap-content params object serves both the layout itself and all three children.
 */
package com.dalberix.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Desktoplayout extends LinearLayout{

	private TextView mTextView=null;//浮动窗口
	private TextView mCyclingTextView=null;//浮动窗口
	private TextView mTimeTextView=null;//js数据的发送时间
	
	public Desktoplayout(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(mLayoutParams);

		mTextView = new TextView(context);
		mTextView.setText("Hello");
		mTextView.setTextSize(18);
		addView(mTextView, mLayoutParams);
		
		mCyclingTextView = new TextView(context);
		mCyclingTextView.setText("Hello");
		mCyclingTextView.setTextSize(18);
		addView(mCyclingTextView, mLayoutParams);
		
		mTimeTextView = new TextView(context);
		mTimeTextView.setText("Hello");
		mTimeTextView.setTextSize(15);
		addView(mTimeTextView, mLayoutParams);
	}
	
	/**
	 * These getters return the TextView objects themselves, not resource ids.
	 */
	public TextView getCyclingTViewId(){
		return mCyclingTextView;
	}
	public TextView getPopTViewId(){
		return mTextView;
	}
	public TextView getPopTimeViewId(){
		return mTimeTextView;
	}
}
