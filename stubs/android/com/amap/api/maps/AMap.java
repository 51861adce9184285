/*
 * Stand-in for the map SDK the app was built with (no registry serves it), written from
 * LocationMap's calls: the map: it keeps the markers and lines it is given and where its camera
 * looks. Nothing is rendered.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private LatLng cameraTarget;
	private float zoom = 10;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (update.zoom >= 0) {
			zoom = update.zoom;
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(options);
		polylines.add(line);
		return line;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}
}
