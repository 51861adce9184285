/*
 * Shows a bottom pop-up for entering weight in stones and pounds, and returns the wheel positions.
 * Stones run 0 to 31 and pounds 0 to 13. Each of these wheels is placed on the "stvalue" or
 * "lbintvalue" extra and returned under the same key. A decimal-pound wheel is set up from
 * "lbfloat" and hidden, yet its position is still returned. Two single-item wheels show the "St"
 * and "lb" labels.
 */
package com.dalberix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalberix.digicaremobile.R;
import com.dalberix.timewheel.AbstractWheelTextAdapter;
import com.dalberix.timewheel.NumericWheelAdapter;
import com.dalberix.timewheel.WheelView;

public class PopWeightStLbActivity extends BasePopBottomActivity {
	
	private WheelView mWheel_stValue;
	private WheelView mWheel_stunit;
	private WheelView mWheel_lbValue;
	private WheelView mWheel_lbunit;
	private WheelView mWheel_lbFloatValue;
	private int mStValue;
	private int mLbValue;
	/**
	 * Tenth-of-a-pound index, 0 to 9, for the hidden wheel.
	 */
	private int mLbFloatValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_pop_stlb_layout);
		initTitleBar();
		
		mStValue = getIntent().getIntExtra("stvalue", 0);
		mLbValue = getIntent().getIntExtra("lbintvalue", 0);
		mLbFloatValue = getIntent().getIntExtra("lbfloat", 0);
		
		mWheel_stValue = (WheelView)findViewById(R.id.st_value);
		mWheel_stunit = (WheelView)findViewById(R.id.st_unit);
		
		mWheel_lbValue = (WheelView)findViewById(R.id.lb_int_value);
		mWheel_lbunit = (WheelView)findViewById(R.id.lb_unit);
		mWheel_lbFloatValue = (WheelView)findViewById(R.id.lb_float_value);
		
		mWheel_stunit.setViewAdapter(new TextUnitAdapter(getApplicationContext(), "St"));
		mWheel_lbunit.setViewAdapter(new TextUnitAdapter(getApplicationContext(), "lb"));
		
		// Both ranges start at 0, so a returned index is the number shown: index 13 is 13 lb.
		mWheel_stValue.setViewAdapter(new NumericWheelAdapter(PopWeightStLbActivity.this, 0, 31, "%02d"));
		mWheel_stValue.setCurrentItem(mStValue);
		mWheel_lbValue.setViewAdapter(new NumericWheelAdapter(PopWeightStLbActivity.this, 0, 13, "%02d"));
		mWheel_lbValue.setCurrentItem(mLbValue);
		
		mWheel_lbFloatValue.setViewAdapter(new TextFloatAdapter(getApplicationContext()));
		mWheel_lbFloatValue.setCurrentItem(mLbFloatValue);
		// Hidden after being placed, so the value returned for "lbfloat" is the one passed in.
		mWheel_lbFloatValue.setVisibility(View.GONE);
		
	}

	@Override
	protected void onRightBtnClick() {
		Intent intent = new Intent();
		intent.putExtra("stvalue", mWheel_stValue.getCurrentItem());
		intent.putExtra("lbintvalue", mWheel_lbValue.getCurrentItem());
		intent.putExtra("lbfloat", mWheel_lbFloatValue.getCurrentItem());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected int getTextResourceId() {
		
		return R.string.lable_weight;
	}

	class TextFloatAdapter extends AbstractWheelTextAdapter {

		/**
		 * Index i stands for i tenths: index 3 shows ".3".
		 */
		String [] floatString = {"0", ".1", ".2", ".3", ".4", ".5", ".6", ".7", ".8", ".9"};
		protected TextFloatAdapter(Context context) {
			super(context);
		}
		@Override
		public int getItemsCount() {
			
			return floatString.length;
		}

		@Override
		protected CharSequence getItemText(int index) {

			return floatString[index];
		}
		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {

			
			return super.getItem(index, convertView, parent);
		}
	}
	
	
	class TextUnitAdapter extends AbstractWheelTextAdapter {


		/**
		 * Text shown as the wheel's only item.
		 */
		private String   mUnit;
		protected TextUnitAdapter(Context context, String unit) {
			super(context);
			mUnit = unit;
		}
		@Override
		public int getItemsCount() {
			
			// A fixed count of one, so the wheel holds just the label and its index is 0.
			return 1;
		}

		@Override
		protected CharSequence getItemText(int index) {

			return mUnit;
		}
	}
}
