/*
 * Shows a bottom pop-up for entering height in feet and inches, and returns the choice. Two
 * numeric wheels hold the values, feet 1 to 10 and inches 1 to 11. Beside them, two single-item
 * wheels only show the "Ft" and "in" labels. The incoming "ftvalue" and "invalue" extras are used
 * directly as wheel indexes. onRightBtnClick returns each index plus one, which is the number
 * shown.
 */
package com.dalberix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;
import com.dalberix.timewheel.ArrayWheelAdapter;
import com.dalberix.timewheel.NumericWheelAdapter;
import com.dalberix.timewheel.WheelView;

public class PopFtInActivity extends BasePopBottomActivity {
	
	private WheelView mFt_wheel;
	private WheelView mFtValue_wheel;
	private WheelView mIn_wheel;
	private WheelView mInValue_wheel;
	/**
	 * Starting item index for the feet wheel, read from the intent; 0 selects 1 ft.
	 */
	private int mFtvalue;
	/**
	 * Starting item index for the inch wheel; 0 selects 1 in.
	 */
	private int mInvalue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_pop_ftin_layout);
		initTitleBar();
		
		mFt_wheel = (WheelView)findViewById(R.id.ft);
		
		mFtvalue = getIntent().getIntExtra("ftvalue", 0);
		mInvalue = getIntent().getIntExtra("invalue", 0);
		
		mFtValue_wheel = (WheelView) findViewById(R.id.ft_value);
		mInValue_wheel = (WheelView) findViewById(R.id.in_value);
		mIn_wheel = (WheelView) findViewById(R.id.in);
		
		// Values start at 1, so the item index is the value minus one; the last argument
		// highlights index 5, which is 6 ft.
		mFtValue_wheel.setViewAdapter(new FtinValueNumericAdapter(getApplicationContext(), 1, 10, 5));
		mFtValue_wheel.setCurrentItem(mFtvalue);
		
		// Highlights index 0, the 1-inch item.
		mInValue_wheel.setViewAdapter(new FtinValueNumericAdapter(getApplicationContext(), 1, 11, 0));
		mInValue_wheel.setCurrentItem(mInvalue);
		
		// Label wheels with one item each; index 0 is that item, so it always matches the
		// highlighted index.
		mFt_wheel.setViewAdapter(new FtinNumericAdapter(getApplicationContext(), new String[] {"Ft"},0));
		mIn_wheel.setViewAdapter(new FtinNumericAdapter(getApplicationContext(), new String[]{"in"},0));
		

	}


	@Override
	protected void onRightBtnClick() {
		 Intent intent = new Intent();
		 int ftvalue = mFtValue_wheel.getCurrentItem();
		 int invalue = mInValue_wheel.getCurrentItem();
		 // Adding one turns the index into the displayed number: index 4 on the feet wheel and
		 // index 10 on the inch wheel return 5 ft and 11 in.
		 intent.putExtra("ftvalue", ftvalue += 1);
		 intent.putExtra("invalue", invalue += 1);
		 setResult(RESULT_OK, intent);
		 finish();
	}
	 /**
     * Adapter for string based wheel. Highlights the current value.
     */
	private class FtinNumericAdapter extends ArrayWheelAdapter<String> {
        /**
         * Index last passed to getItem, compared with currentValue in configureTextView.
         */
        int currentItem;
        /**
         * Item index drawn in blue.
         */
        int currentValue;

        /**
         * Constructor
         */
		public FtinNumericAdapter(Context context, String[] items, int current) {
            super(context, items);
            currentValue = current;
            setTextSize(16);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            // Only the chosen index turns blue, while every item gets bold type.
            if (currentItem == currentValue) {
            	view.setTextColor(0xFF0000F0);
            }
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Recorded before the base class builds the view, so that styling of this item can see
            // its index.
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
		
	}
	
	private class FtinValueNumericAdapter extends NumericWheelAdapter {
        /**
         * Same index tracking as the label adapter, used for the numeric value wheels.
         */
        int currentItem;
        int currentValue;

        /**
         * Constructor
         */
        public FtinValueNumericAdapter(Context context, int minValue, int maxValue, int current) {
            super(context, minValue, maxValue);
            currentValue = current;
            setTextSize(16);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            if (currentItem == currentValue) {
                view.setTextColor(0xFF0000F0);
            }
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    }

	@Override
	protected int getTextResourceId() {
		
		return R.string.lable_height;
	}

}
