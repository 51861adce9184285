package com.dalberix.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Daily start and stop time with a margin and an on/off flag. Defaults are 8:00 to 20:00, margin
 * 45, switched on.
 */
public class IdleModel {
	
	private static final int DS_HOUR=8;
	private static final int DE_HOUR=20;
	private static final int DMARGIN=45;
	private static final boolean OPEN=true;
	
	private int starthour;
	private int startmins;
	private int stophour;
	private int stopmins;
	private int margin;
	private boolean opened;
	
	public IdleModel(){
		   this(DS_HOUR,0,DE_HOUR,0,DMARGIN,OPEN);	
	}
	
	/**
	 * Values are stored as given. Nothing checks hour or minute ranges, or that start comes before
	 * stop.
	 */
	public IdleModel(int mStartHour,int mStartmins,int mStopHour,int mStopmins,int mMarginActive,boolean open){
		super();
		starthour=mStartHour;
		startmins=mStartmins;
		stophour=mStopHour;
		stopmins=mStopmins;
		margin=mMarginActive;
		opened=open;
	}
	
	
	
	/**
	 * @return the starthour
	 */
	public int getStarthour() {
		return starthour;
	}
	/**
	 * @param starthour the starthour to set
	 */
	public void setStarthour(int starthour) {
		this.starthour = starthour;
	}
	/**
	 * @return the startmins
	 */
	public int getStartmins() {
		return startmins;
	}
	/**
	 * @param startmins the startmins to set
	 */
	public void setStartmins(int startmins) {
		this.startmins = startmins;
	}
	/**
	 * @return the stophour
	 */
	public int getStophour() {
		return stophour;
	}
	/**
	 * @param stophour the stophour to set
	 */
	public void setStophour(int stophour) {
		this.stophour = stophour;
	}
	/**
	 * @return the stopmins
	 */
	public int getStopmins() {
		return stopmins;
	}
	/**
	 * @param stopmins the stopmins to set
	 */
	public void setStopmins(int stopmins) {
		this.stopmins = stopmins;
	}
	/**
	 * @return the margin
	 */
	public int getMargin() {
		return margin;
	}
	/**
	 * @param margin the margin to set
	 */
	public void setMargin(int margin) {
		this.margin = margin;
	}
	/**
	 * @return the opened
	 */
	public boolean isOpened() {
		return opened;
	}
	/**
	 * @param opened the opened to set
	 */
	public void setOpened(boolean opened) {
		this.opened = opened;
	}
	
	
	/**
	 * Never returns null. Null JSON, or JSON missing any of the six keys, gives the defaults. One
	 * bad key discards all the others too.
	 */
	public static IdleModel getIdleByJson(JSONObject json){
		IdleModel model=null;
		if(json==null||json.toString().length()==0){
			model=new IdleModel();
		}else{
			try {
				model=new IdleModel(json.getInt("SHour"), json.getInt("Smins"), json.getInt("EHour"), 
						json.getInt("Emins"), json.getInt("Margin"), json.getBoolean("opened"));
			} catch (JSONException e) {
				e.printStackTrace();
				model=new IdleModel();
			}
		}	
		return model;
	}
	
	/**
	 * Returns null for a null model or if a put fails. The keys must stay in step with
	 * getIdleByJson.
	 */
	public static JSONObject getJsonObject(IdleModel im){
		JSONObject ijson=null;
		if(im==null){
			return ijson;
		}else{
			ijson=new JSONObject();
			try {
				ijson.put("SHour", im.getStarthour());
				ijson.put("Smins", im.getStartmins());
				ijson.put("EHour", im.getStophour());
				ijson.put("Emins", im.getStopmins());
				ijson.put("Margin", im.getMargin());
				ijson.put("opened", im.isOpened());
			} catch (JSONException e) {
				e.printStackTrace();
				ijson=null;
			}
		}
		return ijson;
	}

}
