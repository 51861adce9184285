/*
 * Stand-in for the map SDK the app was built with (no registry serves it), written from
 * LocationMap's calls: makes a marker's picture from a drawable.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
