/*
 * Profile edit screen. It loads the cached user's profile from the local database and shows
 * height, weight, birthday and gender. Each row opens a picker, and onActivityResult writes the
 * result into mUser, the text view and a string field meant for the server. The save button writes
 * mUser locally, opens HomeActivity, sends the update request, and finishes. Fields the user never
 * picked stay as empty strings in that request.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.libs.http.IHttpRequest;
import com.dalberix.libs.http.SyncHttpRequest;
import com.dalberix.libs.http.UrlConnectionRequest;
import com.dalberix.model.UserProfile;
import com.dalberix.util.DebugInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingActivity extends BaseTitleBarActivity implements View.OnClickListener {

	private RadioGroup group;
	private RadioButton radioMan, radioWoman;
	private String genderTv;
	private TextView mTv_birthday;
	private TextView mTv_height;
	private View mView_birthday;
	private View mView_height;
	private View mView_weight;
	private TextView mTv_weight;
	private Context mContext;
	private UserProfile mUser;

	private String mUserid;
	private int mUserType;
	public static final int REQ_CODE_HEIGHT = 8;
	public static final int REQ_CODE_WEIGHT = 9;
	public static final int REQ_CODE_BIRTHDAY = 10;
	public static final int REQ_CODE_FTIN = 11;
	public static final int REQ_CODE_STLB = 12;
	private Button setting_btn;

	/**
	 * These stay 0 until a picker returns a value. On save, 0 means "not changed".
	 */
	private long timestamp;
	private int height;
	private double weight = 0;
	/**
	 * Hold the request-ready text of each picked value. They stay empty when the user left that
	 * field alone.
	 */
	private String mWeight="";
	private String mHeight="";
	private String mBirthday="";
	protected ProgressDialog progress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_setting);
		initTitlebar();
		// Needs a cached user already set, for example by RegisterActivity, because its id selects
		// the database row.
		mUser = DiDBFunctions.getUserProfile(mContext, mApp.getCacheUser().getUserid());
		initView();
	}

	private void initView() {

		setting_btn = (Button) findViewById(R.id.setting_btn);
		setting_btn.setOnClickListener(this);
		mView_birthday = findViewById(R.id.setting_birthday_layout);
		mView_birthday.setOnClickListener(this);
		mView_height = findViewById(R.id.setting_height_layout);
		mView_height.setOnClickListener(this);
		mView_weight = findViewById(R.id.setting_weight_layout);
		mView_weight.setOnClickListener(this);
		mTv_birthday = (TextView) findViewById(R.id.setting_birthday_text);
		mTv_height = (TextView) findViewById(R.id.setting_height_text);
		mTv_weight = (TextView) findViewById(R.id.setting_weight_text);
		mTv_height.setText(mUser.getHeight() + "cm");
		mTv_weight.setText(mUser.getWeight() + UserProfile.getWeightUnitString(0));
		// The birthday is treated as epoch milliseconds and shown as yyyy-MM-dd.
		mTv_birthday.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(mUser.getBirthday())));
		group = (RadioGroup) findViewById(R.id.setting_radiogroup);
		radioMan = (RadioButton) findViewById(R.id.setting_radiobutton_man);
		radioWoman = (RadioButton) findViewById(R.id.setting_radiobutton_woman);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup gro, int checkedId) {
				// genderTv holds the shown label, not the stored value. The label is mapped to
				// "Male" or "Female" on save.
				if (radioMan.isChecked()) {
					genderTv = (String) radioMan.getText().toString();
				} else if (radioWoman.isChecked()) {
					genderTv = (String) radioWoman.getText().toString();
				}

			}
		});
		// Starts from the stored gender, so that saving other fields keeps it.
		group.check("Female".equalsIgnoreCase(mUser.getGender()) ? R.id.setting_radiobutton_woman : R.id.setting_radiobutton_man);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.setting_birthday_layout:
			intent.setClass(mContext, PopBirthdayActivity.class);
			// Each picker gets the current value so it opens at that value.
			intent.putExtra("timestamp", mUser.getBirthday());
			startActivityForResult(intent, REQ_CODE_BIRTHDAY);
			break;
		case R.id.setting_height_layout:
			intent.setClass(mContext, PopHeightActivity.class);
			intent.putExtra("height", mUser.getHeight());
			startActivityForResult(intent, REQ_CODE_HEIGHT);
			break;
		case R.id.setting_weight_layout:
			intent.setClass(mContext, PopWeightActivity.class);
			String weight = mUser.getWeight() + "";
			// Splits the text of the weight at its '.' into whole and decimal parts. For example,
			// "72.5" gives index 72 and findex 5. This relies on the text containing a '.'.
			int findex = Integer.parseInt(weight.subSequence(weight.indexOf(".") + 1, weight.length()).toString());
			int index = Integer.parseInt(weight.subSequence(0, weight.indexOf(".")).toString());
			int unit = 0;
			intent.putExtra("index", index);
			intent.putExtra("findex", findex);
			intent.putExtra("unit", unit);
			startActivityForResult(intent, REQ_CODE_WEIGHT);
			break;
		case R.id.setting_btn:

			String gender;
			// With no gender chosen, the default is Male. The Male label maps to Male and any other
			// label to Female.
			if (genderTv != null && genderTv != "") {
				if (genderTv.equalsIgnoreCase(getString(R.string.lable_male))) {
					gender = "Male";
				} else {
					gender = "Female";
				}
			} else {
				gender = "Male";
			}
			// gender is always set by the branches above, so this always applies.
			if(gender != null && gender != "")
				mUser.setGender(gender);
			// Zero values are skipped so the stored birthday, height and weight are kept.
			if(timestamp != 0)
			mUser.setBirthday(timestamp);
			if(height != 0)
			mUser.setHeight(height);
			if(this.weight !=0)
			mUser.setWeight(this.weight);
			Log.i("=======gender+date+wei+hei", gender+":"+timestamp+":"+height+":"+this.weight);
			// The local profile is updated before HomeActivity starts and the server request is
			// sent.
			btnSettingRegister(mApp.getCacheUser().getUserid(), mUser);
			Intent intent1=new Intent(SettingActivity.this,HomeActivity.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			onSubmit(gender);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_CODE_BIRTHDAY) {
				// Falls back to the stored birthday when the picker returns no timestamp.
				timestamp = data.getLongExtra("timestamp", mUser.getBirthday());
				mBirthday=new SimpleDateFormat("yyyy-MM-dd").format(new Date(timestamp));
				mTv_birthday.setText(mBirthday);
				mUser.setBirthday(timestamp);
			} else if (requestCode == REQ_CODE_HEIGHT) {
				mHeight="";
				height = data.getIntExtra("mheight", 0);
				// A zero height leaves the display and mUser unchanged, but mHeight is already
				// cleared.
				if (height == 0)
					return;
				String unitstr = UserProfile.getHeightUnitString(0);
				mTv_height.setText(height + unitstr);
				// Stored as the height, '#', then the unit string. For example, 175 gives "175#"
				// followed by that unit.
				mHeight=height+"#"+unitstr;
				mUser.setHeight(height);
			} else if (requestCode == REQ_CODE_WEIGHT) {
				int item = data.getIntExtra("mweight", 0);
				int mfloat = data.getIntExtra("mfloat", 0);
				// Joins the whole and tenths parts. For example, mweight 72 and mfloat 5 give
				// 72.5.
				weight = item + mfloat / 10.0;
				DebugInfo.PrintMessage("item=" + item + "float=" + mfloat + "weight=" + weight);
				// Checked before mWeight is cleared, so a zero result keeps the previous weight
				// text.
				if (weight == 0) {
					return;
				}
				mWeight="";
				String unitstr = UserProfile.getWeightUnitString(0);
				Log.i("==========================================123", weight + unitstr);
				mTv_weight.setText(weight + unitstr);
				mWeight=weight+"#"+unitstr;
				mUser.setWeight(weight);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The profile itself is saved through DiDBFunctions.updateUserProfile.
	 */
	private void btnSettingRegister(String userid, UserProfile user) {
		ContentValues cv = new ContentValues();
		cv.put("userid", userid);
		cv.put("userinfo", user.getUserJson());
		DiDBFunctions.updateUserProfile(mContext,user);
	}

	@Override
	protected int getTitleTextId() {
		return R.string.title_setting;
	}

	/**
	 * garden carries the mapped gender. The request also sends the weight, height and birthday
	 * strings, which are empty for fields left unpicked.
	 */
	private void onSubmit(String garden) {
		IHttpRequest httprequest = new UrlConnectionRequest(new BaseRequestListener(new AbsResponseHandler() {

			@Override
			public void parseResult(String response) {
				// A successful response dismisses the dialog, if one exists. A failure does
				// nothing.
				dismissProgressDialog();
			}

			@Override
			public void onFailed(int responseCode, String strResponse) {

			}
		}));
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_id", mApp.getCacheUser().getUserid());
		map.put("gender", garden);
		map.put("weight", mWeight);
		map.put("height", mHeight);
		map.put("birthday", mBirthday);
		// Always evaluates to 0 and is sent as "0".
		int unit = 0 | 0;
		Log.d("dalberix-debug 2", unit + "");
		map.put("unit", unit + "");
		SyncHttpRequest sync = new SyncHttpRequest(httprequest, "https://api.fitband.example/user/update", map, "POST");
		sync.start();
	}

	/**
	 * Created on first use and reused afterwards, as in the registration screen.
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
}
