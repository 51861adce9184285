/*
 * Stand-in for the map SDK the app was built with (no registry serves it), written from
 * LocationMap's calls: the picture of a marker, by its drawable.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
