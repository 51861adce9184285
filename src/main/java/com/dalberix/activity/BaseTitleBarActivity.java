package com.dalberix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;

/**
 * Adds title-bar wiring to BaseActivity. Subclasses call initTitlebar after setContentView. It
 * finds the bar views, sets the title from getTitleTextId, and routes the left button to
 * onLeftBack, which defaults to onBackPressed and can be overridden. setRightView and
 * setRightViewClick fill and wire the right-hand container.
 */
public abstract class BaseTitleBarActivity extends BaseActivity {
	protected RelativeLayout mTitleLayout;
	protected TextView mTitleView;
	protected View mBtn_Left;
	protected RelativeLayout mRight_container;
	
	public static final String ACTION_SYNC_DAT_VELOCITYTRACKER_LEFT = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_LEFT";
	public static final String ACTION_SYNC_DAT_VELOCITYTRACKER_RIGHT = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_VELOCITYTRACKER_RIGHT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void initTitlebar() {
		mBtn_Left = findViewById(R.id.btn_left);
		mTitleLayout = (RelativeLayout) findViewById(R.id.titleview);
		mRight_container = (RelativeLayout) findViewById(R.id.title_right_layout);
		mTitleView = (TextView) findViewById(R.id.tv_title);
		mBtn_Left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onLeftBack();
			}
		});
		mTitleView.setText(getTitleTextId());
	}

	protected void setRightView(View view) {
		// The added view is centred in the right container with a 10-pixel right margin.
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.setMargins(0, 0, 10, 0);
		view.setLayoutParams(layout);
		// Index 0 puts the view first among the container's children, ahead of any added earlier.
		mRight_container.addView(view, 0);
	}

	protected void setRightViewClick(android.view.View.OnClickListener click) {
		mRight_container.setOnClickListener(click);
	}

	public void onLeftBack() {
		onBackPressed();
	}

	protected abstract int getTitleTextId();
}
