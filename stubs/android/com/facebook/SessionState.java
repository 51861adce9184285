/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt), written from
 * UserLoginActivity's calls: the states a session passes through.
 */
package com.facebook;

/**
 * Lacks the SDK's CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED.
 */
public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
