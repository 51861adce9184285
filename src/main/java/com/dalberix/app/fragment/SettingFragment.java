/*
 * A settings page in which each row opens a settings, help or about activity through a single
 * onClick switch on the view id. Logout is handed to the LoginOut callback set through
 * setOnLoginOut. The help row is shown only when the stored device name is "ERI", and the user's
 * nickname and avatar are read again from the cached user on every resume.
 */
package com.dalberix.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalberix.activity.AboutActivity;
import com.dalberix.activity.HelpActivity;
import com.dalberix.activity.NotifySettingActivity;
import com.dalberix.activity.PrivateSettingActivity;
import com.dalberix.activity.UserProfileSetting;
import com.dalberix.app.DigiService;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.views.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SettingFragment extends BaseMainFragment implements View.OnClickListener {

	private Button				mBtn_loginOut;
	/**
	 * Called directly on a logout click, so setOnLoginOut must run before that click.
	 */
	private LoginOut			mLoginOut;

	private View mView_user;
	private View mView_notify;
	private View mView_private;
	private View mView_about;
	private View mView_units;
	private View mView_help;
	private CircleImageView mImageView_Avart;
	private TextView mText_userNick;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_setting, null);
		return view;
	}

	@SuppressLint("CutPasteId")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mView_user = view.findViewById(R.id.profile_setting);
		mImageView_Avart = (CircleImageView)view.findViewById(R.id.leftmenu_avart);
		mView_user.setOnClickListener(this);
		
		mView_notify = view.findViewById(R.id.notify_setting);
		mView_notify.setOnClickListener(this);
		
		
		mView_private = view.findViewById(R.id.private_set);
		mView_private.setOnClickListener(this);
		
		mView_about = view.findViewById(R.id.about);
		mView_about.setOnClickListener(this);
		
		mView_units = view.findViewById(R.id.units_setting);
		mView_units.setOnClickListener(this);
		
		mView_help  = view.findViewById(R.id.help);
		mView_help.setOnClickListener(this);
		// Defaults to "ERI", so a missing preference shows the help row.
		String deviceName = PreferencesUtils.getString(getActivity(), "key_device_name", "ERI");	
		if(deviceName != null)
		{
			if(deviceName.equals("ERI")){
				mView_help.setVisibility(View.VISIBLE);
			}else{
				mView_help.setVisibility(View.GONE);
			}
		}
		
		mBtn_loginOut = (Button) view.findViewById(R.id.login_out);
		mBtn_loginOut.setOnClickListener(this);
		
		mText_userNick = (TextView)view.findViewById(R.id.user_nickname);
		mText_userNick.setText(mApp.getCacheUser().getUsername());
		super.onViewCreated(view, savedInstanceState);
	}

	
	/**
	 * Sets the service and menu callback directly on the new instance. The logout callback is set
	 * separately.
	 */
	public static SettingFragment getInstance(MenuOptions callback, DigiService service){
		SettingFragment fragment = new SettingFragment();
		fragment.mService = service;
		fragment.mCallback = callback;
		return fragment;
	}
	public void setOnLoginOut(LoginOut callback){
		mLoginOut = callback;
	}


	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.profile_setting:
			intent.setClass(getActivity(),UserProfileSetting.class);
			startActivity(intent);
			break;
		case R.id.private_set:
			intent.setClass(getActivity(), PrivateSettingActivity.class);
			startActivity(intent);
			break;
		case R.id.notify_setting:
			intent.setClass(getActivity(), NotifySettingActivity.class);
			startActivity(intent);
			break;
		// The units row opens the same profile activity as the profile row.
		case R.id.units_setting:
			intent.setClass(getActivity(), UserProfileSetting.class);
			startActivity(intent);
			break;
		case R.id.help:
			intent.setClass(getActivity(), HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.about:
			intent.setClass(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		// Only delegates to the callback; no logout work is done in this class.
		case R.id.login_out:
			mLoginOut.onLoginOut();
			break;
			
		default:
			break;
		}
	}
	@Override
	protected int getTitleResId() {

		return R.string.title_setting;
	}
	@Override
	public void onResume() {
		mText_userNick.setText(mApp.getCacheUser().getUsername());
		ImageLoader.getInstance().displayImage(mApp.getCacheUser().getUseravart(), mImageView_Avart);
		super.onResume();
	}

	/**
	 * Implemented by the host to carry out logout when the button is pressed.
	 */
	public interface LoginOut{
		public void onLoginOut();
	}
}
