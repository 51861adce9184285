package com.dalberix.model;

/**
 * All three fields start at zero, so a fresh instance has zero duration, zero sleeptime and level
 * 0.
 */
public class SleepDataModel {
	private int  duration=0;
	private long sleeptime=0;
	private int  level=0;
	
	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}
	/**
	 * @param duration the duration to set
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}
	/**
	 * @return the sleeptime
	 */
	public long getSleeptime() {
		return sleeptime;
	}
	/**
	 * @param sleeptime the sleeptime to set
	 */
	public void setSleeptime(long sleeptime) {
		this.sleeptime = sleeptime;
	}
	/**
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}
	/**
	 * @param level the level to set
	 */
	public void setLevel(int level) {
		this.level = level;
	}
	
	

}
