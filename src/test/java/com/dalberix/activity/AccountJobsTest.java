/*
 * Drives the account flows end to end. Each test fills the login, register, password or setting
 * screen, clicks its button, then polls with AppHost.await until the StubServer, the local
 * database or a toast shows the outcome. The StubServer from AppHost is shared state: tests seed
 * accounts on it before acting, and read its recorded fields, calls and SNS ids afterwards. The
 * helpers never wait themselves, so every click must be followed by an await before asserting.
 */
package com.dalberix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dalberix.app.DigiApplication;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.host.AppHost;
import com.dalberix.model.UserProfile;
import com.dalberix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** The account jobs, through the app's screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.server();
		AppHost.prepare();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.settle();
	}

	private static <T extends Activity> T open(Class<T> cls) {
		// setup() takes the activity through create, start and resume, so its views can be found
		// and clicked at once.
		return Robolectric.buildActivity(cls).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Only the latest toast is compared, so a wanted text that was shown and then replaced by
	 * another toast never ends the wait.
	 */
	private static void awaitToast(String text) {
		AppHost.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Returns as soon as the button is clicked, before any answer arrives, so callers must await a
	 * started activity, a toast or a stored profile.
	 */
	private static Activity login(String email, String password) {
		Activity login = open(UserLoginActivity.class);
		type(login, R.id.login_user_edit, email);
		type(login, R.id.login_passwd_edit, password);
		login.findViewById(R.id.login_btnlogin).performClick();
		return login;
	}

	private static UserProfile currentUser() {
		return DiDBFunctions.getUserCurrentProfile(RuntimeEnvironment.getApplication());
	}

	@Test
	public void logInWithAnAccountTheServerHolds() {
		StubServer.Account ann = server.addAccount("ann@example.com", "secret1", "Ann");
		// The server keeps height as text joined with '#': "170#cm" must come out as getHeight()
		// 170.
		ann.fields.put("height", "170#cm");
		login("ann@example.com", "secret1");
		AppHost.awaitStarted(HomeActivity.class);
		assertEquals(String.valueOf(ann.id), currentUser().getUserid());
		assertEquals(170, currentUser().getHeight());
		// The id must reach the application's cached user as well as the database.
		assertEquals(String.valueOf(ann.id), ((DigiApplication) RuntimeEnvironment.getApplication()).getCacheUser().getUserid());

		StubServer.Account cy = server.addAccount("cy@example.com", "secret1", "Cy");
		// A height in feet carries feet and inches, "5#ft#10", and the inches part, 10, must be
		// kept.
		cy.fields.put("height", "5#ft#10");
		login("cy@example.com", "secret1");
		// Ann is still signed in for this second login, so the test waits for Cy's profile row by
		// id rather than for HomeActivity.
		AppHost.await("cy stored", () -> DiDBFunctions.getUserProfile(RuntimeEnvironment.getApplication(), String.valueOf(cy.id)) != null);
		assertEquals(10, DiDBFunctions.getUserProfile(RuntimeEnvironment.getApplication(), String.valueOf(cy.id)).getHeight_in());
	}

	@Test
	public void logInRefusesAWrongPasswordAndAnAddressThatIsNoMail() {
		server.addAccount("ann@example.com", "secret1", "Ann");
		login("ann@example.com", "wrong");
		awaitToast(RuntimeEnvironment.getApplication().getString(R.string.tip_passlen_error));
		login("not-a-mail", "secret1");
		// Read without waiting, because the malformed address is refused on the click itself. A
		// calls count of 1 confirms that only the first login reached the server, and no current
		// profile was stored.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_email_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.calls.size());
		assertNull(currentUser());
	}

	/**
	 * Takes the intent from the caller, so extras such as usertype and userid reach
	 * RegisterActivity.
	 */
	private static Activity register(Intent intent, String email, String nickname) {
		Activity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		type(register, R.id.reg_et_email, email);
		type(register, R.id.reg_et_paswd, "secret1");
		type(register, R.id.reg_et_paswdconfirm, "secret1");
		type(register, R.id.reg_et_nickname, nickname);
		register.findViewById(R.id.reg_btn_register).performClick();
		return register;
	}

	@Test
	public void registerThenSetTheFirstProfile() {
		register(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class), "bob@example.com", "Bob");
		Activity setting = AppHost.awaitStarted(SettingActivity.class);
		StubServer.Account bob = server.account("bob@example.com");
		assertNotNull(bob);
		// pick takes wheel positions. Height 181 is sent as "181#cm", weight 75 with decimal 5 as
		// "75.5#kg", and month 2, day 9 as "-03-10", since month and day positions count from
		// zero.
		AppHost.pick(setting, R.id.setting_height_layout, R.id.height_wheel, 181);
		AppHost.pick(setting, R.id.setting_weight_layout, R.id.weight_wheel, 75, R.id.float_wheel, 5);
		AppHost.pick(setting, R.id.setting_birthday_layout, R.id.year, 50, R.id.month, 2, R.id.day, 9);
		((RadioButton) setting.findViewById(R.id.setting_radiobutton_woman)).setChecked(true);
		setting.findViewById(R.id.setting_btn).performClick();
		AppHost.awaitStarted(HomeActivity.class);
		// The profile is uploaded after HomeActivity starts, so gender is polled first and the
		// other fields are then read directly.
		AppHost.await("profile on the server", () -> "Female".equals(bob.fields.get("gender")));
		assertEquals("181#cm", bob.fields.get("height"));
		assertEquals("75.5#kg", bob.fields.get("weight"));
		assertTrue(bob.fields.get("birthday").endsWith("-03-10"));
		// The second settings screen changes only the height, and gender must stay "Female", so
		// saving keeps the fields left untouched.
		Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		AppHost.pick(again, R.id.setting_height_layout, R.id.height_wheel, 175);
		again.findViewById(R.id.setting_btn).performClick();
		AppHost.await("new height on the server", () -> "175#cm".equals(bob.fields.get("height")));
		assertEquals("Female", bob.fields.get("gender"));

		// The same address a second time is refused, and the server's message appears as a toast.
		register(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class), "bob@example.com", "Bob2");
		awaitToast("Email address has been used");
	}

	@Test
	public void forgottenPasswordShowsTheAnswer() {
		server.addAccount("ann@example.com", "secret1", "Ann");
		Activity find = open(FindPasswordActivity.class);
		type(find, R.id.edit_email, "ann@example.com");
		find.findViewById(R.id.find_password).performClick();
		awaitToast("A new password was sent to ann@example.com");
		type(find, R.id.edit_email, "nobody@example.com");
		find.findViewById(R.id.find_password).performClick();
		awaitToast("unexist User");
	}

	@Test
	public void facebookSignInRegistersThenLogsStraightIn() {
		// The test expects this property to become the Facebook userid. It is cleared in finally
		// because system properties last for the whole JVM.
		System.setProperty("facebook.user.id", "fb-4242");
		try {
			open(UserLoginActivity.class).findViewById(R.id.btn_fb_login).performClick();
			Activity register = AppHost.awaitStarted(RegisterActivity.class);
			// An unknown Facebook user goes to registration with usertype 1; Twitter below uses
			// usertype 2.
			assertEquals(1, register.getIntent().getIntExtra("usertype", 0));
			assertEquals("fb-4242", register.getIntent().getStringExtra("userid"));
			register(register.getIntent(), "fb@example.com", "Fay");
			AppHost.awaitStarted(SettingActivity.class);
			assertEquals("fb-4242", server.account("fb@example.com").sns.get("facebook_id"));

			// Once an account is linked to fb-4242, the same button signs straight in with that
			// account's id.
			open(UserLoginActivity.class).findViewById(R.id.btn_fb_login).performClick();
			AppHost.awaitStarted(HomeActivity.class);
			assertEquals(String.valueOf(server.account("fb@example.com").id), currentUser().getUserid());
		} finally {
			System.clearProperty("facebook.user.id");
		}
	}

	@Test
	public void twitterSignInGoesThroughOAuthToRegister() throws Exception {
		server.setTwitterAccount(777001, "tweeter");
		Activity login = open(UserLoginActivity.class);
		login.findViewById(R.id.btn_tiwter_login).performClick();
		Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
		Activity oauth = Robolectric.buildActivity(TwitterOauthActivity.class, request).setup().get();
		WebView web = (WebView) oauth.findViewById(R.id.twitter_login_web_view);
		AppHost.await("authorisation page", () -> shadowOf(web).getLastLoadedUrl() != null);
		// The browser's part: open the page, which sends the user back to the callback.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be handed to the
		// WebViewClient as the browser would.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
		AppHost.await("sign-in result", oauth::isFinishing);
		assertEquals(1, shadowOf(oauth).getResultCode());
		// Result code 1 goes back to the login screen with the same request intent, which then
		// opens registration with the Twitter user id.
		shadowOf(login).receiveResult(request, 1, null);
		Activity register = AppHost.awaitStarted(RegisterActivity.class);
		assertEquals(2, register.getIntent().getIntExtra("usertype", 0));
		assertEquals("777001", register.getIntent().getStringExtra("userid"));
	}

	@Test
	public void logOutLeavesForTheLoginScreen() throws Exception {
		AppHost.signIn("1001", "Tester");
		HomeActivity home = open(HomeActivity.class);
		// The setting fragment needs idle(100) to lay out its view before login_out can be found.
		home.ChangeMainFragment("setting");
		AppHost.idle(100);
		home.findViewById(R.id.login_out).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.awaitStarted(UserLoginActivity.class);
		assertNull(currentUser());
		// Starting the app again after logging out must not land on HomeActivity.
		assertFalse(AppHost.start() instanceof HomeActivity);
	}
}
