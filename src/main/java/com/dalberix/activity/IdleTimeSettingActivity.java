/*
 * Shows two wheels for hour (0–23) and minute (0–59), preset from the "timehour" and "timemins"
 * extras, and returns the chosen pair in the same extras with RESULT_OK when the right button is
 * pressed.
 */
package com.dalberix.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dalberix.digicaremobile.R;
import com.dalberix.timewheel.NumericWheelAdapter;
import com.dalberix.timewheel.WheelView;

public class IdleTimeSettingActivity extends BasePopBottomActivity {
	/** 小时 */
	private WheelView mTimeHour;
	/** 分钟 */
	private WheelView mTimeMins;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.idletimesetting_layout);
        initTitleBar();
    	// Default to 8 and 18 when the extras are absent; IdleAlertActivity always supplies both.
    	int hour=getIntent().getIntExtra("timehour", 8);
    	int mins=getIntent().getIntExtra("timemins", 18);
        mTimeHour=(WheelView)findViewById(R.id.hour);
        mTimeHour.setViewAdapter(new NumericWheelAdapter(this, 0, 23, "%02d"));
        // Item index equals value because the adapter starts at 0; for example, hour 8 selects
        // index 8, shown as "08".
        mTimeHour.setCurrentItem(hour);
        
        mTimeMins=(WheelView)findViewById(R.id.mins);
        mTimeMins.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
        mTimeMins.setCurrentItem(mins);
    }

    @Override
    protected void onRightBtnClick() {
    	Intent intent=new Intent();
    	// Reading the index back gives the value directly, for the same reason.
    	int hour=mTimeHour.getCurrentItem();
    	int mins=mTimeMins.getCurrentItem();
    	intent.putExtra("timehour", hour);
    	intent.putExtra("timemins", mins);
    	setResult(RESULT_OK,intent);
    }
    @Override
    protected int getTextResourceId() {
    	return R.string.lable_timesettingpoptitle;
    }
    
}
