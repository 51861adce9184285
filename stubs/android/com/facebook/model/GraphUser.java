/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt), written from
 * UserLoginActivity's calls: the signed-in user.
 */
package com.facebook.model;

/**
 * Has only two of the SDK's GraphUser getters.
 */
public interface GraphUser {
	String getId();

	String getName();
}
