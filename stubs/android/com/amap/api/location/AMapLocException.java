/*
 * Stand-in for the map SDK's location service (no registry serves it), written from
 * LocationMap's calls: the error of a fix; 0 is none.
 */
package com.amap.api.location;

public class AMapLocException extends Exception {
	private final int errorCode;

	public AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
