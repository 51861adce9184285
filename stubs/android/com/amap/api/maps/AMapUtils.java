/*
 * Stand-in for the map SDK the app was built with (no registry serves it), written from
 * LocationMap's calls: the distance between two points.
 */
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.LatLng;

public final class AMapUtils {
	/** Metres along the earth between the two points. */
	public static float calculateLineDistance(LatLng from, LatLng to) {
		float[] results = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return results[0];
	}
}
