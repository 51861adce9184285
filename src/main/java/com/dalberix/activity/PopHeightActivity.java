/*
 * Shows a bottom pop-up for picking height in centimetres and returns it. A numeric wheel from 0
 * to 200 is placed on the incoming "height" extra, or on 100 when that extra is absent. A one-item
 * wheel beside it shows the centimetre label.
 */
package com.dalberix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalberix.digicaremobile.R;
import com.dalberix.timewheel.AbstractWheelTextAdapter;
import com.dalberix.timewheel.NumericWheelAdapter;
import com.dalberix.timewheel.WheelView;
import com.dalberix.util.DebugInfo;

public class PopHeightActivity extends BasePopBottomActivity{
	
	private WheelView mWheel_height;
	private WheelView mHeight_unit;
	private int mIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_pop_height_layout);
		initTitleBar();

		mIndex = getIntent().getIntExtra("height", 100);
		DebugInfo.PrintMessage("TAG", " height mIndex->" + mIndex);
		mWheel_height = (WheelView)findViewById(R.id.height_wheel);
		// The range starts at 0, so the item index equals the number shown; "%02d" pads single
		// digits, as in 05.
		mWheel_height.setViewAdapter(new NumericWheelAdapter(PopHeightActivity.this, 0, 200, "%02d"));
		mWheel_height.setCurrentItem(mIndex);
		
		mHeight_unit = (WheelView)findViewById(R.id.unit_wheel);
		mHeight_unit.setViewAdapter(new TextUnitAdapter(getApplicationContext()));
		
	}
	@Override
	protected void onRightBtnClick() {
		Intent i = new Intent();
		// Returned under "mheight", a different key from the one read in onCreate; the index is
		// the height itself.
		i.putExtra("mheight", mWheel_height.getCurrentItem());
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	protected int getTextResourceId() {
		
		return R.string.lable_height;
	}
	
	
	class TextUnitAdapter extends AbstractWheelTextAdapter {

		/**
		 * One entry, so getItemsCount reports 1 and index 0 is its only valid index.
		 */
		String [] unitString = {PopHeightActivity.this.getResources().getString(R.string.lable_cm)};
		protected TextUnitAdapter(Context context) {
			super(context);
		}
		@Override
		public int getItemsCount() {
			
			return unitString.length;
		}

		@Override
		protected CharSequence getItemText(int index) {

			return unitString[index];
		}
	}

}
