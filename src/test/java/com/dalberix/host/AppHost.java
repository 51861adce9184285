/*
 * Drives the app under Robolectric as the phone and the system would. prepare gives a reset
 * process with Bluetooth LE on and DigiService bound, and signIn writes the logged-in user. start,
 * launch and the await methods turn the intents the app starts into running activities or
 * services. idle runs the main looper's queued tasks while moving Robolectric's clock, and await
 * and settle also sleep in real time so the app's other threads can progress between slices.
 * Pickers and lists are driven by clicking a row, launching the requested activity and passing its
 * result back to the screen.
 */
package com.dalberix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalberix.activity.Antilost;
import com.dalberix.activity.WelcomeActivity;
import com.dalberix.app.fragment.MenuFragmentRight;
import com.dalberix.common.VolleyRequest;
import com.dalberix.util.UploadImage;
import com.dalberix.app.DigiApplication;
import com.dalberix.app.DigiService;
import com.dalberix.ble.BleManager;
import com.dalberix.digicaremobile.R;
import com.dalberix.timewheel.WheelView;
import com.dalberix.db.DbComm;
import com.dalberix.model.UserProfile;
import com.dalberix.stubband.FakeBand;
import com.dalberix.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone, as far as Robolectric leaves it to the test: Bluetooth LE is there and switched on,
 * binding DigiService creates it, and started activities are launched.
 */
public class AppHost {

	/** Declares the phone's Bluetooth LE and makes bindService hand out the real DigiService. */
	public static DigiService prepare() throws Exception {
		// Statics are reset before anything else is set up, since an earlier test in the same JVM
		// may have left them set.
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
		shadowOf(manager.getAdapter()).setEnabled(true);
		// setupService runs the service's onCreate. Its onBind binder is then registered for
		// DigiService's component, so every bindService gets this same instance, which is also
		// returned to the caller.
		DigiService service = Robolectric.setupService(DigiService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DigiService.class),
				service.onBind(new Intent(app, DigiService.class)));
		return service;
	}

	/** Stores a signed-in user as the login does: a user row marked as the last login. */
	public static UserProfile signIn(String userid, String nickname) {
		// The userinfo column holds the JSON of a UserProfile with only its id and name set, and
		// lastlogin 1 marks this row.
		UserProfile user = new UserProfile();
		user.setUserid(userid);
		user.setUsername(nickname);
		ContentValues cv = new ContentValues();
		cv.put("userid", userid);
		cv.put("username", nickname);
		cv.put("userinfo", user.getUserJson());
		cv.put("lastlogin", 1);
		// The insert goes through the app's content resolver into DbComm's user table, where the
		// app itself reads users.
		RuntimeEnvironment.getApplication().getContentResolver().insert(DbComm.USER_TABLE.CONTENT_URI, cv);
		return user;
	}

	/** The app's process-wide fields as a new process has them (the tests share one JVM). */
	private static void newProcess() throws Exception {
		// Each entry is a class, the name of a static field and the value to set. A renamed field
		// makes getDeclaredField throw NoSuchFieldException, which fails prepare.
		Object[][] statics = { { Antilost.class, "AntiLostDetectFlag", false }, { MenuFragmentRight.class, "isSyncing", false },
				{ VolleyRequest.class, "mInstance", null }, { UploadImage.class, "uploadUtil", null } };
		for (Object[] s : statics) {
			Field field = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
			// setAccessible lets private fields be written, and null as the target works because
			// every field here is static.
			field.setAccessible(true);
			field.set(null, s[2]);
		}
	}

	public static void idle(long millis) {
		// Runs the main-looper tasks that fall due within millis while moving Robolectric's clock
		// by that amount; it does not wait in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Launches the activity an intent names, as the system would, and gives it. */
	public static Activity launch(Intent intent) {
		try {
			// The class comes from the intent's component, so the intent must be explicit: one
			// with no component throws here.
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// The intent is passed to buildActivity so the activity sees its extras. setup runs
			// create, start, postCreate, resume and visible, and the 100 ms of looper time that
			// follows lets posted work finish.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			idle(100);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the app starts that activity, then launches it. */
	public static Activity awaitStarted(Class<? extends Activity> cls) {
		// A one-element array lets the lambda hand back the intent it took, because captured
		// locals must be effectively final.
		final Intent[] next = new Intent[1];
		await(cls.getSimpleName(), () -> {
			// getNextStartedActivity removes the intent it returns, so activities started before
			// the wanted one are consumed and dropped while waiting.
			next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next[0] != null && next[0].getComponent().getClassName().equals(cls.getName());
		});
		return launch(next[0]);
	}

	/** Waits until the app starts that service, then runs it as the system would. */
	public static void awaitStartedService(Class<? extends Service> cls) {
		final Intent[] next = new Intent[1];
		await(cls.getSimpleName(), () -> {
			next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			return next[0] != null && next[0].getComponent().getClassName().equals(cls.getName());
		});
		// The service gets create and then startCommand with flags 0 and start id 1, as the system
		// does on a service's first start.
		Robolectric.buildService(cls, next[0]).create().startCommand(0, 1);
	}

	/** Launches the activity the app started last, if any, and gives it. */
	public static Activity followStartedActivity() {
		// The intent is consumed here as well, so a second call gives the next started activity,
		// or null.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : launch(next);
	}

	/** Runs the main looper until the condition holds, while other threads work; fails after 20 s. */
	public static void await(String what, BooleanSupplier condition) {
		// The deadline is in real time. Each pass moves the looper 10 ms and sleeps 10 ms, so a
		// condition met on the fifth check costs about 50 ms of both.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(10);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure.
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app finish its talk with the server: runs until no call has come for half a second. */
	public static void settle() throws Exception {
		StubServer server = StubServer.get();
		// calls starts at -1 so the first check always differs and sets quietSince. The loop ends
		// 500 ms of real time after the size of server.calls last changed: with calls at 0, 100
		// and 200 ms, it ends near 700 ms.
		int calls = -1;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 500) {
			idle(50);
			Thread.sleep(50);
			if (server.calls.size() != calls) {
				calls = server.calls.size();
				quietSince = System.currentTimeMillis();
			}
		}
	}

	/** The server stand-in, emptied. */
	public static StubServer server() throws Exception {
		StubServer server = StubServer.get();
		// reset acts on the instance that StubServer.get gives, so every caller gets the same
		// emptied server.
		server.reset();
		return server;
	}

	/** Today at the given hour, in epoch seconds. */
	public static long today(int hour) {
		// Uses the default time zone and today's date. Milliseconds are not cleared, but the
		// division drops them, so hour 9 gives the epoch second of 09:00:00 today.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** An ERI band in range holding a night's sleep, two walks and a run of today. */
	public static FakeBand bandWithADay(String address) {
		return FakeBand.inRange("ERI", address, -60).addRecord(5, today(1), 3600, 0, 0, 0, 1).addRecord(5, today(2), 1800, 0, 0, 0, 2)
				.addRecord(0, today(9), 600, 900, 900, 60, 0).addRecord(1, today(10), 300, 800, 1000, 70, 0)
				.addRecord(0, today(11), 60, 0, 0, 0, 0);
	}

	/** Connects the app to the band as the right menu does, and waits for its first exchange. */
	public static void connect(FakeBand band) {
		BleManager ble = ((DigiApplication) RuntimeEnvironment.getApplication()).getBleManager();
		ble.connectBtDeviceNoScan(band.address, ble.mInitDeviceInfo);
		awaitReady(band);
	}

	/** Waits until the band is connected and the app's first exchange with it is done. */
	public static void awaitReady(FakeBand band) {
		BleManager ble = ((DigiApplication) RuntimeEnvironment.getApplication()).getBleManager();
		// Readiness needs both the manager's connect state at -11 and a non-null band.last(3). The
		// 300 ms of looper time afterwards lets callbacks posted by then run.
		await("band ready", () -> ble.getConnectState() == -11 && band.last(3) != null);
		idle(300);
	}

	/** Opens the picker a row of the screen starts, turns its wheels, confirms, and hands the result back. */
	public static void pick(Activity screen, int row, int... wheelsAndItems) {
		screen.findViewById(row).performClick();
		// Taking the request consumes it, and the same intent is used below to deliver the result,
		// so the request code matches.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		Activity picker = launch(request);
		// wheelsAndItems alternates view ids and item indices, so {idA, 3, idB, 0} turns wheel idA
		// to item 3 and wheel idB to item 0. An odd length throws on its last pair.
		for (int i = 0; i < wheelsAndItems.length; i += 2) {
			((WheelView) picker.findViewById(wheelsAndItems[i])).setCurrentItem(wheelsAndItems[i + 1]);
		}
		// The result code and intent are read only after this click, so they are whatever the
		// picker set on it.
		picker.findViewById(R.id.btn_right).performClick();
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Opens the list a row of the screen starts, taps an entry, and hands the result back. */
	public static void choose(Activity screen, int row, int position) {
		screen.findViewById(row).performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		Activity list = launch(request);
		// position is the adapter position tapped, and the result passed back is whatever the list
		// set in response to that tap.
		shadowOf((ListView) list.findViewById(R.id.option_list)).performItemClick(position);
		shadowOf(screen).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** The launcher activity, run past its splash delay; gives the screen then showing. */
	public static Activity start() throws Exception {
		// The shared server is obtained before the app is prepared or any activity sets up.
		StubServer.get();
		prepare();
		bandWithADay("AA:BB:CC:DD:EE:01");
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// 2500 ms of looper time carries the launcher past its delay; if it started nothing, the
		// launcher itself is returned.
		idle(2500);
		Activity next = followStartedActivity();
		return next != null ? next : welcome;
	}

	/** The texts of the visible TextViews (buttons and fields too), in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// The hint is used, in brackets, only when the view has no text: an empty field with
			// the hint Name gives [Name].
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			} else if (hint != null && hint.length() > 0) {
				texts.add("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into target/NAME.png and gives the file. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// A window not yet laid out reports a size of 0, so 480 by 800 is used and the view is
		// measured and laid out to exactly that before drawing.
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		File file = new File("target", name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
