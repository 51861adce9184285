/*
 * Opens every activity the package manager lists for the app, and then each page of HomeActivity,
 * under Robolectric. Both tests first run AppHost.prepare and sign in a user. Failures of single
 * activities are collected rather than thrown, so one run reports all of them.
 */
package com.dalberix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.dalberix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Every screen of the manifest opens, and every page of the home screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyActivityOpens() throws Exception {
		// prepare resets the app's process-wide statics and binds DigiService, and signIn stores a
		// user row marked as the last login, so every screen opens as it would for a signed-in
		// user.
		AppHost.prepare();
		AppHost.signIn("1001", "Tester");
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		List<String> failed = new ArrayList<String>();
		for (ActivityInfo info : activities) {
			// Throwable is caught, not only Exception, so errors thrown during setup are recorded
			// as well and the loop goes on to the next activity.
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
				AppHost.idle(50);
				// Only activities whose names end in one of these suffixes are drawn, each to
				// target/<SimpleName>.png.
				if (info.name.endsWith("StepActivity") || info.name.endsWith("UserProfileSetting") || info.name.endsWith("DeviceActivity")) {
					AppHost.screenshot(controller.get(), cls.getSimpleName());
				}
				// Running the rest of the lifecycle also exercises pause, stop and destroy of each
				// screen, so failures there are collected too.
				controller.pause().stop().destroy();
			} catch (Throwable e) {
				failed.add(info.name + ": " + e);
				e.printStackTrace();
			}
		}
		// The message lists every failed class name with its error, and an empty list passes.
		assertTrue(failed.toString(), failed.isEmpty());
	}

	@Test
	public void everyHomePageShows() throws Exception {
		AppHost.prepare();
		AppHost.signIn("1001", "Tester");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppHost.idle(100);
		// Each tag is shown in turn through ChangeMainFragment and then looked up by the same tag,
		// so a page that was not added under that tag fails assertNotNull.
		for (String tag : new String[] { "timeline", "goals", "setting", "friend", "inbox", "main" }) {
			home.ChangeMainFragment(tag);
			AppHost.idle(100);
			Fragment page = home.getFragmentManager().findFragmentByTag(tag);
			assertNotNull(tag, page);
			assertEquals(tag, View.VISIBLE, page.getView().getVisibility());
		}
		AppHost.screenshot(home, "home");
	}
}
