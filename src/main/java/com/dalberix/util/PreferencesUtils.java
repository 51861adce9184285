/*
 * Thin static wrappers that read and write single typed values in the app's private preferences
 * file, named PREFERENCE_NAME. Every put opens an editor and commits at once, returning whether
 * the write reached storage. Every get without a default supplies a fixed fallback.
 */
package com.dalberix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one SharedPreferences file.
 */
public class PreferencesUtils {
	public static final String PREFERENCE_NAME = "dalberix_preferences";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static boolean putString(Context context, String key, String value) {
		// commit writes synchronously on the calling thread and returns false when the write
		// fails.
		return prefs(context).edit().putString(key, value).commit();
	}

	/** Null when the key is not set. */
	public static String getString(Context context, String key) {
		return getString(context, key, null);
	}

	public static String getString(Context context, String key, String defaultValue) {
		// A key written with a different put type makes these getters throw ClassCastException.
		return prefs(context).getString(key, defaultValue);
	}

	public static boolean putInt(Context context, String key, int value) {
		return prefs(context).edit().putInt(key, value).commit();
	}

	/** -1 when the key is not set. */
	public static int getInt(Context context, String key) {
		// A stored -1 cannot be told apart from a missing key.
		return getInt(context, key, -1);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	public static boolean putLong(Context context, String key, long value) {
		return prefs(context).edit().putLong(key, value).commit();
	}

	/** -1 when the key is not set. */
	public static long getLong(Context context, String key) {
		// Same fallback as getInt. There is no long overload here that takes another default.
		return prefs(context).getLong(key, -1);
	}

	public static boolean putFloat(Context context, String key, float value) {
		return prefs(context).edit().putFloat(key, value).commit();
	}

	/** -1 when the key is not set. */
	public static float getFloat(Context context, String key) {
		return prefs(context).getFloat(key, -1);
	}

	public static boolean putBoolean(Context context, String key, boolean value) {
		return prefs(context).edit().putBoolean(key, value).commit();
	}

	/** False when the key is not set. */
	public static boolean getBoolean(Context context, String key) {
		// Missing keys read as false; getBooleandDefaultTrue is for settings that start on.
		return prefs(context).getBoolean(key, false);
	}

	/** True when the key is not set. */
	public static boolean getBooleandDefaultTrue(Context context, String key) {
		return prefs(context).getBoolean(key, true);
	}
}
