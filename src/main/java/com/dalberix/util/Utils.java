/*
 * Small helpers: device-name and firmware checks, storage paths, random strings, a share chooser
 * and a contact-name lookup by phone number.
 */
package com.dalberix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import java.io.File;
import java.util.Random;

public class Utils {

	public static boolean is_bb07_device(String name) {
		// Compared ignoring case; a null name gives false.
		return "BB07".equalsIgnoreCase(name);
	}

	/** AIR and MARIO are the same kind of band. */
	public static boolean is_air_device(String name) {
		return "AIR".equalsIgnoreCase(name) || "MARIO".equalsIgnoreCase(name);
	}

	/** Firmware with the remote shutter names itself with CAM, as ERI_FW_CAM_V1.0.0. */
	public static boolean is_eri_camera_v(String fwversion) {
		// Upper-cases first, so cam in any case matches; null gives false.
		return fwversion != null && fwversion.toUpperCase().contains("CAM");
	}

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** The folder name inside the app's cache, on external storage when it is mounted. */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cache = null;
		// The external cache is tried only when storage is mounted. getExternalCacheDir can still
		// return null, so the internal cache is the fallback.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cache = context.getExternalCacheDir();
		}
		if (cache == null) {
			cache = context.getCacheDir();
		}
		// Only the path is built; the folder is not created here.
		return new File(cache, uniqueName);
	}

	public static String getRandomString(int length) {
		// 36 characters, each picked uniformly with java.util.Random. A length of 0 or less gives
		// an empty string.
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(base.charAt(random.nextInt(base.length())));
		}
		return sb.toString();
	}

	/** Offers the text, and the picture at imgPath when there is one, to the apps that share. */
	public static void shareMsg(Activity activity, String title, String subject, String text,
			String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		File img = imgPath == null ? null : new File(imgPath);
		if (img != null && img.isFile()) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(img));
		} else {
			intent.setType("text/plain");
		}
		// The subject and text go in either way.
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	/** The display name of the contact with this phone number, or null. */
	public static String getPhoneContacts(Context context, String number) {
		if (number == null) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// When several contacts match, the first row's name is returned.
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			DebugInfo.PrintMessage("contacts: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
