package com.dalberix.model;

import java.io.Serializable;

/**
 * Serializable location record: a track's start and end, its distance and description.
 */
public class LocationData  implements Serializable{
	
	//Location_long,location_lat
	//location_start,location_end
	//location_distance,location_desc
	
	private double location_lat;
	private double location_long;
	/**
	 * Start and end are longs, and nothing here checks that end follows start.
	 */
	private long location_start;
	private long location_end;
	/**
	 * Distance is held as a String, so callers format and parse it themselves.
	 */
	private String location_distance;
	private String location_desc;
	
	
	/**
	 * @return the location_lat
	 */
	public double getLocation_lat() {
		return location_lat;
	}
	/**
	 * @param location_lat the location_lat to set
	 */
	public void setLocation_lat(double location_lat) {
		this.location_lat = location_lat;
	}
	/**
	 * @return the location_long
	 */
	public double getLocation_long() {
		return location_long;
	}
	/**
	 * @param location_long the location_long to set
	 */
	public void setLocation_long(double location_long) {
		this.location_long = location_long;
	}
	/**
	 * @return the location_start
	 */
	public long getLocation_start() {
		return location_start;
	}
	/**
	 * @param location_start the location_start to set
	 */
	public void setLocation_start(long location_start) {
		this.location_start = location_start;
	}
	/**
	 * @return the location_end
	 */
	public long getLocation_end() {
		return location_end;
	}
	/**
	 * @param location_end the location_end to set
	 */
	public void setLocation_end(long location_end) {
		this.location_end = location_end;
	}
	/**
	 * @return the location_distance
	 */
	public String getLocation_distance() {
		return location_distance;
	}
	/**
	 * @param location_distance the location_distance to set
	 */
	public void setLocation_distance(String location_distance) {
		this.location_distance = location_distance;
	}
	/**
	 * @return the location_desc
	 */
	public String getLocation_desc() {
		return location_desc;
	}
	/**
	 * @param location_desc the location_desc to set
	 */
	public void setLocation_desc(String location_desc) {
		this.location_desc = location_desc;
	}
	
	
	
	
	
	

}
