/*
 * Covers two sensor screens. LocationMap records a track from location fixes fed through the
 * location manager's shadow and saves it to the database. HeartRateMonitor reads a pulse from
 * camera preview frames that the case builds itself. setUp enables the GPS and network providers
 * and registers one back-facing camera, so both screens find their hardware. Each case builds its
 * activity fresh. Fixes and frames are each followed by a clock advance, so the screens see time
 * pass as they would on a device.
 */
package com.dalberix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.dalberix.db.DbComm;
import com.dalberix.digicaremobile.R;
import com.dalberix.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Random;

/** GPS tracks from the location manager's fixes, and the pulse from camera frames. */
@RunWith(RobolectricTestRunner.class)
public class MapHeartTest {
	private LocationManager locations;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		AppHost.signIn("1001", "Tester");
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	/**
	 * Each fix is stamped with the current wall and elapsed time, so it counts as fresh. The 50 ms
	 * idle afterwards lets the listeners receive it before the caller looks at the screen.
	 */
	private void fix(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(l);
		AppHost.idle(50);
	}

	/**
	 * Counts every row of the table through the content resolver and closes the cursor before
	 * returning.
	 */
	private static int rows(android.net.Uri table) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void recordATrackAndSeeItSaved() {
		Activity empty = Robolectric.buildActivity(MapTrackList.class).setup().get();
		// With nothing saved yet, the track list shows its no-data label.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.map_no_data_tv).getVisibility());

		Activity map = Robolectric.buildActivity(LocationMap.class).setup().get();
		TextView track = (TextView) map.findViewById(R.id.map_track_tv);
		// A network-provider fix is not enough to start recording: the button keeps its start
		// label and a weak-GPS toast appears.
		fix(LocationManager.NETWORK_PROVIDER, 48.8566, 2.3522);
		map.findViewById(R.id.map_track_ly).performClick();
		assertEquals(map.getString(R.string.map_start_btn), track.getText().toString());
		assertEquals("GPS信号太弱，请到宽广的地方走走吧！", ShadowToast.getTextOfLatestToast());
		((LocationMap) map).onLocationChanged((com.amap.api.location.AMapLocation) null);
		assertEquals("GPS信号弱,code=-1", ShadowToast.getTextOfLatestToast());

		// After a GPS fix the same tap starts recording, and the button switches to its stop
		// label.
		fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522);
		map.findViewById(R.id.map_track_ly).performClick();
		AppHost.idle(50);
		assertEquals(map.getString(R.string.map_stop_btn), track.getText().toString());
		// Three more fixes, about 10.5 s apart, each move 0.001 degree north. Together with the
		// starting fix, the last polyline holds 4 points.
		for (int i = 1; i <= 3; i++) {
			AppHost.idle(10500);
			fix(LocationManager.GPS_PROVIDER, 48.8566 + i * 0.001, 2.3522);
		}
		MapView view = (MapView) map.findViewById(R.id.map_id);
		assertEquals(4, view.getMap().getPolylines().get(view.getMap().getPolylines().size() - 1).getPoints().size());
		// After the start tap, 50 + 3 × (10500 + 50) = 31700 ms of clock pass, shown as 31
		// seconds. Three steps of 0.001 degree of latitude are about 111 m each, roughly 333 m in
		// total, shown as 0.33 km.
		assertEquals("31", ((TextView) map.findViewById(R.id.map_sec_tv_id)).getText().toString());
		assertEquals("0.33公里", ((TextView) map.findViewById(R.id.map_distance_tv_id)).getText().toString());
		// Back while recording leaves the screen open.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(map.isFinishing());

		// Stopping asks whether to save. Confirming stores each of the 4 points in the location
		// table and one track row in the map table, closes the progress dialog, and restores the
		// start label.
		map.findViewById(R.id.map_track_ly).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.map_save_ok).performClick();
		AppHost.idle(100);
		assertEquals(4, rows(DbComm.LOCATION_TABLE.CONTENT_URI));
		assertEquals(1, rows(DbComm.MAP_TABLE.CONTENT_URI));
		assertFalse(((LocationMap) map).progress.isShowing());
		assertEquals(map.getString(R.string.map_start_btn), track.getText().toString());

		// The title's right button opens the saved list, whose single row shows the same distance.
		map.findViewById(R.id.title_right_layout).performClick();
		Activity saved = AppHost.followStartedActivity();
		ListView list = (ListView) saved.findViewById(R.id.location_list_id);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("0.33公里", ((TextView) row.findViewById(R.id.map_titledistance_id)).getText().toString());
	}

	/** Preview frames at 30 a second whose level dips by 4 with each beat at bpm (0: steady; a quick fall, a slow recovery) and flickers, with or without a finger. */
	private static void frames(Camera camera, boolean finger, int bpm, int seconds) {
		// Seeding with bpm makes the flicker, and so the frames, repeat on every run.
		Random flicker = new Random(bpm);
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width;
		int h = size.height;
		for (int i = 0; i < seconds * 30; i++) {
			double t = i / 30.0;
			// Each frame is w*h luma bytes followed by w*h/2 bytes of interleaved chroma pairs,
			// which is 1152 bytes for the 32 by 24 preview.
			byte[] frame = new byte[w * h * 3 / 2];
			// phase is the fraction of the current beat. At 80 bpm there are 1.33 beats a second,
			// one every 22.5 frames.
			double phase = bpm * t / 60 % 1;
			// With a finger, the level drops from 112 to 108 over the first 15% of each beat and
			// climbs back over the remaining 85%. Without one it stays at 30.
			double y = !finger ? 30 : 112 - (bpm == 0 ? 0 : phase < 0.15 ? 4 * phase / 0.15 : 4 * (1 - phase) / 0.85);
			int v = !finger ? 128 : 190;
			for (int p = 0; p < w * h; p++) {
				// Each luma byte adds a random fraction before truncation, then a further -1, 0 or
				// +1, so the signal is never perfectly clean.
				frame[p] = (byte) ((int) (y + flicker.nextDouble()) + flicker.nextInt(3) - 1);
			}
			for (int p = w * h; p < frame.length; p += 2) {
				frame[p] = (byte) v;
				frame[p + 1] = (byte) 128;
			}
			shadowOf(camera).invokePreviewCallback(frame);
			// Advancing 33 ms per frame keeps the simulated clock close to 30 frames a second, so
			// time-based counting in the screen sees the intended rate.
			AppHost.idle(33);
		}
	}

	/**
	 * Dismisses the opening dialog with its negative button, which starts measuring. It then reads
	 * the private mCamera field by reflection and shrinks the preview to 32 by 24. This must run
	 * before frames, which takes its frame size from these parameters.
	 */
	private static Camera startMeasuring(Activity heart) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(10);
		Field field = HeartRateMonitor.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(heart);
		Camera.Parameters small = camera.getParameters();
		small.setPreviewSize(32, 24);
		camera.setParameters(small);
		return camera;
	}

	@Test
	public void heartRateFromPulsingFrames() throws Exception {
		Activity heart = Robolectric.buildActivity(HeartRateMonitor.class).setup().get();
		Camera camera = startMeasuring(heart);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		// Eleven seconds of an 80 bpm pulse must give a reading within 4 of 80.
		frames(camera, true, 80, 11);
		int bpm = Integer.parseInt(((TextView) heart.findViewById(R.id.heart_text)).getText().toString());
		assertTrue("bpm " + bpm, Math.abs(bpm - 80) <= 4);
	}

	@Test
	public void noPulseGivesNoReading() throws Exception {
		Activity heart = Robolectric.buildActivity(HeartRateMonitor.class).setup().get();
		Camera camera = startMeasuring(heart);
		// Without a finger there is no reading, and the top prompt asks the user to wait.
		frames(camera, false, 0, 11);
		assertEquals("--", ((TextView) heart.findViewById(R.id.heart_text)).getText().toString());
		assertEquals(heart.getString(R.string.heart_wait_tv), ((TextView) heart.findViewById(R.id.heart_remind_top)).getText().toString());
		// With a finger but a flat level there is still no reading, and the bottom prompt asks for
		// a new measurement.
		frames(camera, true, 0, 11);
		assertEquals("--", ((TextView) heart.findViewById(R.id.heart_text)).getText().toString());
		assertEquals(heart.getString(R.string.heart_anew_tv), ((TextView) heart.findViewById(R.id.heart_remind_bottom)).getText().toString());
	}
}
