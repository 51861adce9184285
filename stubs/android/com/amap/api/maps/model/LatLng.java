/*
 * Stand-in for the map SDK the app was built with (no registry serves it), written from
 * LocationMap's calls: a latitude and longitude in degrees.
 */
package com.amap.api.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
