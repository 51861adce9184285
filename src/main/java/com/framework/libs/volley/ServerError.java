package com.framework.libs.volley;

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
