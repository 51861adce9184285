/*
 * Shows a bottom pop-up for picking a body weight as a whole number and a tenth, and returns the
 * wheel positions. The "unit" extra chooses the layout. A value of 1 gives a 0 to 500 wheel with
 * the decimal wheel hidden; any other value gives 0 to 200 with the decimal wheel shown. The
 * "index" and "findex" extras place the wheels, and the unit wheel only displays the label for the
 * chosen unit.
 */
package com.dalberix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalberix.digicaremobile.R;
import com.dalberix.model.UserProfile;
import com.dalberix.timewheel.AbstractWheelTextAdapter;
import com.dalberix.timewheel.NumericWheelAdapter;
import com.dalberix.timewheel.WheelView;

public class PopWeightActivity extends BasePopBottomActivity {
	
	private WheelView mWheel_Weight;
	private WheelView mWheel_Float;
	private WheelView mWheel_Unit;
	/**
	 * Whole-weight index, 60 when the caller sends none; because the range starts at 0, it is the
	 * weight itself.
	 */
	private int mIndex;
	/**
	 * Tenths index, 0 to 9, on the decimal wheel.
	 */
	private int mFloatIndex;
	private final static int DEFAULT_INDEX = 60;
	/**
	 * Unit code from the intent; it must be read before TextUnitAdapter is created, since that
	 * adapter takes its label from this field at construction.
	 */
	private int mWunit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_pop_weight_layout);
		initTitleBar();
		mWunit = getIntent().getIntExtra("unit", 0);
		mIndex = getIntent().getIntExtra("index", DEFAULT_INDEX);
		mFloatIndex = getIntent().getIntExtra("findex", 0);
		
		mWheel_Weight = (WheelView)findViewById(R.id.weight_wheel);
		if(mWunit == 1){
			mWheel_Weight.setViewAdapter(new NumericWheelAdapter(PopWeightActivity.this, 0, 500, "%02d"));			
		}else{
			mWheel_Weight.setViewAdapter(new NumericWheelAdapter(PopWeightActivity.this, 0, 200, "%02d"));
		}
		mWheel_Weight.setCurrentItem(mIndex);
		
		mWheel_Float = (WheelView)findViewById(R.id.float_wheel);
		mWheel_Float.setViewAdapter(new TextFloatAdapter(getApplicationContext()));
		// Placed even when hidden, so its position is still returned.
		mWheel_Float.setCurrentItem(mFloatIndex);	
		if(mWunit == 1){
			mWheel_Float.setVisibility(View.GONE);
		}else{
			mWheel_Float.setVisibility(View.VISIBLE);
		}
		
		
		mWheel_Unit = (WheelView)findViewById(R.id.unit_wheel);
		mWheel_Unit.setViewAdapter(new TextUnitAdapter(getApplicationContext()));
	}
	@Override
	protected void onRightBtnClick() {
		Intent intent = new Intent();
		intent.putExtra("mweight", mWheel_Weight.getCurrentItem());
		// Sent even when the decimal wheel is hidden; it then carries the findex the wheel was
		// placed on.
		intent.putExtra("mfloat", mWheel_Float.getCurrentItem());
		// The unit wheel has a single item, so this is 0.
		intent.putExtra("munit", mWheel_Unit.getCurrentItem());
		setResult(RESULT_OK, intent);
		finish();
		
	}
	@Override
	protected int getTextResourceId() {
		
		return R.string.lable_weight;
	}
	
	class TextFloatAdapter extends AbstractWheelTextAdapter {

		/**
		 * Index i stands for i tenths: index 5 shows ".5", and index 0 shows "0".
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
		 * The field initializer runs when the adapter is constructed and reads the outer mWunit,
		 * which onCreate has already set.
		 */
		String [] unitString = {UserProfile.getWeightUnitString(mWunit)};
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
