/*
 * A Robolectric shadow of SystemClock that changes only sleep. On the main looper's thread it
 * advances the paused clock. On any other thread it blocks for that long in real time.
 */
package com.dalberix.host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock as a phone has it for the app's worker threads: there SystemClock.sleep waits for
 * real (Robolectric's own clock only moves on, so a worker loop that sleeps would spin). On the
 * main thread it moves the clock as Robolectric does.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		// A thread with no looper gets null from myLooper, so it takes the real-sleep path.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.advanceBy(java.time.Duration.ofMillis(millis));
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it, and the sleep ends
			// early.
			Thread.currentThread().interrupt();
		}
	}
}
