package com.dalberix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;

/**
 * Provides a template for one-button mode screens. onCreate inflates a shared layout, then
 * initView fills the title bar, button text, tip, sketch image and background from the abstract
 * resource-id getters. It then builds a receiver and a filter, lets the subclass add actions
 * through registerAction, and registers the receiver. Each received broadcast goes to
 * handleAction, and a button click goes to onSendCmd.
 */
abstract class BaseModeActivity extends BaseTitleBarActivity {

	protected Button mBtn_Send;
	private ImageView mSketch_Image;
	private TextView mTV_tip;
	protected CommandState mReceiver;
	protected IntentFilter mActions;
	private View mRootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stopwatch);
		initView();
		mReceiver = new CommandState();
		mActions = new IntentFilter();
		// registerAction must run before registerReceiver so the filter holds the subclass's
		// actions when it is registered.
		registerAction();
		registerReceiver(mReceiver, mActions);
	}

	public void initView() {
		initTitlebar();
		mBtn_Send = (Button) findViewById(R.id.btn_stopwatch);
		// getBtnTextId is called during the base onCreate, so a subclass can still replace this
		// text later in its own onCreate.
		mBtn_Send.setText(getResources().getString(getBtnTextId()));
		mSketch_Image = (ImageView) findViewById(R.id.sketch_image);
		mBtn_Send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSendCmd();
			}
		});
		mTV_tip = (TextView) findViewById(R.id.tv_tip);
		mTV_tip.setTextColor(getStringColor());
		mTV_tip.setText(getResources().getString(getTipId()));
		mSketch_Image.setImageResource(getSketchImageId());
		mRootView = (View) findViewById(R.id.rootview);
		mRootView.setBackgroundResource(getBackgroundId());
	}

	/**
	 * The tip text is white by default; subclasses override this to change it.
	 */
	protected int getStringColor() {
		return Color.rgb(255, 255, 255);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	protected abstract int getBtnTextId();

	protected abstract int getTipId();

	protected abstract int getBackgroundId();

	protected abstract void onSendCmd();

	/**
	 * Forwards every broadcast matching mActions to handleAction, along with its action string.
	 */
	class CommandState extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			handleAction(action, intent);
		}
	}

	protected abstract void registerAction();

	protected abstract void handleAction(String action, Intent intent);

	protected abstract int getSketchImageId();
}
