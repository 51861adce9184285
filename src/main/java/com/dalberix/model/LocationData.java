package com.dalberix.model;

import java.io.Serializable;

/**
 * Serializable location record. The lcoation_ spelling is part of the getter and setter names, so
 * renaming the fields means renaming the accessors callers use.
 */
public class LocationData  implements Serializable{
	
	//Location_long,location_lat
	//lcoation_start,lcoation_end
	//lcoation_distance,location_desc
	
	private double location_lat;
	private double location_long;
	/**
	 * Start and end are longs, and nothing here checks that end follows start.
	 */
	private long lcoation_start;
	private long lcoation_end;
	/**
	 * Distance is held as a String, so callers format and parse it themselves.
	 */
	private String lcoation_distance;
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
	 * @return the lcoation_start
	 */
	public long getLcoation_start() {
		return lcoation_start;
	}
	/**
	 * @param lcoation_start the lcoation_start to set
	 */
	public void setLcoation_start(long lcoation_start) {
		this.lcoation_start = lcoation_start;
	}
	/**
	 * @return the lcoation_end
	 */
	public long getLcoation_end() {
		return lcoation_end;
	}
	/**
	 * @param lcoation_end the lcoation_end to set
	 */
	public void setLcoation_end(long lcoation_end) {
		this.lcoation_end = lcoation_end;
	}
	/**
	 * @return the lcoation_distance
	 */
	public String getLcoation_distance() {
		return lcoation_distance;
	}
	/**
	 * @param lcoation_distance the lcoation_distance to set
	 */
	public void setLcoation_distance(String lcoation_distance) {
		this.lcoation_distance = lcoation_distance;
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
