/*
 * Stand-in for the map SDK's location service (no registry serves it), written from
 * LocationMap's calls: it asks Android's LocationManager for fixes (GPS when enabled, and the
 * network for "lbs") and hands each on as an AMapLocation.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	public static final String LBS_PROVIDER = "lbs";
	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();
	private boolean gpsEnable;

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}

			@Override
			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}

			@Override
			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}
		};
		removeUpdates(listener);
		listeners.put(listener, forward);
		if (gpsEnable || LocationManager.GPS_PROVIDER.equals(provider)) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, forward, Looper.getMainLooper());
		}
		if (LBS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, forward, Looper.getMainLooper());
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			manager.removeUpdates(forward);
		}
	}

	public void destory() {
		for (LocationListener forward : listeners.values()) {
			manager.removeUpdates(forward);
		}
		listeners.clear();
	}
}
