/*
 * Static helpers used across the screens; none keeps state. The weight and height pairs convert
 * through whole pounds and whole inches, rounding once. The alarm helpers pack seven day flags
 * into the bit layout that getFrequece and getRepeatBool share.
 */
package com.dalberix.app;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.T;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers of the screens: sign-in ids, network error toasts, unit conversions, alarm
 * repeat days and record type names.
 */
public class ContextUtils {
	public static final double KG_PER_LB = 0.45359237;
	public static final int LB_PER_ST = 14;
	public static final double CM_PER_IN = 2.54;
	private static final String[] MOTION_TYPES = { "Walking", "Running", "Swimming", "Cycling",
			"Clamming", "Sleep", "Other" };
	private static final int[] WEEK_LABELS = { R.string.label_week_7, R.string.label_week_1,
			R.string.label_week_2, R.string.label_week_3, R.string.label_week_4,
			R.string.label_week_5, R.string.label_week_6 };

	/** The name of a sign-in service's id: 1 Facebook, 2 Twitter. */
	public static String getIdParamKey(int type) {
		// Any other type gives an empty key.
		switch (type) {
		case 1:
			return "facebook_id";
		case 2:
			return "twitter_id";
		default:
			return "";
		}
	}

	public static void httpErrorToast(Context context, VolleyError error) {
		// Timeouts, lost connections and server errors get their own toast; any other Volley error
		// gets the general one.
		if (error instanceof TimeoutError) {
			T.showShort(context, "Network timeout");
		} else if (error instanceof NoConnectionError) {
			T.showShort(context, "No network connection");
		} else if (error instanceof ServerError) {
			T.showShort(context, R.string.tip_server_error);
		} else {
			T.showShort(context, "Network error");
		}
	}

	public static double castStlb2kgDou(int st, double lb) {
		// 10 st 7 lb is 147 lb, about 66.68 kg; nothing is rounded here.
		return (st * LB_PER_ST + lb) * KG_PER_LB;
	}

	public static int castLb2Kg(double lb) {
		return (int) Math.round(lb * KG_PER_LB);
	}

	public static int castFtIn2Cm(int ft, int in) {
		// 5 ft 10 in is 70 in × 2.54 = 177.8, rounded to 178 cm.
		return (int) Math.round((ft * 12 + in) * CM_PER_IN);
	}

	/** Whole stones in kg. */
	public static int castKgSt(double kg) {
		// 70 kg rounds to 154 lb, which is 11 st with 0 lb left over, as castKgLb gives.
		return castKgLb2(kg) / LB_PER_ST;
	}

	/** The pounds left over after the whole stones. */
	public static int castKgLb(double kg) {
		return castKgLb2(kg) % LB_PER_ST;
	}

	/** Whole pounds in kg. */
	public static int castKgLb2(double kg) {
		return (int) Math.round(kg / KG_PER_LB);
	}

	/** The height in feet and inches, as {ft, in}. */
	public static int[] castCmFtIn2(int cm) {
		// Rounds to whole inches first, then splits: 178 cm is 70.08 in, rounded to 70, giving {5,
		// 10}.
		int inches = (int) Math.round(cm / CM_PER_IN);
		return new int[] { inches / 12, inches % 12 };
	}

	public static int castFt(int cm) {
		return castCmFtIn2(cm)[0];
	}

	public static int castIn(int cm) {
		return castCmFtIn2(cm)[1];
	}

	/** Day i of the week sets bit 0x4 << i, as the band reads it. */
	public static int getFrequece(boolean[] repeat, Context context) {
		int frequece = 0;
		for (int i = 0; repeat != null && i < repeat.length && i < 7; i++) {
			if (repeat[i]) {
				// Bits 0 and 1 are never set: day 0 is 0x4 and day 6 is 0x100, so days 0 and 2
				// give 0x14. Entries past the seventh are ignored and a null array gives 0.
				frequece |= 0x4 << i;
			}
		}
		return frequece;
	}

	public static boolean[] getRepeatBool(int repeat) {
		boolean[] days = new boolean[7];
		for (int i = 0; i < 7; i++) {
			// The inverse of getFrequece; bits outside 0x4 to 0x100 are ignored.
			days[i] = (repeat & (0x4 << i)) != 0;
		}
		return days;
	}

	/** The days an alarm repeats on, as the day labels joined by spaces. */
	public static String getStringByRepeat(Context context, int repeat) {
		StringBuilder sb = new StringBuilder();
		boolean[] days = getRepeatBool(repeat);
		for (int i = 0; i < 7; i++) {
			if (days[i]) {
				// Index 0 takes label_week_7, so days come in WEEK_LABELS order, separated by
				// single spaces; no days gives an empty string.
				sb.append(sb.length() > 0 ? " " : "").append(context.getString(WEEK_LABELS[i]));
			}
		}
		return sb.toString();
	}

	/** "yyyy-MM-dd HH:mm" as today's label and the time, or the date and the time. */
	public static String formatDateTime(String time, Context context) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Date date;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			// Text that doesn't parse is returned unchanged.
			return time;
		}
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar today = Calendar.getInstance();
		String hm = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		// Today means the same year and day of year in the default time zone; other days show
		// month-day and the time.
		if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			return context.getString(R.string.lable_today) + " " + hm;
		}
		return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(date) + " " + hm;
	}

	/** The server's name for a record type; the download parsers read it back. */
	public static String getTextByMotionType(int type) {
		// Out-of-range types fall back to Other, the same name as type 6.
		return type >= 0 && type < MOTION_TYPES.length ? MOTION_TYPES[type] : "Other";
	}
}
