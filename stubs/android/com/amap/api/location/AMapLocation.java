/*
 * Stand-in for the map SDK's location service (no registry serves it), written from
 * LocationMap's calls: a fix of Android's LocationManager, handed on with no error. As the SDK
 * does, a fix from the network names its provider "lbs".
 */
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {
	private final AMapLocException exception = new AMapLocException(0);

	public AMapLocation(Location location) {
		super(location);
		if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			setProvider(LocationManagerProxy.LBS_PROVIDER);
		}
	}

	/**
	 * Always gives code 0 here; in the SDK, a failed fix carries its error code.
	 */
	public AMapLocException getAMapException() {
		return exception;
	}
}
