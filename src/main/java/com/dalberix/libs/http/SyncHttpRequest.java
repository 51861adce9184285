/*
 * Each start call spawns a new thread named "HttpRequestName" that calls requestHttp with the
 * stored URL, method and parameters. mRequestThread holds only the latest thread. The no-argument
 * constructor leaves every field null, so use the four-argument one before calling start.
 */
package com.dalberix.libs.http;

import java.util.Map;

public class SyncHttpRequest 
{
	private Thread mRequestThread;

	private IHttpRequest mHttpRequest;
	private String mMethod;

	private Map<String, String> mParams;

	private String mRequestUrl;

	public SyncHttpRequest(){};
	public SyncHttpRequest(IHttpRequest http,String url,Map<String, String> param,String method) {
		mHttpRequest = http;

	
		mMethod = method;
		mParams = param;
		mRequestUrl = url;
	}

	public void start() {
		mRequestThread = new Thread(new RequestRunnable());
		mRequestThread.setName("HttpRequestName");
		mRequestThread.start();
	}

	class RequestRunnable implements Runnable {

		@Override
		public void run() {
			mHttpRequest.requestHttp(mRequestUrl,
					mMethod, mParams);
		}

	}
}
