package com.framework.libs.volley;

import com.android.volley.AuthFailureError;

/**
 * An interface for retrieving login information necessary for plugging the
 * user's credentials into HTTP requests.
 */
public interface Authenticator {
	/**
	 * Synchronously retrieves an authentication token.
	 * 
	 * @throws AuthFailureError
	 *             If authentication did not succeed
	 */
	public String getAuthToken() throws AuthFailureError;

	/**
	 * Invalidates the provided auth token.
	 */
	public void invalidateAuthToken(String authToken);
}
