/*
 * Shows the about screen: it sets up the title bar, fills the version text with this app's
 * versionName from the package manager, and hides the sina_layout view when the device's locale
 * language is "fr".
 */
package com.dalberix.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;
import com.dalberix.util.DebugInfo;

public class AboutActivity extends BaseTitleBarActivity {
	
	private Button mBtn_checkVersion;
	private TextView mText_Version;
	private View mSinaView;
	
	@Override
	protected int getTitleTextId() {
		return R.string.title_about;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_soft_about);
		
		initTitlebar();
		mBtn_checkVersion = (Button) findViewById(R.id.check_firware);
		mText_Version = (TextView) findViewById(R.id.sf_version);
		mText_Version.setText(getVersionName());
		mSinaView = findViewById(R.id.sina_layout);
		// The language comes from the resources' configuration locale, so a device set to French
		// gives "fr". GONE then removes the view and the space it took in the layout, rather than
		// leaving a blank gap.
		String national = getResources().getConfiguration().locale.getLanguage();
		DebugInfo.PrintMessage("TAG", "national-->"+national);
		if (national!= null && national.equals("fr")) {
			mSinaView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * function:返回版本号
	 * 
	 * @return 当前应用的版本号
	 */
	private String getVersionName() {
		// 包管理者对象
		PackageManager packageManager = getPackageManager();
		// 包信息
		PackageInfo packInfo = null;
		try {
			// Flag 0 asks for no optional package details, because only the basic fields such as
			// versionName are read.
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 版本号
		String version = packInfo.versionName;
		return version;
	}
}
