/*
 * Checks that motion records move both ways between the app's database and the fake server.
 * Records read from a band are uploaded and marked as synced, and a login on an empty phone
 * downloads them. Browsing back through days and weeks fetches older records, and leaving the app
 * posts counters. Every case uses one account created in setUp; most sign in directly, while the
 * login case goes through the login screen. records() reads back everything stored for that
 * account, and the waits compare its size.
 */
package com.dalberix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.host.AppHost;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.model.MotionData;
import com.dalberix.stubband.FakeBand;
import com.dalberix.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The records' round trip between the phone and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordsSyncTest {
	/**
	 * Seconds in a day, because the timestamps used here are in seconds.
	 */
	private static final long DAY = 24 * 3600;
	private StubServer server;
	private StubServer.Account ann;

	@Before
	public void setUp() throws Exception {
		server = AppHost.server();
		AppHost.prepare();
		ann = server.addAccount("ann@example.com", "secret1", "Ann");
	}

	@After
	public void tearDown() throws Exception {
		AppHost.settle();
	}

	private List<MotionData> records() {
		// Bounds 0 and Long.MAX_VALUE / 1000 take in every stored record for the account; the
		// upper bound still fits in a long if it is multiplied by 1000.
		return DiDBFunctions.getAllMotionDatas(RuntimeEnvironment.getApplication(), 0, Long.MAX_VALUE / 1000, String.valueOf(ann.id));
	}

	/** A record as the app uploads it. */
	private static JSONObject record(String type, long timestamp, int steps) throws Exception {
		// Every record lasts 600 s, uses distance equal to steps, and has calories of steps / 20,
		// so 600 steps give 30.
		return new JSONObject().put("motion_type", type).put("timestamp", timestamp).put("duration", 600).put("steps", steps)
				.put("distance", steps).put("elev", 0).put("calories", steps / 20).put("ascent", 0).put("descent", 0).put("met", 0)
				.put("sleep_level", 0).put("temperature", 0);
	}

	@Test
	public void bandRecordsAreUploadedAndMarked() throws Exception {
		AppHost.signIn(String.valueOf(ann.id), "Ann");
		FakeBand band = AppHost.bandWithADay("AA:BB:CC:DD:EE:03");
		AppHost.connect(band);
		// The band's day holds 4 records, and they must be stored before the home screen opens and
		// uploads them.
		AppHost.await("band records stored", () -> records().size() == 4);
		Robolectric.buildActivity(HomeActivity.class).setup();
		AppHost.await("uploaded", () -> ann.records.size() == 4);
		AppHost.settle();
		// After the upload, no record is left waiting for sync.
		assertNull(DiDBFunctions.getSyncMotionData(RuntimeEnvironment.getApplication(), String.valueOf(ann.id)));
		band.goAway();
	}

	@Test
	public void loggingInOnAnEmptyPhoneBringsTheRecordsBack() throws Exception {
		ann.records.add(record("Walking", AppHost.today(9), 600));
		ann.records.add(record("Running", AppHost.today(10), 400));
		// Dated two days earlier, so it comes back but is not counted in today's total.
		ann.records.add(record("Walking", AppHost.today(9) - 2 * DAY, 500));
		Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_user_edit)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.login_passwd_edit)).setText("secret1");
		login.findViewById(R.id.login_btnlogin).performClick();
		HomeActivity home = (HomeActivity) AppHost.awaitStarted(HomeActivity.class);
		// All three come back. Today's walk of 600 and run of 400 make the 1000 that StepActivity
		// shows.
		AppHost.await("records back", () -> records().size() == 3);
		home.ChangeMainFragment("timeline");
		home.ChangeMainFragment("main");
		AppHost.idle(200);
		Activity step = Robolectric.buildActivity(StepActivity.class).setup().get();
		AppHost.idle(200);
		assertEquals("1000", ((TextView) step.findViewById(R.id.active)).getText().toString());
	}

	@Test
	public void olderDaysAndWeeksAreFetchedWhenShown() throws Exception {
		AppHost.signIn(String.valueOf(ann.id), "Ann");
		// One record lies 31 days back and the other 45 days back.
		long old = AppHost.today(12) - 31 * DAY;
		ann.records.add(record("Walking", old, 250));
		ann.records.add(record("Running", AppHost.today(12) - 45 * DAY, 700));
		Activity step = Robolectric.buildActivity(StepActivity.class).setup().get();
		AppHost.settle();
		// Each left press moves one day back. Settling only at days 30 and 31 lets the fetch for
		// the day on screen finish.
		for (int day = 1; day <= 31; day++) {
			step.findViewById(R.id.step_left_button).performClick();
			if (day >= 30) {
				AppHost.settle();
			}
		}
		// Only the 31-day record is fetched, and the day view shows its 250 steps.
		AppHost.await("day fetched", () -> records().size() == 1);
		assertEquals("250", ((TextView) step.findViewById(R.id.active)).getText().toString());

		Activity week = Robolectric.buildActivity(StepWeekActivity.class).setup().get();
		// Seven weeks back reach 49 days, past the 45-day record, so the second record arrives as
		// well.
		for (int w = 1; w <= 7; w++) {
			week.findViewById(R.id.step_week_left_button).performClick();
			AppHost.settle();
		}
		AppHost.await("week fetched", () -> records().size() == 2);
	}

	@Test
	public void leavingTheAppPostsTheCounters() throws Exception {
		AppHost.signIn(String.valueOf(ann.id), "Ann");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppHost.settle();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Two back presses leave the home screen; only after that are the counters found on the
		// server.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AppHost.await("counters posted", () -> "1".equals(ann.statistics.get("plus_achieved_days_flag")));
		assertEquals("0", ann.statistics.get("highest_score"));
	}

	@Test
	public void everyFailedCallReachesItsCaller() {
		List<String> failures = new ArrayList<String>();
		BaseRequestListener listener = new BaseRequestListener(new AbsResponseHandler() {
			@Override
			public void parseResult(String info) {
			}

			@Override
			public void onFailed(int errcode, String result) {
				failures.add(errcode + " " + result);
			}
		});
		// Each failure kind reports code -100 with its own fixed text, whatever message was passed
		// in.
		listener.onJSONException("bad json");
		listener.onUnknownException("broken");
		listener.onHttpStatusException("httpstatus500");
		// Lets any callback posted to the main looper run before the list is read.
		AppHost.idle(100);
		assertEquals("[-100 json exception, -100 onUnknownException, -100 onHttpStatusException]", failures.toString());
	}
}
