/*
 * Single-choice row of buttons built from a SegmentAdapter, where mbooleans marks the checked slot
 * and mPre points at the checked button. A click on an unchecked button clears the previous one,
 * checks the new one and sends a UNIT_UPDATE broadcast; setCheckedIndex does the same marking in
 * code without the broadcast. setBgDrawable picks left, right or middle shapes by position and
 * keeps mCheckedIndex in step. setAdapter must run before setCheckedIndex or any click.
 */
package com.dalberix.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalberix.digicaremobile.R;

public class SegmentView extends LinearLayout{
	private int mCheckedIndex;
	
	private Button[] mButtons;
	
	private SegmentAdapter mAdapter;
	private boolean []mbooleans;
	private Button mPre;
	private String preName;
	private Context myContext;
	
	public SegmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myContext=context;
	}

	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext=context;
	}
	public interface SegmentAdapter{
		public int getCount();
		public String getText(int position);
		public int getBackResourceId(int position);
	}
	
	private Button createCheckBox(){
		Button check = new Button(getContext());
		check.setGravity(Gravity.CENTER);
		check.setPadding(2, 2, 2, 2);
		check.setTextSize(18f);
			
		check.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Button btn = (Button)view;
				int tag = (Integer)view.getTag();
				Log.i("chtag", "chtag="+(Integer)view.getTag());
				// Clicking the button already checked does nothing, so no broadcast repeats.
				if(!mbooleans[tag]){
					if (mPre != null) {
						// Text colours change too: black for the cleared button, white for the
						// newly checked one.
						mPre.setTextColor(Color.BLACK);
						preName = mPre.getText().toString();
						int pretag = (Integer)mPre.getTag();
						mbooleans[pretag] = false;
						setBgDrawable(pretag, false, mPre);
					}
					btn.setTextColor(Color.WHITE);
					mPre = btn;
					mbooleans[tag] = true;
					setBgDrawable(tag, true, btn);
					
					// 通知单位已更新
					Intent intentOk = new Intent(); 
					String actionOK = "com.dalberix.broadcast.action.UNIT_UPDATE";
					intentOk.setAction(actionOK);  
					myContext.sendBroadcast(intentOk);
				}
			}
		});
		return check;
	}
	
	public void setAdapter(SegmentAdapter adapter){
		mAdapter = adapter;
		int count = mAdapter.getCount();
		mButtons = new Button[count];
		mbooleans = new boolean[count];
		// Rebuilding drops the old buttons and starts every flag at false.
		removeAllViews();
		setOrientation(HORIZONTAL);
		for(int i=0;i<count;++i){
			Button ch = createCheckBox();
			
			ch.setText(mAdapter.getText(i));
			ch.setTag(i);//记录当前的index
			// Since every flag is still false here, each button starts with its normal shape and
			// nothing is checked until setCheckedIndex or a click.
			setBgDrawable(i,mbooleans[i],ch);
			mButtons[i] = ch;
			ch.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			addView(ch,i);
		}
	}
	
	public int getCheckedIndex(){
		return mCheckedIndex;
	}
	public void setCheckedIndex(int index){
		// Clears the button checked before, marks this one and makes it the one the next click
		// clears.
		if (mPre != null && mPre != mButtons[index]) {
			mbooleans[(Integer) mPre.getTag()] = false;
			setBgDrawable((Integer) mPre.getTag(), false, mPre);
		}
		mCheckedIndex = index;
		mbooleans[index] =true;
		setBgDrawable(index, true, mButtons[index]);
		mPre=mButtons[index];
	}
	
	private void setBgDrawable(int index,boolean state,Button btn){
		int size = mbooleans.length;
		int rid= 0;
		// Only checking a button moves mCheckedIndex; clearing one leaves it.
		if (state)
			mCheckedIndex = index;
		// Index 0 is tested first, so a single button gets the left shape; with four buttons, 0 is
		// left, 3 is right, and 1 and 2 are middle.
		if(index==0){
			if(!state)
				rid = R.drawable.shape_seg_l_normal;
			else rid = R.drawable.shape_seg_l_checked;
		}else if(index==size-1){
			if(!state)
				rid = R.drawable.shape_seg_r_normal;
			else rid = R.drawable.shape_seg_r_checked;
		}else {
			if(!state)
				rid = R.drawable.shape_seg_m_normal;
			else rid = R.drawable. shape_seg_m_checked;
		}
		btn.setBackgroundResource(rid);
	}
}
