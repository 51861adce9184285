/*
 * Lets the user switch the device's raise-hand light feature on or off over Bluetooth LE, keeping
 * the last confirmed state in preferences. The send button shows a progress dialog and connects to
 * the stored device address. Once connected, it sends the opposite of the stored state. The
 * preference and button label change only when the device's confirming broadcast reaches
 * handleAction.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalberix.ble.BleManager;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;

/**
 * 抬手亮灯设置
 * 
 */

public class RaiseHandligntOnActivity extends BaseModeActivity {
	/**
	 * Preference key read with default true, so with nothing stored the feature counts as on and
	 * the button offers to close it.
	 */
	public static final String KEY_TOGGLE_LIGHT_AUTO = "lightonauto_toggle";

	/**
	 * Created lazily on the first ShowProgressDialog call and reused afterwards.
	 */
	protected ProgressDialog progress = null;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		Boolean flag = PreferencesUtils.getBooleandDefaultTrue(mContext,
				KEY_TOGGLE_LIGHT_AUTO);

		// The label names the next action, so a stored true shows the close label.
		if (flag) {
			mBtn_Send.setText(getString(R.string.lable_closelingtonauto));
		} else {
			mBtn_Send.setText(getString(R.string.lable_openlingtonauto));
		}
		mTitleLayout.setBackgroundColor(Color.rgb(69, 130, 183));
		ImageView sketch = (ImageView) findViewById(R.id.sketch_image);
		sketch.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onSendCmd() {

		ShowProgressDialog(getString(R.string.lable_save),getString(R.string.lable_save_set));

		String addr = mApp.getBleManager().getBlueAddr();
		// Connection is asynchronous, so the flag is read inside the callback; a stored true sends
		// lightAuto(false).
		mApp.getBleManager().connectBtDevice(addr,
				new BleManager.OnConnectedCallBack() {
					@Override
					public void onConnectedCallback() {
						// Toggle: send the opposite of the currently stored state
						Boolean flag = PreferencesUtils.getBooleandDefaultTrue(
								mContext, KEY_TOGGLE_LIGHT_AUTO);
						mApp.getBleManager().lightAuto(!flag);
					}
				});
		
	}

	@Override
	protected int getTipId() {
		return R.string.raisehandlighton_tip;
	}

	@Override
	protected int getBtnTextId() {
		return R.string.raisehandlighton_open;
	}

	@Override
	protected int getBackgroundId() {
		return R.drawable.raisehandback;
	}

	@Override
	protected int getSketchImageId() {
		return R.drawable.raisehand;
	}

	@Override
	protected void handleAction(String action, Intent intent) {
		// Any registered broadcast, including device-not-found, ends the pending command and its
		// dialog.
		dismissProgressDialog();
		mApp.getBleManager().onCmdSendComplete();
		if (action.equals("com.dalberix.broadcast.action.lightauto_open")) {
			dismissProgressDialog();
			// State is saved only on the device's confirmation, so a send that gets no reply
			// leaves preference and label unchanged.
			PreferencesUtils.putBoolean(mContext, KEY_TOGGLE_LIGHT_AUTO, true);
			mBtn_Send.setText(getString(R.string.lable_closelingtonauto));
		} else if (action
				.equals("com.dalberix.broadcast.action.lightauto_close")) {
			PreferencesUtils.putBoolean(mContext, KEY_TOGGLE_LIGHT_AUTO, false);
			mBtn_Send.setText(getString(R.string.lable_openlingtonauto));
		}else if(action
				.equalsIgnoreCase("com.dalberix.ble.broadcast.action.action_device_notfound")){
			T.showShort(mContext, R.string.lable_device_notfound);
		}
	}

	@Override
	protected void registerAction() {
		// Each action added here has a matching branch in handleAction.
		mActions.addAction("com.dalberix.broadcast.action.lightauto_open");
		mActions.addAction("com.dalberix.broadcast.action.lightauto_close");
		mActions.addAction("com.dalberix.ble.broadcast.action.action_device_notfound");
	}

	@Override
	protected int getTitleTextId() {
		return R.string.lable_activity_raishand_lighton;
	}
	
	protected void ShowProgressDialog(String title,String text) {
		// Reusing one dialog keeps repeated sends from creating new dialogs.
		if (progress == null)
			progress = new ProgressDialog(this);
		progress.setTitle(title);
		progress.setMessage(text);
		progress.show();
	}

	protected void dismissProgressDialog() {
		if (progress != null)
			progress.dismiss();
	}
}
