/*
 * Horizontal row of seven equal-width buttons used as toggles for the days of the week. Each
 * button carries its index as a tag; a click flips the matching slot in mSelectState and swaps
 * that button between its normal and pressed background. Callers read the state with
 * getSelectedState and can push a whole state with setCheckboxList, which also repaints the
 * backgrounds. The two end buttons get corner shapes and the five inner ones a centre shape.
 */
package com.dalberix.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalberix.digicaremobile.R;
import com.dalberix.util.DebugInfo;

/**
 * 水平checkbox控件
 */

@SuppressLint("ResourceAsColor")
public class CheckBoxListHorizontal extends LinearLayout {

	/**
	 * Index i here, in mCheckList and in each button's tag always refers to the same button.
	 */
	private boolean[] mSelectState = new boolean[7];// 保存checkbox状态
	private Button[] mCheckList = new Button[mSelectState.length];// 保存checkbox对象

	public CheckBoxListHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A weight sum of 7, with width 0 and weight 1 per button, splits the row into seven equal
		// parts.
		setWeightSum(7f);

		for (int i = 0; i < mCheckList.length; i++) {
			String text = getCurrentBtnText(i);
			int rid = getDrawableNormal(i);
			mCheckList[i] = new Button(context);
			mCheckList[i].setText(text);
			mCheckList[i].setGravity(Gravity.CENTER);
			
			//设置内边距
			mCheckList[i].setPadding(5, 5, 5, 5);
			
			//设置背景色
			mCheckList[i].setBackgroundResource(rid);
			
			//设置文字大小
			mCheckList[i].setTextSize(16);
			
			//设置监听
			mCheckList[i].setOnClickListener(new OnButtonClick());
			// Boxed Integer tag that OnButtonClick reads back to find the slot to toggle.
			mCheckList[i].setTag(i);
			
			LayoutParams lParam = new LayoutParams(0,
					LayoutParams.WRAP_CONTENT);
			lParam.weight = 1;
			mCheckList[i].setLayoutParams(lParam);
			addView(mCheckList[i], i);

		}

	}

	/**
	 * 返回checkbox的状态
	 * 
	 * @return
	 */
	public boolean[] getSelectedState() {
		// Returns the array itself, not a copy, so later clicks show up in an array already handed
		// out.
		return mSelectState;
	}

	/**
	 * 根据位置获取按钮显示的星期文字
	 * 
	 * @return
	 */
	public String getCurrentBtnText(int i) {
		// In French the row starts with label_week_1; otherwise label_week_7 comes first and the
		// rest shift right by one, e.g. i=1 gives label_week_1 outside French but label_week_2 in
		// French.
		String national = getContext().getResources().getConfiguration().locale.getLanguage();//获取语言
		if(national != null && national.equals("fr")){
			if (i == 0)
				return getResources().getString(R.string.label_week_1);
			else if (i == 1)
				return getResources().getString(R.string.label_week_2);
			else if (i == 2)
				return getResources().getString(R.string.label_week_3);
			else if (i == 3)
				return getResources().getString(R.string.label_week_4);
			else if (i == 4)
				return getResources().getString(R.string.label_week_5);
			else if (i == 5)
				return getResources().getString(R.string.label_week_6);
			else if (i == 6)
				return getResources().getString(R.string.label_week_7);
		}else{
			if (i == 0)
				return getResources().getString(R.string.label_week_7);
			else if (i == 1)
				return getResources().getString(R.string.label_week_1);
			else if (i == 2)
				return getResources().getString(R.string.label_week_2);
			else if (i == 3)
				return getResources().getString(R.string.label_week_3);
			else if (i == 4)
				return getResources().getString(R.string.label_week_4);
			else if (i == 5)
				return getResources().getString(R.string.label_week_5);
			else if (i == 6)
				return getResources().getString(R.string.label_week_6);
		}
		// Reached only for an index outside 0 to 6.
		return "";
	}
	/**
	 * 根据位置获取未选中状态的背景
	 * @param position
	 * @return
	 */
	private int getDrawableNormal(int position){
		// Positions outside 0 to 6 leave rid at 0.
		int rid = 0;
		if (position == 6) {
			rid = R.drawable.shap_corners_right;
		} else if (position == 5 || position == 4 || position == 3
				|| position == 2 || position == 1) {
			rid = R.drawable.shape_center;
		} else if (position == 0) {
			rid = R.drawable.shap_corners_left;
		}
		return rid;
	}
	/**
	 * 根据位置获取选中状态的背景
	 * @param position
	 * @return
	 */
	private int getDrawablePressed(int position){
		int rid = 0;
		if (position == 6) {
			rid = R.drawable.shap_corners_right_pressed;
		} else if (position == 5 || position == 4 || position == 3
				|| position == 2 || position == 1) {
			rid = R.drawable.shape_center_pressed;
		} else if (position == 0) {
			rid = R.drawable.shap_corners_left_pressed;
		}
		return rid;
	}
	
	/**
	 * 设置checkbox的状态
	 * 
	 * @param status
	 */
	public void setCheckboxList(boolean[] status) {
		// Keeps the given array as the live state, so later clicks write into the caller's array;
		// its length sets how many buttons are repainted.
		mSelectState = status;
		for (int i = 0; i < status.length; i++) {
			if (status[i]) {
				mCheckList[i].setBackgroundResource(getDrawablePressed(i));
				
			}else{
				mCheckList[i].setBackgroundResource(getDrawableNormal(i));
			}
		}
	}
	
	private class OnButtonClick implements OnClickListener{

		@Override
		public void onClick(View v) {
			Integer in = (Integer)v.getTag();
			int index = in.intValue(); 
			// 更改状态
			mSelectState[index] = !mSelectState[index];
			DebugInfo.PrintMessage("TAG-->ischecked:" + mSelectState[index]);
			
			if (mSelectState[index]) {
				mCheckList[index].setBackgroundResource(getDrawablePressed(index));
			}else{
				mCheckList[index].setBackgroundResource(getDrawableNormal(index));
			}
		}

		
		
	}


	
}
