package com.framework.libs.volley;

import com.android.volley.NetworkError;

/**
 * Error indicating that no connection could be established when performing a
 * Volley request.
 */
public class NoConnectionError extends NetworkError {
	public NoConnectionError() {
		super();
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public NoConnectionError(Throwable reason) {
		super(reason);
	}
}
