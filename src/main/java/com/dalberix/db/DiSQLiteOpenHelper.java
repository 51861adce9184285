/*
 * getWritableDatabase opens the file once, runs onCreate or onUpgrade inside one transaction, then
 * caches the handle in mDatabase; getReadableDatabase goes through the same path. If a callback
 * throws, the transaction ends without success, the stored version stays as it was, and the next
 * call tries again.
 */
package com.dalberix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens the database as SQLiteOpenHelper does, but keeps it at dir/name on the sdcard when
 * inSdcard is set and that folder can be written; else in the app's own database folder.
 * onCreate and onUpgrade run by the version stored in the database.
 */
public abstract class DiSQLiteOpenHelper {
	private final Context mContext;
	private final String mDir;
	private final String mName;
	private final SQLiteDatabase.CursorFactory mFactory;
	private final int mNewVersion;
	private final boolean mInSdcard;
	private SQLiteDatabase mDatabase;

	public DiSQLiteOpenHelper(Context context, String dir, String name,
			SQLiteDatabase.CursorFactory factory, int version, boolean inSdcard) {
		// Version 0 is what a new database reports, so it cannot also be a target.
		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		}
		mContext = context;
		mDir = dir;
		mName = name;
		mFactory = factory;
		mNewVersion = version;
		mInSdcard = inSdcard;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getWritableDatabase() {
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}
		SQLiteDatabase db = open();
		int version = db.getVersion();
		// Only inequality is checked, so a stored 4 with mNewVersion 3 also goes to onUpgrade(db,
		// 4, 3); a stored 0 goes to onCreate.
		if (version != mNewVersion) {
			db.beginTransaction();
			try {
				if (version == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, version, mNewVersion);
				}
				db.setVersion(mNewVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Cached only after the version is set, so a failed upgrade is never handed out.
		mDatabase = db;
		return db;
	}

	/** The same database as getWritableDatabase. */
	public synchronized SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}

	private SQLiteDatabase open() {
		if (mInSdcard && mDir != null) {
			File dir = new File(mDir);
			if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
				return SQLiteDatabase.openOrCreateDatabase(new File(dir, mName), mFactory);
			}
		}
		return mContext.openOrCreateDatabase(mName, Context.MODE_PRIVATE, mFactory);
	}
}
