/*
 * Runs the OAuth steps with twitter4j on worker threads and does every view change and finish on
 * the UI thread. onCreate fetches the request token and loads its authorisation URL. The WebView
 * client catches the redirect to CALLBACK_URL and passes its oauth_verifier to onCallback, which
 * trades it for the access token. Any failure goes through onFailed, which toasts and ends with
 * RESULT_OAUTH_FAILED.
 */
package com.dalberix.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalberix.digicaremobile.R;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in with OAuth 1.0a: a request token, the authorisation page in the WebView, the
 * verifier from the callback, then the access token. It stores the token, its secret and the
 * user id, and ends with result 1, or 2 on failure.
 */
public class TwitterOauthActivity extends BaseActivity {
	public static final String CONSUMER_KEY = "dalberixDigiCareAndroid";
	public static final String CONSUMER_SECRET = "dalberixDigiCareAndroidSecret";
	public static final String CALLBACK_URL = "digicare-oauth://twitter";
	public static final int RESULT_OAUTH_OK = 1;
	public static final int RESULT_OAUTH_FAILED = 2;
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_login);
		mWebView = (WebView) findViewById(R.id.twitter_login_web_view);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith(CALLBACK_URL)) {
					onCallback(Uri.parse(url).getQueryParameter("oauth_verifier"));
					// Returning true keeps the WebView from loading the callback address itself.
					return true;
				}
				return false;
			}
		});
		ConfigurationBuilder b = new ConfigurationBuilder();
		b.setOAuthConsumerKey(CONSUMER_KEY);
		b.setOAuthConsumerSecret(CONSUMER_SECRET);
		mTwitter = new TwitterFactory(b.build()).getInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Network calls can't run on the Android main thread, hence the worker thread.
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					final String url = mRequestToken.getAuthorizationURL();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(url);
						}
					});
				} catch (TwitterException e) {
					onFailed(e);
				}
			}
		}).start();
	}

	private void onCallback(final String verifier) {
		// A redirect without a verifier, or one arriving before the request token is stored, ends
		// as a failure.
		if (verifier == null || mRequestToken == null) {
			onFailed(null);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
					// The token, its secret and the user id are stored under oauth_token,
					// oauth_token_secret and twitter_userid before the screen reports success.
					PreferencesUtils.putString(mContext, "oauth_token", token.getToken());
					PreferencesUtils.putString(mContext, "oauth_token_secret", token.getTokenSecret());
					PreferencesUtils.putLong(mContext, "twitter_userid", token.getUserId());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_OAUTH_OK);
							finish();
						}
					});
				} catch (TwitterException e) {
					onFailed(e);
				}
			}
		}).start();
	}

	/**
	 * Called from the worker threads and from onCallback, so the toast, result and finish are
	 * posted to the UI thread.
	 */
	private void onFailed(Exception e) {
		if (e != null) {
			e.printStackTrace();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				T.showShort(mContext, R.string.tip_oauthfailed);
				setResult(RESULT_OAUTH_FAILED);
				finish();
			}
		});
	}
}
