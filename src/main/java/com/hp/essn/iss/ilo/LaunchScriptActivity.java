/*
 * Keeps a list of script URLs in a SQLite table and shows it through a cursor adapter; picking an
 * entry starts RunScriptActivity with that URL. The add cell and the long-press Edit choice open a
 * URL dialog whose accepted input goes to setUrl, which inserts or updates the row and then calls
 * requery to swap a fresh cursor into the adapter. Delete also goes through requery. The database
 * opened in onCreate is shared by every query and closed in onDestroy.
 */
package com.hp.essn.iss.ilo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.essn.iss.ilo.iec.spa.R;

import java.net.URI;

public class LaunchScriptActivity extends ListActivity implements
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener{

	protected TextView resultview;
	private SimpleCursorAdapter scriptData;
	protected String lasturl = "";
	protected SQLiteDatabase db;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Show the custom title
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		setContentView(R.layout.selectscript);
		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.titleselectscript);

		View v = findViewById(R.id.add_script_cell);
		v.setOnClickListener(this);
		
		// The helper creates the table on first use, so the query below always finds it.
		db = new ScriptDB(getBaseContext()).getWritableDatabase();
        
        // Create a cursor that returns all script DB entries
        Cursor c = db.query("scripts", new String[] { "_id", "file", "url" },null,null,null,null,null);
        // Tell this Activity to manage the cursor (makes life simpler when requerying)
        startManagingCursor(c);
        // Maps the file and url columns onto the two text views of each list row, in that order.
        String cols[] = { "file", "url" };
        // Set up an adapter for mapping DB columns to user interface items
        scriptData = new SimpleCursorAdapter(this, R.layout.script_item, c, cols,new int[] {R.id.script_item_file, R.id.script_item_url});
        setListAdapter(scriptData);
        // Set up on click listener for short and long clicks.
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
	}
	
	// Handle events for the app "lifetime".
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	
	}

	@Override
	protected void onPause() {
		super.onPause();

    }

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	/**
	 * Creates the scripts table with an _id key, which the cursor adapter needs, plus url and file
	 * columns.
	 */
	public class ScriptDB extends SQLiteOpenHelper {
		// Strings used when creating and manipulating the script database
		private static final String DATABASE_NAME = "scriptsdb";
		private static final String SCRIPTS_TABLE = "scripts";
		
		public static final String COLUMN_URL = "url";
		public static final String COLUMN_FILE = "file";
		/**
		 * Raising this number makes onUpgrade drop and recreate the table on the next open.
		 */
		private static final int DATABASE_VERSION = 4;
		private static final String SCRIPTS_TABLE_CREATE =
                "CREATE TABLE scripts (_id INTEGER PRIMARY KEY, url TEXT, file TEXT);";

        ScriptDB(Context c) {
            super(c, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SCRIPTS_TABLE_CREATE);
        }

		/**
		 * Upgrades keep no rows: the table is dropped and rebuilt empty.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	Log.w(getClass().getName(), "Upgrading database from version " + oldVersion + " to "
        			+ newVersion + ", which will destroy all old data");
        	db.execSQL("DROP TABLE IF EXISTS " + SCRIPTS_TABLE + ";");
        	onCreate(db);
        }
	}
	
	/**
	 * The id is the row's _id, which the cursor adapter passes as the item id; the first column of
	 * the first matching row is returned.
	 */
	public String getItemUrl(SQLiteDatabase db, long id) {
		String value = null;
		Cursor c = db.query(true, "scripts", new String[] { "url" },
						"_id=" + id, null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			value = c.getString(0);
			c.close();
		}
		return value;
	}

	public String getItemFile(SQLiteDatabase db, long id) {
		String value = null;
		Cursor c = db.query(true, "scripts", new String[] { "file" },
						"_id=" + id, null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			value = c.getString(0);
			c.close();
		}
		return value;
	}

	/**
	 * The old cursor is released from activity management before changeCursor closes it, and the
	 * new one is managed so the lifecycle handles it.
	 */
	public void requery() {
		Cursor c = db.query("scripts", new String[] { "_id", "file", "url" },
						null, null, null, null, null);
		stopManagingCursor(scriptData.getCursor());
		scriptData.changeCursor(c);
		startManagingCursor(c);
	}
	
	public void deleteUrl(long id) {
		db.delete("scripts", "_id = " + id, null);
		requery();
	}
	
	/**
	 * Inserts when id is -1, otherwise updates that row; note that the insert returns the new row
	 * id while the update returns the number of rows changed.
	 */
	public long setUrl(String url, String path, long id) {
		ContentValues vals = new ContentValues();
		vals.put(ScriptDB.COLUMN_URL, url);
		if(path!=null)
			vals.put(ScriptDB.COLUMN_FILE, path.substring(path.lastIndexOf('/') + 1));
		long newid;
		if (id == -1)
			newid = db.insert("scripts", null, vals);
		else
			newid = db.update("scripts", vals, "_id = " + id, null);
		// The list is refreshed unless the insert failed; an update that changed 0 rows still
		// refreshes.
		if (newid != -1)
			requery();
		return newid;
	}

	/**
	 * An id of -1 means a new entry; any other id edits that row's URL.
	 */
	protected void editUrl(final long id) {
		// Show a dialog box to get the new URL. 
		View url_dialog = getLayoutInflater().inflate(R.layout.urldialog, null);
		final EditText url_edit = (EditText) url_dialog.findViewById(R.id.edit_url);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (id == -1) {
			builder.setTitle(R.string.add_script);
			lasturl = "http://";
		} else { 
			builder.setTitle(R.string.edit_script);
			lasturl = getItemUrl(db, id);
		}
		url_edit.setText(lasturl);
		
		builder.setView(url_dialog); 
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.exitdialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = url_edit.getText().toString().trim();
				lasturl = url;
				
				try {
					// Input that URI cannot parse and input without a host, e.g. "example", both
					// raise IllegalArgumentException and show the same error toast without saving.
					URI uri = URI.create(url);
					if (uri.getHost() == null)
						throw new IllegalArgumentException("no host in URI");
					setUrl(url, uri.getPath(), id);
					lasturl = "";
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Toast.makeText(LaunchScriptActivity.this,
						R.string.remoteconsole_mount_error, Toast.LENGTH_SHORT).show();
				}
			}
		});

		builder.setNegativeButton(R.string.exitdialog_cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.add_script_cell:
			editUrl(-1);
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View v, int pos, long id) {
		String url = getItemUrl(db, id);
		// Copies the launching intent so its extras reach RunScriptActivity together with the
		// chosen URL.
		Intent intent = new Intent(getIntent());
		intent.putExtra("scripturl", url);
		intent.setClass(this, RunScriptActivity.class);
		startActivityForResult(intent, 0);
	}	

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View v, int pos, final long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getItemFile(db, id));
		builder.setItems(getResources().getStringArray(R.array.options_edit_delete),
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
					// The choice index follows the order of the options_edit_delete array: 0
					// edits, 1 deletes.
					switch(which) {
					case 0: // Edit
						editUrl(id);
						break;
					case 1: // Delete
						deleteUrl(id);
						break;
					}
		        	dialog.dismiss();
		    }
		});
	    builder.create().show();

		// Returning true consumes the long press, so onItemClick does not also launch the script.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This activity closes once the script activity returns, whatever its result code.
		finish();
	}
}
