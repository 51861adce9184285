/*
 * Captures the current activity window by drawing its decor view into a full-size ARGB_8888
 * bitmap.
 */
package com.dalberix.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ScreenShotUtils {

	/** A picture of the activity's window, or null when it cannot be drawn. */
	public static Bitmap takeScreenShots(Activity activity) {
		try {
			View view = activity.getWindow().getDecorView();
			// Before layout the decor view has no size, and a zero-sized bitmap cannot be created.
			if (view.getWidth() <= 0 || view.getHeight() <= 0) {
				return null;
			}
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
					Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			return bitmap;
		} catch (Exception e) {
			// Any exception from creating or drawing gives null instead of propagating.
			return null;
		}
	}
}
