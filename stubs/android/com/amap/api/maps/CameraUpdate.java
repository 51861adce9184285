/*
 * Stand-in for the map SDK the app was built with (no registry serves it), written from
 * LocationMap's calls: a move of the camera: a new centre, a new zoom, or both.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
