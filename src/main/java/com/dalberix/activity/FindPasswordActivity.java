/*
 * Sends the typed e-mail address to the server as user_mail in a POST and toasts the reply.
 * onClick checks the address first and stops with a toast when it is not a mail address. Otherwise
 * it queues the request, disables the button and shows a progress dialog. Both the result and the
 * error callback re-enable the button and close the dialog, so a second request can't start while
 * one is pending.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dalberix.app.ContextUtils;
import com.dalberix.common.DHttpRequest;
import com.dalberix.common.VolleyRequest;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.T;
import com.dalberix.util.ValidatorUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server to send a new password to the address entered, and shows its answer.
 */
public class FindPasswordActivity extends BaseTitleBarActivity implements View.OnClickListener {
	private EditText mEdit_Email;
	private Button mBtn_Find;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		initTitlebar();
		mEdit_Email = (EditText) findViewById(R.id.edit_email);
		mBtn_Find = (Button) findViewById(R.id.find_password);
		mBtn_Find.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String email = mEdit_Email.getEditableText().toString().trim();
		if (!ValidatorUtil.isMail(email)) {
			T.showShort(getApplicationContext(), getString(R.string.tip_email_error));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_mail", email);
		DHttpRequest dr = new DHttpRequest(this, Request.Method.POST, params,
				"https://api.wellness.example/user/findpassword", null) {
			@Override
			protected void onResult(int code, JSONObject json) {
				mBtn_Find.setEnabled(true);
				dismissProgressDialog();
				// A reply that haveErrorcode accepts but whose result field is missing or empty
				// shows the hint_findpasswd text instead.
				if (!haveErrorcode(code, json)) {
					String answer = json.optString("result");
					T.showShort(getApplicationContext(), answer.length() > 0 ? answer : getString(R.string.hint_findpasswd));
				}
			}

			@Override
			protected void onError(VolleyError error) {
				mBtn_Find.setEnabled(true);
				dismissProgressDialog();
				ContextUtils.httpErrorToast(FindPasswordActivity.this.mContext, error);
			}
		};
		VolleyRequest.getInstance(getApplicationContext()).addToRequestQueue(dr);
		// Disabling the button right after queueing blocks duplicate requests until one of the
		// callbacks re-enables it.
		mBtn_Find.setEnabled(false);
		progress = ProgressDialog.show(this, getString(R.string.title_findpasswd), getString(R.string.tip_wait));
	}

	/**
	 * progress is null until the first request is sent, hence the check.
	 */
	private void dismissProgressDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes a dialog still showing when the screen goes away while a request is pending.
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	protected int getTitleTextId() {
		return R.string.title_findpasswd;
	}
}
