/*
 * Provides helpers that drive the app's screens through Robolectric as a user would. They save an
 * iLO row to the database, open the launcher list, pick rows and dialog items, and follow started
 * activities. waitUntil is how callers sync with the app's background threads and IloStandIn,
 * since activities started from those threads appear only after the main looper runs.
 */
package com.hp.essn.iss.ilo.iec.spa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.IloStandIn;

/** Drives the app as its user would, against the iLO stand-in on this machine. */
public class App {
	/**
	 * The loopback address, so the app reaches the IloStandIn that startIlo runs on the same
	 * machine with these credentials.
	 */
	public static final String ADDRESS = "127.0.0.1", USER = "admin", PASSWORD = "secret";
	/** The intent that last started the connecting screen from the list. */
	public static Intent connecting;

	public static IloStandIn startIlo() throws Exception {
		return new IloStandIn(ADDRESS, USER, PASSWORD);
	}

	/** Lets the main looper and the app's background threads run until the condition holds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 20 seconds and runs posted main-looper work on each pass, so
		// callbacks from background threads get delivered; on timeout fail throws and ends the
		// loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// an interrupt only ends this pause early
			}
		}
	}

	/** Saves an iLO as the configure screen would. */
	public static void saveIlo(String ip, String user, String password, boolean favorite) throws Exception {
		Map<String, String> row = new HashMap<>();
		row.put("ip", ip);
		// Credentials are stored in SimpleEncrypt's Base64 form under SEED, and the flags as YES
		// or NO strings.
		row.put("username", SimpleEncrypt.encrypt(SimpleEncrypt.SEED, user));
		row.put("password", SimpleEncrypt.encrypt(SimpleEncrypt.SEED, password));
		row.put("issave", "YES");
		row.put("isfavorite", favorite ? "YES" : "NO");
		row.put("isfirstcreate", "YES");
		row.put("isconnected", "NO");
		DatabaseiLOs db = new DatabaseiLOs(RuntimeEnvironment.getApplication());
		db.insert(row);
		db.close();
	}

	public static SelectiLOActivity launcher() {
		return Robolectric.buildActivity(SelectiLOActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Taps row position of the current list and picks choice in the dialog that opens. */
	public static void choose(SelectiLOActivity list, int listId, int position, int choice) {
		android.widget.ListView v = list.findViewById(listId);
		// The click handler receives no row view, only the position. Idling afterwards lets the
		// dialog appear before one of its items is clicked.
		v.performItemClick(null, position, 0);
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		ShadowLooper.idleMainLooper();
	}

	/** Starts the activity that from asked for, as the framework would. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails unless the started activity is exactly type, then builds it from that same intent
		// so its extras arrive.
		assertNotNull("no activity started", next);
		if (!next.getComponent().getClassName().equals(type.getName()))
			fail("started " + next.getComponent() + " instead of " + type.getName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Opens the console of the first saved iLO with "Login with default". */
	public static RemoteConsoleActivity connect(SelectiLOActivity list) {
		choose(list, R.id.listview_all, 0, 0);
		ConnectingActivity screen = follow(list, ConnectingActivity.class);
		connecting = screen.getIntent();
		// Waits until the connecting screen has started its next activity, which follow then
		// checks is the console.
		waitUntil("the console to open", () -> shadowOf(screen).peekNextStartedActivity() != null);
		return follow(screen, RemoteConsoleActivity.class);
	}

	public static void waitForEvent(IloStandIn ilo, String event) {
		waitUntil("the iLO to get " + event, () -> ilo.events.contains(event));
	}

	public static void click(android.view.View v) {
		v.performClick();
		// Idling after the click runs whatever the click posted, such as showing a dialog.
		ShadowLooper.idleMainLooper();
	}

	/** Presses the positive button of the latest dialog. */
	public static void ok() {
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	public static AlertDialog dialog() {
		// Returns the latest dialog of any kind cast to AlertDialog; any other dialog type throws
		// ClassCastException.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
}
