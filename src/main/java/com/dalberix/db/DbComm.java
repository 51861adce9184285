package com.dalberix.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class DbComm {

	/**
	 * Used in every CONTENT_URI here and in the provider's URI matcher, so these must stay the
	 * same.
	 */
	public static final String AUTHORITY = "com.dalberix.mobile.contentprovider";

	/**
	 * Table names double as the URI path segment, so renaming one changes both the SQL table and
	 * its URI.
	 */
	public static final String TABLE_USER = "usertable";

	public static final String TABLE_MOTION = "motiontable";

	public static final String TABLE_PROGRESS = "progresstable";

	public static final String TABLE_DEVICE  ="devices";

	public static final String TABLE_LOCATION="locationtable";

	public static final String TABLE_MAP ="maptable";


	/**
	 * Newest rows first by _id; the provider's query applies this when the caller passes no sort
	 * order.
	 */
	public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " desc";

	/**
	 * Column added to every table by DBUtils, starting at 0 on insert unless a value is given.
	 */
	public static final String COMM_COLUMN_UPLOAD_FLAG = "uploaded";
	
	/**
	 * Column added to every table by DBUtils, so rows can be filtered per user in any table.
	 */
	public static final String COMM_COLUMN_USERID = "userid";

	/**
	 * Columns for the devices table; the provider exposes it as devices and devices/#.
	 */
	public static final class DEVICES_TABLE implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_DEVICE);
		
		public static final String NAME = "dname";
		
		public static final String ADDR = "daddr";
		
		public static final String TYPE = "type";
		
		/**
		 * The column name is spelled "lasconn"; queries must use this constant, not a guessed
		 * spelling.
		 */
		public static final String LASTCONNECTED="lasconn";

		/**
		 * Trailing comma is required because DBUtils appends the userid column right after this
		 * fragment.
		 */
		public static final String CREATE_SQL = NAME+" TEXT,"
				+ ADDR+" TEXT,"
				+ TYPE + " INTEGER,"
				+LASTCONNECTED+" INTEGER DEFAULT 0,";

		/**
		 * Returned by the provider's getType for the devices and devices/# URIs.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.dalberix.device";

		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/com.dalberix.device";
	}


	/**
	 * 用户表
	 */
	public static final class USER_TABLE implements BaseColumns {

		/**
		 * Collection URI; appending /<id> addresses a single row through the provider.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_USER);
		
		public static final String USER_AVART="useravart";

		public static final String USER_NAME = "username";

		public static final String USER_INFO = "userinfo";

		public static final String SMARTCLOCK = "smartclock";

		public static final String IDLEALERT = "idlealert";

		public static final String ACTIVITYALERT="activityalert";
		
		public static final String LASTLOGIN="lastlogin";
        
		public static final String SLEEPGOALS="sleepgoals";
		
		public static final String SPORTPOINTS="sportpoints";

		/**
		 * sleepgoals defaults to 480 and sportpoints to 1000 when an insert leaves them out; the
		 * fragment ends with a comma for DBUtils.
		 */
		public static final String CREATE_SQL = USER_AVART+" TEXT,"+USER_NAME + " TEXT,"
				+ USER_INFO + " TEXT,"
				+ SMARTCLOCK + " TEXT,"
				+ IDLEALERT + " TEXT,"+ACTIVITYALERT+" TEXT,"+LASTLOGIN+" INTEGER,"
				+SLEEPGOALS+" INTEGER DEFAULT 480,"+SPORTPOINTS+" INTEGER DEFAULT 1000,";

		/**
		 * The dir type is for the collection URI and the item type for usertable/<id>.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.dalberix.user";

		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/com.dalberix.user";

	}

	/**
	 * 运动、睡眠数据表
	 */
	public static final class MOTION_TABLE implements BaseColumns {

		/**
		 * The only URI the provider's bulkInsert accepts.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_MOTION);

		// 运动、休眠、心率
		public static final String MOTION_TYPE = "m_type";

		//总共时长
		public static final String MOTION_DURATION = "m_duration";

		public static final String MOTION_TIMESTAMP = "m_timestamp";

		//运动步数 睡眠深睡次数
		public static final String MOTION_STEPS = "m_steps";

		//运动距离 睡眠浅睡次数
		public static final String MOTION_DISTANCE = "m_distance";

		//运动海拔 睡眠中醒次数
		public static final String MOTION_ELEV = "m_elev";

		//运动数据能量
		public static final String MOTION_CALORIS = "m_caloris";

		//海上重攀
		public static final String MOTION_ASCENT = "m_ascent";

		//海上重降
		public static final String MOTION_DESCENT = "m_descent";
		
		//MET
		public static final String MOTION_MET="m_met";
		
		//睡眠质量
		public static final String MOTION_SLEEP_LEVEL="m_sleep_level";
		
		//睡眠温度
		public static final String MOTION_TEMPARATURE="m_temparature";


		/**
		 * Duration and timestamp are TEXT columns and all others are INTEGER. The fragment ends
		 * with a comma so that DBUtils can append userid.
		 */
		public static final String CREATE_SQL = MOTION_TYPE + " INTEGER ,"
				+ MOTION_DURATION + " TEXT ,"
				+ MOTION_TIMESTAMP + " TEXT ,"
				+ MOTION_STEPS + " INTEGER ,"
				+ MOTION_DISTANCE + " INTEGER ,"
				+ MOTION_ELEV + " INTEGER ,"
				+ MOTION_CALORIS + " INTEGER ,"
				+ MOTION_ASCENT + " INTEGER ,"
				+ MOTION_DESCENT + " INTEGER ,"
				+ MOTION_MET+" INTEGER ,"
				+ MOTION_SLEEP_LEVEL+" INTEGER,"
				+MOTION_TEMPARATURE+" INTEGER,";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.dalberix.motion";

		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/com.dalberix.motion";
	}

	/**
	 * Stored in the table named TABLE_PROGRESS, which the provider matches as its GOALS codes.
	 */
	public static final class GOALS_PROGRESS implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_PROGRESS);

		//类型  睡眠或者运动
		public static final String CTYPE = "ctype";

		//目标进度
		public static final String PROGRESS = "progress";

		//目标总和
		public static final String GOALS = "goals";

		public static final String TIMESTAMP = "timestamp";
        
		/**
		 * Timestamp is kept as TEXT and the other three columns as INTEGER; the trailing comma is
		 * required by DBUtils.
		 */
		public static final String CREATE_SQL = CTYPE + " INTEGER,"
				+ PROGRESS + " INTEGER,"
				+ GOALS + " INTEGER,"
				+ TIMESTAMP + " TEXT,";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.dalberix.gprogress";

		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/com.dalberix.gprogress";
	}
	
	
	
	/**
	 * Columns for the location table; the provider exposes it as locationtable and
	 * locationtable/#.
	 */
	public static final class LOCATION_TABLE implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_LOCATION);
		
    
		
		public static final String LOCATION_LAT="locationlat";
		
		public static final String LOCATION_LONG="locationlong";
		
		public static final String LOCATION_TIMESTAMP="locationtimestamp";
		
		public static final String LOCATION_DESC="locationdesc";
		
		
		/**
		 * All four columns are TEXT, so latitude and longitude are stored and returned as strings.
		 */
		public static final String CREATE_SQL = LOCATION_LAT+" TEXT,"
				+ LOCATION_LONG+" TEXT,"
				+ LOCATION_TIMESTAMP+" TEXT,"
				+ LOCATION_DESC+" TEXT,";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.dalberix.location";

		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/com.dalberix.location";
	}
	
	
	
	/**
	 * Columns for the map table; the provider exposes it as maptable and maptable/#.
	 */
	public static final class MAP_TABLE implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_MAP);
		
    
		
		public static final String MAP_LAT="maplat";
		
		public static final String MAP_LONG="maplong";
		
		public static final String MAP_DISTANCE="mapdistance";
		
		public static final String MAP_TEST="mapdtest";
		
		
		public static final String MAP_DESC="mapddesc";
		
		public static final String MAP_STARTTIMESTAMP="starttimestamp";
		
		public static final String MAP_ENDTIMESTAMP="endtimestamp";
		
		
		/**
		 * Every column is TEXT, including distance and the start and end timestamps; the fragment
		 * ends with a comma for DBUtils.
		 */
		public static final String CREATE_SQL = MAP_LAT+" TEXT,"
				+ MAP_LONG+" TEXT,"
				+ MAP_DISTANCE+" TEXT,"
				+ MAP_TEST+" TEXT,"
				+ MAP_DESC+" TEXT,"
				+ MAP_STARTTIMESTAMP+" TEXT,"
				+ MAP_ENDTIMESTAMP+" TEXT,";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.dalberix.map";

		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/com.dalberix.map";
	}


}
