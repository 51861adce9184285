/*
 * Stand-in for the map SDK the app was built with (no registry serves it), written from
 * LocationMap's calls: the map's controls.
 */
package com.amap.api.maps;

public final class UiSettings {
	private boolean myLocationButtonEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
