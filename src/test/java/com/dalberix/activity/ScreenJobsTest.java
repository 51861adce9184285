/*
 * Exercises the screens that show a day of band records. setUp signs in the server account,
 * connects a band that carries one day, and waits until its 4 records are stored, so every case
 * starts from the same data. The cases open the home shell, the step and sleep charts, the
 * timeline, the profile editor and the settings. They drive these with clicks, raw touches and
 * broadcasts. Results are read from views, from pixels of drawn views, from started intents, from
 * the server account and from the database. tearDown takes the band out of range so its connection
 * does not carry into the next case.
 */
package com.dalberix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalberix.app.DigiApplication;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.host.AppHost;
import com.dalberix.model.UserProfile;
import com.dalberix.stubband.FakeBand;
import com.dalberix.stubserver.StubServer;
import com.dalberix.util.PreferencesUtils;
import com.framework.slidemenu.SlidingMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The home shell, the charts, the timeline, the profile and the settings, on records the band gave. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
	private DigiApplication app;
	private StubServer.Account ann;
	private FakeBand band;

	@Before
	public void setUp() throws Exception {
		StubServer server = AppHost.server();
		AppHost.prepare();
		ann = server.addAccount("ann@example.com", "secret1", "Ann");
		AppHost.signIn(String.valueOf(ann.id), "Ann");
		app = (DigiApplication) RuntimeEnvironment.getApplication();
		band = AppHost.bandWithADay("AA:BB:CC:DD:EE:04");
		AppHost.connect(band);
		// The case body starts only once all 4 records from the band's day are in the database.
		AppHost.await("records", () -> DiDBFunctions.getAllMotionDatas(app, 0, Long.MAX_VALUE / 1000, String.valueOf(ann.id)).size() == 4);
	}

	@After
	public void tearDown() throws Exception {
		band.goAway();
		AppHost.settle();
	}

	private static void tap(View view) {
		// Sends a down and an up 50 ms apart at (5, 5) through the view's touch handling, as a
		// finger would, instead of calling its click listener.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int resourceOf(ImageView view) {
		// Identifies an image by the resource it was created from instead of by its pixels.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Whether the view, drawn as the screen draws it, shows a pixel of the colour. */
	private static boolean draws(View view, int color) {
		// The view must already have a nonzero width and height. Matching is exact ARGB including
		// alpha, so only pixels of exactly that colour count.
		Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		int[] pixels = new int[picture.getWidth() * picture.getHeight()];
		picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
		for (int pixel : pixels) {
			if (pixel == color) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void homeShellMenusPagesAndLeaving() {
		// With this firmware version stored and the band connected, the main page's title shows
		// the connected icon.
		PreferencesUtils.putString(app, "fwversion", "ERI_FW_CAM_V1.0");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppHost.idle(200);
		SlidingMenu menu = home.getSlidingMenu();
		Fragment main = home.getFragmentManager().findFragmentByTag("main");
		assertEquals(R.drawable.dconnected, resourceOf((ImageView) main.getView().findViewById(R.id.title_right_image)));
		// The left button opens the menu. Picking the timeline shows that page and closes the
		// menu.
		main.getView().findViewById(R.id.btn_left).performClick();
		assertTrue(menu.isMenuShowing());
		home.findViewById(R.id.menu_timeline).performClick();
		AppHost.idle(100);
		assertTrue(home.getFragmentManager().findFragmentByTag("timeline").isVisible());
		assertTrue(!menu.isMenuShowing());
		// After the goals, settings and profile rows are tapped in turn, the goals page is hidden
		// and the main page is visible again.
		for (int[] row : new int[][] { { R.id.menu_goals }, { R.id.menu_setting }, { R.id.menu_profile } }) {
			home.findViewById(row[0]).performClick();
			AppHost.idle(100);
		}
		assertTrue(home.getFragmentManager().findFragmentByTag("goals").isHidden());
		assertTrue(main.isVisible());
		// The right button opens the secondary menu.
		main.getView().findViewById(R.id.btn_right).performClick();
		assertTrue(menu.isSecondaryMenuShowing());
		menu.showContent();
		// A drag from x 20 to x 260 at about y 300, lasting 100 ms, opens the left menu.
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 305, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 260, 305, 0));
		assertTrue(menu.isMenuShowing());
		// The map, heart and camera rows each start their own activity. Each intent is taken off
		// the queue, so the next check sees the next one.
		for (Object[] row : new Object[][] { { R.id.menu_map, LocationMap.class }, { R.id.menu_heart, HeartRateMonitor.class },
				{ R.id.menu_carmear, MyCameraActivity.class } }) {
			home.findViewById((Integer) row[0]).performClick();
			assertEquals(((Class<?>) row[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		menu.showContent();
		// The first back press keeps home open; the second one finishes it.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(!home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(home.isFinishing());
	}

	@Test
	public void activityDayAndWeek() {
		Activity step = Robolectric.buildActivity(StepActivity.class).setup().get();
		// Today's totals come from the band's day: 1700 active, with the first activity at 09:00.
		assertEquals("1700", text(step, R.id.active));
		assertEquals("09:00", text(step, R.id.start_time));
		String today = text(step, R.id.step_date_show);
		// The previous day has no records, and the sync broadcast brings the view back to today's
		// 1700.
		step.findViewById(R.id.step_left_button).performClick();
		assertEquals("0", text(step, R.id.active));
		assertNotEquals(today, text(step, R.id.step_date_show));
		step.sendBroadcast(new Intent(BaseTitleBarActivity.ACTION_SYNC_DAT_VELOCITYTRACKER_RIGHT));
		AppHost.idle(100);
		assertEquals("1700", text(step, R.id.active));
		// Tapping the date and then the week button opens the week chart. It shows the same total
		// and draws a pixel of the chart colour.
		tap(step.findViewById(R.id.step_date_show));
		tap(step.findViewById(R.id.step_week_show_button));
		Activity week = AppHost.followStartedActivity();
		assertEquals(StepWeekActivity.class, week.getClass());
		assertEquals("1700", text(week, R.id.step_week_point));
		assertTrue(draws(week.findViewById(R.id.step_week_data_view), 0xFFF36B38));
		tap(week.findViewById(R.id.step_date_show_button_inweek));
		assertEquals(StepActivity.class.getName(), shadowOf(week).getNextStartedActivity().getComponent().getClassName());
		for (int minute = 40; minute < 50; minute++) {
			// Ten one-minute records at 07:40 to 07:49 (today(7) plus 60 × minute seconds) take
			// the count from 4 to 14. A freshly built StepActivity then shows a longest active
			// time of 10.
			band.addRecord(0, AppHost.today(7) + 60 * minute, 60, 90, 60, 6, 0);
		}
		app.getBleManager().requestData();
		AppHost.await("the morning walk", () -> DiDBFunctions.getAllMotionDatas(app, 0, Long.MAX_VALUE / 1000, String.valueOf(ann.id)).size() == 14);
		assertEquals("10", text(Robolectric.buildActivity(StepActivity.class).setup().get(), R.id.long_active_time));
	}

	@Test
	public void sleepDayAndWeek() {
		Activity sleep = Robolectric.buildActivity(SleepActivity.class).setup().get();
		// Today's sleep runs from 01:00 to 02:05, with 0:05 deep and 0:05 light, which add up to
		// the week total of 0:10 checked below.
		assertEquals("01:00", text(sleep, R.id.sleep_start_time));
		assertEquals("02:05", text(sleep, R.id.sleep_end_time));
		assertEquals("0:05", text(sleep, R.id.deep_sleep_time));
		assertEquals("0:05", text(sleep, R.id.light_sleep_time));
		assertEquals("2%", text(sleep, R.id.goal_percent));
		// The previous day has no sleep; the right button returns to today before the week chart
		// is opened.
		sleep.findViewById(R.id.sleep_left_button).performClick();
		assertEquals("0:00", text(sleep, R.id.deep_sleep_time));
		sleep.findViewById(R.id.sleep_right_button).performClick();
		tap(sleep.findViewById(R.id.sleep_date_show));
		tap(sleep.findViewById(R.id.sleep_week_show_button));
		Activity week = AppHost.followStartedActivity();
		assertEquals(SleepWeekActivity.class, week.getClass());
		assertEquals("0:10", text(week, R.id.sleep_week_time_all));
		assertTrue(draws(week.findViewById(R.id.sleep_week_data_view), 0xFF000080));
		tap(week.findViewById(R.id.sleep_date_show_button_inweek));
		assertEquals(SleepActivity.class.getName(), shadowOf(week).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareAChart() {
		Activity step = Robolectric.buildActivity(StepActivity.class).setup().get();
		// The title's right button shares the chart. The chooser is read from the application's
		// queue of started activities and must wrap an ACTION_SEND whose stream is a non-empty
		// file.
		step.findViewById(R.id.title_right_layout).performClick();
		// A one-slot array holds the intent because the lambda cannot assign a local variable.
		final Intent[] chooser = new Intent[1];
		AppHost.await("chooser", () -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(shot.length() > 0);
	}

	@Test
	public void timelineGroupsRecordsByDayNewestFirst() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.ChangeMainFragment("timeline");
		AppHost.idle(200);
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.expandlist);
		// Before the extra record, all of today's records fall into one group.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		// A record one day before today's 09:00 adds a second group. Today's group comes first
		// with 2 entries and yesterday's follows with 1, so groups run newest first.
		band.addRecord(0, AppHost.today(9) - 24 * 3600, 600, 500, 400, 30, 0);
		app.getBleManager().requestData();
		AppHost.await("yesterday", () -> DiDBFunctions.getAllMotionDatas(app, 0, Long.MAX_VALUE / 1000, String.valueOf(ann.id)).size() == 5);
		AppHost.idle(200);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
		View newest = list.getExpandableListAdapter().getGroupView(0, true, null, list);
		View older = list.getExpandableListAdapter().getGroupView(1, true, null, list);
		// Timestamps are in seconds, so they are multiplied by 1000 for Date. Each group header
		// must begin with its MM-dd day.
		String day = new SimpleDateFormat("MM-dd").format(new Date(AppHost.today(9) * 1000));
		String yesterday = new SimpleDateFormat("MM-dd").format(new Date((AppHost.today(9) - 24 * 3600) * 1000));
		assertTrue(((TextView) newest.findViewById(R.id.timeline_one_time)).getText().toString().startsWith(day));
		assertTrue(((TextView) older.findViewById(R.id.timeline_one_time)).getText().toString().startsWith(yesterday));
		// Within today's group the run is listed before the 09:00 walk.
		View walk = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
		assertEquals("09:00", ((TextView) walk.findViewById(R.id.timeline_two_date)).getText().toString().trim());
		assertEquals(R.drawable.walking, resourceOf((ImageView) walk.findViewById(R.id.timeline_two_type_image)));
		View run = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals(R.drawable.runing, resourceOf((ImageView) run.findViewById(R.id.timeline_two_type_image)));
	}

	private static File redPicture() throws Exception {
		// A 300 by 300 solid red PNG in the cache directory, handed back as the gallery's pick.
		Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
		FileOutputStream out = new FileOutputStream(file);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static boolean showsRed(ImageView view) {
		Drawable d = view.getDrawable();
		if (!(d instanceof BitmapDrawable)) {
			return false;
		}
		// Checks a single pixel with loose thresholds, which allows for small changes from
		// decoding or scaling; a drawable that is not a bitmap counts as not red.
		int pixel = ((BitmapDrawable) d).getBitmap().getPixel(2, 2);
		return Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16;
	}

	@Test
	public void profileIsSentSavedPostedAndTheAvatarShows() throws Exception {
		Activity profile = Robolectric.buildActivity(UserProfileSetting.class).setup().get();
		((EditText) profile.findViewById(R.id.nick_edit)).setText("Annie");
		((ViewGroup) profile.findViewById(R.id.set_gender)).getChildAt(1).performClick();
		AppHost.pick(profile, R.id.height_layout, R.id.height_wheel, 168);
		// Weight 58 on the main wheel plus 5 on the fraction wheel gives 58.5, which is posted
		// with its unit as "58.5#kg".
		AppHost.pick(profile, R.id.weight_layout, R.id.weight_wheel, 58, R.id.float_wheel, 5);
		profile.findViewById(R.id.title_right_layout).performClick();
		AppHost.await("posted", () -> "58.5#kg".equals(ann.fields.get("weight")));
		// Byte 1 of the message returned by band.last(10) carries the height. The & 0xff reads it
		// unsigned, since 168 would be -88 as a signed byte.
		assertEquals(168, band.last(10)[1] & 0xff);
		assertEquals("168#cm", ann.fields.get("height"));
		assertEquals("Annie", ann.fields.get("nick_name"));
		UserProfile stored = DiDBFunctions.getUserProfile(app, String.valueOf(ann.id));
		assertEquals(168, stored.getHeight());
		assertEquals("Female", stored.getGender());
		assertEquals("Annie", stored.getUsername());

		// The avatar tap opens a picker for a result, and the picker asks a gallery for a result
		// in turn. Feeding the red file back to the picker, then the picker's result back to the
		// profile, completes the chain.
		profile.findViewById(R.id.user_avart).performClick();
		Intent choose = shadowOf(profile).getNextStartedActivityForResult().intent;
		Activity select = AppHost.launch(choose);
		select.findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = shadowOf(select).getNextStartedActivityForResult().intent;
		shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(redPicture())));
		shadowOf(profile).receiveResult(choose, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		AppHost.await("avatar on the server", () -> ann.icon.length() > 0);
		// The uploaded avatar is 100 px wide, although the source picture is 300.
		assertEquals(100, BitmapFactory.decodeStream(new URL(ann.icon).openStream()).getWidth());
		// The cached user takes the server's icon address, and both the left menu and the settings
		// page then load it and show red.
		AppHost.await("avatar cached", () -> ann.icon.equals(app.getCacheUser().getUseravart()));
		assertEquals("Annie", app.getCacheUser().getUsername());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.ChangeMainFragment("setting");
		AppHost.idle(100);
		ImageView left = (ImageView) home.findViewById(R.id.menu_left_container).findViewById(R.id.leftmenu_avart);
		AppHost.await("avatar in the left menu", () -> showsRed(left));
		ImageView settings = (ImageView) home.getFragmentManager().findFragmentByTag("setting").getView().findViewById(R.id.leftmenu_avart);
		AppHost.await("avatar in the settings", () -> showsRed(settings));
	}

	@Test
	public void settingsHubRows() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.ChangeMainFragment("setting");
		AppHost.idle(100);
		View page = home.getFragmentManager().findFragmentByTag("setting").getView();
		Object[][] rows = { { R.id.profile_setting, UserProfileSetting.class }, { R.id.units_setting, UserProfileSetting.class },
				{ R.id.private_set, PrivateSettingActivity.class }, { R.id.notify_setting, NotifySettingActivity.class },
				{ R.id.about, AboutActivity.class }, { R.id.help, HelpActivity.class } };
		Activity last = null;
		for (Object[] row : rows) {
			page.findViewById((Integer) row[0]).performClick();
			// followStartedActivity launches each started screen, so last ends as HelpActivity.
			// Profile and units both open UserProfileSetting.
			last = AppHost.followStartedActivity();
			assertEquals(row[1], last.getClass());
		}
		// The help screen's band-fix row starts RecoveryDFUActivity.
		last.findViewById(R.id.band_fix).performClick();
		assertEquals(RecoveryDFUActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", text(about, R.id.sf_version));
	}
}
