/*
 * Stand-in for the map SDK the app was built with (no registry serves it), written from
 * LocationMap's calls: a line through a list of points that grows with add.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private float width = 10;
	private int color = 0xFF000000;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
