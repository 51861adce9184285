/*
 * Static date and time helpers: age in whole years, formatting by pattern in the default locale,
 * epoch seconds for a chosen time of day, the system 12/24-hour setting as a flag, and same-day
 * checks on timestamps given in seconds. Each call builds its own Calendar or SimpleDateFormat, so
 * calls share no state.
 */
package com.dalberix.util;

import android.content.Context;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
	/**
	 * Whole years from the birthday, in epoch milliseconds, up to today: someone born in December
	 * 2000 is 20 in January 2021.
	 */
	public static int getAge(long birthday) {
		Calendar born = Calendar.getInstance();
		born.setTimeInMillis(birthday);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		// Month times 32 plus day orders dates within a year because a day never exceeds 31; for a
		// Dec 15 birthday checked on Jan 10, 10 < 11*32+15 = 367, so one year is taken off.
		if (now.get(Calendar.MONTH) * 32 + now.get(Calendar.DAY_OF_MONTH)
				< born.get(Calendar.MONTH) * 32 + born.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		return age;
	}
	public static String timeFormat(String pattern, java.util.Date time){
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
	}
	public static long getCurrentTimeSeconds(java.util.Date time, int h, int mm, int ss) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(time);
		// Keeps the calendar date of time and replaces hour, minute and second; dividing by 1000
		// turns milliseconds into epoch seconds.
		ca.set(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DAY_OF_MONTH), h, mm, ss);
		return ca.getTime().getTime() / 1000;
	}
	
	public static int getTimeShowWay(Context context)
	{
	    int flag = 0;
	    String strTime = Settings.System.getString(context.getContentResolver(), "time_12_24");
	    // Gives 1 only when the stored setting is exactly "12"; a missing setting or any other
	    // value gives 0.
	    if ((strTime != null) && (strTime.equals("12"))){
	        flag = 1;
	        DebugInfo.PrintMessage("TAG", "get systen_TIME_12_24" + strTime);
	    }
	    return flag;
	}
	
	public static String getTimeString(int h,int min){
		String timestr = "";
		// Pads each part to two digits, so h=7, min=5 gives "07:05".
		if(h<10)
			timestr += "0"+h;
		else timestr += h;
		timestr += ":";
		if(min< 10)
			timestr += "0"+min;
		else timestr += min;
		return timestr;
	}
	
	public static String getTime(long time) { 
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm", Locale.getDefault());  
		return format.format(new Date(time));
	} 
	
	public static String getHourAndMin(long time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
		return format.format(new Date(time));
	}
	
	/**
	 * 判断两个时间戳是不是同一天
	 * @param sendcond1第一个时间戳
	 * @param sendcond2第二个时间戳
	 * @return true 同一天
	 */
	public static boolean isSameDay(long sendcond1,long sendcond2){
		// Inputs are seconds, so they are scaled to milliseconds; the two days match when their
		// day strings, formatted in the default time zone, are equal.
		String d1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(sendcond1*1000));
		String d2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(sendcond2*1000));
		return d1.equals(d2);
	}
	
	/**
	 * @param timestamp 要判断的时间戳
	 * @return true 是今天
	 */
	public static boolean isToday(long timestamp){
		String d1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(timestamp*1000)); 
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()); 
		return d1.equals(today);
	}
}
