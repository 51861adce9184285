/*
 * Opens a SQLite database named newdigicare.db at version 5, in a folder under external storage,
 * and builds six tables when the database is first created. Static initialization works out the
 * folder once: getSdcardFilePath adds DBDIR to the storage root, creates any missing directories,
 * and returns null when storage is not mounted. The constructor passes that path, the name and the
 * version to DiSQLiteOpenHelper, and onCreate and onUpgrade override its callbacks. Each table is
 * set up by running SQL that DBUtils.getCreateTableSql builds from a table name and a column list.
 */
package com.dalberix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.Environment;

import java.io.File;

public class DiSqliteHelper extends DiSQLiteOpenHelper {
	
	public static final int DB_VERSION = 5;
	public static final String DB_NAME = "newdigicare.db";
	/**
	 * Read once when the class loads, so later mounting or unmounting of storage does not change
	 * it.
	 */
	public static final boolean INSDCARD = insdcard();
	public static final String DBDIR = File.separator+"com.dalberix.mobile"+File.separator+"db";//数据库路径
	/**
	 * Must stay below DBDIR: static fields initialize in textual order, and DBDIR is not a
	 * compile-time constant, so placing this first would pass null.
	 */
	public static final String DPATH = getSdcardFilePath(DBDIR);//DPATH,sdcard中的数据库完全路径
	/**
	   * 构造函数
	   * @param context 上下文环境
	   */
	  public DiSqliteHelper(Context context) {
		// Kept in the app's own database folder, which other apps cannot read, whatever INSDCARD
		// says.
		super(context, DPATH, DB_NAME, null, DB_VERSION, false);

	}
  /**
   * 第一次创建时触发函数，可在此处初始化相关数据表
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
	  // Each column list ends with a comma; all six calls follow that form, so keep it when adding
	  // a table.
	  db.execSQL(DBUtils.getCreateTableSql("usertable","useravart TEXT,username TEXT,userinfo TEXT,smartclock TEXT,idlealert TEXT,activityalert TEXT,lastlogin INTEGER,sleepgoals INTEGER DEFAULT 480,sportpoints INTEGER DEFAULT 1000,")); 
	  db.execSQL(DBUtils.getCreateTableSql("progresstable","ctype INTEGER,progress INTEGER,goals INTEGER,timestamp TEXT,"));
	  db.execSQL(DBUtils.getCreateTableSql("motiontable", "m_type INTEGER ,m_duration TEXT ,m_timestamp TEXT ,m_steps INTEGER ,m_distance INTEGER ,m_elev INTEGER ,m_caloris INTEGER ,m_ascent INTEGER ,m_descent INTEGER ,m_met INTEGER ,m_sleep_level INTEGER,m_temparature INTEGER," ));
      db.execSQL(DBUtils.getCreateTableSql("devices","dname TEXT,daddr TEXT,type INTEGER,lasconn INTEGER DEFAULT 0,"));
      db.execSQL(DBUtils.getCreateTableSql("locationtable","locationlat TEXT,locationlong TEXT,locationtimestamp TEXT,locationdesc TEXT,"));
      db.execSQL(DBUtils.getCreateTableSql("maptable","maplat TEXT,maplong TEXT,mapdistance TEXT,mapdtest TEXT,mapddesc TEXT,starttimestamp TEXT,endtimestamp TEXT,"));
  }

  /**
   * 升级数据库时触发，用于创建新增的数据表
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	  // Any version change, for example 4 to 5, reruns only the location and map table statements;
	  // the other four tables keep their old schema, so columns added to them in onCreate reach
	  // fresh installs only.
	  if(newVersion != oldVersion)
	  {
		  db.execSQL(DBUtils.getCreateTableSql("locationtable","locationlat TEXT,locationlong TEXT,locationtimestamp TEXT,locationdesc TEXT,"));
		  db.execSQL(DBUtils.getCreateTableSql("maptable","maplat TEXT,maplong TEXT,mapdistance TEXT,mapdtest TEXT,mapddesc TEXT,starttimestamp TEXT,endtimestamp TEXT,"));
    
	  }
    
  }


  /**
   * This is an inner class, so creating one needs a DiSqliteHelper instance; newCursor returns
   * null for every query.
   */
  public class CFactory implements SQLiteDatabase.CursorFactory {
    @Override
    public Cursor newCursor(SQLiteDatabase db,
        SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
      return null;
    }
  }
  /**
	 * 如果sd卡存在则取得sd卡中的目录(不存在时创建)，否则返回null
	 * 
	 * @return 完整路径
	 */
	


	public static String getSdcardFilePath(String DBDIR) {
		// The parameter DBDIR hides the static field of the same name, so the argument is what
		// gets appended.
		String EXTERN_PATH = null;
		File df;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			EXTERN_PATH = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// With a storage root of /storage/emulated/0 and the default DBDIR, this gives
			// /storage/emulated/0/com.dalberix.mobile/db.
			EXTERN_PATH = EXTERN_PATH + DBDIR;

			df = new File(EXTERN_PATH);

			if (!df.exists()) {
				df.mkdirs();
			}
			return df.getAbsolutePath();
		}
		// Reached only when external storage is not mounted, so DPATH is null in that case.
		return null;
	}

	public static boolean insdcard() {
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
  
}
