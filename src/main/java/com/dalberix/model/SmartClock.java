/*
 * Holds a long time, an int repeat value and an opened flag, and converts them to and from a
 * JSONObject under the keys time, repeat and opened.
 */
package com.dalberix.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartClock {

	
	private long time;
	private int repeat;
	private boolean opened;

	/**
	 * The default uses the current time in milliseconds from Date, repeat 0 and opened true.
	 */
	public SmartClock(){
		this(new Date().getTime(),0,true);
	}

	public SmartClock(long time, int repeat,boolean status) {
		super();
		this.time = time;
		this.repeat = repeat;
		this.opened = status;
	}    
    
	
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public int getRepeat() {
		return repeat;
	}
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}
	
	/**
	 * @return the opened
	 */
	public boolean isOpened() {
		return opened;
	}

	/**
	 * @param status the opened to set
	 */
	public void setOpened(boolean status) {
		this.opened = status;
	}
	
    
	/**
	 * A null clock throws NullPointerException. A JSONException is printed, and the partly filled
	 * object is still returned.
	 */
	public static JSONObject getJsonString(SmartClock clock){
		JSONObject jsonclock=new JSONObject();
		try {
			jsonclock.put("time", clock.getTime());
			jsonclock.put("repeat", clock.getRepeat());
			jsonclock.put("opened", clock.isOpened());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonclock;
	}
	
	
	/**
	 * Parsing starts from now, repeat 0 and opened false, reading in the order opened, time,
	 * repeat. A missing key therefore leaves that field and every later one at its default, while
	 * earlier fields keep their parsed values.
	 */
	public static SmartClock getSmartClock(JSONObject json){
		SmartClock clock=new SmartClock(new Date().getTime(),0,false);
		try {
			clock.setOpened(json.getBoolean("opened"));
			clock.setTime(json.getLong("time"));
			clock.setRepeat(json.getInt("repeat"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return clock;
	}
}
