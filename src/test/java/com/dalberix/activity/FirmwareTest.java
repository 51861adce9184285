/*
 * Drives firmware updates end to end between a fake band and a fake server. Each case reaches an
 * update offer, either from the device screen's firmware check or from the help screen's recovery
 * entry, then follows the flow through DFUActivity and DfuService and checks which image the band
 * ends up holding. setUp signs in and fills the shared firmware bytes. The helpers store the band
 * in a field so that runUpdate and tearDown can reach it. runUpdate waits in a fixed order, so it
 * must be called only after the offer has been accepted.
 */
package com.dalberix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalberix.dfu.DfuService;
import com.dalberix.digicaremobile.R;
import com.dalberix.host.AppHost;
import com.dalberix.stubband.FakeBand;
import com.dalberix.stubserver.StubServer;
import com.dalberix.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Random;

/** Firmware updates through DeviceActivity, DFUActivity, RecoveryDFUActivity and DfuService. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	private StubServer server;
	private FakeBand band;
	/**
	 * Shared by all the cases and rebuilt in setUp before each one, because the bad-file case
	 * alters one byte and then restores it.
	 */
	private final byte[] firmware = new byte[777];

	@Before
	public void setUp() throws Exception {
		server = AppHost.server();
		AppHost.prepare();
		AppHost.signIn("1001", "Tester");
		// The fixed seed gives the same 777 bytes on every run, so assertArrayEquals can compare
		// them against the band's image.
		new Random(7).nextBytes(firmware);
	}

	@After
	public void tearDown() throws Exception {
		// The band stays null if a case fails before it creates one, which is why it is checked
		// here.
		if (band != null) {
			band.goAway();
		}
		AppHost.settle();
	}

	private Activity deviceScreen(String name) {
		// The band is in range at signal -60 and is kept in the field for runUpdate and tearDown.
		// The firmware-check click at the end starts the version lookup.
		band = FakeBand.inRange(name, "AA:BB:CC:DD:EE:05", -60);
		AppHost.connect(band);
		Activity device = AppHost.launch(new android.content.Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class));
		device.findViewById(R.id.check_firware).performClick();
		return device;
	}

	/** DFUActivity from the app's request to the end of the update, or of the failure. */
	private Activity runUpdate() {
		// Each wait depends on the one before it: the activity must start, then the band renames
		// itself to its update name, then the service starts. Only after that does the activity
		// finishing mean the update is over, whether it succeeded or failed.
		Activity dfu = AppHost.awaitStarted(DFUActivity.class);
		AppHost.await("update mode", () -> band.getName().equals(band.updateName));
		AppHost.awaitStartedService(DfuService.class);
		AppHost.await("update ended", dfu::isFinishing);
		return dfu;
	}

	/** Waits for the alert that says the text, and gives it. */
	private static AlertDialog awaitAlert(int text) {
		String message = RuntimeEnvironment.getApplication().getString(text);
		// The wait matches the alert's exact message, so an earlier alert still showing with
		// another text does not satisfy it.
		AppHost.await("alert " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void updateFromTheServer() throws Exception {
		server.addFirmware("hwd", "eri_v2.bin", "20160101", firmware);
		deviceScreen("ERI");
		awaitAlert(R.string.dfu_upload_notify).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUpdate();
		// On success the band holds exactly the served bytes, home opens, and the band is back
		// under its normal name.
		assertArrayEquals(firmware, band.image);
		assertEquals(HomeActivity.class, AppHost.awaitStarted(HomeActivity.class).getClass());
		assertEquals("ERI", band.getName());

		// Clears the recorded alerts so the earlier offer is no longer the latest one.
		ShadowAlertDialog.reset();
		// The same file is now listed with a lower version string, and the case waits for the
		// toast saying the installed version is the latest.
		server.addFirmware("hwd", "eri_v2.bin", "20150310", firmware);
		Activity device = deviceScreen("ERI");
		AppHost.await("latest", () -> RuntimeEnvironment.getApplication().getString(R.string.lable_lastversion)
				.equals(ShadowToast.getTextOfLatestToast()));
		// Checks again with the stored hardware version cleared; no assertion follows, so this
		// step only requires that the click does not throw.
		PreferencesUtils.putString(RuntimeEnvironment.getApplication(), "hardversion", null);
		device.findViewById(R.id.check_firware).performClick();
	}

	@Test
	public void aBadFileIsNotFlashedAndABadCrcFails() {
		server.addFirmware("hwd", "eri_v2.bin", "20160101", firmware);
		deviceScreen("ERI");
		// The alert is kept so that the same offer can be accepted twice.
		AlertDialog offer = awaitAlert(R.string.dfu_upload_notify);
		// Alters the array after it was handed to the server. The case then expects the md5
		// refusal toast, and last(1) being null shows nothing was sent to the band.
		firmware[0]++;
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.awaitStarted(DFUActivity.class);
		AppHost.await("md5 refused", () -> "md5 error".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, band.last(1));
		// Restores the byte so the second attempt sends matching content.
		firmware[0]--;

		// The band now answers its CRC check with a fixed value. The update runs to its end,
		// reports failure, and leaves the band with no image.
		band.crcAnswer = 0x1234;
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUpdate();
		assertEquals("upgrade Failed", ShadowToast.getTextOfLatestToast());
		assertNull(band.image);
	}

	@Test
	public void bb07IsUpdatedFromTheBundledImage() throws Exception {
		// Built by hand instead of through deviceScreen, because its build date must be set before
		// it connects.
		band = FakeBand.inRange("BB07", "AA:BB:CC:DD:EE:06", -60);
		band.buildDate = "Dec 01 2015";
		AppHost.connect(band);
		Activity device = AppHost.launch(new android.content.Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class));
		// Saves the build date stored after connecting, then clears it; with no date, the firmware
		// check starts no activity.
		String buildDate = PreferencesUtils.getString(device, "fwbuilddate");
		PreferencesUtils.putString(device, "fwbuilddate", null);
		device.findViewById(R.id.check_firware).performClick();
		assertNull(shadowOf(device).getNextStartedActivity());
		// Restoring the saved date lets the second check start the update from the bundled image.
		PreferencesUtils.putString(device, "fwbuilddate", buildDate);
		device.findViewById(R.id.check_firware).performClick();
		runUpdate();
		InputStream bundled = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.bb07);
		// available() on the raw resource is taken as its full length and one read fills the
		// array; the band must hold exactly those bytes.
		byte[] expected = new byte[bundled.available()];
		bundled.read(expected);
		assertArrayEquals(expected, band.image);
	}

	@Test
	public void recoveryFlashesABandLeftInItsUpdateMode() {
		server.addFirmware("hwe", "eri_fix.bin", "20160101", firmware);
		// This band is already in update mode under a separate update name and is never connected
		// first; recovery has to find it from the help screen.
		band = FakeBand.inUpdateMode("ERI", "ERI_DFU", "AA:BB:CC:DD:EE:07", -60);
		Activity help = AppHost.launch(new android.content.Intent(RuntimeEnvironment.getApplication(), HelpActivity.class));
		help.findViewById(R.id.band_fix).performClick();
		Activity recovery = AppHost.followStartedActivity();
		// On this alert the negative button is the one that leads to flashing. The service must
		// then start and the band must hold the served image before the recovery screen finishes.
		awaitAlert(R.string.recover_to_new).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.awaitStartedService(DfuService.class);
		AppHost.await("flashed", () -> band.image != null);
		assertArrayEquals(firmware, band.image);
		AppHost.await("done", recovery::isFinishing);
	}
}
