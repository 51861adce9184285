/*
 * Posts a status update to Twitter through twitter4j, using the consumer key and secret passed in
 * plus an access token and secret kept in preferences. postToTwitter first checks for a stored
 * token, then calls updateStatus on a new thread and returns the outcome on the calling activity's
 * UI thread. The other methods read or clear the stored token, secret and user ID.
 */
package com.dalberix.oauth.twitter;

import android.app.Activity;
import android.content.Context;

import com.dalberix.util.PreferencesUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Utility class for Twitter.
 * 
 */
public class TwitterUtils {
	
	public static void postToTwitter(final Context c,
			final Activity callingActivity, final String consumerKey,
			final String consumerSecret, final String message,
			final TwitterPostResponse postResponse) {
		// Without a stored token, reports false at once on the caller's thread and starts no
		// request.
		if (!TwitterUtils.isConnected(c)) {
			postResponse.OnResult(false);
			return;
		}
		ConfigurationBuilder b = new ConfigurationBuilder();
		b.setOAuthConsumerKey(consumerKey);
		b.setOAuthConsumerSecret(consumerSecret);
		b.setOAuthAccessToken(getAccessToken(c));
		b.setOAuthAccessTokenSecret(getAccessTokenSecret(c));
		Configuration configuration = b.build();
		final Twitter twitter = new TwitterFactory(configuration).getInstance();

		// The network call runs off the UI thread, and a TwitterException turns into a false
		// result.
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean success = true;
				try {
					twitter.updateStatus(message);
				} catch (TwitterException ex) {
					ex.printStackTrace();
					success = false;
				}
				final boolean finalSuccess = success;
				// Delivers the result on the activity's UI thread rather than the worker thread.
				callingActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						postResponse.OnResult(finalSuccess);
					}
				});

			}
		}).start();
	}

	public static abstract class TwitterPostResponse {
		public abstract void OnResult(Boolean response);
	}

	public static boolean isConnected(Context ctx) {
		return PreferencesUtils.getString(ctx, "oauth_token", null) != null;
	}

	public static void logOutOfTwitter(Context ctx) {
		PreferencesUtils.putString(ctx, "oauth_token", null);
		PreferencesUtils.putString(ctx, "oauth_token_secret", null);
	}

	public static String getAccessToken(Context ctx) {
		return PreferencesUtils.getString(ctx, "oauth_token", null);
	}

	public static String getAccessTokenSecret(Context ctx) {
		return PreferencesUtils.getString(ctx, "oauth_token_secret", null);
	}

	public static long getTwitterUserID(Context context) {
		long userid = PreferencesUtils.getLong(context, "twitter_userid");
		return userid;
	}
}
