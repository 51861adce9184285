/*
 * Shows the private settings screen under a title bar. A save icon is added as the title bar's
 * right-hand view, and its click listener calls onSubmit.
 */
package com.dalberix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalberix.digicaremobile.R;

public class PrivateSettingActivity extends BaseTitleBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_seting);
		initTitlebar();

		// The icon is built in code with the activity's context rather than taken from the layout.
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
		
		return R.string.title_private;
	}

	private void onSubmit() {
		
	}
}
