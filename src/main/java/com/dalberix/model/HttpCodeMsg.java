/*
 * Values are fixed in the constructor and only read afterwards; show is stored as given, and
 * nothing here decides it.
 */
package com.dalberix.model;

/** A server error code, the message for it, and whether it is shown to the user. */
public class HttpCodeMsg {
	private int errorCode;
	private String errorMsg;
	private boolean show;

	public HttpCodeMsg(int errorCode, String errorMsg, boolean show) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		this.show = show;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public boolean isShow() {
		return show;
	}
}
