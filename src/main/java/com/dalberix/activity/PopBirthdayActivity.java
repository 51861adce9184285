/*
 * Shows a bottom pop-up with year, month and day wheels for picking a birthday, and returns the
 * choice as a timestamp. onCreate reads the incoming "timestamp" extra and places each wheel on
 * that date. It attaches one listener to the year and month wheels so that updateDays resizes the
 * day wheel whenever either changes. Year items are offsets from 80 years before the current year,
 * month items are zero-based like Calendar.MONTH, and day items are the day minus one.
 * onRightBtnClick turns the three indexes back into a midnight date by the same rules.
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
import com.dalberix.timewheel.OnWheelChangedListener;
import com.dalberix.timewheel.WheelView;
import com.dalberix.util.DebugInfo;

import java.util.Calendar;

public class PopBirthdayActivity extends BasePopBottomActivity {
	
	private WheelView year;
    private WheelView month;
    private WheelView day;
    /**
     * Day of month from the incoming birthday, kept so that every day adapter rebuilt by
     * updateDays highlights the same day.
     */
    private int daysPre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_pop_birthday_layout);
        initTitleBar();

        // set current time
        Calendar calendar = Calendar.getInstance();
        
      //init->set current year/month/day
        year = (WheelView) findViewById(R.id.year);
        month = (WheelView) findViewById(R.id.month);
        day = (WheelView) findViewById(R.id.day);
        // Shared by the year and month wheels; the day wheel gets no listener because its own
        // scrolling never changes the length of the month.
        OnWheelChangedListener listener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays(year, month, day);
            }
        };

        int curYear = calendar.get(Calendar.YEAR);
        
        long birthday = getIntent().getLongExtra("timestamp", 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(birthday);
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        daysPre = d;
        // The year wheel runs from miny to curYear inclusive, so its index is the year minus miny:
        // a birthday 30 years before the current year lands on index 50.
        int miny = curYear - 80;
        DebugInfo.PrintMessage("TAG", "y="+y+"m="+m+"d="+d+"ymdlong="+cal.getTimeInMillis());
        // The last argument is the index to highlight, the same index the wheel is then placed on.
        year.setViewAdapter(new DateNumericAdapter(this, miny, curYear, y - miny));
        year.setCurrentItem(y - miny);
        year.addChangingListener(listener);

        // Twelve labels in Calendar.MONTH order, so item index m matches the zero-based month read
        // from cal.
        String months[] = new String[] {getResources().getString(R.string.lable_January), getResources().getString(R.string.lable_February),
        		getResources().getString(R.string.lable_March), getResources().getString(R.string.lable_April),
        		getResources().getString(R.string.lable_May), getResources().getString(R.string.lable_June),getResources().getString(R.string.lable_July), 
        		getResources().getString(R.string.lable_August), getResources().getString(R.string.lable_September), 
        		getResources().getString(R.string.lable_October), getResources().getString(R.string.lable_November),getResources().getString(R.string.lable_December)};
        month.setViewAdapter(new DateArrayAdapter(this, months, m));
        month.setCurrentItem(m);
        month.addChangingListener(listener);
        
        // The birthday's own month sets the days, so that a 31st is kept.
        int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        day.setViewAdapter(new DateNumericAdapter(this, 1, maxDays, d-1));
        day.setCurrentItem(d-1);
        // Runs once here so the day wheel is rebuilt and clamped by the same path the listener
        // uses later.
        updateDays(year, month, day);

	}

	 /**
     * Updates day wheel. Sets max days according to selected month and year
     */
    void updateDays(WheelView year, WheelView month, WheelView day) {
        // Rebuilds the date the wheels show and sizes the day wheel to it; the year is recomputed
        // from the current year as in onCreate, so index 0 maps to 80 years back.
        Calendar calendar = Calendar.getInstance();
        // the year wheel starts 80 years before the current year
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 80 + year.getCurrentItem());
        // The day is set to 1 before the month so the lenient calendar cannot roll over: on a
        // 31st, choosing April with the day left at 31 would resolve to May 1 and report 31 days
        // instead of 30.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month.getCurrentItem());

        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        day.setViewAdapter(new DateNumericAdapter(this, 1, maxDays, daysPre-1));
        // Keeps the chosen day when it still fits and otherwise clamps it to the last day: index
        // 30 (the 31st) moved to a 30-day month gives curDay 30, which is index 29.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay-1, true);
    }

	@Override
	protected void onRightBtnClick() {

        Intent intent = new Intent();
        // Raw wheel indexes; the month index is already the zero-based Calendar month, and the day
        // index is shifted up by one to get the day.
        int y = year.getCurrentItem();
        int m = month.getCurrentItem();
        int d = day.getCurrentItem() + 1;
        Calendar cal = Calendar.getInstance();
        // Same year mapping as updateDays: with the current year Y, index 50 gives Y - 30.
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)-80+y);
		cal.set(Calendar.MONTH, m);
		cal.set(Calendar.DAY_OF_MONTH, d);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND, 0);
        // Returned under the same key the caller passed in, as epoch milliseconds.
        intent.putExtra("timestamp", cal.getTimeInMillis());

        DebugInfo.PrintMessage("TAG", "long birthday="+cal.getTimeInMillis()+" m = "+m);
 		
		setResult(RESULT_OK, intent);
		finish();
	}


	/**
     * Adapter for numeric wheels. Highlights the current value.
     */
    private class DateNumericAdapter extends NumericWheelAdapter {
        /**
         * Index last passed to getItem, compared with currentValue when the item view is styled.
         */
        int currentItem;
        /**
         * Item index drawn in blue, fixed when the adapter is built.
         */
        int currentValue;

        /**
         * Constructor
         */
        public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
            super(context, minValue, maxValue);
            currentValue = current;
            setTextSize(16);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            // Only the highlighted index turns blue; other items keep the colour set by the base
            // class.
            if (currentItem == currentValue) {
                view.setTextColor(0xFF0000F0);
            }
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Recorded before delegating, so that styling of this item can compare its index with
            // currentValue.
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    }

    /**
     * Adapter for string based wheel. Highlights the current value.
     */
    private class DateArrayAdapter extends ArrayWheelAdapter<String> {
        /**
         * Tracks the drawn index the same way as the numeric adapter, for the month labels.
         */
        int currentItem;
        int currentValue;

        /**
         * Constructor
         */
        public DateArrayAdapter(Context context, String[] items, int current) {
            super(context, items);
            currentValue = current;
            setTextSize(16);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            if (currentItem == currentValue) {
            	view.setTextColor(0xFF0000F0);
            }
            // Month labels use sans-serif, while the numeric wheels use bold.
            view.setTypeface(Typeface.SANS_SERIF);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    }
    
	@Override
	protected int getTextResourceId() {
		
		return R.string.lable_birthday;
	}
}
