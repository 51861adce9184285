/*
 * Stand-in for the map SDK the app was built with (no registry serves it), written from
 * LocationMap's calls: a marker on the map; remove takes it off.
 */
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
	private final MarkerOptions options;
	private final List<Marker> owner;

	public Marker(MarkerOptions options, List<Marker> owner) {
		this.options = options;
		this.owner = owner;
	}

	public void remove() {
		owner.remove(this);
	}
}
