/*
 * Lets the user choose an hour, a minute and the repeat days. When the "code" extra is 2, it edits
 * an existing alert: the wheels and repeat boxes start from the passed "time" millis and "repeat"
 * value. Otherwise it adds a new one, with the wheels starting at the current time. The right
 * button returns the hour, minute and repeat selection with RESULT_OK.
 */
package com.dalberix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalberix.app.ContextUtils;
import com.dalberix.digicaremobile.R;
import com.dalberix.timewheel.NumericWheelAdapter;
import com.dalberix.timewheel.WheelView;
import com.dalberix.views.CheckBoxListHorizontal;

import java.util.Calendar;
import java.util.Date;

public class AlertSettingActivity extends BasePopBottomActivity {

	private WheelView hours;
	private WheelView mins;
	private int mCurrentCode = 0;
	private CheckBoxListHorizontal mAlertRepeat;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_alert_layout);
		initTitleBar();
		
		hours = (WheelView) findViewById(R.id.hour);
		// Both wheel ranges start at 0, so an item index equals its value. This lets
		// setCurrentItem take an hour directly and lets getCurrentItem be returned as the hour.
		hours.setViewAdapter(new NumericWheelAdapter(AlertSettingActivity.this, 0, 23, "%02d"));
		
		mCurrentCode = getIntent().getIntExtra("code", mCurrentCode);
		mins = (WheelView) findViewById(R.id.mins);
		mins.setViewAdapter(new NumericWheelAdapter(AlertSettingActivity.this, 0, 59, "%02d"));
		mins.setCyclic(true);
		
		mAlertRepeat = (CheckBoxListHorizontal) findViewById(R.id.alert_repeat);
		if (mCurrentCode == 2) {
			mTitleView.setText(getString(R.string.lable_smart_edit));
			// A missing "time" extra defaults to 0, which Calendar converts to an hour and minute
			// in the device's time zone.
			long time = getIntent().getLongExtra("time", 0);
			int repeat = getIntent().getIntExtra("repeat", 0);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(time));
			hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
			mins.setCurrentItem(calendar.get(Calendar.MINUTE));
			mAlertRepeat.setCheckboxList(ContextUtils.getRepeatBool(repeat));
		}else {
			mTitleView.setText(getString(R.string.lable_smart_add));
			Calendar c = Calendar.getInstance();
			int curHours = c.get(Calendar.HOUR_OF_DAY);
			int curMinutes = c.get(Calendar.MINUTE);
			hours.setCurrentItem(curHours);
			mins.setCurrentItem(curMinutes);
		}
		
	}
	@Override
	protected int getTextResourceId() {
		return R.string.lable_alert_edit;
	}
	@Override
	protected void onRightBtnClick() {
		Intent data = new Intent();
		// The returned indexes are the chosen values themselves, because of the 0-based ranges;
		// for example, minute index 5 is returned as min 5.
		data.putExtra("hour", hours.getCurrentItem());
		data.putExtra("min", mins.getCurrentItem());
		data.putExtra("repeat", mAlertRepeat.getSelectedState());
		setResult(RESULT_OK, data);
		Log.d("TAG", "hours-->"+hours.getCurrentItem()+"--mins-->"+mins.getCurrentItem());
	}
}
