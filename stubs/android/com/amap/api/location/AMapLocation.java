/*
 * Stand-in for the map SDK's location service (no registry serves it), written from
 * LocationMap's calls: a fix of Android's LocationManager, handed on with no error.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final AMapLocException exception = new AMapLocException(0);

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
