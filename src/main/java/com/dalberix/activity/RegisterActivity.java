/*
 * Registers a new account. The screen checks the email, the password and its confirmation, and the
 * nickname on the device, then POSTs them through the shared Volley request queue. The intent
 * extras "usertype" and "userid" are read in onCreate. A nonzero usertype adds the sns_id and
 * sns_type parameters to the request. A response that carries a user_id is parsed into a full
 * UserProfile, which is inserted through the content resolver. A smaller profile with icon, id and
 * nickname becomes the app's current user, and SettingActivity opens. The Next button stays
 * disabled, and the progress dialog stays up, from sending until onResult or onError runs.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalberix.app.ContextUtils;
import com.dalberix.common.DHttpRequest;
import com.dalberix.common.VolleyRequest;
import com.dalberix.db.DbComm;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.UserProfile;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.T;
import com.dalberix.util.ValidatorUtil;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseTitleBarActivity {
	private Button mBtn_Next;
	private EditText mEdit_email;
	private EditText mEdit_passwd;
	private EditText mEdit_passwdconfirm;
	private EditText mEdit_NickName;

	/**
	 * Both come from the launching intent. A usertype of 0 means a plain email registration with
	 * no social account parameters.
	 */
	private String mUserid;
	private int mUserType;
	protected ProgressDialog progress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_mail);
		initTitlebar();
		initView();
		// Defaults to 0 when the extra is absent, so the sns_id and sns_type parameters are left
		// out.
		mUserType = getIntent().getIntExtra("usertype", 0);
		mUserid = getIntent().getStringExtra("userid");

	}

	public void initView() {
		mEdit_email = (EditText) findViewById(R.id.reg_et_email);
		mEdit_passwd = (EditText) findViewById(R.id.reg_et_paswd);
		mEdit_passwdconfirm = (EditText) findViewById(R.id.reg_et_paswdconfirm);
		mEdit_NickName = (EditText) findViewById(R.id.reg_et_nickname);
		mBtn_Next = (Button) findViewById(R.id.reg_btn_register);
		mBtn_Next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onregister();
			}
		});
	}

	/**
	 * Checks run in a fixed order: email, password, confirmation, nickname. The first failure
	 * shows a toast and returns before any request is built.
	 */
	private void onregister() {
		String email = mEdit_email.getEditableText().toString().trim();
		if (!ValidatorUtil.isMail(email)) {
			T.showShort(getApplicationContext(),
					getString(R.string.tip_email_error));
			return;
		}

		String passwd = mEdit_passwd.getEditableText().toString();
		// The allowed range is 6 to 18 characters inclusive. For example, a 5-character password
		// is rejected and an 18-character one passes. The password is not trimmed, so spaces
		// count.
		if (TextUtils.isEmpty(passwd) || passwd.length() < 6
				|| passwd.length() > 18) {
			T.showShort(getApplicationContext(),
					getString(R.string.tip_passlen_error));
			return;
		}

		String passcon = mEdit_passwdconfirm.getEditableText().toString();
		if (TextUtils.isEmpty(passcon) || passcon.length() < 6
				|| passcon.length() > 18) {
			T.showShort(getApplicationContext(),
					getString(R.string.tip_passlen_error));
			return;
		}
		// Equality is checked only after both fields pass the length rule, so a short mismatch
		// reports the length error first.
		if (!passcon.equals(passwd)) {
			T.showShort(getApplicationContext(),
					getString(R.string.tip_pass_error));
			return;
		}
		DebugInfo.PrintMessage("password confirmed");

		String nickname = mEdit_NickName.getEditableText().toString();
		// The nickname is not trimmed either, so it must be 2 to 10 characters counting any
		// spaces.
		if (TextUtils.isEmpty(nickname) || nickname.length() < 2
				|| nickname.length() > 10) {
			T.showShort(getApplicationContext(),
					getString(R.string.tip_nickname_error));
			return;
		}
		// Joins the language and the country of the current locale. For example, English in the
		// United States gives "en_US".
		String national = getResources().getConfiguration().locale.getLanguage()
				+ "_"
				+ getResources().getConfiguration().locale.getCountry();
		Map<String, String> params = new HashMap<String, String>();
		String url = "https://api.fitband.example/user/register/base";
		if (mUserType != 0) {
			params.put("sns_id", mUserid);
			params.put("sns_type", ContextUtils.getIdParamKey(mUserType));
		}
		String phonetype = Build.MANUFACTURER + "_" + Build.DEVICE + "_"
				+ Build.MODEL;
		DebugInfo.PrintMessage("TAG", "mUsertype=" + mUserType + "\n userid = "
				+ mUserid + " pt=" + phonetype);
		params.put("user_mail", email);
		// The confirmation is sent here; by this point it equals the first password.
		params.put("password", passcon);
		params.put("nick_name", nickname);
		params.put("from_nation", national);
		params.put("device_type", phonetype);

		DHttpRequest dr = new DHttpRequest(this, Request.Method.POST, params, url,
				null) {

			@Override
			protected void onResult(int statusCode, JSONObject result) {
				mBtn_Next.setEnabled(true);
				dismissProgressDialog();
				// A missing birthday, gender, weight or height takes its default. A missing id, icon
				// or nickname throws JSONException, which is only printed; the button is already
				// re-enabled, so the user can retry.
				if (!haveErrorcode(statusCode, result)) {
					try {
						JSONObject json = result.getJSONObject("result");
						String userid = json.getString("user_id");
						// getString throws when the key is missing, so this branch only sees a
						// user_id that is present but empty.
						if (userid == null || userid.length() == 0) {
							T.showShort(
									RegisterActivity.this,
									RegisterActivity.this.getString(R.string.tip_register_failed));
						} else {
							String icon = json.getString("user_icon");
							String nickname = json.getString("nick_name");
							// optString returns an empty string for a missing key, so these four
							// fields never throw.
							String birthday = json.optString("birthday");
							String gender = json.optString("gender");
							String weight = json.optString("weight");
							String height = json.optString("height");
							UserProfile user = new UserProfile();
							user.setUserid(userid);
							user.setUsername(nickname);
							// The UserLoginActivity helpers copy the parsed text into the profile.
							UserLoginActivity.matchBirthday(birthday, user);
							UserLoginActivity.matchGender(gender, user);
							UserLoginActivity.matchHeight(height, user);
							UserLoginActivity.matchWeight(weight, user);
							// The cached user carries only icon, id and nickname. The full profile
							// goes to the database below.
							UserProfile cacheuser = new UserProfile();
							cacheuser.setUseravart(icon);
							cacheuser.setUserid(userid);
							cacheuser.setUsername(nickname);
							mApp.updateCurrentUser(cacheuser);
							insertNewUser(userid, user);
							Intent intent = new Intent(RegisterActivity.this,
									SettingActivity.class);
							// Brings up SettingActivity with FLAG_ACTIVITY_CLEAR_TOP, and finish()
							// takes this screen off the back stack.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							RegisterActivity.this.startActivity(intent);
							RegisterActivity.this.finish();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected void onError(VolleyError error) {
				dismissProgressDialog();
				mBtn_Next.setEnabled(true);
				T.showShort(RegisterActivity.this.getApplicationContext(),
						RegisterActivity.this.getString(R.string.tip_register_failed));
			}
		};
		// Disabled before queueing so a second tap cannot send a duplicate registration. Both
		// callbacks enable it again.
		mBtn_Next.setEnabled(false);
		ShowProgressDialog(getString(R.string.lable_register),
				getString(R.string.tip_wait));
		VolleyRequest.getInstance(getApplicationContext()).addToRequestQueue(
				dr);
	}

	@Override
	protected int getTitleTextId() {

		return R.string.title_register;
	}

	/**
	 * One dialog is created on first use and reused afterwards, so repeated calls only update its
	 * title and message.
	 */
	protected void ShowProgressDialog(String title, String text) {
		if (progress == null)
			progress = new ProgressDialog(this);
		progress.setTitle(title);
		progress.setMessage(text);
		progress.show();
	}

	protected void dismissProgressDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Inserts a row with the id, the profile JSON and lastlogin set to 1, then logs the returned
	 * Uri.
	 */
	private void insertNewUser(String userid, UserProfile user) {
		ContentValues cv = new ContentValues();
		cv.put("userid", userid);
		cv.put("userinfo", user.getUserJson());
		cv.put("lastlogin", 1);
		Uri noteuri = getContentResolver().insert(
				DbComm.USER_TABLE.CONTENT_URI, cv);
		DebugInfo.PrintMessage("update userinfo=" + noteuri.toString());
	}

}
