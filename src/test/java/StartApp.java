/*
 * Starts the app under Robolectric, prints the class and visible texts of the screen it opens,
 * then saves a screenshot named "start".
 */
import android.app.Activity;

import com.dalberix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the app under Robolectric, prints the screen it shows with its
 * texts, and saves a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity shown = AppHost.start();
		System.out.println("Showing: " + shown.getClass().getName());
		for (String text : AppHost.visibleTexts(shown)) {
			System.out.println("  " + text);
		}
		// The picture is written to disk, and its absolute path is printed.
		System.out.println("Picture: " + AppHost.screenshot(shown, "start").getAbsolutePath());
	}
}
