/*
 * Sends debug messages to the Android log behind a constant on/off switch, with one overload that
 * falls back to a fixed tag, and shows short toasts.
 */
package com.dalberix.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * debug信息
 */
public class DebugInfo {
	private static final boolean isDebug = true;
	private static final String tag = "dalberix-debug";
	public static void PrintMessage(String tag,String str){
		// Both overloads test the constant isDebug, so setting it false silences every message.
		if(isDebug)
			Log.d(tag, str);
	}
	public static void PrintMessage(String str){
		if(isDebug)
			PrintMessage(tag, str);
	}
	
	/**
	 * 短时间显示Toast
	 * @param context
	 * @param message
	 */
	public static void toast(Context context, String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
