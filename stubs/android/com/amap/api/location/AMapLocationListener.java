/*
 * Stand-in for the map SDK's location service (no registry serves it), written from
 * LocationMap's calls: the listener that gets its fixes.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
