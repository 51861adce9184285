/*
 * Volley request that turns an HTTP body into a JSON result for subclasses. The body is decoded as
 * a string using the charset from the response headers. On delivery it is parsed as JSON and its
 * integer errorCode is passed with the object to onResult. A body that fails to parse goes through
 * deliverError, which calls the subclass's onError before Volley's own error listener. Subclasses
 * can call haveErrorcode to test a code and show a toast for the error messages marked for
 * display; this lookup table needs the Context given to the first constructor.
 */
package com.dalberix.common;

import android.content.Context;
import android.util.Log;

import com.dalberix.digicaremobile.R;
import com.dalberix.model.HttpCodeMsg;
import com.dalberix.util.T;
import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DHttpRequest extends Request<String> {
	/**
	 * Form fields returned by getParams; null when the shorter constructor is used.
	 */
	private Map<String, String> mParams;
	private List<HttpCodeMsg> mHttpCodes;
	/**
	 * Used to show toasts and to read the message string for code 202 when the code table is
	 * built.
	 */
	private Context mContext;

	public DHttpRequest(Context context, int method,
			Map<String, String> params, String url,
			Response.ErrorListener errorlistener) {
		super(method, url, errorlistener);
		this.mParams = params;
		this.mContext = context;
	}

	/**
	 * Leaves mParams and mContext null, so getParams returns null here.
	 */
	public DHttpRequest(int method, String url,
			Response.ErrorListener errorlistener) {
		super(method, url, errorlistener);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String mstring;
		try {
			// Uses the charset named in the Content-Type header, or Volley's default when none is
			// given.
			mstring = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset if the named charset is unsupported.
			mstring = new String(response.data);
		}
		// The cache entry is derived from the response headers, so Volley's caching follows the
		// server's cache directives.
		return Response.success(mstring,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParams;
	}

	@Override
	protected void deliverResponse(String response) {
		Log.d("TAG", response);
		try {
			// A body that is not JSON, or has no integer errorCode, goes to onError as a ParseError.
			JSONObject mJson = new JSONObject(response);
			int errorcode = mJson.getInt("errorCode");
			// Nonzero codes also reach onResult; subclasses decide whether to pass them to
			// haveErrorcode.
			onResult(errorcode, mJson);
		} catch (JSONException e) {
			e.printStackTrace();
			// Routed through this class's deliverError, so onError runs as well as Volley's
			// listener.
			deliverError(new ParseError(e));
		}
	}

	/**
	 * Returns true for any nonzero code, even one missing from the table, and false only for 0.
	 * For example, 201 shows "unexist User" and returns true, 206 returns true silently, and 999
	 * returns true with no toast.
	 */
	protected boolean haveErrorcode(int errorcode, JSONObject json) {

		if (errorcode != 0) {
			List<HttpCodeMsg> listcodes = getHttpCodes();
			int len = listcodes.size();
			for (int i = 0; i < len; i++) {
				HttpCodeMsg mHc = listcodes.get(i);
				if (errorcode == mHc.getErrorCode()) {
					if (mHc.isShow()) {
						T.showShort(mContext, mHc.getErrorMsg());
					}
					// Stops at the first match, so a duplicate code later in the list would never
					// be used.
					break;
				}
			}
			return true;
		} else {
			return false;
		}

	}

	protected abstract void onResult(int code, JSONObject json);

	/**
	 * Built once on first use and cached in mHttpCodes. Building the list reads a string resource
	 * through mContext.
	 */
	private List<HttpCodeMsg> getHttpCodes() {
		if (mHttpCodes == null) {
			mHttpCodes = new ArrayList<HttpCodeMsg>();
			mHttpCodes
					.add(new HttpCodeMsg(
							206,
							"missing user id", false));
			mHttpCodes.add(new HttpCodeMsg(
					217,
					"Lake sport rawdata", false));
			mHttpCodes.add(new HttpCodeMsg(
					101,
					"SQL excution error", false));
			mHttpCodes.add(new HttpCodeMsg(201,
					"unexist User", true));
			mHttpCodes.add(new HttpCodeMsg(
					202, mContext
							.getString(R.string.tip_passlen_error), true));
			mHttpCodes.add(new HttpCodeMsg(291,
					"device unmatch", false));
			mHttpCodes.add(new HttpCodeMsg(232,
					"'No dev id'", false));
			mHttpCodes.add(new HttpCodeMsg(
					203,
					"Email address has been used", true));
			mHttpCodes.add(new HttpCodeMsg(204,
					"mail cannot be none", false));
			mHttpCodes.add(new HttpCodeMsg(205,
					"pwd cannot be none", false));
			mHttpCodes.add(new HttpCodeMsg(
					270,
					"fail upload image", false));
			mHttpCodes.add(new HttpCodeMsg(
					200,
					"Missing user account", false));
			mHttpCodes.add(new HttpCodeMsg(211,
					"Email Formate Error", false));
		}
		return mHttpCodes;
	}

	/**
	 * onError runs before super, which hands the error to the listener given in the constructor.
	 */
	@Override
	public void deliverError(VolleyError error) {
		onError(error);
		super.deliverError(error);
	}

	protected abstract void onError(VolleyError error);
}
