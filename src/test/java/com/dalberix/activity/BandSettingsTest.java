package com.dalberix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalberix.app.DigiApplication;
import com.dalberix.app.DigiService;
import com.dalberix.app.fragment.GoalsFragment;
import com.dalberix.db.DbComm;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.host.AppHost;
import com.dalberix.host.FakeContacts;
import com.dalberix.stubband.FakeBand;
import com.dalberix.stubserver.StubServer;
import com.dalberix.util.PreferencesUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** The band's settings and modes, each sent to the band stand-in and kept on its answer. */
@RunWith(RobolectricTestRunner.class)
public class BandSettingsTest {
	private DigiApplication app;
	private StubServer server;
	private FakeBand band;
	private StubServer.Account user;

	@Before
	public void setUp() throws Exception {
		server = AppHost.server();
		AppHost.prepare();
		user = server.addAccount("ann@example.com", "secret1", "Ann");
		AppHost.signIn(String.valueOf(user.id), "Ann");
		app = (DigiApplication) RuntimeEnvironment.getApplication();
		band = FakeBand.inRange("ERI", "AA:BB:CC:DD:EE:02", -60);
		AppHost.connect(band);
	}

	@After
	public void tearDown() throws Exception {
		band.goAway();
		AppHost.settle();
	}

	private static void save(Activity screen) {
		screen.findViewById(R.id.title_right_layout).performClick();
	}

	private String userColumn(String column) {
		Cursor c = app.getContentResolver().query(DbComm.USER_TABLE.CONTENT_URI, new String[] { column }, "userid=?",
				new String[] { String.valueOf(user.id) }, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	private void awaitCommand(int cmd, int count) {
		AppHost.await("command " + cmd, () -> band.commands.stream().filter(c -> c.cmd == cmd).count() >= count);
		AppHost.idle(200);
	}

	@Test
	public void smartAlarmsAreSentStoredAndPosted() throws Exception {
		Activity alarms = Robolectric.buildActivity(SmartAlarmActivity.class).setup().get();
		ListView list = (ListView) alarms.findViewById(R.id.alert_list);
		alarms.findViewById(R.id.add_clock).performClick();
		alarms.findViewById(R.id.add_clock).performClick();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		Intent edit = shadowOf(alarms).getNextStartedActivityForResult().intent;
		Activity setting = AppHost.launch(edit);
		int hour = (java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) + 23) % 24;
		((com.dalberix.timewheel.WheelView) setting.findViewById(R.id.hour)).setCurrentItem(hour);
		((com.dalberix.timewheel.WheelView) setting.findViewById(R.id.mins)).setCurrentItem(45);
		ViewGroup days = (ViewGroup) setting.findViewById(R.id.alert_repeat);
		days.getChildAt(1).performClick();
		days.getChildAt(3).performClick();
		setting.findViewById(R.id.btn_right).performClick();
		shadowOf(alarms).receiveResult(edit, Activity.RESULT_OK, shadowOf(setting).getResultIntent());
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(R.id.alert_close).performClick();
		save(alarms);
		awaitCommand(11, 1);
		byte[] sent = band.last(11);
		assertEquals(1, sent[0]);
		assertEquals(hour, sent[4]);
		assertEquals(45, sent[5]);
		assertEquals(0x8 | 0x20, sent[10]);
		AppHost.await("stored", () -> DiDBFunctions.getSmartClocks(app, String.valueOf(user.id)).size() == 2);
		AppHost.await("posted", () -> user.alarms.length() == 2);
		assertEquals(0x2 | 0x8, user.alarms.getJSONObject(0).getInt("frequece"));
		String time = user.alarms.getJSONObject(0).getString("time");
		assertTrue(time.endsWith("4500") && time.compareTo(new java.text.SimpleDateFormat("yyMMddHHmmss").format(new java.util.Date())) > 0);

		final View row = list.getChildAt(0);
		alarms.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
		awaitCommand(11, 2);
		assertEquals(0, band.last(11)[0]);
		assertEquals(1, DiDBFunctions.getSmartClocks(app, String.valueOf(user.id)).size());
	}

	@Test
	public void idleAlertIsSentAndStoredOnTheAnswer() throws Exception {
		ContentValues broken = new ContentValues();
		broken.put("idlealert", "{");
		app.getContentResolver().update(DbComm.USER_TABLE.CONTENT_URI, broken, null, null);
		Activity idle = Robolectric.buildActivity(IdleAlertActivity.class).setup().get();
		((CheckBox) idle.findViewById(R.id.idle_close)).setChecked(true);
		AppHost.pick(idle, R.id.starttime_set, R.id.hour, 9, R.id.mins, 0);
		AppHost.pick(idle, R.id.endtime_set, R.id.hour, 17, R.id.mins, 30);
		AppHost.choose(idle, R.id.time_margin_set, 1);
		save(idle);
		awaitCommand(15, 1);
		assertArrayEquals(new byte[] { 1, 0, 45, 9, 0, 17, 30 }, band.last(15));
		AppHost.await("stored", () -> userColumn("idlealert") != null);
		JSONObject stored = new JSONObject(userColumn("idlealert"));
		assertEquals(45, stored.getInt("Margin"));
		assertTrue(stored.getBoolean("opened"));
	}

	@Test
	public void activityAlertIsSentStoredAndSentAgainOnConnect() throws Exception {
		Activity alert = Robolectric.buildActivity(ActivityAlertActivity.class).setup().get();
		AppHost.choose(alert, R.id.alert_progress, 2);
		AppHost.pick(alert, R.id.alert_summary, R.id.hour, 7, R.id.mins, 15);
		((CheckBox) alert.findViewById(R.id.alert_state)).setChecked(true);
		save(alert);
		awaitCommand(24, 1);
		byte[] expected = { 1, (byte) (6000 >> 8), (byte) 6000, 7, 15 };
		assertArrayEquals(expected, band.last(24));
		AppHost.await("stored", () -> userColumn("activityalert").contains("\"mPoints\":6000"));
		app.disconnectBle();
		AppHost.idle(300);
		band.commands.clear();
		AppHost.connect(band);
		assertArrayEquals(expected, band.last(24));
	}

	@Test
	public void modesFollowTheBandsAnswer() {
		Object[][] modes = { { SleeptrackActivity.class, 17, "sleepmode_toggle" }, { PowerNapActivity.class, 25, null },
				{ RaiseHandligntOnActivity.class, 31, "lightonauto_toggle" }, { CyclingtrackActivity.class, 32, "cycling_toggle" },
				{ StopWatchActivity.class, 23, null } };
		for (Object[] mode : modes) {
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) mode[0]).setup().get();
			Button button = (Button) screen.findViewById(R.id.btn_stopwatch);
			String before = button.getText().toString();
			boolean was = mode[2] != null && PreferencesUtils.getBoolean(app, (String) mode[2]);
			int cmd = (Integer) mode[1];
			button.performClick();
			awaitCommand(cmd, 1);
			AppHost.await("label of " + cmd, () -> !before.equals(button.getText().toString()));
			if (mode[2] != null && cmd != 31) {
				assertEquals(!was, PreferencesUtils.getBoolean(app, (String) mode[2]));
			}
		}
		Activity stopwatch = Robolectric.buildActivity(StopWatchActivity.class).setup().get();
		Button start = (Button) stopwatch.findViewById(R.id.btn_stopwatch);
		start.performClick();
		AppHost.await("running", () -> app.getString(R.string.lable_pausewatch).equals(start.getText().toString()));
		stopwatch.findViewById(R.id.reset_stopwatch).performClick();
		AppHost.await("reset", () -> band.last(23)[0] == 2 && app.getString(R.string.lable_startwatch).equals(start.getText().toString()));
	}

	@Test
	public void backlightGoalsAndUnitsGoOutWithTheSettings() throws Exception {
		Activity backlight = Robolectric.buildActivity(SettingBacklightTime.class).setup().get();
		((SeekBar) backlight.findViewById(R.id.dist_seek_bar)).setProgress(2);
		backlight.findViewById(R.id.btn_backlighttime_update).performClick();
		awaitCommand(10, 1);
		assertEquals(4, band.last(10)[28]);
		((SeekBar) backlight.findViewById(R.id.dist_seek_bar)).setProgress(12);
		backlight.findViewById(R.id.btn_backlighttime_update).performClick();
		awaitCommand(10, 2);
		assertEquals(12, band.last(10)[28]);
		AppHost.await("kept", () -> PreferencesUtils.getInt(app, "time_pre_key") == 12);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.ChangeMainFragment("goals");
		AppHost.idle(200);
		GoalsFragment goals = (GoalsFragment) home.getFragmentManager().findFragmentByTag("goals");
		((SeekBar) goals.getView().findViewById(R.id.sleep_goals).findViewById(R.id.dist_seek_bar)).setProgress(420);
		((SeekBar) goals.getView().findViewById(R.id.points_goals).findViewById(R.id.dist_seek_bar)).setProgress(1500);
		goals.getView().findViewById(R.id.btn_goals_save).performClick();
		awaitCommand(10, 3);
		byte[] settings = band.last(10);
		assertEquals(15000, (settings[8] & 0xff) | (settings[9] & 0xff) << 8);
		assertEquals(7, settings[20]);
		assertEquals(1500, DiDBFunctions.getPointGoals(app, String.valueOf(user.id)));
		AppHost.await("goals posted", () -> "1500".equals(user.goals.get("steps_goals")));

		Activity units = Robolectric.buildActivity(UnitSettingActivity.class).setup().get();
		((ViewGroup) units.findViewById(R.id.unit_height)).getChildAt(1).performClick();
		((ViewGroup) units.findViewById(R.id.unit_temp)).getChildAt(1).performClick();
		save(units);
		awaitCommand(10, 4);
		assertEquals(0x11, band.last(10)[21]);
		AppHost.await("profile", () -> DiDBFunctions.getUserProfile(app, String.valueOf(user.id)).getT_unit() == 1);
		assertEquals(1, DiDBFunctions.getUserProfile(app, String.valueOf(user.id)).getH_unit());
	}

	/** A GSM SMS-DELIVER PDU from a number, saying "hi". */
	private static byte[] smsPdu(String number) {
		String digits = number + (number.length() % 2 == 1 ? "F" : "");
		StringBuilder hex = new StringBuilder("0004").append(String.format("%02X", number.length())).append("81");
		for (int i = 0; i < digits.length(); i += 2) {
			hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
		}
		hex.append("0000").append("52103141000000").append("02E834");
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++) {
			pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return pdu;
	}

	@Test
	public void callAndSmsAlertsReachTheBandWhenSwitchedOn() {
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		FakeContacts.NAMES.put("5551234", "Bob Smith");
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
		awaitCommand(30, 2);
		assertEquals("\u00015551234", new String(band.commands.stream().filter(c -> c.cmd == 30).findFirst().get().payload));
		assertEquals("\u0001Bob Smith", new String(band.last(30)));

		PreferencesUtils.putBoolean(app, "sms_toggle", true);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { smsPdu("5551234") }));
		awaitCommand(30, 4);
		assertEquals("\u0002Bob Smith", new String(band.last(30)));

		PreferencesUtils.putBoolean(app, "call_toggle", false);
		PreferencesUtils.putBoolean(app, "sms_toggle", false);
		band.commands.clear();
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { smsPdu("5551234") }));
		AppHost.idle(500);
		assertNull(band.last(30));
	}

	@Test
	public void antiLostWarnsAsTheStoredModeSays() throws Exception {
		app.disconnectBle();
		AppHost.idle(300);
		PreferencesUtils.putInt(app, "anti_lost_alert_mode", 1);
		PreferencesUtils.putInt(app, "anti_lost_alert_distance", 0);
		Activity antilost = Robolectric.buildActivity(Antilost.class).setup().get();
		TextView label = (TextView) antilost.findViewById(R.id.antilost_text);
		AppHost.await("signal shown", () -> label.getText().toString().endsWith("-60"));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertFalse(Shadows.shadowOf(vibrator).isVibrating());
		band.setRssi(-80);
		AppHost.await("far away", () -> label.getText().toString().endsWith("-80"));
		AppHost.await("vibrates", () -> Shadows.shadowOf(vibrator).isVibrating());
		Field pool = DigiService.class.getDeclaredField("sp");
		pool.setAccessible(true);
		SoundPool sound = (SoundPool) pool.get(app.getDigiService());
		assertFalse(Shadows.shadowOf(sound).wasResourcePlayed(R.raw.clock));
		PreferencesUtils.putInt(app, "anti_lost_alert_mode", 0);
		AppHost.await("rings", () -> Shadows.shadowOf(sound).wasResourcePlayed(R.raw.clock));
	}

	@Test
	public void remoteShutterTakesAPictureAndLeaves() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
		Activity camera = Robolectric.buildActivity(MyCameraActivity.class).setup().get();
		awaitCommand(33, 1);
		assertEquals(1, band.last(33)[0]);
		band.sendFrame(0x17, new byte[] { 'C', 'C', 0, 0, 0, 0, 0, 0 });
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DigiCare");
		AppHost.await("picture saved", () -> dir.listFiles() != null && dir.listFiles().length == 1);
		band.sendFrame(0x17, new byte[] { 'C', 'E', 0, 0, 0, 0, 0, 0 });
		AppHost.await("left", camera::isFinishing);
		assertTrue(Arrays.asList(dir.list()).get(0).endsWith(".jpg"));
	}
}
