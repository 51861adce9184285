/*
 * Checks the first start of the app. AppHost.start runs WelcomeActivity past its delay and follows
 * the activity it starts, which must be the login screen showing the login label. The test then
 * presses back on a fresh WelcomeActivity and, after the same 2.5 s of looper time, expects it to
 * have started nothing.
 */
package com.dalberix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalberix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void firstStartGoesFromLauncherToLogin() throws Exception {
		Activity shown = AppHost.start();
		assertEquals(UserLoginActivity.class, shown.getClass());
		assertTrue(AppHost.visibleTexts(shown).contains(shown.getString(com.dalberix.digicaremobile.R.string.lable_login)));

		Activity left = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		left.onBackPressed();
		AppHost.idle(2500);
		assertNull(shadowOf(left).getNextStartedActivity());
	}
}
