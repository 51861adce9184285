/*
 * Reminder settings screen with name, repeat, time and preparation rows. Each row opens its own
 * picker activity through startActivityForResult, using a request code that identifies the row.
 * onActivityResult reads the request code of results returned with RESULT_OK.
 */
package com.dalberix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;

public class RemindersActivity extends BaseTitleBarActivity {
	/**
	 * Each code tags the row that started a picker, so onActivityResult can tell which picker
	 * returned.
	 */
	private static final int RECODE_REPEAT = 1;
	private static final int RECODE_TIME = 2;
	private static final int RECODE_PREPARE = 3;
	private static final int RECODE_REMINDER_ITEM = 4;
	private TextView mRemindername;
	private TextView mtime_value;
	private TextView mRepeat_value;
	private TextView mPrepare_value;
	private View mRepeat;
	private View mTime;
	private View mPrepare;
	private View mName_Layout;
	private boolean repeats[] = new boolean[7];
	private int mReminderTime = 0;
	private int mReminderPrepare = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminders);
		initTitlebar();

		mRepeat = findViewById(R.id.reminder_repeat);
		mTime = findViewById(R.id.reminder_time);
		mPrepare = findViewById(R.id.reminder_prepare);
		mName_Layout = findViewById(R.id.rename_layout);
		mRemindername = (TextView) findViewById(R.id.reminder_name);
		// All four rows share the same Itemclick logic, which dispatches on the clicked view's id.
		mRepeat.setOnClickListener(new Itemclick());
		mTime.setOnClickListener(new Itemclick());
		mPrepare.setOnClickListener(new Itemclick());
		mName_Layout.setOnClickListener(new Itemclick());
		mRepeat_value = (TextView) findViewById(R.id.reminder_repeat_value);
		mtime_value = (TextView) findViewById(R.id.reminder_time_value);
		mPrepare_value = (TextView) findViewById(R.id.reminder_prepare_time);
	}

	@Override
	protected int getTitleTextId() {
		return R.string.title_reminder;
	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
		// Only RESULT_OK results are examined. A cancelled picker goes straight to super.
		if (resultcode == RESULT_OK) {
			switch (requestcode) {

			case RECODE_PREPARE:
				break;
			case RECODE_REMINDER_ITEM:

				break;
			}
		}
		super.onActivityResult(requestcode, resultcode, intent);
	}

	private class Itemclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.rename_layout:
				// mContext is used as the intent's source context for setClass; it is not assigned
				// in this class.
				intent.setClass(mContext, ReminderItemName.class);
				startActivityForResult(intent, RECODE_REMINDER_ITEM);
				break;
			case R.id.reminder_repeat:
				intent.setClass(mContext, IdleTimemarginSet.class);
				startActivityForResult(intent, RECODE_REPEAT);
				break;
			case R.id.reminder_time:
				intent.setClass(mContext, IdleTimeSettingActivity.class);
				startActivityForResult(intent, RECODE_TIME);
				break;
			// The time and preparation rows open the same activity. Only the request code tells
			// their results apart.
			case R.id.reminder_prepare:
				intent.setClass(mContext, IdleTimeSettingActivity.class);
				startActivityForResult(intent, RECODE_PREPARE);
				break;
			}
		}
	}

}
