/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt), written from
 * UserLoginActivity's calls: a sign-in session. The signed-in user comes from the system properties
 * facebook.user.id and facebook.user.name; with no id set the sign-in fails.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {
	public static final String USER_ID_PROPERTY = "facebook.user.id";
	public static final String USER_NAME_PROPERTY = "facebook.user.name";
	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private String userId;
	private String userName;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	String getUserId() {
		return userId;
	}

	String getUserName() {
		return userName;
	}

	/** Signs in and calls back on the main thread. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			final StatusCallback callback) {
		final Session session = new Session(activity);
		activeSession = session;
		// Ignores allowLoginUI and never shows a login UI, unlike the SDK.
		String id = System.getProperty(USER_ID_PROPERTY);
		final Exception error;
		if (id == null || id.length() == 0) {
			session.state = SessionState.CLOSED_LOGIN_FAILED;
			error = new IllegalStateException("sign-in failed");
		} else {
			session.userId = id;
			session.userName = System.getProperty(USER_NAME_PROPERTY, "");
			// A made-up token, not one issued by Facebook.
			session.accessToken = "token-" + id + "-" + System.currentTimeMillis();
			session.state = SessionState.OPENED;
			error = null;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.call(session, session.state, error);
				}
			}
		});
		return session;
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
			Intent data) {
		// Always false; the SDK returns true for the result of its own pending login.
		return false;
	}
}
