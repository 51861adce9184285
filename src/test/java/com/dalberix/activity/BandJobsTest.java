/*
 * Drives the band flows. Each test puts a FakeBand in range, opens the screens, then polls with
 * AppHost.await until the band's recorded commands, the preferences, the database or the views
 * show the result. Every test runs signed in as "1001". tearDown sends away the band held in the
 * band field before settle, so a test that creates a band must store it there. Tests that connect
 * at start first mark the address as the last connected device, then build HomeActivity and wait
 * with awaitReady.
 */
package com.dalberix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalberix.app.DigiApplication;
import com.dalberix.db.DbComm;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.host.AppHost;
import com.dalberix.model.BleDevice;
import com.dalberix.stubband.FakeBand;
import com.dalberix.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

/** The band jobs, through the app's screens against the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {
	static final String ADDR = "AA:BB:CC:DD:EE:01";
	private DigiApplication app;
	private FakeBand band;

	@Before
	public void setUp() throws Exception {
		AppHost.server();
		AppHost.prepare();
		AppHost.signIn("1001", "Tester");
		app = (DigiApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		if (band != null) {
			band.goAway();
		}
		AppHost.settle();
	}

	private static int motionRows() {
		return DiDBFunctions.getAllMotionDatas(RuntimeEnvironment.getApplication(), 0, Long.MAX_VALUE / 1000, "1001").size();
	}

	@Test
	public void scanAndBindABand() {
		band = FakeBand.inRange("ERI", ADDR, -60);
		band.firmware = "ERI_FW_V1.6.0";
		band.serial = "SN4242";
		band.hardware = "ERI_PCB_V5_OUT";
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.find_device).performClick();
		// The scan screen is launched from the intent home started for a result, and its result is
		// later fed back to home, as the system would do.
		Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
		Activity list = AppHost.launch(scan);
		ListView devices = (ListView) list.findViewById(R.id.device_list);
		AppHost.await("band listed", () -> devices.getAdapter() != null && devices.getAdapter().getCount() == 1);
		View rescan = list.findViewById(R.id.button_scan);
		rescan.performClick();
		// After two rescans, the second followed by 7000 ms idle, the progress view must still
		// show and the band must be listed once, not twice.
		AppHost.idle(10000);
		rescan.performClick();
		AppHost.idle(7000);
		assertEquals(View.VISIBLE, list.findViewById(R.id.progress_scan).getVisibility());
		AppHost.await("band listed again", () -> devices.getAdapter().getCount() == 1);
		shadowOf(devices).performItemClick(0);
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		AppHost.awaitReady(band);
		AppHost.await("device info read", () -> "SN4242".equals(PreferencesUtils.getString(home, "fwsns")));
		assertEquals("ERI_FW_V1.6.0", PreferencesUtils.getString(home, "fwversion"));
		assertEquals("20150310", PreferencesUtils.getString(home, "fwbuilddate"));
		assertEquals("ERI_PCB_V5_OUT", PreferencesUtils.getString(home, "hardversion"));
		assertEquals("ERI", PreferencesUtils.getString(home, "key_device_name"));
		BleDevice last = DiDBFunctions.getLastconnDevice(home, "1001");
		assertEquals(ADDR, last.getAddr());
		assertEquals("ERI", ((TextView) home.findViewById(R.id.name)).getText().toString());
		assertEquals(ADDR, ((TextView) home.findViewById(R.id.address)).getText().toString());
		ListView options = (ListView) home.findViewById(R.id.device_option);
		AppHost.await("ERI options", () -> options.getAdapter() != null && options.getAdapter().getCount() == 12);
	}

	@Test
	public void connectAtStartAndSyncTheRecords() {
		band = AppHost.bandWithADay(ADDR);
		// The summary counts today up to now, so one walk ends now whatever the hour.
		band.addRecord(0, Math.max(AppHost.today(0), System.currentTimeMillis() / 1000 - 60), 60, 100, 100, 5, 0);
		// Marking the address before HomeActivity is built makes home connect at start without a
		// scan.
		DiDBFunctions.updateLastConn(app, "1001", new BleDevice("ERI", ADDR));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppHost.awaitReady(band);
		// The one record added must end up as five stored motion rows, and the band's own list
		// must be emptied once it has handed it over.
		AppHost.await("records synced", () -> motionRows() == 5);
		assertTrue(band.records.isEmpty());
		TextView steps = (TextView) home.findViewById(R.id.sport_steps);
		AppHost.await("home summary", () -> !"0".equals(steps.getText().toString()));
	}

	@Test
	public void syncButtonWithNoNewRecordsSaysSo() throws Exception {
		band = FakeBand.inRange("ERI", ADDR, -60);
		DiDBFunctions.updateLastConn(app, "1001", new BleDevice("ERI", ADDR));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppHost.awaitReady(band);
		// settle comes before the count so that syncs sent while connecting are in the baseline,
		// and the two presses must add exactly two command 3 frames.
		AppHost.settle();
		int syncs = count(3);
		band.addRecord(0, AppHost.today(12), 600, 500, 400, 30, 0);
		// Clearing toasts stops one from the start-up sync from ending the lable_newdata wait.
		ShadowToast.reset();
		home.findViewById(R.id.progress_sync).performClick();
		AppHost.await("record synced", () -> motionRows() == 1);
		AppHost.await("new data", () -> home.getString(R.string.lable_newdata).equals(ShadowToast.getTextOfLatestToast()));
		home.findViewById(R.id.progress_sync).performClick();
		AppHost.await("no new data", () -> home.getString(R.string.lable_nonewdata).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(syncs + 2, count(3));
	}

	private int count(int cmd) {
		int n = 0;
		for (FakeBand.Command c : band.commands) {
			n += c.cmd == cmd ? 1 : 0;
		}
		return n;
	}

	@Test
	public void theClockCarriesThePhoneTime() {
		band = FakeBand.inRange("ERI", ADDR, -60);
		TimeZone home = TimeZone.getDefault();
		// The default time zone is JVM-wide, so it is restored in finally. GMT-05:00 gives an
		// expected offset of -5 × 3600 = -18000 seconds.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		try {
			syncTheClock();
		} finally {
			TimeZone.setDefault(home);
		}
	}

	private void syncTheClock() {
		Activity sync = Robolectric.buildActivity(SyncTimeActivity.class).setup().get();
		sync.findViewById(R.id.btn_synctime).performClick();
		Intent pick = shadowOf(sync).getNextStartedActivityForResult().intent;
		shadowOf(sync).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("deviceaddr", ADDR).putExtra("devicename", "ERI"));
		AppHost.await("clock set", () -> band.last(2) != null);
		byte[] clock = band.last(2);
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR) % 100, clock[0]);
		// Calendar months count from 0, so March is 2 and the band must carry 3.
		assertEquals(now.get(Calendar.MONTH) + 1, clock[1]);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), clock[2]);
		// The offset is four bytes, low byte first. The top byte is left unmasked so its sign
		// carries: B0 B9 FF FF rebuilds to 0xFFFFB9B0, which is -18000.
		int offset = (clock[6] & 0xff) | (clock[7] & 0xff) << 8 | (clock[8] & 0xff) << 16 | clock[9] << 24;
		assertEquals(-18000, offset);
	}

	@Test
	public void deviceInfoAndDisconnect() {
		band = FakeBand.inRange("ERI", ADDR, -60);
		band.serial = "SN7777";
		DiDBFunctions.updateLastConn(app, "1001", new BleDevice("ERI", ADDR));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppHost.awaitReady(band);
		home.findViewById(R.id.device_state).performClick();
		Activity device = AppHost.followStartedActivity();
		assertEquals("SN7777", ((TextView) device.findViewById(R.id.device_sns)).getText().toString());
		assertEquals("ERI_FW_V1.5.3", ((TextView) device.findViewById(R.id.fw_version)).getText().toString());
		assertEquals("20150310", ((TextView) device.findViewById(R.id.fix_date)).getText().toString());
		View disconnect = device.findViewById(R.id.btn_disconnect);
		disconnect.performClick();
		AppHost.await("link dropped", () -> !band.isConnected());
		// The idle lets the UI react to the dropped link before the button's visibility and
		// connect_state are checked.
		AppHost.idle(200);
		assertEquals(View.GONE, disconnect.getVisibility());
		TextView state = (TextView) home.findViewById(R.id.connect_state);
		assertEquals(home.getString(R.string.lable_disconnected), state.getText().toString());
		assertFalse(band.isConnected());
	}

	@Test
	public void eachStoredBandKeepsItsOwnRow() {
		DiDBFunctions.updateLastConn(app, "1001", new BleDevice("AIR", "AA:BB:CC:DD:EE:02"));
		DiDBFunctions.updateLastConn(app, "1001", new BleDevice("ERI", ADDR));
		DiDBFunctions.updateLastConn(app, "1001", new BleDevice("ERI", ADDR));
		// AIR gets _id 1 and ERI gets _id 2. The repeated ERI call adds no row, and only the last
		// device used keeps lasconn 1.
		assertEquals("AIR:0 ERI:1 ", devices());
		ContentValues name = new ContentValues();
		name.put("dname", "MARIO");
		// Renaming row 1 and deleting row 2 leaves the single row "MARIO:0 ".
		app.getContentResolver().update(ContentUris.withAppendedId(DbComm.DEVICES_TABLE.CONTENT_URI, 1), name, null, null);
		app.getContentResolver().delete(ContentUris.withAppendedId(DbComm.DEVICES_TABLE.CONTENT_URI, 2), null, null);
		assertEquals("MARIO:0 ", devices());
	}

	private String devices() {
		StringBuilder rows = new StringBuilder();
		// Rows are ordered by _id and written as name:lasconn plus a space.
		try (Cursor c = app.getContentResolver().query(DbComm.DEVICES_TABLE.CONTENT_URI, new String[] {"dname", "lasconn"}, null, null, "_id")) {
			while (c.moveToNext()) {
				rows.append(c.getString(0)).append(':').append(c.getInt(1)).append(' ');
			}
		}
		return rows.toString();
	}
}
