/*
 * Content provider over the database opened by DiSqliteHelper, serving six tables. Each table has
 * a collection URI (table) and a single-row URI (table/#), both registered in a static UriMatcher.
 * query resolves the URI to an SQLiteQueryBuilder through getSqlbuilder. insert, update and delete
 * resolve only the table name through getTableNameByUri, add the id condition themselves, and then
 * notify observers through the ContentResolver. bulkInsert accepts only the motion collection URI
 * and writes all rows in one transaction.
 */
package com.dalberix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class DiContentProvider extends ContentProvider {

	/**
	 * Created in onCreate; every operation gets its database from this helper.
	 */
	private DiSqliteHelper mSqlHelper;

	/**
	 * Match codes come in pairs: odd for a whole table, even for one row by id. The values only
	 * need to be distinct.
	 */
	private static final int USER_ITEMS = 1;

	private static final int USER_ITEM = 2;

	private static final int MOTION_ITEMS = 3;

	private static final int MOTION_ITEM = 4;

	private static final int GOALS_ITEMS = 5;

	private static final int GOALS_ITEM = 6;

	private static final int DEVICE_ITEMS= 7;

	private static final int DEVICE_ITEM = 8;	
	
	private static final int LOCATION_ITEMS=9;
	
	private static final int LOCATION_ITEM=10;
	
	private static final int MAP_ITEMS=13;
	
	private static final int MAP_ITEM=14;


	/**
	 * "#" matches only a numeric segment, so single-row codes always carry a numeric id.
	 */
	private static UriMatcher mUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		mUriMatcher
		.addURI(DbComm.AUTHORITY, DbComm.TABLE_USER, USER_ITEMS);
		mUriMatcher.addURI(DbComm.AUTHORITY, DbComm.TABLE_USER
				+ "/#", USER_ITEM);

		mUriMatcher
		.addURI(DbComm.AUTHORITY, DbComm.TABLE_MOTION, MOTION_ITEMS);
		mUriMatcher.addURI(DbComm.AUTHORITY, DbComm.TABLE_MOTION
				+ "/#", MOTION_ITEM);

		mUriMatcher.addURI(DbComm.AUTHORITY, DbComm.TABLE_PROGRESS,
				GOALS_ITEMS);
		mUriMatcher.addURI(DbComm.AUTHORITY, DbComm.TABLE_PROGRESS
				+ "/#", GOALS_ITEM);
		
		mUriMatcher.addURI(DbComm.AUTHORITY,DbComm.TABLE_DEVICE,DEVICE_ITEMS);
		mUriMatcher.addURI(DbComm.AUTHORITY,DbComm.TABLE_DEVICE+"/#",DEVICE_ITEM);
		
		mUriMatcher.addURI(DbComm.AUTHORITY, DbComm.TABLE_LOCATION,LOCATION_ITEMS);
		mUriMatcher.addURI(DbComm.AUTHORITY, DbComm.TABLE_LOCATION+"/#",LOCATION_ITEM);
		
		mUriMatcher.addURI(DbComm.AUTHORITY, DbComm.TABLE_MAP,MAP_ITEMS);
		mUriMatcher.addURI(DbComm.AUTHORITY, DbComm.TABLE_MAP+"/#",MAP_ITEM);

	}

	@Override
	public boolean onCreate() {
		mSqlHelper = new DiSqliteHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// An unmatched URI makes getSqlbuilder throw IllegalArgumentException. A single-row URI is
		// already restricted to its id inside the builder.
		SQLiteDatabase dbro = mSqlHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = getSqlbuilder(uri);
		String orderby;
		if (TextUtils.isEmpty(sortOrder)) {
			orderby = DbComm.DEFAULT_SORT_ORDER;
		} else {
			orderby = sortOrder;
		}
		return qb
				.query(dbro, projection, selection, selectionArgs, null, null,
						orderby);
	}


	@Override
	public String getType(Uri uri) {
		String mType = null;
		switch (mUriMatcher.match(uri)) {
		case USER_ITEMS:
			mType = DbComm.USER_TABLE.CONTENT_TYPE;
			break;
		case USER_ITEM:
			mType = DbComm.USER_TABLE.CONTENT_TYPE_ITEM;
			break;
		case MOTION_ITEMS:
			mType = DbComm.MOTION_TABLE.CONTENT_TYPE;
			break;
		case MOTION_ITEM:
			mType = DbComm.MOTION_TABLE.CONTENT_TYPE_ITEM;
			break;
		case GOALS_ITEMS:
			mType = DbComm.GOALS_PROGRESS.CONTENT_TYPE;
			break;
		case GOALS_ITEM:
			mType = DbComm.GOALS_PROGRESS.CONTENT_TYPE_ITEM;
			break;
		case DEVICE_ITEMS:
			mType=DbComm.DEVICES_TABLE.CONTENT_TYPE;
			break;
		case DEVICE_ITEM:
			mType=DbComm.DEVICES_TABLE.CONTENT_TYPE_ITEM;
			break;
		case LOCATION_ITEMS:
			mType=DbComm.LOCATION_TABLE.CONTENT_TYPE;
			break;
		case LOCATION_ITEM:
			mType=DbComm.LOCATION_TABLE.CONTENT_TYPE_ITEM;
			break;
		case MAP_ITEMS:
			mType=DbComm.MAP_TABLE.CONTENT_TYPE;
			break;
		case MAP_ITEM:
			mType=DbComm.MAP_TABLE.CONTENT_TYPE_ITEM;
			break;

		}
		return mType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A single-row URI is accepted too, since both forms map to the same table. The id in it
		// is ignored.
		String tablename=getTableNameByUri(uri);
		SQLiteDatabase dbrw = mSqlHelper.getWritableDatabase();
		long rowId = dbrw.insert(tablename, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes this exception.
		if (rowId < 0) {
			throw new IllegalArgumentException("check your sql arguments");
		}
		Uri contenturi = Uri.parse("content://"+DbComm.AUTHORITY+"/"+tablename);
		Uri noteUri=ContentUris.withAppendedId(contenturi, rowId);
		getContext().getContentResolver().notifyChange(noteUri, null);
		return noteUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A table/# URI deletes only the row with that id, within selection and selectionArgs.
		String tablename=getTableNameByUri(uri);
		// More than one path segment means the table/# form.
		if (uri.getPathSegments().size() > 1) {
			// For example, motiontable/7 with selection "m_type=1" becomes "(m_type=1) AND
			// (_id=?)" with "7" appended to the arguments. A null selection becomes just "_id=?".
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
		}
		SQLiteDatabase dbwr = mSqlHelper.getWritableDatabase();
		int count = dbwr.delete(tablename, selection, selectionArgs);
		Uri contenturi = Uri.parse("content://"+DbComm.AUTHORITY+"/"+tablename);
		Uri noteUri=ContentUris.withAppendedId(contenturi, count);
		getContext().getContentResolver().notifyChange(noteUri, null);
		return count;
	}

	/**
	 * An unmatched URI throws IllegalAccessError from getTableNameByUri before the database is
	 * opened.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String tablename=getTableNameByUri(uri);
		// Restricts the update to the id in a table/# URI, combined with the caller's selection as
		// in delete.
		if (uri.getPathSegments().size() > 1) {
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
		}
		SQLiteDatabase dbwr = mSqlHelper.getWritableDatabase();
		// Returns the number of changed rows. A table/# URI changes only the row with that id,
		// and observers of the whole table URI are notified.
		int count= dbwr.update(tablename, values, selection, selectionArgs);
		Uri contenturi = Uri.parse("content://"+DbComm.AUTHORITY+"/"+tablename);
		getContext().getContentResolver().notifyChange(contenturi, null);
		return count;
	}

	/**
	 * Returns a builder with its table set, and with an _id condition added for single-row URIs.
	 */
	private SQLiteQueryBuilder getSqlbuilder(Uri uri) {
		SQLiteQueryBuilder sqlbuilder = new SQLiteQueryBuilder();
		int item = mUriMatcher.match(uri);
		String table;
		switch (item) {
		case USER_ITEMS:
			table = DbComm.TABLE_USER;
			break;
		case USER_ITEM:
			table = DbComm.TABLE_USER;
			// The id segment is added as text without quoting; the "#" pattern ensures it is all
			// digits.
			sqlbuilder.appendWhere(DbComm.USER_TABLE._ID + "="
					+ uri.getPathSegments().get(1));
			break;
		case MOTION_ITEMS:
			table = DbComm.TABLE_MOTION;
			break;
		case MOTION_ITEM:
			table = DbComm.TABLE_MOTION;
			sqlbuilder.appendWhere(DbComm.MOTION_TABLE._ID + "="
					+ uri.getPathSegments().get(1));
			break;
		case GOALS_ITEMS:
			table = DbComm.TABLE_PROGRESS;
			break;
		case GOALS_ITEM:
			table = DbComm.TABLE_PROGRESS;
			sqlbuilder.appendWhere(DbComm.GOALS_PROGRESS._ID + "="
					+ uri.getPathSegments().get(1));
			break;
		case DEVICE_ITEMS:
			table=DbComm.TABLE_DEVICE;
			break;
		case DEVICE_ITEM:
			table=DbComm.TABLE_DEVICE;
			sqlbuilder.appendWhere(DbComm.DEVICES_TABLE._ID+"="+uri.getPathSegments().get(1));
			break;
		case LOCATION_ITEMS:
			table=DbComm.TABLE_LOCATION;
			break;
		case LOCATION_ITEM:
			table=DbComm.TABLE_LOCATION;
			sqlbuilder.appendWhere(DbComm.LOCATION_TABLE._ID+"="+uri.getPathSegments().get(1));
			break;
		case MAP_ITEMS:
			table=DbComm.TABLE_MAP;
			break;
		case MAP_ITEM:
			table=DbComm.TABLE_MAP;
			sqlbuilder.appendWhere(DbComm.MAP_TABLE._ID+"="+uri.getPathSegments().get(1));
			break;

		// Reached for any URI outside the twelve registered patterns.
		default:
			throw new IllegalArgumentException("Missing table name error: ");
		}
		sqlbuilder.setTables(table);
		return sqlbuilder;
	}
	
	/**
	 * Maps both the collection and single-row forms to the same table name. An unmatched URI
	 * throws IllegalAccessError, which is an Error, so handlers that catch only Exception do not
	 * catch it.
	 */
	private String getTableNameByUri(Uri uri){
		String tablename;
		switch (mUriMatcher.match(uri)) {
		case USER_ITEMS:
			tablename=DbComm.TABLE_USER;
			break;
		case USER_ITEM:
			tablename=DbComm.TABLE_USER;
			break;
		case MOTION_ITEMS:
			tablename=DbComm.TABLE_MOTION;
			break;
		case MOTION_ITEM:
			tablename= DbComm.TABLE_MOTION;
			break;
		case GOALS_ITEMS:
			tablename=DbComm.TABLE_PROGRESS;
			break;
		case GOALS_ITEM:
			tablename=DbComm.TABLE_PROGRESS;
			break;
		case DEVICE_ITEMS:
			tablename=DbComm.TABLE_DEVICE;
			break;
		case DEVICE_ITEM:
			tablename=DbComm.TABLE_DEVICE;
			break;
		case LOCATION_ITEMS:
			tablename=DbComm.TABLE_LOCATION;
			break;
		case LOCATION_ITEM:
			tablename=DbComm.TABLE_LOCATION;
			break;
		case MAP_ITEMS:
			tablename=DbComm.TABLE_MAP;
			break;
		case MAP_ITEM:
			tablename=DbComm.TABLE_MAP;
			break;
		default:
			throw new IllegalAccessError("table name is not eixts error");
		}
		return tablename;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Only the motiontable collection URI is allowed. Both motiontable/# and other tables
		// throw here.
		if(mUriMatcher.match(uri) != MOTION_ITEMS){
			throw new IllegalAccessError("only motiontable provider moredata insert");
		}
		SQLiteDatabase db = this.mSqlHelper.getWritableDatabase();

		int inserted = 0;
		// All rows go into one transaction, so one failed insert rolls back every row.
		db.beginTransaction();
		try
		{
			for(ContentValues v : values){
				// insertOrThrow throws SQLException itself on failure; the rowId check covers a
				// non-positive id.
				long rowId = db.insertOrThrow(DbComm.TABLE_MOTION, null, v);
				if (rowId <= 0) {
					throw new SQLException("Failed to insert row into " + uri);
				} 
			}
			db.setTransactionSuccessful();
			// Observers are notified only after every row has been added, and before the
			// transaction is committed in endTransaction.
			getContext().getContentResolver().notifyChange(uri, null);
			// An empty array still commits and notifies, and returns 0.
			inserted = values.length;
		}
		finally
		{
			// Without setTransactionSuccessful, which is skipped when any row throws, this rolls
			// back. The exception then reaches the caller.
			db.endTransaction();
		}
		return inserted;
	}


}
