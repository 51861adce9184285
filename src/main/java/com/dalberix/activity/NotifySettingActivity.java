/*
 * Shows the notification settings layout under a title bar titled title_notify, with a save icon
 * as the bar's right view whose tap calls onSubmit.
 */
package com.dalberix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalberix.digicaremobile.R;

public class NotifySettingActivity extends BaseTitleBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifyseting);
		initTitlebar();

		// The save icon is the title bar's right view; its click runs onSubmit.
		ImageView save = new ImageView(mContext);
		save.setClickable(true);
		save.setImageResource(R.drawable.save);
		setRightViewClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
		setRightView(save);
	}

	@Override
	protected int getTitleTextId() {
		return R.string.title_notify;
	}

	private void onSubmit() {

	}
}
