/*
 * Mutable bean in which each field has a plain getter and setter with no checks or conversions, so
 * values stay exactly as the caller set them and unset fields read 0. type is an int, not limited
 * to the listed codes.
 */
package com.dalberix.model;

/**
 * One record of the band: type (0 walk, 1 run, 2 swim, 3 cycle, 4 climb, 5 sleep, 6 other),
 * timestamp and duration in seconds, and the counters the band reports with it.
 */
public class MotionData {
	private int did;
	private int type;
	private long duration;
	private long timestamp;
	private int steps;
	private int distance;
	private int elev;
	private int caloris;
	private int ascent;
	private int descent;
	private int met;
	private int sleep_v;
	private int temparature;
	private int cyclingCaloris;

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getElev() {
		return elev;
	}

	public void setElev(int elev) {
		this.elev = elev;
	}

	public int getCaloris() {
		return caloris;
	}

	public void setCaloris(int caloris) {
		this.caloris = caloris;
	}

	public int getAscent() {
		return ascent;
	}

	public void setAscent(int ascent) {
		this.ascent = ascent;
	}

	public int getDescent() {
		return descent;
	}

	public void setDescent(int descent) {
		this.descent = descent;
	}

	public int getMet() {
		return met;
	}

	public void setMet(int met) {
		this.met = met;
	}

	public int getSleep_v() {
		return sleep_v;
	}

	public void setSleep_v(int sleep_v) {
		this.sleep_v = sleep_v;
	}

	public int getTemparature() {
		return temparature;
	}

	public void setTemparature(int temparature) {
		this.temparature = temparature;
	}

	public int getCyclingCaloris() {
		return cyclingCaloris;
	}

	public void setCyclingCaloris(int cyclingCaloris) {
		this.cyclingCaloris = cyclingCaloris;
	}

	@Override
	public String toString() {
		// Only type, timestamp, duration, steps, distance, caloris and sleep_v are printed. did,
		// elev, ascent, descent, met, temparature and cyclingCaloris are left out, so two records
		// that differ only in those print the same.
		return "MotionData [type=" + type + ", timestamp=" + timestamp + ", duration=" + duration
				+ ", steps=" + steps + ", distance=" + distance + ", caloris=" + caloris
				+ ", sleep_v=" + sleep_v + "]";
	}
}
