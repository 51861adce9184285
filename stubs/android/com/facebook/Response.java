/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt), written from
 * UserLoginActivity's calls: the answer to a request.
 */
package com.facebook;

/**
 * Carries no graph object or error, unlike the SDK's Response.
 */
public class Response {
	Response() {
	}
}
