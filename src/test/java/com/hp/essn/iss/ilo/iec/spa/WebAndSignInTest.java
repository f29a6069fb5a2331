/*
 * Robolectric tests of signing in: the web interface in WebiLOLoginActivity, the LED button's
 * browser launch, and ConnectingActivity's errors, cancel and retry through
 * LoginCredentialActivity. One IloStandIn from App.startIlo serves the whole class, and its events
 * list is cleared before each test so assertions see only that test's requests. Each test saves
 * one device entry with App.saveIlo, opens the launcher list and follows whatever activity the
 * chosen action starts, using App's helpers.
 */
package com.hp.essn.iss.ilo.iec.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.FileInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.IloStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebAndSignInTest {
	static IloStandIn ilo;

	@BeforeClass
	public static void startIlo() throws Exception {
		ilo = App.startIlo();
	}

	@AfterClass
	public static void stopIlo() throws Exception {
		ilo.stop();
	}

	@Before
	public void clear() {
		ilo.events.clear();
	}

	private static String file(Activity a, String name) throws Exception {
		// Reads an app-private file whole and decodes it with the default charset.
		try (FileInputStream in = a.openFileInput(name)) {
			return new String(in.readAllBytes());
		}
	}

	private WebiLOLoginActivity web(String password) throws Exception {
		App.saveIlo(App.ADDRESS, App.USER, password, true);
		SelectiLOActivity list = App.launcher();
		App.choose(list, R.id.listview_all, 0, 2);
		// The toast shows that the list took the web-interface choice.
		assertEquals(list.getString(R.string.selectilo_dialog_choice_web_interface), ShadowToast.getTextOfLatestToast());
		return App.follow(list, WebiLOLoginActivity.class);
	}

	@Test
	public void webInterfaceLogsInAndOutAgain() throws Exception {
		WebiLOLoginActivity web = web(App.PASSWORD);
		// Loading the device's root URL in the WebView marks a finished login.
		App.waitUntil("the iLO page", () -> ("https://" + App.ADDRESS).equals(shadowOf(webView(web)).getLastLoadedUrl()));
		// The session cookie must reach CookieManager for the address as well as webui_cookie.txt.
		String cookie = CookieManager.getInstance().getCookie("https://" + App.ADDRESS);
		assertTrue(cookie, cookie.startsWith("sessionKey="));
		assertTrue(file(web, "webui_cookie.txt").startsWith("sessionKey="));
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ilo.events.contains("logout done"));
		assertTrue(web.isFinishing());
		// After logout the cookie file holds "WebUI closed" and the host file keeps the address.
		assertEquals("WebUI closed", file(web, "webui_cookie.txt"));
		assertEquals(App.ADDRESS, file(web, "webui_hostip.txt"));
	}

	private static WebView webView(Activity a) {
		// Takes the WebView to be the first child of the content view.
		return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void webInterfaceShowsALoginFailure() throws Exception {
		WebiLOLoginActivity web = web("wrong");
		App.waitUntil("the failure page", () -> shadowOf(webView(web)).getLastLoadData() != null);
		String page = shadowOf(webView(web)).getLastLoadData().data;
		assertTrue(page, page.contains("Login Failure") && page.endsWith("202"));
	}

	@Test
	public void ledButtonOpensTheWebInterfaceInABrowser() throws Exception {
		App.saveIlo(App.ADDRESS, App.USER, App.PASSWORD, true);
		RemoteConsoleActivity console = App.connect(App.launcher());
		App.click(console.findViewById(R.id.button_led));
		// The LED button must start an ACTION_VIEW on the device's address, passing the console's
		// session key as a Cookie header in the browser's header bundle.
		Intent browser = shadowOf(console).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://" + App.ADDRESS, browser.getDataString());
		assertEquals("SessionKey=" + console.getIntent().getStringExtra("str_session_key"),
				browser.getBundleExtra("com.android.browser.headers").getString("Cookie"));
		assertEquals(console.getString(R.string.selectilo_dialog_choice_web_interface), ShadowToast.getTextOfLatestToast());
		StateMachine.instance().stopSM();
	}

	private void connectionFails(String address, int message) throws Exception {
		App.saveIlo(address, App.USER, App.PASSWORD, true);
		SelectiLOActivity list = App.launcher();
		App.choose(list, R.id.listview_all, 0, 0);
		ConnectingActivity connecting = App.follow(list, ConnectingActivity.class);
		// The dialog can show before its message is set, so the wait needs the message as well.
		App.waitUntil("the error", () -> App.dialog() != null && App.dialog().isShowing()
				&& shadowOf(App.dialog()).getMessage() != null);
		assertEquals(list.getString(message), shadowOf(App.dialog()).getMessage().toString());
		// The negative button must close the dialog and finish ConnectingActivity.
		App.click(App.dialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE));
		assertTrue(connecting.isFinishing());
	}

	@Test
	public void unreachableAddressesShowTheirErrors() throws Exception {
		connectionFails("127.0.0.2", R.string.errordialog_message203);
		connectionFails("no-such-ilo.invalid", R.string.errordialog_message209);
	}

	@Test
	public void backDuringTheLoginOpensNoConsole() throws Exception {
		App.saveIlo(App.ADDRESS, App.USER, App.PASSWORD, true);
		SelectiLOActivity list = App.launcher();
		App.choose(list, R.id.listview_all, 0, 0);
		ConnectingActivity connecting = App.follow(list, ConnectingActivity.class);
		// the login reaches the iLO, and its result waits for the main looper, which stays still
		for (long end = System.currentTimeMillis() + 20000; !ilo.events.contains("login " + App.USER)
				&& System.currentTimeMillis() < end;)
			Thread.onSpinWait();
		connecting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After the back key a dialog with a message must appear, and no console activity may have
		// been started.
		App.waitUntil("the cancelled login", () -> App.dialog().isShowing() && shadowOf(App.dialog()).getMessage() != null);
		assertEquals(null, shadowOf(connecting).peekNextStartedActivity());
	}

	@Test
	public void wrongCredentialsAskAgain() throws Exception {
		App.saveIlo(App.ADDRESS, App.USER, "wrong", true);
		SelectiLOActivity list = App.launcher();
		App.choose(list, R.id.listview_all, 0, 0);
		ConnectingActivity connecting = App.follow(list, ConnectingActivity.class);
		// A refused login makes ConnectingActivity start the credential screen, which shows
		// message 202 with the user already filled in.
		App.waitUntil("the credential screen", () -> shadowOf(connecting).peekNextStartedActivity() != null);
		LoginCredentialActivity credentials = App.follow(connecting, LoginCredentialActivity.class);
		assertEquals(list.getString(R.string.errordialog_message202), shadowOf(App.dialog()).getMessage().toString());
		EditText user = credentials.findViewById(R.id.edit_username_login);
		assertEquals(App.USER, user.getText().toString());
		((EditText) credentials.findViewById(R.id.edit_password_login)).setText(App.PASSWORD);
		App.click(credentials.findViewById(R.id.button_connect));
		// Entering the right password retries through a new ConnectingActivity, which this time
		// goes on to the console.
		ConnectingActivity retry = App.follow(credentials, ConnectingActivity.class);
		App.waitUntil("the console", () -> shadowOf(retry).peekNextStartedActivity() != null);
		App.follow(retry, RemoteConsoleActivity.class);
		StateMachine.instance().stopSM();

		// A new LoginCredentialActivity built from the same intent checks that cancel returns
		// RESULT_CANCELED and finishes.
		LoginCredentialActivity again = org.robolectric.Robolectric.buildActivity(LoginCredentialActivity.class,
				credentials.getIntent()).setup().get();
		App.click(again.findViewById(R.id.button_cancel_login));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertTrue(again.isFinishing());
	}
}
