package com.hp.essn.iss.ilo.iec.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.IloStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
	/**
	 * Shared by all tests; started once in startIlo and stopped in stopIlo.
	 */
	static IloStandIn ilo;
	SelectiLOActivity list;

	@BeforeClass
	public static void startIlo() throws Exception {
		ilo = App.startIlo();
	}

	@AfterClass
	public static void stopIlo() throws Exception {
		ilo.stop();
	}

	@Before
	public void saveIlo() throws Exception {
		ilo.answer = IloStandIn.OK;
		ilo.redfish = true;
		ilo.power = true;
		ilo.health = 0;
		ilo.events.clear();
		App.saveIlo(App.ADDRESS, App.USER, App.PASSWORD, true);
		list = App.launcher();
	}

	@After
	public void stopConsole() {
		// Stops the singleton; without this a console from one test would keep running into the
		// next.
		StateMachine.instance().stopSM();
	}

	private static int background(View v) {
		// Robolectric records the resource a background drawable was created from, so icons are
		// compared by R.drawable id rather than by pixels.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void connectsAndShowsTheServer() {
		RemoteConsoleActivity console = App.connect(list);
		StateMachine sm = StateMachine.instance();
		App.waitUntil("the screen", () -> sm.getBitmap() != null && sm.getBitmap().getPixel(200, 100) != Color.BLACK);
		assertEquals(Color.rgb(206, 132, 99), sm.getBitmap().getPixel(200, 100));
		App.waitUntil("the power and health icons", () -> background(console.findViewById(R.id.button_power)) == R.drawable.poweron
				&& background(console.findViewById(R.id.button_led)) == R.drawable.ledgreen);
	}

	@Test
	public void keyboardAndMouseReachTheServer() {
		RemoteConsoleActivity console = App.connect(list);
		// Opens the on-screen keyboard so that its key views respond to clicks.
		console.findViewById(R.id.button_keyboard).performClick();
		console.findViewById(R.id.a).performClick();
		App.waitForEvent(ilo, "key 65 up");
		// a latched Ctrl is released after the next key
		console.findViewById(R.id.Ctrl).performClick();
		console.findViewById(R.id.c).performClick();
		App.waitForEvent(ilo, "key 162 up");
		assertEquals(ilo.events.indexOf("key 162 down") + 1, ilo.events.indexOf("key 67 down"));
		VideoView video = console.findViewById(R.id.videoview);
		// A hardware key goes through the video view's onKeyDown rather than through the on-screen
		// keyboard.
		video.onKeyDown(KeyEvent.KEYCODE_F5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
		App.waitForEvent(ilo, "key 116 down");

		StateMachine sm = StateMachine.instance();
		// Waits until a frame has set the remote width before any touch is sent.
		App.waitUntil("the screen", () -> sm.getWidth() > 0);
		int x = video.getWidth() / 2, y = 40;
		long t = android.os.SystemClock.uptimeMillis();
		video.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 5 pixels each drag the pointer 50 pixels right, ending where the release at
		// x + 50 lands.
		for (int i = 1; i <= 10; i++)
			video.onTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x + 5 * i, y, 0));
		video.onTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x + 50, y, 0));
		App.waitUntil("a drag and a release", () -> ilo.events.stream().anyMatch(e -> e.startsWith("mouse") && e.endsWith("buttons 1"))
				&& ilo.events.stream().anyMatch(e -> e.startsWith("mouse") && e.endsWith("buttons 0")));
		t = android.os.SystemClock.uptimeMillis();
		video.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// A second press is held while the main looper runs one second of posted work. The test
		// expects that to count as a long press, logged with buttons 2.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		App.waitUntil("a long press", () -> ilo.events.stream().anyMatch(e -> e.startsWith("mouse") && e.endsWith("buttons 2")));
	}

	@Test
	public void powerMenuFollowsThePowerState() {
		RemoteConsoleActivity console = App.connect(list);
		App.waitUntil("power on", () -> background(console.findViewById(R.id.button_power)) == R.drawable.poweron);
		App.click(console.findViewById(R.id.button_power));
		assertEquals(4, App.dialog().getListView().getAdapter().getCount());
		shadowOf(App.dialog()).clickOnItem(1);
		App.ok();
		App.waitForEvent(ilo, "power command: press and hold");
		App.waitUntil("power off", () -> background(console.findViewById(R.id.button_power)) == R.drawable.poweroff);
		App.click(console.findViewById(R.id.button_power));
		assertEquals(1, App.dialog().getListView().getAdapter().getCount());
		shadowOf(App.dialog()).clickOnItem(0);
		App.waitForEvent(ilo, "power command: momentary press");
		App.waitUntil("power on", () -> background(console.findViewById(R.id.button_power)) == R.drawable.poweron);
	}

	@Test
	public void mountsAndUnmountsVirtualMedia() {
		RemoteConsoleActivity console = App.connect(list);
		TextView message = console.findViewById(R.id.textview_message);
		App.click(console.findViewById(R.id.button_media));
		// Confirming with the URL field empty shows the mount error instead of sending anything.
		App.ok();
		assertEquals(console.getString(R.string.remoteconsole_mount_error), shadowOf(App.dialog()).getMessage().toString());

		App.click(console.findViewById(R.id.button_media));
		((TextView) App.dialog().findViewById(R.id.edit_mounturl)).setText("http://media.example/disk.iso");
		App.ok();
		App.waitForEvent(ilo, "mount http://media.example/disk.iso");
		App.waitUntil("the mount message", () -> message.getText().toString().equals("Mounting image at http://media.example/disk.iso"));

		// With an image mounted, the same button and confirmation unmount it.
		App.click(console.findViewById(R.id.button_media));
		App.ok();
		App.waitForEvent(ilo, "unmount http://media.example/disk.iso");
		App.waitUntil("the unmount message", () -> message.getText().toString().equals(console.getString(R.string.StatusBar_UNMOUNTING_IMAGE)));
	}

	@Test
	public void showsPostCodesAndHealth() {
		RemoteConsoleActivity console = App.connect(list);
		App.waitUntil("power on", () -> background(console.findViewById(R.id.button_power)) == R.drawable.poweron);
		ilo.setPower(false);
		ilo.setPower(true);
		TextView message = console.findViewById(R.id.textview_message);
		App.waitUntil("the last POST code", () -> message.getText().toString().equals("POST code 0290"));
		ilo.setHealth(2);
		App.waitUntil("the red LED", () -> background(console.findViewById(R.id.button_led)) == R.drawable.ledred);
	}

	/** Delivers the result of the console started from the list, as the framework would. */
	private void returnToList(android.app.Activity console, int expectedCode) {
		// The console finishes asynchronously, so its result is read only after isFinishing turns
		// true.
		App.waitUntil("the console to close", console::isFinishing);
		assertEquals(SelectiLOActivity.RESULT_ERROR, shadowOf(console).getResultCode());
		android.app.Activity from = list;
		// App.connecting is the intent the list used to start the connection, so the list receives
		// the result as the answer to that request.
		shadowOf(from).receiveResult(App.connecting, shadowOf(console).getResultCode(),
				shadowOf(console).getResultIntent());
		// Lets the list handle the result and put up its dialog before the caller inspects it.
		ShadowLooper.idleMainLooper();
		assertEquals(expectedCode, shadowOf(console).getResultIntent().getIntExtra("ErrorResult", 0));
	}

	@Test
	public void anotherConsoleAcquiresTheSession() throws Exception {
		RemoteConsoleActivity console = App.connect(list);
		ilo.shareRequest("bob", "host-b");
		App.waitForEvent(ilo, "answer no");
		App.waitUntil("the share notice", () -> App.dialog() != null && shadowOf(App.dialog()).getMessage() != null
				&& shadowOf(App.dialog()).getMessage().toString().contains("bob"));

		LoginAndLogout web = LoginAndLogout.getInstance();
		// loginFunc replaces the session fields on the shared LoginAndLogout instance. The
		// console's values are therefore saved here and put back after the second login.
		String key = web.sessionKey, cookie = web.cookieData;
		assertTrue(web.loginFunc(App.ADDRESS, App.USER, App.PASSWORD));
		GetRcInfo info = new GetRcInfo();
		assertTrue(info.getRcInfo(App.ADDRESS, web.sessionKey));
		web.sessionKey = key;
		web.cookieData = cookie;
		byte[] keys = new byte[64];
		// The session's EncKey is stretched to 64 bytes, and the first two 16-byte slices become
		// the second client's key pair.
		Communication.DoKeyDerivation(info.EncKey, keys);
		Communication other = new Communication();
		other.SetCryptoKeys(java.util.Arrays.copyOfRange(keys, 0, 16), java.util.Arrays.copyOfRange(keys, 16, 32));
		other.connectFunc(App.ADDRESS, info.Rc_Port);
		// A second KVM connection for the same session succeeds, which must push the first console
		// out with error result 22.
		assertEquals(Communication.Result.RES_SUCCESS, other.RequestConnection(info, Communication.Channel.KVM));

		returnToList(console, 22);
		String shown = shadowOf(App.dialog()).getMessage().toString();
		// The dialog on the list must name both the user and the address.
		assertTrue(shown, shown.contains(App.USER) && shown.contains(App.ADDRESS));
		other.disconnectFunc();
	}

	@Test
	public void closingEndsTheSession() {
		RemoteConsoleActivity console = App.connect(list);
		App.click(console.findViewById(R.id.button_close));
		App.ok();
		assertTrue(console.isFinishing());
		assertTrue(StateMachine.instance().isHalt());
		App.waitForEvent(ilo, "logout done");
		shadowOf((android.app.Activity) list).receiveResult(App.connecting, shadowOf(console).getResultCode(), null);
		list.getTabHost().setCurrentTabByTag("History");
		ShadowLooper.idleMainLooper();
		android.widget.ListView history = list.findViewById(R.id.listview_history);
		assertEquals(App.ADDRESS, ((android.database.Cursor) history.getAdapter().getItem(0)).getString(1));
	}

	private android.app.Activity refused(int answer) {
		ilo.answer = answer;
		// Picks the first row of the all list and its first choice, which starts a
		// ConnectingActivity.
		App.choose(list, R.id.listview_all, 0, 0);
		ConnectingActivity connecting = App.follow(list, ConnectingActivity.class);
		// Kept so that returnToList can hand the result back as the answer to this intent.
		App.connecting = connecting.getIntent();
		App.waitUntil("the refusal", () -> connecting.isFinishing());
		return connecting;
	}

	@Test
	public void refusalsShowTheirDialogs() {
		// An unlicensed answer must end in error result 13 and a dialog with a custom view.
		returnToList(refused(IloStandIn.NOT_LICENSED), 13);
		assertTrue(shadowOf(App.dialog()).getView() != null);
		// No free session must end in error result 14 with its own message.
		returnToList(refused(IloStandIn.NO_SESSIONS), 14);
		assertEquals(list.getString(R.string.errordialog_message14), shadowOf(App.dialog()).getMessage().toString());

		android.app.Activity connecting = refused(IloStandIn.DENIED);
		// A denied login does not return to the list. The connecting screen instead opens the
		// credential screen for the same address and shows message 21.
		LoginCredentialActivity credentials = App.follow(connecting, LoginCredentialActivity.class);
		assertEquals(App.ADDRESS, credentials.getIntent().getStringExtra("ip"));
		assertEquals(list.getString(R.string.errordialog_message21), shadowOf(App.dialog()).getMessage().toString());
	}

	@Test
	public void aConsoleOpenedWithoutASessionClosesAtOnce() {
		org.robolectric.android.controller.ActivityController<RemoteConsoleActivity> console = org.robolectric.Robolectric
				.buildActivity(RemoteConsoleActivity.class).create();
		// Created without a session, the console sets error result 24 and finishes during create
		// itself.
		assertEquals(24, shadowOf(console.get()).getResultIntent().getIntExtra("ErrorResult", 0));
		assertTrue(console.get().isFinishing());
		// Destroys the activity so it does not linger into later tests.
		console.destroy();
	}

	@Test
	public void connectsUnderVersionOne() {
		ilo.redfish = false;
		RemoteConsoleActivity console = App.connect(list);
		App.waitUntil("the screen", () -> StateMachine.instance().getWidth() == IloStandIn.WIDTH);
		assertTrue(ilo.events.contains("console handshake (version 1) of command a001: status 0"));
	}
}
