/*
 * Robolectric tests of the script screens: the list in LaunchScriptActivity, where script URLs are
 * added, edited and deleted, and RunScriptActivity, which downloads a script and sends it to the
 * device. One IloStandIn from App.startIlo and a local HttpServer serving two fixed scripts are
 * shared by every test of the class, are started once in start and are stopped once in stop. base
 * holds the URL prefix of those scripts. Tests reach the list through scriptList or build
 * RunScriptActivity directly through run, then poll its results text with waitForEnd before
 * asserting on it.
 */
package com.hp.essn.iss.ilo.iec.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.essn.iss.ilo.LaunchScriptActivity;
import com.hp.essn.iss.ilo.RunScriptActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.IloStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScriptsTest {
	static IloStandIn ilo;
	static HttpServer scripts;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		ilo = App.startIlo();
		// Port 0 lets the system pick a free port, so base has to read the real port back from
		// getAddress after the server starts.
		scripts = HttpServer.create(new InetSocketAddress(App.ADDRESS, 0), 5);
		// A relative path, so the tests must run with the project root as working directory, where
		// stubs/get_power.xml lies.
		byte[] sample = Files.readAllBytes(Paths.get("stubs/get_power.xml"));
		scripts.createContext("/scripts/get_power.xml", x -> {
			x.sendResponseHeaders(200, sample.length);
			x.getResponseBody().write(sample);
			x.close();
		});
		// "<OTHER/>" holds no RIBCL element, which failuresEndWithAnError relies on to get
		// "Missing RIBCL in script.".
		scripts.createContext("/scripts/other.xml", x -> {
			byte[] b = "<OTHER/>".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		scripts.start();
		base = "http://" + App.ADDRESS + ":" + scripts.getAddress().getPort() + "/scripts/";
	}

	@AfterClass
	public static void stop() throws Exception {
		scripts.stop(0);
		ilo.stop();
	}

	private static LaunchScriptActivity scriptList() throws Exception {
		App.saveIlo(App.ADDRESS, App.USER, App.PASSWORD, true);
		SelectiLOActivity list = App.launcher();
		App.choose(list, R.id.listview_all, 0, 1);
		return App.follow(list, LaunchScriptActivity.class);
	}

	private static void enterUrl(String url) {
		((EditText) App.dialog().findViewById(R.id.edit_url)).setText(url);
		App.ok();
	}

	/**
	 * Reads the text of one child view of a row built fresh by the adapter, so it reflects the
	 * adapter's current data rather than a stale child.
	 */
	private static String row(LaunchScriptActivity a, int position, int view) {
		ListView v = a.getListView();
		// Measuring and laying out gives the ListView a size, which getChildAt in the edit test
		// needs; 480 by 800 is only a screen-like size.
		v.measure(0, 0);
		v.layout(0, 0, 480, 800);
		return ((TextView) v.getAdapter().getView(position, null, v).findViewById(view)).getText().toString();
	}

	@Test
	public void scriptListAddsEditsAndDeletes() throws Exception {
		LaunchScriptActivity a = scriptList();
		// The list has to start empty, so the row checks below can use position 0 for the new
		// script.
		assertEquals(0, a.getListView().getAdapter().getCount());
		App.click(a.findViewById(R.id.add_script_cell));
		// "no host" cannot be fetched, so the add must fail with the mount-error toast and leave
		// the list at 0 rows.
		enterUrl("no host");
		assertEquals(a.getString(R.string.remoteconsole_mount_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.getListView().getAdapter().getCount());
		App.click(a.findViewById(R.id.add_script_cell));
		enterUrl(base + "get_power.xml");
		assertEquals("get_power.xml", row(a, 0, R.id.script_item_file));

		// The id is taken before the edit and reused for the delete long-click below.
		long id = a.getListView().getAdapter().getItemId(0);
		longPress(a.getListView().getChildAt(0));
		// A long press must open the item menu rather than start an activity; a press taken as a
		// click would start one here.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// Item 0 of the menu edits the row in place: after the new URL, row 0 shows other.xml in
		// both its file and URL views.
		shadowOf(App.dialog()).clickOnItem(0);
		enterUrl(base + "other.xml");
		assertEquals("other.xml", row(a, 0, R.id.script_item_file));
		assertEquals(base + "other.xml", row(a, 0, R.id.script_item_url));
		// Calls the handler directly with a null view; item 1 of the menu that opens deletes the
		// row, leaving 0 rows.
		a.onItemLongClick(a.getListView(), null, 0, id);
		shadowOf(App.dialog()).clickOnItem(1);
		assertEquals(0, a.getListView().getAdapter().getCount());
	}

	/** Holds a finger on the view past the long-press timeout, then lifts it. */
	private static void longPress(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Touch the centre of the view, in window coordinates, since the event goes to the root
		// view.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling the main looper for twice the timeout lets the view's delayed long-press check
		// run before the finger lifts.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
		// The UP event reuses the DOWN time t so both belong to one gesture.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	private static String output(Activity run) {
		return ((TextView) run.findViewById(R.id.results_text)).getText().toString();
	}

	private static void waitForEnd(Activity run) {
		// Stops on either the complete or the error string, so a failing script ends the wait too
		// and the caller's asserts tell the two apart.
		App.waitUntil("the script to end", () -> output(run).contains(run.getString(R.string.script_complete))
				|| output(run).contains(run.getString(R.string.script_error)));
	}

	@Test
	public void runsAScriptOnTheIlo() throws Exception {
		LaunchScriptActivity a = scriptList();
		App.click(a.findViewById(R.id.add_script_cell));
		enterUrl(base + "get_power.xml");
		a.getListView().performItemClick(null, 0, a.getListView().getAdapter().getItemId(0));
		// Peeking leaves the intent queued for App.follow and keeps it to hand back to
		// receiveResult at the end.
		Intent runIntent = shadowOf(a).peekNextStartedActivity();
		RunScriptActivity run = App.follow(a, RunScriptActivity.class);
		waitForEnd(run);
		String out = output(run);
		for (int step : new int[] { R.string.script_download, R.string.script_send, R.string.script_results_receive,
				R.string.script_complete })
			assertTrue(out, out.contains(run.getString(step)));
		// The output echoes the script as sent, which must carry the stored user and password in
		// its LOGIN attributes.
		assertTrue(out, out.contains("USER_LOGIN=\"" + App.USER + "\"") && out.contains("PASSWORD=\"" + App.PASSWORD + "\""));
		assertTrue(out, out.contains("HOST_POWER=\"ON\""));

		// A RoboMenu lets onCreateOptionsMenu fill in real items; clicking item 0 must copy the
		// whole results text to the clipboard.
		RoboMenu menu = new RoboMenu(run);
		run.onCreateOptionsMenu(menu);
		((org.robolectric.fakes.RoboMenuItem) menu.getItem(0)).click();
		ClipboardManager clipboard = (ClipboardManager) run.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(out, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Handing a cancelled result back to the list must make the list activity finish.
		shadowOf(a).receiveResult(runIntent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}

	private static ActivityController<RunScriptActivity> run(String ip, String url) {
		// Starts RunScriptActivity directly with the four extras it reads, skipping the list.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RunScriptActivity.class).putExtra("ip", ip)
				.putExtra("username", App.USER).putExtra("password", App.PASSWORD).putExtra("scripturl", url);
		// setup drives the activity through create, start and resume, which begins the download
		// before waitForEnd polls.
		ActivityController<RunScriptActivity> run = Robolectric.buildActivity(RunScriptActivity.class, i).setup();
		waitForEnd(run.get());
		return run;
	}

	@Test
	public void turningTheDeviceSendsTheScriptOnce() {
		// Cleared so that only this test's requests are counted below.
		ilo.events.clear();
		ActivityController<RunScriptActivity> run = run(App.ADDRESS, base + "get_power.xml");
		Configuration turned = new Configuration(run.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		run.configurationChange(turned);
		waitForEnd(run.get());
		assertEquals(List.of("RIBCL GET_HOST_POWER_STATUS"), ilo.events.stream().filter(e -> e.startsWith("RIBCL")).toList());
	}

	private static String fails(String ip, String url) {
		RunScriptActivity run = run(ip, url).get();
		assertTrue(output(run).contains(run.getString(R.string.script_error)));
		return output(run);
	}

	@Test
	public void failuresEndWithAnError() {
		// Port 1 has no listener, so the download fails; other.xml downloads but holds no RIBCL;
		// the last case downloads fine and fails only when sending to 127.0.0.2.
		assertTrue(fails(App.ADDRESS, "http://" + App.ADDRESS + ":1/none.xml").contains("Exception downloading script"));
		assertTrue(fails(App.ADDRESS, base + "other.xml").contains("Missing RIBCL in script."));
		assertTrue(fails("127.0.0.2", base + "get_power.xml").contains("Exception sending script to 127.0.0.2"));
	}
}
