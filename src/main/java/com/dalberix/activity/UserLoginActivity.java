/*
 * Drives sign-in for three account sources: email and password posted to the server, Facebook
 * through the SDK session and a Graph "me" request, and Twitter through a separate OAuth activity
 * whose result arrives in onActivityResult. Both social paths end in verifyOauthId, which asks the
 * server whether that external id already has an account. Every successful path reaches onLoginOk,
 * which parses the profile, creates or updates the local user row, caches the user in the
 * application and opens HomeActivity. One lazily created progress dialog is shared across all
 * paths and dismissed by whichever callback finishes.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalberix.app.ContextUtils;
import com.dalberix.common.DHttpRequest;
import com.dalberix.common.VolleyRequest;
import com.dalberix.db.DbComm;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.UserProfile;
import com.dalberix.oauth.twitter.TwitterUtils;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;
import com.dalberix.util.ValidatorUtil;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.android.volley.VolleyError;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends BaseTitleBarActivity implements
		View.OnClickListener {
	/**
	 * Request code that lets onActivityResult tell the Twitter OAuth result apart from results
	 * meant for the Facebook session.
	 */
	private static final int REQ_CODE_TWITTER = 1;

	private Button mRegister;
	private Button mBtn_Login;
	private Button mBtn_Forget;
	private Button mBtn_faceBook;
	private Button mBtn_TwitterLogin;
	private EditText mEdit_User;
	private EditText mEdit_pwd;
	/**
	 * Created on first use by ShowProgressDialog and reused after that, so every show and dismiss
	 * acts on the same dialog.
	 */
	protected ProgressDialog progress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);
		initTitlebar();
		initView();
	}

	public void initView() {
		mBtn_faceBook = (Button) findViewById(R.id.btn_fb_login);
		mBtn_faceBook.setOnClickListener(this);

		mBtn_TwitterLogin = (Button) findViewById(R.id.btn_tiwter_login);
		mBtn_TwitterLogin.setOnClickListener(this);

		mBtn_Login = (Button) findViewById(R.id.login_btnlogin);
		mBtn_Login.setOnClickListener(this);

		mBtn_Forget = (Button) findViewById(R.id.login_forgetpwd);
		mBtn_Forget.setOnClickListener(this);

		mRegister = (Button) findViewById(R.id.btn_joinus);
		mRegister.setOnClickListener(this);

		mEdit_User = (EditText) findViewById(R.id.login_user_edit);

		// Prefills the email saved after the last successful password login; a missing or empty
		// value leaves the field blank.
		String logined = PreferencesUtils
				.getString(getApplicationContext(), "key_username");
		if (logined != null && logined.length() != 0) {
			mEdit_User.setText(logined);
		}

		mEdit_pwd = (EditText) findViewById(R.id.login_passwd_edit);
	}

	@Override
	public void onClick(View view) {
		int viewid = view.getId();
		switch (viewid) {
		case R.id.login_btnlogin:
			onLoginclick();
			break;
		case R.id.btn_joinus:
			onRegisterClick();
			break;
		case R.id.login_forgetpwd:
			onForgetPassword();
			break;
		case R.id.btn_fb_login:
			onFacelogin();
			break;
		case R.id.btn_tiwter_login:
			onTwitterLogin();
			break;
		}

	}

	public void onForgetPassword() {

		Intent intent = new Intent();
		intent.setClass(mContext, FindPasswordActivity.class);
		startActivity(intent);
	}

	private void onTwitterLogin() {
		Intent twitterActivityIntent = new Intent(this,
				TwitterOauthActivity.class);
		startActivityForResult(twitterActivityIntent, REQ_CODE_TWITTER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_TWITTER:
			// Type 2 marks a Twitter id for verifyOauthId; the numeric id is turned into a string
			// by appending "".
			if (resultCode == TwitterOauthActivity.RESULT_OAUTH_OK) {
				verifyOauthId(
						TwitterUtils.getTwitterUserID(getApplicationContext())
								+ "", 2);
			}
			if (resultCode == TwitterOauthActivity.RESULT_OAUTH_FAILED) {
				T.showShort(getApplicationContext(),
						getString(R.string.tip_server_error));
			}
			break;
		default:
			break;
		}
		// Results are also forwarded to the active Facebook session, because openActiveSession
		// completes its login flow through this callback.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void onLoginclick() {
		String email = mEdit_User.getEditableText().toString();
		// The email must pass the mail check before the password is checked; each failure shows a
		// toast and sends nothing.
		if (!ValidatorUtil.isMail(email)) {
			T.showShort(getApplicationContext(),
					getString(R.string.tip_email_error));
			return;
		}

		final String password = mEdit_pwd.getEditableText().toString();
		Log.d("chjchj", "email = " + email);
		if (password == null || password.length() == 0) {
			Toast.makeText(mContext, getString(R.string.tip_passlen_error), Toast.LENGTH_SHORT).show();
			return;
		}

		final String userName = email;
		// The server expects the keys user_mail and password in a form-style POST.
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_mail", email);
		params.put("password", password);
		DHttpRequest dr = new DHttpRequest(this, com.android.volley.Request.Method.POST, params,
				"https://api.wellness.example/user/login", null) {
			@Override
			protected void onResult(int code, JSONObject json) {
				// Both callbacks re-enable the button that was disabled when the request was
				// queued, so one failure doesn't lock the form.
				mBtn_Login.setEnabled(true);
				dismissProgressDialog();
				if (!haveErrorcode(code, json) && json != null) {
					try {
						onLoginOk(json.getJSONObject("result"));
						// The email is saved only after onLoginOk has run without a JSON error, so
						// initView prefills only addresses that have logged in.
						PreferencesUtils.putString(
								UserLoginActivity.this.getApplicationContext(),
								"key_username", userName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected void onError(VolleyError error) {
				mBtn_Login.setEnabled(true);
				DebugInfo.PrintMessage(error.toString());
				dismissProgressDialog();
				ContextUtils.httpErrorToast(UserLoginActivity.this.mContext, error);
			}

		};

		VolleyRequest.getInstance(getApplicationContext()).addToRequestQueue(
				dr);
		// Disabling the button until a callback fires stops a second tap from queueing a duplicate
		// login request.
		mBtn_Login.setEnabled(false);
		ShowProgressDialog(getString(R.string.lable_login),
				getString(R.string.tip_wait));

	}

	public void onRegisterClick() {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}

	/**
	 * An already open session goes straight to the user-info request; otherwise the SDK opens one
	 * and statusCallback continues the flow.
	 */
	private void onFacelogin() {
		Session session = Session.getActiveSession();
		if (null == session) {
			session = new Session(getApplicationContext());
		}

		if (session.isOpened()) {
			sendGetUserInfoRequest(session);
		} else {
			ShowProgressDialog(getString(R.string.lable_login),
					getString(R.string.tip_wait));
			Session.openActiveSession(this, true, statusCallback);
		}

	}

	/**
	 * Runs on every session state change. The dialog is dismissed each time, and the user-info
	 * request is sent only once the session holds a non-empty access token.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			dismissProgressDialog();
			if (exception != null) {
				exception.printStackTrace();
			} else {
				String token = session.getAccessToken();
				if (token == null || token.length() == 0)
					return;
				sendGetUserInfoRequest(session);
			}
		}
	}

	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	public void sendGetUserInfoRequest(Session session) {
		Request requests = Request.newMeRequest(session,
				new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						dismissProgressDialog();
						// Type 1 marks a Facebook id for verifyOauthId; a null user, as on a
						// failed request, ends the flow with no message.
						if (user != null) {
							String userid = user.getId();
							String username = user.getName();
							verifyOauthId(userid, 1);

						}
					}
				});
		Request.executeBatchAsync(requests);
	}

	/**
	 * Reuses the single dialog, so a second call only changes its title and text.
	 */
	protected void ShowProgressDialog(String title, String text) {
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setTitle(title);
		progress.setMessage(text);
		progress.show();
	}

	protected void dismissProgressDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progress != null) {
			progress.dismiss();
		}

	}

	/**
	 * Asks the server whether an external id (1 for Facebook, 2 for Twitter) is linked to an
	 * account. If it is not, registration opens with the id and type as extras; if it is, the
	 * returned profile goes to onLoginOk. An empty id sends nothing.
	 */
	public void verifyOauthId(final String userid, final int type) {
		if (userid == null || userid.length() == 0)
			return;
		Map<String, String> params = new HashMap<String, String>();

		// ContextUtils picks the request parameter name from the type, so each provider's id is
		// sent under its own key.
		params.put(ContextUtils.getIdParamKey(type), userid);
		DHttpRequest dr = new DHttpRequest(this, com.android.volley.Request.Method.POST, params,
				"https://api.wellness.example/check/authorized", null) {
			@Override
			protected void onResult(int code, JSONObject json) {
				dismissProgressDialog();
				boolean haveErrorcode = haveErrorcode(code, json);
				try {
					if (!haveErrorcode) {
						// The result comes back as a JSON string and is parsed a second time to
						// reach the authorized flag.
						String result = json.getString("result");
						if (result != null && result.length() != 0) {
							JSONObject resultjson = new JSONObject(result);
							String isAuth = resultjson.getString("authorized");
							// The authorized value is compared without regard to case. Any value
							// other than yes or no still finishes this screen below without
							// opening another.
							if (isAuth.equalsIgnoreCase("no")) {
								Intent intent = new Intent(
										UserLoginActivity.this,
										RegisterActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("usertype", type);
								intent.putExtra("userid", userid);
								UserLoginActivity.this.startActivity(intent);
							} else if (isAuth.equalsIgnoreCase("yes")) {
								onLoginOk(resultjson);
							}
							UserLoginActivity.this.finish();

						} else {
							T.showShort(UserLoginActivity.this,
									getString(R.string.tip_server_error));
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			protected void onError(VolleyError error) {
				dismissProgressDialog();
			}

		};
		VolleyRequest.getInstance(getApplicationContext()).addToRequestQueue(
				dr);
		ShowProgressDialog(getString(R.string.lable_login),
				getString(R.string.tip_wait));
	}

	@Override
	protected int getTitleTextId() {
		return R.string.lable_login;
	}

	/**
	 * Requires user_id, user_icon and nick_name; a missing one throws, and the catch leaves the
	 * user on this screen. The other fields use optString, so a missing one becomes "" and the
	 * match methods apply their defaults.
	 */
	private void onLoginOk(JSONObject result) {
		try {
			String userid = result.getString("user_id");
			String icon = result.getString("user_icon");
			String nickname = result.getString("nick_name");
			String birthday = result.optString("birthday");
			String gender = result.optString("gender");
			String weight = result.optString("weight");
			String height = result.optString("height");

			// The local row is created here, before updateCurrentUserinfo runs, because that
			// update only matches existing rows by userid.
			if (userid != null && userid.length() != 0) {
				T.showShort(UserLoginActivity.this,
						getString(R.string.tip_login_suecess));
				insertUserinfo(userid);
			} else {
				T.showShort(UserLoginActivity.this,
						getString(R.string.tip_server_error));
				return;
			}

			UserProfile user = new UserProfile();
			user.setUserid(userid);
			user.setUsername(nickname);
			user.setUseravart(icon);
			matchBirthday(birthday, user);
			matchWeight(weight, user);
			matchHeight(height, user);
			matchGender(gender, user);
			Log.i("user_height", "user_height=======" + user.getHeight());
			// The application cache gets only id, name and avatar; the full profile with body data
			// goes to the database row.
			UserProfile cacheuser = new UserProfile();
			cacheuser.setUseravart(icon);
			cacheuser.setUserid(userid);
			cacheuser.setUsername(nickname);
			mApp.updateCurrentUser(cacheuser);
			updateCurrentUserinfo(userid, user);
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses a year-month-day string split on "-". Calendar months start at zero, so a month of 7
	 * in the string becomes Calendar.MONTH 6. Time fields stay at the current time of day.
	 */
	public static void matchBirthday(String birthday, UserProfile user) {
		Calendar cr = Calendar.getInstance();
		if (birthday != null && birthday.length() != 0) {
			int year = Integer.parseInt(birthday.split("-")[0]);
			int month = Integer.parseInt(birthday.split("-")[1]);
			int day = Integer.parseInt(birthday.split("-")[2]);

			cr.set(Calendar.YEAR, year);
			cr.set(Calendar.MONTH, month - 1);
			cr.set(Calendar.DATE, day);
		} else {
			// With no birthday, a fixed default date is stored instead.
			cr.set(Calendar.YEAR, 1988);
			cr.set(Calendar.MONTH, 3);
			cr.set(Calendar.DATE, 14);
		}
		user.setBirthday(cr.getTimeInMillis());
	}

	/**
	 * Converts an encoded weight into kilograms plus a unit code: 0 for kg, 1 for lb, 2 for stone
	 * and pounds. Stone is tested first because such strings also contain "lb". A non-empty string
	 * that matches no pattern leaves the profile's weight unchanged.
	 */
	public static void matchWeight(String weight, UserProfile user) {
		DebugInfo.PrintMessage("user weight=" + weight);
		if (weight != null && weight.length() != 0) {
			// units: lb, kg, or the combination st(x)lb(y)
			if (weight.contains("#") && weight.contains("st")
					&& weight.contains("lb")) {
				// Removing every "#" turns "10st#5lb" into "10st5lb", so stones are "10" before
				// "st" and pounds are "5" between "st" and "lb".
				String s = weight.trim().replace("#", "");
				int stindex = s.indexOf("st");
				int lbindex = s.indexOf("lb");
				int stvalue = Integer.parseInt(s.substring(0, stindex));
				double lbvalue = Double.parseDouble(s.substring(stindex + 2,
						lbindex));
				user.setStvalue(stvalue);
				user.setLbvalue(lbvalue);
				user.setW_unit(2);
				user.setWeight(ContextUtils.castStlb2kgDou(stvalue, lbvalue));
			} else if (weight.contains("#") && weight.contains("kg")) {
				// "70.5#kg" yields 70.5, the text before the first "#", stored with no conversion.
				double value = Double.parseDouble(weight.substring(0,
						weight.indexOf("#")));
				user.setWeight(value);
				user.setW_unit(0);
			} else if (weight.contains("#") && weight.contains("lb")) {
				String unit = weight.substring(weight.indexOf("#") + 1,
						weight.length());
				double value = Double.parseDouble(weight.substring(0,
						weight.indexOf("#")));
				// "150#lb" parses 150 and stores its kilogram conversion, while unit 1 keeps
				// pounds as the display unit.
				user.setWeight(ContextUtils.castLb2Kg(value));
				user.setW_unit(1);
			}
		} else {
			// With no weight, the profile gets a default of 60.8 in kilograms.
			user.setW_unit(0);
			user.setWeight(60.8);
		}
	}

	/**
	 * Turns "175#cm" into 175 cm with unit 0. Any other non-empty string is read as feet and
	 * inches: for "5#ft7" the feet are "5" and the inches are "7", stored with unit 1 and
	 * converted to centimetres. A missing height defaults to 172 cm.
	 */
	public static void matchHeight(String height, UserProfile user) {
		DebugInfo.PrintMessage("user height=" + height);
		if (height != null && height.length() != 0) {
			String s = height.trim();
			// These patterns are only logged; the branch below decides the format by looking for
			// "#" and "cm".
			String regcm = "^\\d{1,3}#cm$";
			String regftin = "^\\d{1,3}#ft#\\d{1,2}$";
			Log.i("height_bool",
					"height_tool===1===="
							+ ValidatorUtil.isMatch(regcm, s));

			Log.i("height_bool", "height_tool===2===="
					+ ValidatorUtil.isMatch(regftin, s));
			if (s.contains("#") && s.contains("cm")) {
				user.setH_unit(0);
				int mheight = Integer.parseInt(s.substring(0, s.indexOf("#")));
				user.setHeight(mheight);
			} else {
				int iheight_ft = Integer
						.parseInt(s.substring(0, s.indexOf("#")));

				// Inches follow "ft" ("5#ft7", as the profile screen sends it) or a further "#"
				// ("5#ft#7").
				int iheight_in = Integer.parseInt(s.substring(
						Math.max(s.indexOf("t"), s.lastIndexOf("#")) + 1, s.length()));
				user.setH_unit(1);
				user.setHeight_ft(iheight_ft);
				user.setHeight_in(iheight_in);
				user.setHeight(ContextUtils.castFtIn2Cm(iheight_ft, iheight_in));
			}
		} else {
			user.setH_unit(0);
			user.setHeight(172);
		}
	}

	/**
	 * Only Male, Female, male and female are kept as given; anything else, including empty or
	 * null, becomes "Male".
	 */
	public static void matchGender(String gender, UserProfile user) {
		if (gender != null && gender.length() != 0) {
			if (gender.equals("Male") || gender.equals("Female")
					|| gender.equals("male") || gender.equals("female")) {
				user.setGender(gender);
			} else {
				user.setGender("Male");
			}
		} else {
			user.setGender("Male");
		}
	}

	/**
	 * Inserts a row holding only userid and lastlogin=1 when no row has this userid; an existing
	 * row is left as it is.
	 */
	private void insertUserinfo(String userid) {
		String where = "userid=?";
		Cursor cur = getContentResolver().query(DbComm.USER_TABLE.CONTENT_URI,
				null, where, new String[] { userid }, null);

		if (cur != null && cur.getCount() != 0) {
			// user already exists
			cur.close();
		} else {
			// user does not exist, insert it
			ContentValues cv = new ContentValues();
			cv.put("userid", userid);
			cv.put("lastlogin", Integer.valueOf(1));
			Uri noteuri = getContentResolver().insert(
					DbComm.USER_TABLE.CONTENT_URI, cv);
			DebugInfo.PrintMessage("update userinfo=" + noteuri.toString());
			if (cur != null)
				cur.close();
		}

	}

	/**
	 * Writes the avatar, the profile JSON, the name and lastlogin=1 to the rows matching userid;
	 * the row count is only logged.
	 */
	private void updateCurrentUserinfo(String userid, UserProfile user) {
		ContentValues cv = new ContentValues();
		cv.put("useravart", user.getUseravart());
		cv.put("userinfo", user.getUserJson());
		Log.i("userjson", "userjson=" + user.getUserJson().toString());
		cv.put("username", user.getUsername());
		cv.put("lastlogin", Integer.valueOf(1));
		String where = "userid=?";

		int rows = getContentResolver().update(DbComm.USER_TABLE.CONTENT_URI,
				cv, where, new String[] { userid });
		DebugInfo.PrintMessage("update userinfo=" + rows);

	}

}
