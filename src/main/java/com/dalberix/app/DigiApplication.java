/*
 * Holds the process-wide objects that screens reach through mApp: the BleManager, the DigiService
 * once setService is called, and the signed-in user. onCreate sets up the shared image loader and
 * builds the BleManager before any screen runs.
 */
package com.dalberix.app;

import android.app.Application;

import com.dalberix.ble.BleManager;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.UserProfile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: owns the one BleManager, built on the main thread so that its handlers run
 * there, keeps the running DigiService and the signed-in user.
 */
public class DigiApplication extends Application {
	private BleManager mBleManager;
	private DigiService mService;
	private UserProfile mCacheUser;

	@Override
	public void onCreate() {
		super.onCreate();
		// Every picture loaded is an avatar: with none set, the placeholder shows.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.usericondefault)
						.showImageOnFail(R.drawable.usericondefault).build())
				.build());
		mBleManager = new BleManager(this);
	}

	public BleManager getBleManager() {
		return mBleManager;
	}

	public DigiService getDigiService() {
		// null until setService is called.
		return mService;
	}

	public void setService(DigiService service) {
		mService = service;
	}

	/** The signed-in user; after a restart it is the one the database marks as logged in. */
	public UserProfile getCacheUser() {
		// Loaded from the database once and then cached; updateCurrentUser replaces the cached
		// copy without writing to the database.
		if (mCacheUser == null) {
			mCacheUser = DiDBFunctions.getUserCurrentProfile(this);
		}
		return mCacheUser;
	}

	public void updateCurrentUser(UserProfile user) {
		mCacheUser = user;
	}

	public void disconnectBle() {
		// Passes straight to the BleManager, for callers that hold only the application.
		mBleManager.disconnectBt();
	}
}
