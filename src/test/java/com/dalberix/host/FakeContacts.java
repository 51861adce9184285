/*
 * A ContentProvider that answers every query from the static NAMES map. The key is the last path
 * segment of the query URI, and the answer is a cursor with only the display-name column. Inserts,
 * updates and deletes change nothing.
 */
package com.dalberix.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/** The phone's address book for the tests: phone-number look-ups answered from a map. */
public class FakeContacts extends ContentProvider {
	/**
	 * The map is static and shared across tests, so entries stay until a test removes them.
	 */
	public static final Map<String, String> NAMES = new HashMap<String, String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME });
		// An unknown number gives an empty cursor rather than null, so callers see no rows.
		String name = NAMES.get(uri.getLastPathSegment());
		if (name != null) {
			cursor.addRow(new Object[] { name });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
