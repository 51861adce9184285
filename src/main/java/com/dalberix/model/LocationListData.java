/*
 * Mutable bean with no checks; every field starts at 0, so an unset point reads as latitude 0,
 * longitude 0 at time 0.
 */
package com.dalberix.model;

/** One point of a GPS track: latitude, longitude and its time in seconds. */
public class LocationListData {
	private double locationLat;
	private double locationLong;
	private long locationTime;

	public double getLocationLat() {
		return locationLat;
	}

	public void setLocationLat(double locationLat) {
		this.locationLat = locationLat;
	}

	public double getLocationLong() {
		return locationLong;
	}

	public void setLocationLong(double locationLong) {
		this.locationLong = locationLong;
	}

	public long getLocationTime() {
		return locationTime;
	}

	public void setLocationTime(long locationTime) {
		this.locationTime = locationTime;
	}
}
