package com.framework.libs.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Indicates that there was an error with the server.
 */
public class ServerError extends VolleyError {
	/**
	 * Passes the server's response on to VolleyError.
	 */
	public ServerError(NetworkResponse networkResponse) {
		super(networkResponse);
	}

	public ServerError() {
		super();
	}
}
