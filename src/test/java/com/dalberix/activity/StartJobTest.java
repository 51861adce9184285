package com.dalberix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalberix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void firstStartGoesFromLauncherToLogin() throws Exception {
		Activity shown = AppHost.start();
		assertEquals(UserLoginActivity.class, shown.getClass());
		assertTrue(AppHost.visibleTexts(shown).contains(shown.getString(com.dalberix.digicaremobile.R.string.lable_login)));
	}
}
