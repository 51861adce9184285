/*
 * Creates one RequestQueue on the first getInstance call and hands out that same queue afterwards;
 * the context passed in later calls is not used.
 */
package com.dalberix.common;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The app's one Volley queue. */
public class VolleyRequest {
	private static VolleyRequest mInstance;
	private RequestQueue mRequestQueue;

	private VolleyRequest(Context context) {
		// The application context keeps the queue from holding on to an activity.
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized VolleyRequest getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new VolleyRequest(context);
		}
		return mInstance;
	}

	/** The answers are per request: none is kept in the cache. */
	public <T> void addToRequestQueue(Request<T> req) {
		req.setShouldCache(false);
		mRequestQueue.add(req);
	}
}
