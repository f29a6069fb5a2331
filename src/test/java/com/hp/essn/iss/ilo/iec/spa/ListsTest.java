/*
 * Tests the list screen, the configure screen and the two database helpers behind them. Rows are
 * added through the add button and configure screen, or directly through App.saveIlo and the
 * helpers. They are then read back from the list views' cursor adapters or from helper queries,
 * where column 1 holds the address. Lists show the newest row first, and reordering by drag or by
 * updateRecords must persist across launches. The runner does not deliver child screens' results,
 * so back passes them to the list by hand, and context menu picks are built as fake menu items.
 */
package com.hp.essn.iss.ilo.iec.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hp.essn.iss.ilo.LaunchScriptActivity;
import com.hp.essn.iss.ilo.MainActivity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	SelectiLOActivity list;
	DatabaseiLOs db;

	@Before
	public void open() {
		// A helper of its own over the same database lets tests check what the screens stored.
		db = new DatabaseiLOs(RuntimeEnvironment.getApplication());
		list = App.launcher();
	}

	private List<String> ips(int listId) {
		ListView v = list.findViewById(listId);
		List<String> ips = new ArrayList<>();
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			ips.add(((Cursor) v.getAdapter().getItem(i)).getString(1));
		return ips;
	}

	/** Fills the configure screen opened by the add button, and presses Done. */
	private ConfigureiLOActivity add(String address, String user, String password, boolean favorite) {
		App.click(list.findViewById(R.id.button_add));
		ConfigureiLOActivity configure = App.follow(list, ConfigureiLOActivity.class);
		((EditText) configure.findViewById(R.id.edit_address)).setText(address);
		((EditText) configure.findViewById(R.id.edit_username)).setText(user);
		((EditText) configure.findViewById(R.id.edit_password)).setText(password);
		((ToggleButton) configure.findViewById(R.id.toggle_favorite)).setChecked(favorite);
		App.click(configure.findViewById(R.id.button_config_done));
		return configure;
	}

	private void back(Activity from, int requestCode) {
		// Forwards the child screen's result code and intent to the list, which refreshes its
		// lists from them; the tests use request code 1 for the configure screen.
		list.onActivityResult(requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Test
	public void addsAnIlo() throws Exception {
		ConfigureiLOActivity configure = add("ilo-a.example", "admin", "pw1", true);
		assertTrue(configure.isFinishing());
		back(configure, 1);
		add("ilo-b.example", "admin", "pw2", false);
		back(configure, 1);
		// The row added last comes first, and only the favourite appears under favourites.
		assertEquals(List.of("ilo-b.example", "ilo-a.example"), ips(R.id.listview_all));
		assertEquals(List.of("ilo-a.example"), ips(R.id.listview_favorites));
		Cursor c = db.selectfromip("ilo-a.example");
		c.moveToFirst();
		String stored = c.getString(c.getColumnIndex("password"));
		// The password is stored encrypted, and decrypting it with SEED gives back what was typed.
		assertNotEquals("pw1", stored);
		assertEquals("pw1", SimpleEncrypt.decrypt(SimpleEncrypt.SEED, stored));
		c.close();
	}

	@Test
	public void doneWarnsAndDoesNotSave() {
		String longText = "x".repeat(256);
		// Four cases fail in turn: an empty address, a 256-character address, a 41-character
		// username and a 41-character password. Each case must raise its own warning.
		String[][] cases = { { "", "u", "p" }, { longText, "u", "p" }, { "a", longText.substring(0, 41), "p" },
				{ "a", "u", longText.substring(0, 41) } };
		int[] warnings = { R.string.configureilo_warning_info1, R.string.configureilo_warning_info2,
				R.string.configureilo_warning_info3, R.string.configureilo_warning_info4 };
		for (int i = 0; i < cases.length; i++) {
			ConfigureiLOActivity configure = add(cases[i][0], cases[i][1], cases[i][2], true);
			assertEquals(list.getString(warnings[i]), ShadowToast.getTextOfLatestToast());
			// The configure screen stays open so the field can be corrected, and nothing is saved.
			assertTrue(!configure.isFinishing());
		}
		assertEquals(0, ips(R.id.listview_all).size());
	}

	@Test
	public void anAddressSavedAlreadyAsksToOverwrite() throws Exception {
		App.saveIlo("ilo-a.example", "admin", "old", true);
		// The address differs only in letter case from the saved one, yet it counts as the same
		// iLO.
		ConfigureiLOActivity configure = add("ILO-A.example", "admin", "new", true);
		assertEquals(list.getString(R.string.configureilo_dialog_message_all), shadowOf(App.dialog()).getMessage().toString());
		App.ok();
		assertTrue(configure.isFinishing());
		Cursor c = db.selectAll();
		// Confirming overwrites the existing row instead of adding a second one.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("new", SimpleEncrypt.decrypt(SimpleEncrypt.SEED, c.getString(c.getColumnIndex("password"))));
		c.close();
	}

	private void menu(int itemId, int position) {
		// Builds a menu item whose menu info carries only a list position and no target view.
		list.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
		// Runs whatever the handler posted, such as starting a screen or refreshing a list.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editsAndDeletesThroughTheLongPressMenu() throws Exception {
		App.saveIlo("ilo-a.example", "admin", "pw", true);
		App.saveIlo("ilo-b.example", "root", "pw2", true);
		// Relaunched so the list shows the rows saved after open created it.
		list = App.launcher();
		// Item 1 edits; position 1 is ilo-a because the newer ilo-b sits at position 0.
		menu(1, 1);
		ConfigureiLOActivity configure = App.follow(list, ConfigureiLOActivity.class);
		assertEquals("ilo-a.example", ((EditText) configure.findViewById(R.id.edit_address)).getText().toString());
		assertEquals("admin", ((EditText) configure.findViewById(R.id.edit_username)).getText().toString());
		assertEquals("pw", ((EditText) configure.findViewById(R.id.edit_password)).getText().toString());
		((ToggleButton) configure.findViewById(R.id.toggle_favorite)).setChecked(false);
		// Saving with the favourite toggle off must drop ilo-a from favourites but keep it in the
		// all list.
		App.click(configure.findViewById(R.id.button_config_done));
		assertTrue(configure.isFinishing());
		back(configure, 1);
		assertEquals(List.of("ilo-b.example"), ips(R.id.listview_favorites));
		// Item 2 deletes; position 0 is ilo-b, which leaves ilo-a alone and favourites empty.
		menu(2, 0);
		assertEquals(List.of("ilo-a.example"), ips(R.id.listview_all));
		assertEquals(List.of(), ips(R.id.listview_favorites));
	}

	/** Drags row from by its grab handle and lets it go over row to. */
	private void drag(DraggableListView v, int from, int to) {
		View row = v.getChildAt(from), target = v.getChildAt(to), handle = row.findViewById(R.id.img);
		// The press starts at the centre of the row's grab handle, and the drop lands 5 pixels
		// inside the target row's top edge.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, target.getTop() + 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, target.getTop() + 5, 0));
		// Runs the reorder work that the drop posted.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void dragAndDropReorders() throws Exception {
		// Saved as c, b, a, so the list shows a, b, c.
		for (String ip : new String[] { "c", "b", "a" })
			App.saveIlo(ip, "u", "p", true);
		list = App.launcher();
		DraggableListView all = list.findViewById(R.id.listview_all);
		// Dropping a, at row 0, onto row 2 gives b, c, a.
		drag(all, 0, 2);
		assertEquals(List.of("b", "c", "a"), ips(R.id.listview_all));
		// A fresh launch must show the same order, proving the move was stored.
		list = App.launcher();
		assertEquals(List.of("b", "c", "a"), ips(R.id.listview_all));
		// Tab 1 holds the favourites; idling lets its list lay out before the drag.
		list.getTabHost().setCurrentTab(1);
		ShadowLooper.idleMainLooper();
		// Dragging a from row 2 onto row 0 gives a, b, c in the favourites list.
		drag(list.findViewById(R.id.listview_favorites), 2, 0);
		assertEquals(List.of("a", "b", "c"), ips(R.id.listview_favorites));
	}

	@Test
	public void movesRowsDownAndUp() throws Exception {
		// Saved as e down to a, so selectAll returns a, b, c, d, e.
		for (String ip : new String[] { "e", "d", "c", "b", "a" })
			App.saveIlo(ip, "u", "p", false);
		Cursor c = db.selectAll();
		// Moving position 1 to 3 takes b down: a, c, d, b, e.
		db.updateRecords(1, 3, c);
		c.close();
		assertEquals(List.of("a", "c", "d", "b", "e"), ips(db.selectAll()));
		c = db.selectAll();
		// Moving position 4 to 0 brings e to the top: e, a, c, d, b.
		db.updateRecords(4, 0, c);
		c.close();
		assertEquals(List.of("e", "a", "c", "d", "b"), ips(db.selectAll()));
		// Position getCount is one past the end of the list.
		assertFailedMoveEndsItsTransaction(db, all -> db.updateRecords(0, all.getCount(), all));
	}

	/** A move that fails, as one past the list's end does, leaves no transaction open. */
	private static void assertFailedMoveEndsItsTransaction(SQLiteOpenHelper helper, Consumer<Cursor> move) {
		// Rows are read in _id descending order, the same newest-first order the lists use.
		Cursor c = helper.getReadableDatabase().query("all_table", null, null, null, null, null, "_id desc");
		try {
			// The move may throw; only the database state afterwards is checked.
			move.accept(c);
		} catch (RuntimeException expected) {
		}
		c.close();
		assertTrue(!helper.getWritableDatabase().inTransaction());
	}

	private static List<String> ips(Cursor c) {
		List<String> ips = new ArrayList<>();
		// Reads column 1 until the cursor runs out, then closes it, so callers must pass a cursor
		// they will not use again.
		while (c.moveToNext())
			ips.add(c.getString(1));
		c.close();
		return ips;
	}

	@Test
	public void historyShowsClearsAndOffersTheChoices() throws Exception {
		App.saveIlo("ilo-a.example", "admin", "pw", true);
		list = App.launcher();
		// Choice 1 on the first row starts the script screen, which receives the decrypted
		// password.
		App.choose(list, R.id.listview_all, 0, 1);
		Intent script = shadowOf((Activity) list).getNextStartedActivity();
		assertEquals(LaunchScriptActivity.class.getName(), script.getComponent().getClassName());
		assertEquals("pw", script.getStringExtra("password"));
		// Connecting recorded the address in the history.
		list.getTabHost().setCurrentTabByTag("History");
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("ilo-a.example"), ips(R.id.listview_history));
		((ListView) list.findViewById(R.id.listview_history)).performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		// Tapping a history row offers three choices.
		assertEquals(3, App.dialog().getListView().getAdapter().getCount());
		App.dialog().dismiss();
		// Clearing asks first, and confirming empties the history.
		App.click(list.findViewById(R.id.button_selectilo_clear));
		assertEquals(list.getString(R.string.selectilo_dialog_clear_message), shadowOf(App.dialog()).getMessage().toString());
		App.ok();
		assertEquals(0, ips(R.id.listview_history).size());
	}

	@Test
	public void historyKeepsAHundredRows() throws Exception {
		App.saveIlo("ilo-new.example", "admin", "pw", true);
		// 100 old rows plus the one this connection adds would make 101, so one row must go.
		for (int i = 0; i < 100; i++) {
			Map<String, String> row = new HashMap<>();
			row.put("ip", "old-" + i);
			db.insertHistory(row);
		}
		list = App.launcher();
		App.choose(list, R.id.listview_all, 0, 1);
		// The oldest row, old-0, is dropped, leaving 100 rows with the new address first.
		List<String> history = ips(db.selectHistory());
		assertEquals(100, history.size());
		assertEquals("ilo-new.example", history.get(0));
		assertTrue(!history.contains("old-0"));
	}

	@Test
	public void credentialsAreBlankedUnlessSavedAndUsable() throws Exception {
		// issave, isfavorite, isconnected -> the username the script screen gets
		String[][] rows = { { "YES", "YES", "NO", "admin" }, { "YES", "NO", "YES", "admin" }, { "YES", "NO", "NO", "" },
				{ "NO", "YES", "YES", "" } };
		for (String[] r : rows) {
			// History and the saved row are cleared every time, so only the current flags apply.
			db.deleteAllRecordsHistory();
			Map<String, String> row = new HashMap<>();
			row.put("ip", "ilo");
			row.put("username", SimpleEncrypt.encrypt(SimpleEncrypt.SEED, "admin"));
			row.put("password", SimpleEncrypt.encrypt(SimpleEncrypt.SEED, "pw"));
			row.put("issave", r[0]);
			row.put("isfavorite", r[1]);
			row.put("isconnected", r[2]);
			db.delete("ilo");
			db.insert(row);
			// Relaunched so the list reads the new row.
			list = App.launcher();
			App.choose(list, R.id.listview_all, 0, 1);
			// The username survives only when the entry is saved and is also a favourite or
			// connected. It is blanked when the entry is not saved, or is saved with neither of
			// the other flags.
			assertEquals(String.join(",", r), r[3], shadowOf((Activity) list).getNextStartedActivity().getStringExtra("username"));
		}
	}

	@Test
	public void simpleEncryptRoundTrips() throws Exception {
		// Covers the empty string, plain ASCII, and non-ASCII letters with a separator character.
		for (String s : new String[] { "", "Administrator", "pässwörd;1" }) {
			String stored = SimpleEncrypt.encrypt(SimpleEncrypt.SEED, s);
			// Encryption must change any non-empty value; an empty one may stay as it is.
			assertTrue(s.isEmpty() || !stored.equals(s));
			assertEquals(s, SimpleEncrypt.decrypt(SimpleEncrypt.SEED, stored));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void moreTabShowsTheEulaPages() {
		list.getTabHost().setCurrentTabByTag("More");
		ShadowLooper.idleMainLooper();
		assertEquals(list.getString(R.string.selectilo_about), ((TextView) list.findViewById(R.id.textview_title_select)).getText());
		assertEquals("1.0", ((TextView) list.findViewById(R.id.text_version)).getText());
		ImageView eula = list.findViewById(R.id.eula_image);
		assertEquals(View.VISIBLE, list.findViewById(R.id.eula_view).getVisibility());
		// Page 1 comes last again, to check that switching back replaces the picture.
		int[] pages = { R.id.eula_page_1, R.id.eula_page_2, R.id.eula_page_3, R.id.eula_page_1 };
		int[] colours = { 0xFFFFF8E1, 0xFFE3F2FD, 0xFFE8F5E9, 0xFFFFF8E1 };
		for (int i = 0; i < pages.length; i++) {
			((android.widget.RadioButton) list.findViewById(pages[i])).setChecked(true);
			android.graphics.Bitmap page = ((android.graphics.drawable.BitmapDrawable) eula.getDrawable()).getBitmap();
			// Every page is 1207 pixels high, and the pixel at the bottom-left corner, in row
			// 1206, tells the pages apart by colour.
			assertEquals(1207, page.getHeight());
			assertEquals(colours[i], page.getPixel(0, 1206));
		}
	}

	@Test
	public void mainActivityShowsTitleVersionAndTheAllList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		assertEquals(main.getString(R.string.selectilo_title), ((TextView) main.findViewById(R.id.textview_title_select)).getText());
		assertEquals("1.0", ((TextView) main.findViewById(R.id.text_version)).getText());
		// The all list must be the draggable list type, as it is on the list screen.
		assertTrue(main.findViewById(R.id.listview_all) instanceof DraggableListView);
		android.app.Fragment all = new com.hp.essn.iss.ilo.AlliLOFragment(), select = new com.hp.essn.iss.ilo.SelectiLOFragment();
		// commitNow attaches both fragments at once, so their views can be checked without idling
		// the looper.
		main.getFragmentManager().beginTransaction().add(android.R.id.content, all).add(android.R.id.content, select).commitNow();
		for (android.app.Fragment f : new android.app.Fragment[] { all, select })
			assertEquals(main.findViewById(android.R.id.content), f.getView().getParent());
	}

	@Test
	public void fieldsHelperDoesTheSameRowWork() {
		DatabaseiLOsFields fields = new DatabaseiLOsFields(RuntimeEnvironment.getApplication());
		for (String ip : new String[] { "c", "b", "a" }) {
			Map<DatabaseiLOsFields.FIELD, String> row = new EnumMap<>(DatabaseiLOsFields.FIELD.class);
			row.put(DatabaseiLOsFields.FIELD.IP, ip);
			// Only b is not a favourite.
			row.put(DatabaseiLOsFields.FIELD.ISFAVORITE, ip.equals("b") ? "NO" : "YES");
			fields.insert(row);
		}
		// Favourites come newest first: a, then c.
		assertEquals(List.of("a", "c"), ips(fields.selectFavorite()));
		Cursor c = fields.selectAll();
		// Moving position 0 to 2 takes a, the newest, to the end: b, c, a.
		fields.updateRecords(0, 2, c);
		c.close();
		assertEquals(List.of("b", "c", "a"), ips(fields.selectAll()));
		fields.delete("c");
		// Read through the other helper, which shows that both work on the same table.
		assertEquals(List.of("b", "a"), ips(db.selectAll()));
		// The lookup ignores letter case, so B finds b.
		Cursor found = fields.selectfromip("B");
		assertEquals(1, found.getCount());
		found.close();
		assertFailedMoveEndsItsTransaction(fields, all -> fields.updateRecords(0, all.getCount(), all));
	}

	@Test
	public void aVersionOneDatabaseTakesHostAndVersionInBothTables() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Closes the helper first so the database file can be deleted and rebuilt.
		db.close();
		app.deleteDatabase("ilos_db");
		android.database.sqlite.SQLiteDatabase v1 = app.openOrCreateDatabase("ilos_db", 0, null);
		// Builds both tables in the version 1 layout, which has no host or version column, and
		// marks the file as version 1.
		for (String table : new String[] { "all_table", "history_table" })
			v1.execSQL("create table " + table + " (_id integer primary key autoincrement, ip text, machine text, "
					+ "username text, password text, issave text, isfavorite text, isfirstcreate text, isconnected text)");
		// This existing history row must survive the upgrade.
		v1.execSQL("insert into history_table (ip) values ('old')");
		v1.setVersion(1);
		v1.close();
		// Opening the helper upgrades the file, so inserting with HOST set must succeed once the
		// history table has gained the column.
		DatabaseiLOsFields fields = new DatabaseiLOsFields(app);
		Map<DatabaseiLOsFields.FIELD, String> row = new EnumMap<>(DatabaseiLOsFields.FIELD.class);
		row.put(DatabaseiLOsFields.FIELD.IP, "new");
		row.put(DatabaseiLOsFields.FIELD.HOST, "server-1");
		// -1 is what a failed SQLite insert returns.
		assertNotEquals(-1, fields.insertHistory(row));
		assertEquals(List.of("new", "old"), ips(fields.selectHistory()));
	}
}
