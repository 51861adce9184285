/*
 * Static helpers that read and write the app's content-provider tables (user rows, location
 * points, map segments, motion records, goal progress rows and paired devices) and turn raw motion
 * rows into timelines, daily totals and sleep summaries. The public methods work through the
 * passed Context's ContentResolver and bind userid through whereArgs. Motion rows are stamped in
 * epoch seconds, while goal progress rows are keyed by local midnight in milliseconds.
 * updatePreDateProgress links the two: it derives a day's sleep and step totals from motion rows
 * and stores them through insertOrFixProgress, and getPointSteps, getContinuGoals and getMaxScore
 * read them back. For sync, getSyncMotionData and then updateDataStatus on the same list mark rows
 * uploaded, and the delete methods prune old rows by that flag.
 */
package com.dalberix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalberix.model.BleDevice;
import com.dalberix.model.GoalsProgress;
import com.dalberix.model.LocationData;
import com.dalberix.model.LocationListData;
import com.dalberix.model.MotionData;
import com.dalberix.model.SleepWeekData;
import com.dalberix.model.SmartClock;
import com.dalberix.model.TimeLineItem;
import com.dalberix.model.UserProfile;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and take the Context whose ContentResolver they use.
 */
public final class DiDBFunctions {
	/**
	 * Log tag built from the simple class name; getSleepWeekDatas uses it to report the
	 * fall-asleep time, while other logs use literal tags.
	 */
	private static final String TAG = DiDBFunctions.class.getSimpleName();
	
	/**
	 * Turns each bound value into its String.valueOf text so ids and device addresses can be
	 * passed alike. A null value becomes the text "null", so a null userid only matches rows whose
	 * userid is literally that word.
	 */
	private static String[] whereArgs(Object... values){
		String[] args = new String[values.length];
		for(int i = 0; i < values.length; i++){
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}
	
	/**
	 * user location data table
	 * */
	
	public static void saveLocation(Context context,List<LocationListData> listLocation,String userid){
		
		// Lists of zero or one point are not saved. Each point of a longer list is inserted as its
		// own row tagged with userid. The stored locationtimestamp is the column that
		// queryTrackData filters and deleteLocationData compares against a cutoff in seconds.
		if(listLocation.size() > 1){
			
			ContentValues[] valuess = new ContentValues[listLocation.size()];
			for (int i = 0; i < listLocation.size(); i++) {
				LocationListData lo = listLocation.get(i);
			    ContentValues cv = new ContentValues();
			    cv.put("locationlat", lo.getLocationLat());
			    cv.put("locationlong", lo.getLocationLong());
			    cv.put("locationtimestamp", lo.getLocationTime());
			    cv.put("userid", userid);

			    context.getContentResolver().insert(DbComm.LOCATION_TABLE.CONTENT_URI, cv);
			}
		}
	}

	
	/**
	 * Reads every map-table row of the user into LocationData. Start and end are read as text and
	 * parsed with Long.parseLong, so each row needs numeric text in those columns. Returns an
	 * empty list, not null, when nothing matches.
	 */
	public static List<LocationData> queryLocation(Context context,String userid){
		
		List<LocationData> locations = new ArrayList<LocationData>();
		String where = "userid = ?";
		Cursor cursor = context.getContentResolver().query(DbComm.MAP_TABLE.CONTENT_URI, 
				null, where, whereArgs(userid), null);
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return locations;
		}
		
		while(cursor.moveToNext()){
			LocationData loca = new LocationData();
			String startTime = cursor.getString(cursor.getColumnIndex("starttimestamp"));
			String endTime = cursor.getString(cursor.getColumnIndex("endtimestamp"));
			String distance = cursor.getString(cursor.getColumnIndex("mapdistance"));
			
			loca.setLocation_start(Long.parseLong(startTime));
			loca.setLocation_end(Long.parseLong(endTime));
			loca.setLocation_distance(distance);
			
			locations.add(loca);
		}
		cursor.close();
		
		return locations;
	}
	
	/**
	 * Returns the points whose locationtimestamp lies in [start, end], both ends included, for the
	 * user. start and end are joined into the SQL text, so they must be in the unit that
	 * saveLocation stored. Only latitude and longitude are copied into each LocationListData, not
	 * the time.
	 */
	public static List<LocationListData> queryTrackData(Context context,long start,
			long end,String userid){
		
		List<LocationListData> locations = new ArrayList<LocationListData>();
		String where = "locationtimestamp BETWEEN " + start + " AND " + end
				+ " and userid = ?";
		Cursor cursor = context.getContentResolver().query(DbComm.LOCATION_TABLE.CONTENT_URI, 
				null, where, whereArgs(userid), null);
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return locations;
		}
		
		while(cursor.moveToNext()){
			LocationListData loca = new LocationListData();
			
			String latStr = cursor.getString(cursor.getColumnIndex("locationlat"));
			String longStr = cursor.getString(cursor.getColumnIndex("locationlong"));
			
			
			loca.setLocationLat(Double.parseDouble(latStr));
			loca.setLocationLong(Double.parseDouble(longStr));
			
			
			locations.add(loca);
		}
		cursor.close();
		
		return locations;
	}
	
	/**
	 * Deletes all location rows with no user filter, so the points of every user go.
	 */
	public static void deleteLocation(Context context){
		
		context.getContentResolver().delete(DbComm.LOCATION_TABLE.CONTENT_URI, null, null);
		Log.i("didbfuncation", "删除成功");
	}
	
	/**
	 * Removes map rows that still have uploaded = 0 and ended before a cutoff of now minus seven
	 * calendar days, converted to seconds. Example: run at noon, it deletes rows whose
	 * endtimestamp falls before noon seven days earlier.
	 */
	public static void deleteMapData(Context context){
		Calendar cutoff = Calendar.getInstance();
	    cutoff.add(Calendar.DATE,-7);
	    String where = "uploaded = 0 and endtimestamp"
	    		+"<"+cutoff.getTime().getTime()/1000;
		int items = context.getContentResolver().delete(DbComm.MAP_TABLE.CONTENT_URI, where, null);
		DebugInfo.PrintMessage("delete items--> " + items);	
	}
	
	/**
	 * Applies the same seven-day, uploaded = 0 rule as deleteMapData to location points, by
	 * locationtimestamp.
	 */
	public static void deleteLocationData(Context context){
		Calendar cutoff = Calendar.getInstance();
	    cutoff.add(Calendar.DATE,-7);
	    String where = "uploaded = 0 and locationtimestamp"
	    		+"<"+cutoff.getTime().getTime()/1000;
		int items = context.getContentResolver().delete(DbComm.LOCATION_TABLE.CONTENT_URI, where, null);
		DebugInfo.PrintMessage("delete items--> " + items);	
	}
	
	/**
	 * Reads the JSON array kept in the smartclock column of the user's first row and turns each
	 * element into a SmartClock. An element that fails to parse is skipped on its own, and if the
	 * whole text is not a JSON array the list stays empty. A null or empty column, or no user row,
	 * also gives an empty list.
	 */
	public static List<SmartClock> getSmartClocks(Context context,String userid){
		
		
		List<SmartClock> alerts = new ArrayList<SmartClock>();
		String where = "userid = ?" ;
		Cursor cursor = context.getContentResolver().query(DbComm.USER_TABLE.CONTENT_URI, 
				null, where, whereArgs(userid), null);
		if(cursor == null || cursor.getCount()==0){
			if(cursor != null)
				cursor.close();
			return alerts ;
		}else{
			cursor.moveToNext();
			String smartclocks = cursor.getString(cursor.getColumnIndex("smartclock"));
			if(smartclocks == null || smartclocks.length() == 0){
				cursor.close();
			}else{
				JSONArray clocks;
				try {
					clocks = new JSONArray(smartclocks);
					for(int i=0; i< clocks.length();i++){
						try {
							SmartClock sm = SmartClock.getSmartClock(clocks.getJSONObject(i));
							alerts.add(sm);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				cursor.close();
			}
		}
		return alerts;
	}
	/**
	 * Overwrites the smartclock column of the user's row with the JSON text that getSmartClocks
	 * parses back. It calls update, not insert, so the user row has to exist already.
	 */
	public static void saveSmartClocks(String jsonarray,String userid,Context context){
		String where = "userid = ?" ;
		ContentValues  values = new ContentValues ();
		values.put("smartclock", jsonarray);
		context.getContentResolver().update(DbComm.USER_TABLE.CONTENT_URI, values, where, whereArgs(userid));
	}

	/**
	 * userprofile table
	 * */

	public static void updateUserProfile(Context context,UserProfile user) {
		
		// Writes the avatar, the profile JSON and the name onto the row that matches the profile's
		// own userid. The userinfo JSON is what getUserProfile and getUserCurrentProfile parse
		// back.
		ContentValues cv = new ContentValues();

		cv.put("useravart", user.getUseravart());
		cv.put("userinfo", user.getUserJson());
		cv.put("username", user.getUsername());
		
		String where = "userid=?";
		int rows = context.getContentResolver().update(DbComm.USER_TABLE.CONTENT_URI, cv, where, whereArgs(user.getUserid()));
		DebugInfo.PrintMessage("update userinfo="+rows);
		
	}
	
	/**
	 * Parses the userinfo JSON of the first row for userid and returns null when no row matches.
	 * Unlike getUserCurrentProfile, it does not copy the useravart column onto the result.
	 */
	public static UserProfile getUserProfile(Context context, String userid){
		
		String where = "userid=?";
		Cursor cursor = context.getContentResolver().query(
				DbComm.USER_TABLE.CONTENT_URI, null, where, whereArgs(userid), null);
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return null;
		}
		cursor.moveToFirst();
		String info = cursor.getString(cursor.getColumnIndex("userinfo"));
		UserProfile userprofile = UserProfile.getUserFromJson(info);
		cursor.close();
		return userprofile;
	}
	
	/**
	 * Removes the user-table rows that match userid.
	 */
	public static void deleteUserData(Context context,String userid){
		
		String where = "userid=?";
		context.getContentResolver().delete(DbComm.USER_TABLE.CONTENT_URI, where, whereArgs(userid));
	}

	/**
	 * Builds timeline items from the motion rows between local midnight of date's day and date
	 * itself, both in epoch seconds. Rows are requested newest first because parseTimeline depends
	 * on that order. Returns null, not an empty list, when there are no rows.
	 */
	public static List<TimeLineItem> getTodayTimeLine(Context context,
			Date  date, String userid)
	{
		Calendar time = Calendar.getInstance();
		time.setTime(date);
		
		List<TimeLineItem> mLines = null;
		
		// The end of the window is taken before the fields are reset, so it is the caller's exact
		// time. The millisecond field stays set, but dividing by 1000 drops it.
		long endtime = time.getTimeInMillis()/1000;
		
		time.set(Calendar.HOUR_OF_DAY, 0);
		time.set(Calendar.MINUTE, 0 );
		time.set(Calendar.SECOND,0);
		
		long starttime = time.getTimeInMillis() / 1000;
		
		String where = "m_timestamp BETWEEN "
				+ starttime + " AND " + endtime + " and userid = ?";
		Cursor cursor = context.getContentResolver().query(
				DbComm.MOTION_TABLE.CONTENT_URI, null, where, whereArgs(userid), "m_timestamp DESC");
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return mLines;
		}else{
			mLines = parseTimeline(cursor);
		}
		cursor.close();
		return mLines;
	}
	
	public static List<TimeLineItem> getAllTimeLine(
			Context context, String userid)
	{
		
		List<TimeLineItem> mLines = null;
		Date date = new Date();
		// The window spans seven local days ending with today, from midnight six days back to one
		// second before tomorrow's midnight. Example: with today's midnight at M seconds, it
		// covers M − 518400 through M + 86399.
		long stoptime = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0) + 24*3600 - 1;
		long starttime = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0) - 24*3600*6;
		
		String where = "m_timestamp BETWEEN "
				+ starttime + " AND " + stoptime + " and userid = ?";
		Cursor cursor = context.getContentResolver().query(
				DbComm.MOTION_TABLE.CONTENT_URI, null, where, whereArgs(userid), "m_timestamp DESC");
		// As in getTodayTimeLine, an empty result is returned as null, not as an empty list.
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return mLines;
		}
		
		mLines = parseTimeline(cursor);
		cursor.close();
		
		return mLines;
	}
	
	/**
	 * Groups newest-first motion rows into one TimeLineItem per calendar day, each holding a list
	 * of merged MotionData segments. A row ends the current segment in four cases: it falls on
	 * another day than the last kept row (even if the row is then filtered out), it is at least
	 * 185 seconds older than that row, its own duration is 200 or more, or its type differs.
	 * Within a segment, durations, calories and distance are summed. The cursor must be ordered by
	 * m_timestamp descending; it is read to the end but not closed here.
	 */
	private static List<TimeLineItem> parseTimeline(Cursor cursor){

		
		
		List<TimeLineItem> mLines = new ArrayList<TimeLineItem>();
		// timelineinfo collects the day being walked, and mdatas holds that day's finished
		// segments, newest first.
		TimeLineItem timelineinfo = new TimeLineItem();
		
		List<MotionData> mdatas = new ArrayList<MotionData>();
		
		int type;
		long duration;
		long timestamp;
		int distance;
		int steps;
		int elev;
		int caloris;
		int ascent;
		int descent;
		int met;
		int sleep_v;
		int temparature;
		// timestamp_pre and type_pre describe the last kept row. Their starting values of 0 and -1
		// mean there is no row yet, which turns off the day, gap, duration and type splits for the
		// first kept row.
		long timestamp_pre = 0;
		int cycling_flag = 0;
		MotionData md_1sc = new MotionData();
		MotionData md_2sc = new MotionData();
		// md is the segment being built. Type -1 marks it as empty, so it is added to mdatas only
		// after at least one row went into it.
		MotionData md = new MotionData();
		md.setSteps(0);
		md.setCaloris(0);
		md.setDuration(0);
		md.setType(-1);
		md.setTimestamp(0);
		md.setDistance(0);
		int type_pre = -1;
		boolean new_sport = false;
		while(cursor.moveToNext()){
			type = cursor.getInt(cursor.getColumnIndex("m_type"));
			duration = cursor.getLong(cursor.getColumnIndex("m_duration"));
			timestamp = cursor.getLong(cursor.getColumnIndex("m_timestamp"));
			distance = cursor.getInt(cursor.getColumnIndex("m_distance"));
			steps = cursor.getInt(cursor.getColumnIndex("m_steps"));
			elev = cursor.getInt(cursor.getColumnIndex("m_elev"));
			caloris = cursor.getInt(cursor.getColumnIndex("m_caloris"));
			ascent = cursor.getInt(cursor.getColumnIndex("m_ascent"));
			descent = cursor.getInt(cursor.getColumnIndex("m_descent"));
			met = cursor.getInt(cursor.getColumnIndex("m_met"));
			sleep_v = cursor.getInt(cursor.getColumnIndex("m_sleep_level"));
			temparature = cursor.getInt(cursor.getColumnIndex("m_temparature"));
			// cycling_flag counts how many type 3 rows have been read in a row; any other type
			// resets it to 0.
			if(type == 3){
				
				cycling_flag = cycling_flag + 1;
			}else{
				cycling_flag = 0;
			}
			Log.d("chjchj","type ="+type+" dur="+duration+" dis ="+distance+" t="+timestamp+" c = "+caloris+" type_pre = " + type_pre);
			// The first two rows of a type 3 run are only stashed and skipped. The third row
			// absorbs their calories, distance, duration and steps and takes the first row's
			// timestamp; the fourth and later rows go through unchanged. A run of only one or two
			// type 3 rows therefore adds nothing. Example: rows with 30, 40 and 50 calories become
			// one row of 120.
			if(cycling_flag == 1)
			{	
				md_1sc.setDuration(duration);
				md_1sc.setCaloris(caloris);
				md_1sc.setTimestamp(timestamp);
				md_1sc.setDistance(distance);
				md_1sc.setSteps(steps);
				continue;
			}else if(cycling_flag == 2){
				md_2sc.setDuration(duration);
				md_2sc.setCaloris(caloris);
				md_2sc.setTimestamp(timestamp);
				md_2sc.setDistance(distance);
				md_2sc.setSteps(steps);
				
				continue;
			}else if(cycling_flag == 3)
			{
				// the first three cycling records are merged into this one
				caloris = md_1sc.getCaloris()+caloris+md_2sc.getCaloris();
				timestamp = md_1sc.getTimestamp();

				distance = md_1sc.getDistance() + distance
						+md_2sc.getDistance();
				duration = md_1sc.getDuration() + duration
						+md_2sc.getDuration();
				steps = md_1sc.getSteps()+steps
						+md_2sc.getSteps();
			}
			
			// Crossing into another day closes the current segment. If that day had any segments,
			// they become a TimeLineItem: start is the oldest segment's timestamp (last in the
			// list), and stop is the newest segment's timestamp plus its duration. new_sport then
			// stops the gap and duration checks below from splitting again on this row.
			if(false == TimeUtils.isSameDay(timestamp_pre, timestamp) && (0 != timestamp_pre))
			{
				new_sport = true;
				if(-1 != md.getType()){
					mdatas.add(md);
					md = new MotionData();
					md.setSteps(0);
					md.setCaloris(0);
					md.setDuration(0);
					md.setType(-1);
					md.setTimestamp(0);
					md.setDistance(0);
				}

				if(mdatas.size()>0){
					Log.d("chjchj"," mdatas.size() = "+mdatas.size());
					timelineinfo.setmLineDatas(timelineinfo.parseLineData(mdatas));
					timelineinfo.setStarttime(mdatas.get(mdatas.size()-1).getTimestamp());
					timelineinfo.setStopTime(mdatas.get(0).getTimestamp()+mdatas.get(0).getDuration());
					mLines.add(timelineinfo);
					mdatas.clear();
					timelineinfo = new TimeLineItem();
				}
				

			}

			// Types 5 and above never reach the timeline. This skip happens before timestamp_pre
			// is updated, so a dropped row does not move the reference point for the next row's
			// gap.
			if((steps < 12 && (type == 0 || type == 1 )) || ( type == 3 && caloris< 80)
					|| type >= 5){// too few steps or calories to count
				continue;
			}

			// Rows come newest first, so timestamp_pre − timestamp is how far this row lies before
			// the last kept one. Rows at 10:10:00 and 10:06:00 differ by 240 seconds and start a
			// new segment; rows at 10:10:00 and 10:08:00 (120 s) stay together.
			if(!new_sport && ((timestamp_pre-timestamp>=185))
					&& (0 != timestamp_pre)) // split on a time gap
			{
				new_sport = true;
				if(-1 != md.getType()){
					mdatas.add(md);
					Log.d("chjchj","d = "+md.getDuration()+" t1-t2="+(timestamp-timestamp_pre) );
					md = new MotionData();
					md.setSteps(0);
					md.setCaloris(0);
					md.setDuration(0);
					md.setType(-1);
					md.setTimestamp(0);
					md.setDistance(0);
				}

			}
			// A row whose own duration is 200 or more starts a new segment, unless a check above
			// already started one for this row.
			if(!new_sport && ((duration>=200)) && (0 != timestamp_pre)) // split on a long record
			{
				new_sport = true;
				if(-1 != md.getType()){
					mdatas.add(md);
					Log.d("chjchj","d = "+md.getDuration()+" duration="+duration);
					md = new MotionData();
					md.setSteps(0);
					md.setCaloris(0);
					md.setDuration(0);
					md.setType(-1);
					md.setTimestamp(0);
					md.setDistance(0);
				}
			}

			// A change of type always closes the segment. It ignores new_sport because md was
			// already reset if an earlier check fired, so nothing is added twice.
			if((type_pre != type) && (-1 != type_pre))
			{
				Log.d("chjchj","(type_pre != type "  );
				new_sport = true;
				if(-1 != md.getType()){
					mdatas.add(md);
					Log.d("chjchj","d = "+md.getDuration()+" type="+type+" type_pre="+type_pre );
					md = new MotionData();
					md.setSteps(0);
					md.setCaloris(0);
					md.setDuration(0);
					md.setType(-1);
					md.setTimestamp(0);
					md.setDistance(0);
				}

			}
			// new_sport only guards the checks of a single row, so it is cleared before the next
			// row.
			if(new_sport){
				new_sport = false;
			}
			// Each kept row moves the segment's timestamp back to its own, so a finished segment
			// carries the time of its oldest row.
			md.setTimestamp(timestamp);
			
			// The first row of a fresh segment counts as 60 seconds, unless it is type 3, which
			// uses the row's own duration; each later row adds its own duration. Example: a type 0
			// segment of rows lasting 50, 55 and 58 (newest first) gets 60 + 55 + 58 = 173. Steps
			// are not summed into the segment.
			if(-1 == md.getType() && type != 3 )
			{
				md.setDuration(md.getDuration()+60);
			}else{
				md.setDuration(md.getDuration()+duration);
			}
			md.setType(type);
			md.setCaloris(md.getCaloris()+ caloris);
			md.setDistance(md.getDistance()+distance);
			timestamp_pre = timestamp;
			type_pre = type;
		}
		
		// Flushes the last open segment and the last day, since no day change closed them.
		if(-1 != md.getType())
			mdatas.add(md);
		if(mdatas.size()>0){
			Log.d("chjchj"," 2 mdatas.size() = "+mdatas.size());
			timelineinfo.setmLineDatas(timelineinfo.parseLineData(mdatas));
			timelineinfo.setStarttime(mdatas.get(mdatas.size()-1).getTimestamp());
			timelineinfo.setStopTime(mdatas.get(0).getTimestamp()+mdatas.get(0).getDuration());
			mLines.add(timelineinfo);
			mdatas.clear();
		}
		Log.d("chjchj","mLines.size="+mLines.size());
		return mLines;
	}
	
	
	/**
	 * Looks up today's ctype 0 progress row, keyed by local midnight in milliseconds like the rows
	 * updatePreDateProgress writes. It multiplies the value by ten because steps are stored
	 * divided by ten. Example: 8543 steps are stored as 854 and come back as 8540; with no row,
	 * the default 1000 gives 10000.
	 */
	public static int getPointSteps(Context context,String userid){
		
		Calendar now = Calendar.getInstance(Locale.getDefault());
		now.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		
		String where = "timestamp="+now.getTimeInMillis()
				+" and userid = ? and ctype = 0";
		int points = 1000;
		Cursor cursor = context.getContentResolver().query(
				DbComm.GOALS_PROGRESS.CONTENT_URI, 
				new String[]{"progress"}, where, whereArgs(userid), null);
		if(cursor == null || cursor.getCount()==0){
			if(cursor != null)
				cursor.close();
			
		}else{
			cursor.moveToNext();
			points = cursor.getInt(0);
			cursor.close();
		}
		return points*10;
	}
	
	/**
	 * Inserts a new row without checking for an existing row with the same day and ctype;
	 * insertOrFixProgress does that check before calling here. date is stored as given, so callers
	 * pass local midnight in milliseconds.
	 */
	public static void insertGoalsProgress(Context context,GoalsProgress progress,
			String userid){
		
		ContentValues cv = new ContentValues();
		cv.put("ctype", progress.mType);
		cv.put("goals", progress.goals);
		cv.put("progress", progress.progress);
		cv.put("timestamp", progress.date);
		cv.put("userid", userid);
		context.getContentResolver().insert(
				DbComm.GOALS_PROGRESS.CONTENT_URI, cv);
	}
	
	/**
	 * Returns the first row for that day and user, whatever its ctype, or null when there is none.
	 */
	public static GoalsProgress getGoalsProgress(Context context,Date date,String userid){
		
		GoalsProgress gp = null;
		// Rows are keyed by the day's local midnight in milliseconds.
		long time = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0) * 1000;
		String where = "timestamp="+time
				+" and userid = ?";
		Cursor cursor = context.getContentResolver().query(
				DbComm.GOALS_PROGRESS.CONTENT_URI, null, where, whereArgs(userid), null, null);
		if(cursor == null || cursor.getCount()==0){
			if(cursor != null)
				cursor.close();
		}else{
			if(cursor.moveToNext()){
				int type = cursor.getInt(cursor.getColumnIndex("ctype"));
				int goals = cursor.getInt(cursor.getColumnIndex("goals"));
				int progress = cursor.getInt(cursor.getColumnIndex("progress"));
				long dtime = cursor.getLong(cursor.getColumnIndex("timestamp"));
				gp = new GoalsProgress();
				gp.mType = type;
				gp.goals = goals;
				gp.progress = progress;
				gp.date = dtime;
			}
			cursor.close();
		}
		
		return gp;
	}
	
	
	/**
	 * Upserts one progress row keyed by day, user and ctype. With no match it inserts; otherwise
	 * it rewrites goals and progress in place, so repeated runs for the same day do not add
	 * duplicates. In the update branch the cursor is set to null after closing, so the final close
	 * only runs after the insert branch.
	 */
	public static void insertOrFixProgress(Context context,GoalsProgress gp,String userid){
		
		
		String where = "timestamp="+gp.date+" and userid = ? and ctype = " +gp.mType;
		Cursor cursor = context.getContentResolver().query(
				DbComm.GOALS_PROGRESS.CONTENT_URI, null, where, whereArgs(userid), null, null);
		if(cursor == null || cursor.getCount() == 0){
			insertGoalsProgress(context, gp, userid);
		}else{
			ContentValues cv = new ContentValues();
			cv.put("ctype", gp.mType);
			cv.put("goals", gp.goals);
			cv.put("progress", gp.progress);
			context.getContentResolver().update(
					DbComm.GOALS_PROGRESS.CONTENT_URI,cv,where,whereArgs(userid));
			cursor.close();
			cursor = null;
		}
		if(cursor != null)
			cursor.close();
		
	}
	
	/**
	 * Returns the longest run of consecutive days on which step progress met its goal. The
	 * projection computes progress − goals as surplus, the where clause keeps rows with surplus >=
	 * 0, and ordering by timestamp lets the loop compare each day with the one before. Example:
	 * qualifying days D, D+1, D+2 and D+4 give runs of 3 and 1, so 3 is returned.
	 */
	public static int getContinuGoals(Context context,String userid){
		
		String sub = "surplus";
		String result ="progress-goals as " + sub;
		String where = sub + ">=0 and userid = ? and ctype = 0";
		
		Cursor cursor = context.getContentResolver().query(
				DbComm.GOALS_PROGRESS.CONTENT_URI, 
				new String[]{"ctype",
				"progress",
				"goals",
				"timestamp",
				result
				}, where, whereArgs(userid), "timestamp");
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return 0;
		}
		int max = 0;
		int streak = 0;
		long timestamp;
        long ctype;
        long progress;
        long surplus;
		long pretime = 0;
		while(cursor.moveToNext()){
			
			timestamp = cursor.getLong(
					cursor.getColumnIndex("timestamp"));
			
			ctype = cursor.getLong(
					cursor.getColumnIndex("ctype"));
			progress = cursor.getLong(
					cursor.getColumnIndex("progress"));
			surplus = cursor.getLong(
					cursor.getColumnIndex(sub));
			DebugInfo.PrintMessage("TAG", "timestamp="+timestamp+"ctype="+ctype+"progress="+progress+"surplus="+surplus);
			// a run continues while the days follow one another
			if((pretime == 0) || ( timestamp - pretime == 86400000L)){
				streak++;
			}else{
				if(streak>max){
					max = streak;
				}
				streak = 1;
			}
			pretime = timestamp;
		}
		cursor.close();
		
		// The run still open when the rows end has not been compared yet, so it is checked here.
		if(streak>max){
			max = streak;
		}
		return max;
	}
	
	/**
	 * Returns the largest value in the list, or 0 for a null or empty list. A single element is
	 * returned as is, even if negative. With two or more elements the search starts from 0, so a
	 * list of only negative values gives 0.
	 */
	private static int maxListInteger(List<Integer> streaks){
		int max = 0;
		if(streaks != null){
			int len = streaks.size();
			if(len != 0){
				
				if(len ==1){
					max = streaks.get(0);
				}else{
					max = 0;
					int c;
					for(int i=0 ; i<len; i++){
						c= streaks.get(i);
						if(max < c){
							max = c;
						}
					}
				}
			}
		}
		
		return max;
	}
	/**
	 * Removes motion rows already marked uploaded = 1 whose m_timestamp is more than thirty days
	 * before now, comparing in seconds.
	 */
	public static void deleteEarlyData(Context context){
		Calendar cutoff = Calendar.getInstance();
	    cutoff.add(Calendar.DATE,-30);
	    String where = "uploaded = 1 and m_timestamp"
	    		+"<"+cutoff.getTime().getTime()/1000;
		int items = context.getContentResolver().delete(DbComm.MOTION_TABLE.CONTENT_URI, where, null);
		DebugInfo.PrintMessage("delete items--> " + items);	
	}
	
	/**
	 * Returns the highest stored ctype 0 progress of the user across all days. It returns 0 when
	 * there are no rows or no value exceeds 0.
	 */
	public static int getMaxScore(Context context,String userid){
		
		int maxstepProgress=0;
		String where = "ctype= 0 and userid = ?";
		Cursor cursor = context.getContentResolver().query(DbComm.GOALS_PROGRESS.CONTENT_URI,
				null, where, whereArgs(userid), null, null);
		if(cursor == null || cursor.getCount() == 0){
			if(cursor!=null)
				cursor.close();
			return maxstepProgress;
		}
		int itemprogress = -1;
		while(cursor.moveToNext()){
			
			itemprogress = cursor.getInt(cursor.getColumnIndex("progress"));
			DebugInfo.PrintMessage("TAG", "itemprogress="+itemprogress);
			if(itemprogress > maxstepProgress)
				maxstepProgress = itemprogress;
		}
		cursor.close();
		return maxstepProgress;
	}
	
	/**
	 * Counts the ctype 0 rows whose progress reached the goal, using the same surplus alias as
	 * getContinuGoals. The loop only logs each row; the result is the cursor's row count.
	 */
	public static int getGoalsCompleteCount(Context context,String userid){
		
		String where ;
		where = "surplus >= 0"
				+" and userid = ?"
				+" and ctype = 0";
		Cursor cursor = context.getContentResolver().query(
				DbComm.GOALS_PROGRESS.CONTENT_URI, 
				new String[] {
						"ctype",
						"progress",
						"goals",
						"timestamp",
						"progress-goals as surplus"
						},where,whereArgs(userid),null,null);
		// A null cursor gives 0. An empty cursor falls through and returns its count of 0.
		if(cursor == null )
			return 0;
		int surplus;
		int goals;
        int progress;
        long timestamp;
		while(cursor.moveToNext()){
			
			surplus = cursor.getInt(cursor.getColumnIndex("surplus"));
			goals = cursor.getInt(cursor.getColumnIndex("goals"));
			progress = cursor.getInt(cursor.getColumnIndex("progress"));
			timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			DebugInfo.PrintMessage("TAG", 
					"surplus-->"+surplus+" goals-->"+goals
					+" progress-->"+progress + "timestamp="+timestamp);
		}
		int sum = cursor.getCount();
		cursor.close();
		
		return sum;
	}
	
	/**
	 * 
	 * select by uploaded status
	 * */
	
	public static List<MotionData> getSyncMotionData(Context context,
			String userid){
		
		// Returns every motion row of the user that is not yet uploaded. Each row's _id is kept as
		// did so that updateDataStatus can later mark exactly those rows. Returns null, not an
		// empty list, when there are none.
		List<MotionData> mdatas = null;
		String where = "uploaded = 0 and userid = ?";
		Cursor cursor = context.getContentResolver().query(
				DbComm.MOTION_TABLE.CONTENT_URI, 
				null, where, whereArgs(userid), null, null);
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return mdatas;
		}
		mdatas = new ArrayList<MotionData>();
		MotionData md ;
		int type ;
		long duration ;
		long timestamp ;
		int distance ;
		int steps ;
		int elev ;
		int caloris ;
		int ascent ;
		int descent ;
		int met ;
		int sleeplevel ;
		int temparature ;
		int did;
		// All stored fields are copied unchanged, without the filtering that the display methods
		// apply.
		while(cursor.moveToNext()){
			md = new MotionData();
			did = cursor.getInt(cursor.getColumnIndex("_id"));
			type = cursor.getInt(cursor.getColumnIndex("m_type"));
			duration = cursor.getLong(cursor.getColumnIndex("m_duration"));
			timestamp = cursor.getLong(cursor.getColumnIndex("m_timestamp"));
			distance = cursor.getInt(cursor.getColumnIndex("m_distance"));
			steps = cursor.getInt(cursor.getColumnIndex("m_steps"));
			elev = cursor.getInt(cursor.getColumnIndex("m_elev"));
			caloris = cursor.getInt(cursor.getColumnIndex("m_caloris"));
			ascent = cursor.getInt(cursor.getColumnIndex("m_ascent"));
			descent = cursor.getInt(cursor.getColumnIndex("m_descent"));
			met = cursor.getInt(cursor.getColumnIndex("m_met"));
			sleeplevel = cursor.getInt(cursor.getColumnIndex("m_sleep_level"));
			temparature = cursor.getInt(cursor.getColumnIndex("m_temparature"));
			
			md.setDid(did);
			md.setType(type);
			md.setDuration(duration);
			md.setTimestamp(timestamp);
			md.setDistance(distance);
			md.setSteps(steps);
			md.setElev(elev);
			md.setCaloris(caloris);
			md.setAscent(ascent);
			md.setDescent(descent);
			md.setMet(met);
			md.setSleep_v(sleeplevel);
			md.setTemparature(temparature);
			
			mdatas.add(md);
		}
		
		cursor.close();
		return mdatas;
	}
	/**
	 * 
	 * check data as uploaded status
	 * */
	public static void updateDataStatus(Context context,List<MotionData> datas){
		
		// Marks the given rows uploaded = 1 by their did values and does nothing for null or empty
		// input. The ids come from getSyncMotionData, so pass the list it returned once the upload
		// is done.
		if(datas == null || datas.size()==0)
			return;
		Log.d("DigiService","upLoadSportData updateDataStatus ");
		
		// Builds the id list inline; for example, dids 3, 7 and 9 give _id in (3,7,9). The ids are
		// ints, so no arguments are bound.
		String where = "_id in (";
		for(int i=0; i< datas.size(); i++){
			int id = datas.get(i).getDid();
			if(i==0){
				where = where + id;
			}else{
				where = where + "," + id;
			}
		}
		where = where + ")";
		DebugInfo.PrintMessage(" delete where = "+ where);
		ContentValues cv = new ContentValues();
		cv.put("uploaded", 1);
		context.getContentResolver().update(
				DbComm.MOTION_TABLE.CONTENT_URI, cv, where, null);
	}
	

	/**
	 * Sums the calories of the day preDay days from today: 0 is today and -1 is yesterday.
	 * Example: with today's midnight at M seconds and preDay -1, the window is M − 86400 through M
	 * − 1. The query excludes type 5 and only types below 5 are added, so types 6 and above are
	 * skipped too.
	 */
	public static int getCaloriesOneDay(Context context,int preDay,String userid) {
		Date now_d = new Date();
		long daytime = TimeUtils.getCurrentTimeSeconds(now_d, 0, 0, 0);
		
		daytime = daytime + preDay * 24*60*60;
		
		long stopTime = daytime + 24*3600 - 1;
		
		String where = "m_timestamp BETWEEN "
				+ daytime + " AND " + stopTime + " and userid = ? and m_type!=5";
		Cursor cursor = context.getContentResolver().query(
				DbComm.MOTION_TABLE.CONTENT_URI, null, where, whereArgs(userid), "m_timestamp");
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return 0;
		}
		int calories_real = 0;
		int cal = 0;
		while(cursor.moveToNext()){
			cal = cursor.getInt(cursor.getColumnIndex("m_caloris"));
			if(cursor.getInt(cursor.getColumnIndex("m_type")) < 5){
				calories_real += cal;
			}
		}
		cursor.close();
		return calories_real;
	}
	/**
	 * 
	 * get the step count of the given day up to the given time
	 * */
    
    public static long getSportsSteps(Context context,Date date,String userid){
    	
    	// The window runs from local midnight of date's day up to date itself, in seconds, oldest
    	// first.
    	Calendar now = Calendar.getInstance();
    	now.setTime(date);
    	
    	long stoptime = now.getTime().getTime()/1000;
    	now.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		long starttime = now.getTime().getTime()/1000;
		
		String where = "m_timestamp BETWEEN "
				+ starttime + " AND " + stoptime + " and userid = ? and m_type!=5";
		Cursor cursor = context.getContentResolver().query(
				DbComm.MOTION_TABLE.CONTENT_URI, null, where, whereArgs(userid), "m_timestamp");
		long longsteps = 0;
		int type;
		int steps;
		int time;
		int time_pre = 0;
		int type_pre = 0;
		int cal;
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
		}else{
			while(cursor.moveToNext()){
				steps = cursor.getInt(cursor.getColumnIndex("m_steps"));
				type = cursor.getInt(cursor.getColumnIndex("m_type"));
				// The timestamp is narrowed to int only for the duplicate check below.
				time = (int) cursor.getLong(cursor.getColumnIndex("m_timestamp"));
				cal = cursor.getInt(cursor.getColumnIndex("m_caloris"));
				
				// A row that repeats the previous row's timestamp and type is counted once. Only
				// types below 5 with fewer than 1000 steps count. Types 0 and 1 add their steps;
				// type 3 adds its calories divided by six with integer division, so 300 calories
				// add 50; other types add nothing.
				if((time_pre != time) || (type_pre != type)){
					if((type < 5) && (steps < 1000))
					{	
						if((type == 0) || (type == 1))
							longsteps += steps;
						else if(type == 3)
						{
							longsteps = longsteps + cal/6;
						}
					}
				}
				time_pre = time;
				type_pre = type;
			}
			cursor.close();
		}
		
		DebugInfo.PrintMessage("TAG", "longsteps--->"+longsteps);
		// The sum is floored at 0 before it is returned.
		if (longsteps < 0) {
			longsteps = 0;
		}
		return longsteps;
    }
	
	/**
	 * Returns seven per-day summaries, starting at local midnight of date and moving forward one
	 * day at a time, with one entry per day even when a day has no rows. Each entry holds the
	 * summed distance, steps and calories, the count of active records in its duration field, and
	 * cyclingCaloris taken from types 2 and 3.
	 */
	public static List<MotionData> getWeekMotionDatas(Context context,
			Date date,String userid){
		MotionData md ;	
		
		List<MotionData> motionDatas = new ArrayList<MotionData>();
		int type;
		int distance;
		int steps;
		int caloris;
		int time_pre = 0;
		int type_pre = 0;
		int calories_cycling_tmp=0 ;
		int cycling_flag=0 ;
		int cycling_caloris ;
		int distance_cycling_tmp=0 ;
		int time;
		int time_curr;
		for(int i=0; i<7; i++){
			long starttime = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0) + i*24*60*60;
			long stoptime = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0) + (i+1)*24*60*60 -1;
			Date dStart=new Date(starttime*1000);
			
			String where = "m_timestamp BETWEEN "
					+ starttime + " AND " + stoptime + " and userid = ?";
			Cursor cursor = context.getContentResolver().query(
					DbComm.MOTION_TABLE.CONTENT_URI, null, where, whereArgs(userid), "m_timestamp");
			Log.d("chjchj2 week",
		    		TimeUtils.timeFormat("yyyy-MM-dd",dStart)
		    		+" size = "+cursor.getCount() + "starttime" + starttime + " stop="+stoptime
					);

			md = new MotionData();
			md.setType(0);
			md.setDuration(0);
			md.setTimestamp(0);
			md.setDistance(0);
			md.setSteps(0);
			md.setElev(0);
			md.setCaloris(0);
			md.setAscent(0);
			md.setDescent(0);
			md.setMet(0);
			md.setSleep_v(0);
			md.setTemparature(0);
			md.setCyclingCaloris(0);
			distance = 0;
			steps = 0;
			caloris = 0;
			time = 0;
			cycling_caloris = 0;
			calories_cycling_tmp=0;
			cycling_flag=0;
			distance_cycling_tmp=0;
			// An empty day still adds its zeroed entry, so list positions line up with days.
			if(cursor == null || cursor.getCount() == 0){
				if(cursor != null)
					cursor.close();
				
				motionDatas.add(md);
				Log.d("chjchj2", 
						"steps="+steps
						);
				continue;
			}
			
			while(cursor.moveToNext()){
				
				type = cursor.getInt(cursor.getColumnIndex("m_type"));
				time_curr = (int) cursor.getLong(cursor.getColumnIndex("m_timestamp"));
				// Rows that repeat the previous timestamp and type are skipped. time_pre and
				// type_pre are declared outside the day loop, so they carry over from one day to
				// the next.
				if((time_curr != time_pre) || (type != type_pre )){
				
					// Any row that is not type 3 resets the run count and drops the held type 3
					// totals. A run of only one or two type 3 rows therefore adds nothing to
					// distance or calories.
					if(type == 3 )
					{
						cycling_flag=cycling_flag+1; 
					}else
					{
						cycling_flag=0; 
						calories_cycling_tmp =0;
						distance_cycling_tmp =0;
					}
					
					// Only types 0 to 5 with fewer than 2000 steps are summed. time counts active
					// records: type 0 or 1 with more than 12 steps, and type 2 or 3 with more than
					// 80 calories.
					if( (type < 6 && type >= 0) && cursor.getInt(cursor.getColumnIndex("m_steps"))<2000){
						
						if((type == 0) || (type ==1)){//get the times for step motion
							if(cursor.getInt(cursor.getColumnIndex("m_steps")) > 12){
								time += 1;
							}
						}else if(type == 3){
							
							if(cursor.getInt(cursor.getColumnIndex("m_caloris")) > 80){
								time += 1;
							}
							
							// the first two cycling records are held back until the third one arrives
							if(cycling_flag == 1 || cycling_flag ==2)
							{
								calories_cycling_tmp+= cursor.getInt(cursor.getColumnIndex("m_caloris"));
								distance_cycling_tmp+= cursor.getInt(cursor.getColumnIndex("m_distance"));
							}else if(cycling_flag == 3)
							{
								// On the third row, the held totals (now including this row) are
								// released into distance, calories and cyclingCaloris; the steps
								// of these three rows are not added. Example: 30, 40 and 50
								// calories become 120 in both calorie totals.
								calories_cycling_tmp+= cursor.getInt(cursor.getColumnIndex("m_caloris"));
								distance_cycling_tmp+= cursor.getInt(cursor.getColumnIndex("m_distance"));
								cycling_caloris+=calories_cycling_tmp;
								caloris+=calories_cycling_tmp;
								distance+=distance_cycling_tmp;
							}else if(cycling_flag > 3)
							{
								// From the fourth row on, each row's calories, distance and steps
								// are added directly.
								cycling_caloris+=cursor.getInt(cursor.getColumnIndex("m_caloris"));
								distance+= cursor.getInt(cursor.getColumnIndex("m_distance"));
								steps+= cursor.getInt(cursor.getColumnIndex("m_steps"));
								caloris+=cursor.getInt(cursor.getColumnIndex("m_caloris"));
							}
							time_pre = (int) cursor.getLong(cursor.getColumnIndex("m_timestamp"));
							type_pre = cursor.getInt(cursor.getColumnIndex("m_type"));
							// Type 3 rows skip the shared summing below, which would otherwise
							// count them twice.
							continue;
						}else if(type == 2){
							if(cursor.getInt(cursor.getColumnIndex("m_caloris")) > 80){
								time += 1;
							}
							// Type 2 calories go into cyclingCaloris and also into the general
							// totals below.
							cycling_caloris+=cursor.getInt(cursor.getColumnIndex("m_caloris"));
						}
						
						distance+= cursor.getInt(cursor.getColumnIndex("m_distance"));
						steps+= cursor.getInt(cursor.getColumnIndex("m_steps"));
						caloris+=cursor.getInt(cursor.getColumnIndex("m_caloris"));
					}
					
					time_pre = (int) cursor.getLong(cursor.getColumnIndex("m_timestamp"));
					type_pre = cursor.getInt(cursor.getColumnIndex("m_type"));
				}

				
			}
			
			md.setDistance(distance);
			md.setSteps(steps);
			md.setCaloris(caloris);
			md.setDuration(time);//number of active records
			md.setCyclingCaloris(cycling_caloris);

			motionDatas.add(md);

			cursor.close();
			Log.d("chjchj2", 
					"steps="+steps
					);
		}
		return motionDatas;
	}
	
	/**
	 * Summarises sleep for seven nights; each window opens five hours before local midnight of its
	 * day and lasts 24 hours. For each night it stores the deep, light and wake seconds and the
	 * time to fall asleep at index i. wake_once is a single count across all seven nights. A night
	 * with no rows is skipped and its index is left unset.
	 */
	public static SleepWeekData getSleepWeekDatas(Context context,Date date,String userid){
		
		SleepWeekData d = new SleepWeekData();
		
		MotionData md ;	
		
		
		List<MotionData> motionDatas = new ArrayList<MotionData>();
		int type;
		long duration;
		long timestamp;
		int distance;
		int steps;
		int elev;
		int caloris;
		int ascent;
		int descent;
		int met;
		int sleeplevel;
		int temparature;
		int deep_sleep_time;
		int light_sleep_time;
		int wake_sleep_time;
		int wake_once = 0;
		
		
		for(int i=0; i<7; i++){
			deep_sleep_time = 0;
			light_sleep_time = 0;
			wake_sleep_time = 0;
			// With date's midnight at M seconds, night i covers M − 18000 + i·86400 through that
			// value plus 86400, both ends included.
			long starttime = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0) - 5*60*60 + i*24*60*60;
			long stoptime = starttime + 24*3600;
			
			String where = "m_timestamp BETWEEN "
					+ starttime + " AND " + stoptime + " and userid = ?";
			Cursor cursor = context.getContentResolver().query(
					DbComm.MOTION_TABLE.CONTENT_URI, null, where, whereArgs(userid), "m_timestamp");
			
			// motionDatas is reused for each night, so it is cleared before it is filled.
			if(motionDatas.size()>0)
				motionDatas.clear();
			if(cursor == null || cursor.getCount() == 0){
				if(cursor != null)
					cursor.close();
				continue;
			}
			while(cursor.moveToNext()){
				md = new MotionData();
				type = cursor.getInt(cursor.getColumnIndex("m_type"));
				duration = cursor.getLong(cursor.getColumnIndex("m_duration"));
				timestamp = cursor.getLong(cursor.getColumnIndex("m_timestamp"));
				distance = cursor.getInt(cursor.getColumnIndex("m_distance"));
				steps = cursor.getInt(cursor.getColumnIndex("m_steps"));
				elev = cursor.getInt(cursor.getColumnIndex("m_elev"));
				caloris = cursor.getInt(cursor.getColumnIndex("m_caloris"));
				ascent = cursor.getInt(cursor.getColumnIndex("m_ascent"));
				descent = cursor.getInt(cursor.getColumnIndex("m_descent"));
				met = cursor.getInt(cursor.getColumnIndex("m_met"));
				sleeplevel = cursor.getInt(cursor.getColumnIndex("m_sleep_level"));
				temparature = cursor.getInt(cursor.getColumnIndex("m_temparature"));
				
				md.setType(type);
				md.setDuration(duration);
				md.setTimestamp(timestamp);
				md.setDistance(distance);
				md.setSteps(steps);
				md.setElev(elev);
				md.setCaloris(caloris);
				md.setAscent(ascent);
				md.setDescent(descent);
				md.setMet(met);
				md.setSleep_v(sleeplevel);
				md.setTemparature(temparature);

				// Only type 5 rows are kept, and a row that repeats the timestamp of the previous
				// kept row is dropped.
				if(md.getType() == 5 ){
					
					if(motionDatas.size()> 0){
						if((motionDatas.get(motionDatas.size()-1).getTimestamp() != md.getTimestamp())
								|| (motionDatas.get(motionDatas.size()-1).getType() != md.getType())){
							motionDatas.add(md);
						}
					}else{
						motionDatas.add(md);
					}
				}
				
			
			}
			
			
			int fall_sleep_time = -1;
			int pre_v = 0xFF;
			int pre2_v = 0xFF;
			for(int k=0 ;k<motionDatas.size(); k++){

				// Each record counts for at most 300 seconds. Levels 1, 2 and 3 add to deep, light
				// and wake time; other levels add to none.
				if(motionDatas.get(k).getDuration() > 300){
					
					motionDatas.get(k).setDuration(300);
				}

				if(motionDatas.get(k).getSleep_v() == 1){
					deep_sleep_time+=motionDatas.get(k).getDuration();

				}else if(motionDatas.get(k).getSleep_v() == 2){
					light_sleep_time+=motionDatas.get(k).getDuration();

				}else if(motionDatas.get(k).getSleep_v() == 3){
					wake_sleep_time+=motionDatas.get(k).getDuration();

				}

				// pre_v and pre2_v are the levels of the two records before this one, and 0xFF
				// matches no level. wake_once grows once per run of two or more level 3 records,
				// on that run's second record. Example: levels 2,3,3,3,1,3,3 count two runs.
				if((pre_v == 3) && (motionDatas.get(k).getSleep_v() == 3) && (pre2_v != 3)){ 
					wake_once += 1;
				}
				
				// asleep once three deep sleep records follow one another
				if((pre2_v == 1 && fall_sleep_time ==-1)&&( pre_v == 1) && (motionDatas.get(k).getSleep_v() ==1)){
					
					// The first three level 1 records in a row set fall_sleep_time to the first of
					// them minus the night's first record, in seconds; a result of 0 is raised to
					// 300. Example: records at 22:00, 22:05, 22:10 and 22:15, with the last three
					// at level 1, give 300.
					fall_sleep_time = (int) (motionDatas.get(k-2).getTimestamp() - motionDatas.get(0).getTimestamp());
					if(fall_sleep_time == 0){
						fall_sleep_time = 5*60;
					}
					Log.d(TAG, "fall_sleep_time="+fall_sleep_time);
				}
				pre2_v = pre_v;
				pre_v = motionDatas.get(k).getSleep_v();
			}
			d.setSleep_deep_time(i, deep_sleep_time);
			d.setSleep_light_time(i, light_sleep_time);
			d.setSleep_wake_time(i, wake_sleep_time);
			// Without such a run, the time defaults to 600 seconds if the night has any deep or
			// light sleep, and to 0 otherwise.
			if(fall_sleep_time == -1){
				if(deep_sleep_time + light_sleep_time >0 ){
					fall_sleep_time = 600;
				}else{
					fall_sleep_time = 0;
				}
				
			}
			d.setSleep_asleep_time(i, fall_sleep_time);
			
			cursor.close();
		}
		
		d.setWoke_once(wake_once);
		return d;
	}
	
	/**
	 * Returns the type 5 records of one night, in a window that opens five hours before local
	 * midnight of date and lasts 24 hours. Each duration is capped at 300 seconds, and a record
	 * that repeats the previous kept timestamp is dropped. Returns an empty list, not null, when
	 * nothing matches.
	 */
	public static List<MotionData> getSleepDatas(Context context,Date date,String userid){
		
		MotionData md ;	
		
		
		List<MotionData> motionDatas = new ArrayList<MotionData>();
		int type;
		long duration;
		long timestamp;
		int distance;
		int steps;
		int elev;
		int caloris;
		int ascent;
		int descent;
		int met;
		int sleeplevel;
		int temparature;
		
		
		long starttime = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0) - 5*60*60;
		long stoptime = starttime+24*3600;
		
		String where = "m_timestamp BETWEEN "
				+ starttime + " AND " + stoptime + " and userid = ?";
		Cursor cursor = context.getContentResolver().query(
				DbComm.MOTION_TABLE.CONTENT_URI, null, where, whereArgs(userid), "m_timestamp");
	
		Log.d("chjchj sleepdata",
				new SimpleDateFormat( "yyyy-MM-dd" ).format(date)
	    		+" size = "+cursor.getCount() + "starttime" + starttime + " stop="+stoptime
				);
	
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return motionDatas;
		}
		while(cursor.moveToNext()){
			md = new MotionData();
			type = cursor.getInt(cursor.getColumnIndex("m_type"));
			duration = cursor.getLong(cursor.getColumnIndex("m_duration"));
			timestamp = cursor.getLong(cursor.getColumnIndex("m_timestamp"));
			distance = cursor.getInt(cursor.getColumnIndex("m_distance"));
			steps = cursor.getInt(cursor.getColumnIndex("m_steps"));
			elev = cursor.getInt(cursor.getColumnIndex("m_elev"));
			caloris = cursor.getInt(cursor.getColumnIndex("m_caloris"));
			ascent = cursor.getInt(cursor.getColumnIndex("m_ascent"));
			descent = cursor.getInt(cursor.getColumnIndex("m_descent"));
			met = cursor.getInt(cursor.getColumnIndex("m_met"));
			sleeplevel = cursor.getInt(cursor.getColumnIndex("m_sleep_level"));
			temparature = cursor.getInt(cursor.getColumnIndex("m_temparature"));
			
			md.setType(type);
			md.setDuration(duration);
			md.setTimestamp(timestamp);
			md.setDistance(distance);
			md.setSteps(steps);
			md.setElev(elev);
			md.setCaloris(caloris);
			md.setAscent(ascent);
			md.setDescent(descent);
			md.setMet(met);
			md.setSleep_v(sleeplevel);
			md.setTemparature(temparature);

			if(md.getType() == 5 ){
				
				if(md.getDuration() > 300){
					
					md.setDuration(300);
				}
				if(motionDatas.size()> 0){
					if((motionDatas.get(motionDatas.size()-1).getTimestamp() != md.getTimestamp())
							|| (motionDatas.get(motionDatas.size()-1).getType() != md.getType()))
					{
						motionDatas.add(md);
					}
				}else{
					motionDatas.add(md);
				}
			}
		
		}
		
		cursor.close();
		return motionDatas;
	}
	
	/**
	 * Returns the user's motion rows with m_timestamp in [time, time_end] seconds, oldest first,
	 * with all fields copied. Only type 0 rows with zero steps are left out; nothing is merged or
	 * deduplicated.
	 */
	public static List<MotionData> getAllMotionDatas(Context context,
			long time,long time_end,String userid){
		
		MotionData md ;	
		
		
		List<MotionData> motionDatas = new ArrayList<MotionData>();
		int type;
		long duration;
		long timestamp;
		int distance;
		int steps;
		int elev;
		int caloris;
		int ascent;
		int descent;
		int met;
		int sleeplevel;
		int temparature;
		
		
		String where = "m_timestamp BETWEEN "
				+ time + " AND " + time_end + " and userid = ?";
		Cursor cursor = context.getContentResolver().query(
				DbComm.MOTION_TABLE.CONTENT_URI, null, where, whereArgs(userid), "m_timestamp");
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return motionDatas;
		}
		while(cursor.moveToNext()){
			md = new MotionData();
			type = cursor.getInt(cursor.getColumnIndex("m_type"));
			duration = cursor.getLong(cursor.getColumnIndex("m_duration"));
			timestamp = cursor.getLong(cursor.getColumnIndex("m_timestamp"));
			distance = cursor.getInt(cursor.getColumnIndex("m_distance"));
			steps = cursor.getInt(cursor.getColumnIndex("m_steps"));
			elev = cursor.getInt(cursor.getColumnIndex("m_elev"));
			caloris = cursor.getInt(cursor.getColumnIndex("m_caloris"));
			ascent = cursor.getInt(cursor.getColumnIndex("m_ascent"));
			descent = cursor.getInt(cursor.getColumnIndex("m_descent"));
			met = cursor.getInt(cursor.getColumnIndex("m_met"));
			sleeplevel = cursor.getInt(cursor.getColumnIndex("m_sleep_level"));
			temparature = cursor.getInt(cursor.getColumnIndex("m_temparature"));
			
			md.setType(type);
			md.setDuration(duration);
			md.setTimestamp(timestamp);
			md.setDistance(distance);
			md.setSteps(steps);
			md.setElev(elev);
			md.setCaloris(caloris);
			md.setAscent(ascent);
			md.setDescent(descent);
			md.setMet(met);
			md.setSleep_v(sleeplevel);
			md.setTemparature(temparature);
			if((md.getSteps()==0)&&(md.getType()==0))
			{
				//Do Nothing
			}else{
				motionDatas.add(md);
			}
			
				
			
		}
		
		cursor.close();
		return motionDatas;
	}

	/**
	 * Returns one day's motion rows, from midnight to 23:59:59 in seconds, oldest first, filtered
	 * for display. It drops type 0 rows with zero steps, type 5 and types 6 and above, rows with
	 * 1000 or more steps, and rows that repeat the last added row's timestamp and type.
	 */
	public static List<MotionData> getMotionDatas(Context context,Date date,String userid){
		
		MotionData md ;	
		
		
		List<MotionData> motionDatas = new ArrayList<MotionData>();
		int type;
		long duration;
		long timestamp;
		int distance;
		int steps;
		int elev;
		int caloris;
		int ascent;
		int descent;
		int met;
		int sleeplevel;
		int temparature;
		MotionData md_1sc = new MotionData();
		MotionData md_2sc = new MotionData();
		
		
		long starttime = TimeUtils.getCurrentTimeSeconds(date, 0, 0, 0);
		long stoptime = starttime+24*3600 -1;
		int cycling_flag = 0;
		String where = "m_timestamp BETWEEN "
				+ starttime + " AND " + stoptime + " and userid = ?";
		Cursor cursor = context.getContentResolver().query(
				DbComm.MOTION_TABLE.CONTENT_URI, null, where, whereArgs(userid), "m_timestamp");
	
		Log.d("chjchj2",
				new SimpleDateFormat( "yyyy-MM-dd", Locale.getDefault() ).format(date)
	    		+" size = "+cursor.getCount() + "starttime" + starttime + " stop="+stoptime
				);
	
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null)
				cursor.close();
			return motionDatas;
		}
		while(cursor.moveToNext()){
			md = new MotionData();
			type = cursor.getInt(cursor.getColumnIndex("m_type"));
			duration = cursor.getLong(cursor.getColumnIndex("m_duration"));
			timestamp = cursor.getLong(cursor.getColumnIndex("m_timestamp"));
			distance = cursor.getInt(cursor.getColumnIndex("m_distance"));
			steps = cursor.getInt(cursor.getColumnIndex("m_steps"));
			elev = cursor.getInt(cursor.getColumnIndex("m_elev"));
			caloris = cursor.getInt(cursor.getColumnIndex("m_caloris"));
			ascent = cursor.getInt(cursor.getColumnIndex("m_ascent"));
			descent = cursor.getInt(cursor.getColumnIndex("m_descent"));
			met = cursor.getInt(cursor.getColumnIndex("m_met"));
			sleeplevel = cursor.getInt(cursor.getColumnIndex("m_sleep_level"));
			temparature = cursor.getInt(cursor.getColumnIndex("m_temparature"));
			
			md.setType(type);
			md.setDuration(duration);
			md.setTimestamp(timestamp);
			md.setDistance(distance);
			md.setSteps(steps);
			md.setElev(elev);
			md.setCaloris(caloris);
			md.setAscent(ascent);
			md.setDescent(descent);
			md.setMet(met);
			md.setSleep_v(sleeplevel);
			md.setTemparature(temparature);
			// cycling_flag counts consecutive type 3 rows over every row read, including rows that
			// the filters below drop.
			if(md.getType() == 3){
				
				cycling_flag = cycling_flag + 1;
			}else{
				cycling_flag = 0;
			}
			
			if(((md.getSteps()==0)&&(md.getType()==0)) || (md.getType()==5)|| (md.getType()>=6))
			{
				
			}else{
				if( (md.getSteps()>=1000) || ((motionDatas.size()>0) && ((motionDatas.get(motionDatas.size()-1).getTimestamp() == md.getTimestamp())
						)&&
						(motionDatas.get(motionDatas.size()-1).getType() == md.getType())))
				{} else
					if(cycling_flag==0)
					motionDatas.add(md);
					else if(cycling_flag==1)
					{
						// The first two rows of a type 3 run are held back. The third adds all
						// three in order, and later rows are added directly. A run that ends
						// before its third row is lost.
						md_1sc = md;
					}else if(cycling_flag==2)
					{
						md_2sc = md;
					}else if(cycling_flag==3)
					{
						motionDatas.add(md_1sc);
						motionDatas.add(md_2sc);
						motionDatas.add(md);
					}else
						motionDatas.add(md);
			}
		
		}
		
		cursor.close();
		return motionDatas;
	}
	
	
	/**
	 * Adds up the durations of one night's records from getSleepDatas, each capped at 300 seconds,
	 * skipping level 3 records. Example: records of 300 s at levels 1, 2 and 3 give 600 seconds.
	 */
	public static int getSleepTotaltime(Context context,Date date,String userid){
		
		List<MotionData>mds = getSleepDatas(context,date,userid);
		if(mds != null){
			int size = mds.size();
			
			int level;
			long l ;
			int totaltime =0;
			for(int i=0; i<size; i++){
				level = mds.get(i).getSleep_v();
				l = mds.get(i).getDuration();
				if(mds.get(i).getDuration() > 300){
					
					l = 300;
				}
				if(level != 3){
					totaltime += l;
				}
			}
			return totaltime;
		}else{
			return 0;
		}
	}

	
	/**
	 * Reads sleepgoals from the user's first row, defaulting to 480 when there is no row.
	 * updatePreDateProgress pairs this goal with sleep progress measured in minutes.
	 */
	public static int getSleepGoals(Context context,String userid){
		
		String where = "userid=?";
		int goals = 8*60;
		Cursor cursor = context.getContentResolver().query(
			DbComm.USER_TABLE.CONTENT_URI, 
			new String[]{"sleepgoals"}, where, whereArgs(userid), null);
		if(cursor == null || cursor.getCount()==0){
			if(cursor != null)
				cursor.close();
		}else{
			cursor.moveToNext();
			goals = cursor.getInt(0);
			cursor.close();
		}
		return goals;
	}
	
	/**
	 * Reads sportpoints from the user row, or 1000 when there is no row; updateGoal writes this
	 * column.
	 */
	public static int getPointGoals(Context context,String userid){
		
		String where = "userid=?";
		int goals = 1000;
		Cursor cursor = context.getContentResolver().query(
			DbComm.USER_TABLE.CONTENT_URI, 
			new String[]{"sportpoints"}, where, whereArgs(userid), null);
		if(cursor == null || cursor.getCount()==0){
			if(cursor != null)
				cursor.close();
		}else{
			cursor.moveToNext();
			goals = cursor.getInt(0);
			cursor.close();
		}
		return goals;
	}
	
	/**
	 * Reads the stored progress for the day preDay days from today, keyed by that day's midnight
	 * in milliseconds. The first matching row is used whatever its ctype, and 0 is returned when
	 * there is none.
	 */
	public static int getPointOneDay(Context context,String userid,int preDay){
				
		String where;
		int progress = 0;
		Date now_d = new Date();
		long daytime = TimeUtils.getCurrentTimeSeconds(now_d, 0, 0, 0);
		
		// Example: preDay -2 with today's midnight at M seconds looks up the key (M − 172800) ×
		// 1000.
		daytime = (daytime + preDay * 24*60*60) * 1000;
		where = "userid=? and timestamp=" + daytime;
		Cursor cursor = context.getContentResolver().query(DbComm.GOALS_PROGRESS.CONTENT_URI, 
				null, where, whereArgs(userid), null);
		if(cursor == null || cursor.getCount() == 0){
			if(cursor!=null)
				cursor.close();
		}else{
			cursor.moveToNext();
			progress = cursor.getInt(cursor.getColumnIndex("progress"));
			cursor.close();
		}
		return progress;
	}
	
	/**
	 * Parses the idlealert column of the user row as a JSON object. Returns null when there is no
	 * row or the text does not parse.
	 */
	public static JSONObject getIdleAlert(Context context,String userid){
		
		String where = "userid=?";
		JSONObject jsonobj = null;
		Cursor cursor = context.getContentResolver().query(
			DbComm.USER_TABLE.CONTENT_URI, 
			new String[]{"idlealert"}, where, whereArgs(userid), null);
		if(cursor == null || cursor.getCount()==0){
			if(cursor != null)
				cursor.close();
		}else{
			cursor.moveToNext();
			try {
				jsonobj = new JSONObject(cursor.getString(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return jsonobj;
	}
	
	/**
	 * The current user is the first user row flagged lastlogin=1; returns null when no row is
	 * flagged.
	 */
	public static String getCurrentUserid(Context context){
		
		String userid = null;
		String where = "lastlogin=1";
		Cursor cur = context.getContentResolver().query(DbComm.USER_TABLE.CONTENT_URI, 
				null, where, null, null);
		if(cur == null || cur.getCount()==0){
			if(cur!=null)
				cur.close();
			
		}else{
			cur.moveToNext();
			userid = cur.getString(cur.getColumnIndex("userid"));
			cur.close();
		}
		
		return userid;
	}
	
	/**
	 * Does the same lookup as getCurrentUserid but returns the parsed profile, with useravart
	 * copied onto it from its own column.
	 */
	public static UserProfile getUserCurrentProfile(Context context){
		
		String where = "lastlogin=1";
		Cursor cursor = context.getContentResolver().query(
				DbComm.USER_TABLE.CONTENT_URI, null, where, null, null);
		if(cursor == null || cursor.getCount()==0){
			if(cursor!=null)
				cursor.close();
			return null;
		}
		
		cursor.moveToFirst();
		String info = cursor.getString(cursor.getColumnIndex("userinfo"));
		UserProfile userprofile = UserProfile.getUserFromJson(info);
		userprofile.setUseravart(cursor.getString(cursor.getColumnIndex("useravart")));
		cursor.close();
		
		return userprofile;
	}
	
	/**
	 * Builds a BleDevice from the user's device row flagged lasconn=1, taking the first if there
	 * are several. Returns null when there is none.
	 */
	public static BleDevice getLastconnDevice(Context context,String userid){
		
		BleDevice bd = null;
		String where = "lasconn=1 and userid=?";
		Cursor cursor = context.getContentResolver().query(
				DbComm.DEVICES_TABLE.CONTENT_URI, null, where, whereArgs(userid), null);
		if(cursor == null || cursor.getCount()==0){
			if(cursor!=null)
				cursor.close();
			return null;
		}
		
		cursor.moveToFirst();
		String addr = cursor.getString(cursor.getColumnIndex("daddr"));
		String name = cursor.getString(cursor.getColumnIndex("dname"));
		bd = new BleDevice(name,addr);
		cursor.close();
		return bd;
	}
	
	/**
	 * Records device as the user's last connected device. Without a row for this user and address,
	 * it inserts one flagged lasconn=1. Otherwise it refreshes the name and flag, then sets
	 * lasconn=0 on the user's other devices, so getLastconnDevice finds this one. A null or empty
	 * userid does nothing.
	 */
	public static void updateLastConn(Context context,String userid,BleDevice device){
		
		if(userid == null || userid.length() == 0)
			return;
		String where = "userid=? and daddr=?";
		Cursor cursor = context.getContentResolver().query(
				DbComm.DEVICES_TABLE.CONTENT_URI, null, where, whereArgs(userid, device.getAddr()), null);
		if(cursor == null || cursor.getCount()==0){
			if(cursor!=null)
				cursor.close();
			ContentValues cv = new ContentValues();
			cv.put("daddr",device.getAddr());
			cv.put("dname", device.getName());
			cv.put("userid", userid);
			cv.put("lasconn", 1);
			context.getContentResolver().insert(DbComm.DEVICES_TABLE.CONTENT_URI, cv);
		}else{
			
			ContentValues cv = new ContentValues();
			cv.put("dname", device.getName());
			cv.put("lasconn", 1);
			context.getContentResolver().update(
					DbComm.DEVICES_TABLE.CONTENT_URI, cv, where, whereArgs(userid, device.getAddr()));
			
			where = "userid=? and daddr!=?";
			
			ContentValues cv1 = new ContentValues();
			cv1.put("lasconn", 0);
			context.getContentResolver().update(
					DbComm.DEVICES_TABLE.CONTENT_URI, cv1, where, whereArgs(userid, device.getAddr()));
			cursor.close();
		}
	}
	/**
	 * For each date given in epoch milliseconds, recomputes that day's sleep and step progress
	 * from motion rows and stores both through insertOrFixProgress, keyed by local midnight in
	 * milliseconds. Sleep is stored in minutes as ctype 5 against getSleepGoals, and steps divided
	 * by ten as ctype 0 against getPointGoals. Example: 27000 s of sleep and 8543 steps store 450
	 * and 854.
	 */
	public static void updatePreDateProgress(List<Long> dates,String userid,Context context){
		if((dates!= null)&&(dates.size() !=0)){
			int len = dates.size();
			Date date;
			long sleepTimes;
			long steps;
			int i;
			for(i=0; i< len; i++){
				date = new Date(dates.get(i));
						
			Calendar now = Calendar.getInstance(Locale.getDefault());
			now.setTime(date);
			
			now.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			
			
			// getSportsSteps counts only up to the time of day held in date, so the step total
			// depends on the time passed in. The sleep total covers the whole night window.
			sleepTimes = getSleepTotaltime(context, date, userid);
			steps = getSportsSteps(context, date, userid);
			
			GoalsProgress progress = new GoalsProgress();
			progress.goals = DiDBFunctions.getSleepGoals(context, userid);
			progress.mType = 5;
			progress.progress = (int) (sleepTimes/60);
			progress.date = now.getTimeInMillis();
			DiDBFunctions.insertOrFixProgress(context, progress, userid);
			
			// The same GoalsProgress object is reused for the step row. Only goals, type and
			// progress change, so the step row keeps the same midnight key.
			progress.goals = DiDBFunctions.getPointGoals(context, userid);
			progress.mType = 0;
			progress.progress = (int) (steps/10);
			DebugInfo.PrintMessage("print points --->"+steps);
			DiDBFunctions.insertOrFixProgress(context, progress, userid);
		}
		}
	}

	/**
	 * Sets goals on every ctype 0 progress row of the user, past days included, then stores the
	 * same value in the sportpoints column of the user row. Each update runs only when a matching
	 * row exists, so nothing is inserted.
	 */
	public static void updateGoal(int goals,int sleep_goal_minutes,
			String userid, Context context) {
		
		//goals_table goals&&progress
		String where = "userid = ? and ctype = 0";
		
		Cursor cursor = context.getContentResolver().query(
			DbComm.GOALS_PROGRESS.CONTENT_URI, null, where, whereArgs(userid),
			"timestamp");
		int num = 0;
		if(cursor != null && cursor.getCount()>0){
			ContentValues cv = new ContentValues();
			cv.put("goals", goals);
			num  = context.getContentResolver().update(DbComm.GOALS_PROGRESS.CONTENT_URI,cv,where,whereArgs(userid));
			Log.d("DigiService", "goals = "+goals+" sleep_goal_minutes="+sleep_goal_minutes+" num="+num);
		}
		if(cursor != null )
			cursor.close();
		//user table goals
		String where_user = "userid=?";
		Cursor cursor_user = context.getContentResolver().query(
				DbComm.USER_TABLE.CONTENT_URI, 
				new String[]{"sportpoints"}, where_user, whereArgs(userid), null);
		if(cursor_user != null){
			if(cursor_user.getCount() != 0){
				ContentValues cv = new ContentValues();
				cv.put("sportpoints", goals);
				context.getContentResolver().update(DbComm.USER_TABLE.CONTENT_URI, cv, where_user, whereArgs(userid));
			}
			cursor_user.close();
		}
		
		
	}

}
