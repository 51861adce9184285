package com.dalberix.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;

/**
 * Gives pop-up activities a title bar. Subclasses call initTitleBar after their layout holds
 * btn_left, tv_title and btn_right. The right button runs onRightBtnClick and then goes back,
 * while the left button only goes back.
 */
public abstract class BasePopBottomActivity extends Activity {
	protected TextView mTitleView;
	protected View mBtn_ok;
	protected View mBtn_cancel;

	protected void initTitleBar() {
		mBtn_cancel = findViewById(R.id.btn_left);
		mTitleView = (TextView) findViewById(R.id.tv_title);
		mBtn_ok = findViewById(R.id.btn_right);
		mBtn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRightBtnClick();
				onBackPressed();
			}
		});
		mBtn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTitleView.setText(getTextResourceId());
	}

	protected abstract int getTextResourceId();
	protected abstract void onRightBtnClick();
	

}
