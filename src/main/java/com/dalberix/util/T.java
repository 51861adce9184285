/*
 * Shorthand for showing a Toast at once, short or long, from text or from a string resource id.
 */
package com.dalberix.util;

import android.content.Context;
import android.widget.Toast;

/** Toasts. */
public class T {

	public static void showShort(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The int is a string resource id, not a number to show; Toast looks up its text.
	 */
	public static void showShort(Context context, int message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showLong(Context context, int message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
