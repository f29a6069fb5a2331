/*
 * Shows the output of a script run: onCreate reads the target address, credentials and script URL
 * from the launching intent, opens a cancelable progress dialog and starts a ScriptRunner with
 * them. The runner calls setScriptProgress from its worker thread and appendOutput from the UI
 * thread, so every view change is routed onto the main thread. Scrolling and dialog dismissal are
 * posted on a Handler created in onCreate on the main thread. The results text offers a Copy item
 * in both its context menu and the options menu.
 */
package com.hp.essn.iss.ilo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hp.essn.iss.ilo.iec.spa.R;

public class RunScriptActivity extends Activity {

	private TextView resultview;
	private ScrollView scrollview;
	private Handler deferredChangeHandler;
	private ProgressDialog progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.script_results);
		
		resultview = (TextView) findViewById(R.id.results_text);
		registerForContextMenu(resultview);
		scrollview = (ScrollView) findViewById(R.id.results_scroll);
		deferredChangeHandler = new Handler();

        final String ip = getIntent().getStringExtra("ip");
        final String username = getIntent().getStringExtra("username");
        final String password = getIntent().getStringExtra("password");
		final String scripturl = getIntent().getStringExtra("scripturl");
		
		// The dialog stays up until setScriptProgress reports completion or error; because it is
		// cancelable the user can close it sooner, and nothing here stops the runner when that
		// happens.
		progress = ProgressDialog.show(RunScriptActivity.this, getString(R.string.run_script), "");
		progress.setCancelable(true);
		
		ScriptRunner runner = new ScriptRunner(this);
		// The argument order must match the params indices read in ScriptRunner.doInBackground:
		// script URL, address, user name, password.
		runner.execute(scripturl, ip, username, password);
		
		super.onCreate(savedInstanceState);
	}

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
	}

	/**
	 * Shared by both menus; the item copies the whole results text rather than a selection.
	 */
	public void addCopyMenuItem(Menu menu) {
		MenuItem copyitem = menu.add(0, 0, 0, getString(android.R.string.copy));
		copyitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
			public boolean onMenuItemClick(MenuItem item) {
			  	  // copy the results text to the clipboard
			  	  ClipboardManager clipboard = (ClipboardManager)
			  	  getSystemService(Context.CLIPBOARD_SERVICE); 
			  	  clipboard.setText(resultview.getText());
				return true;
			}
		});
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		addCopyMenuItem(menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addCopyMenuItem(menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void setOutput(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				resultview.setText(text); 
			}
		});
	}
	
	public void appendOutput(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				resultview.append(text); 
			}
		});
		
		// scroll to bottom
		deferredChangeHandler.postDelayed(new Runnable() {
			public void run() {
				// Estimates how far to scroll: two lines plus one per newline found from index 1
				// on, so a newline at index 0 is not counted. For "a\nb\n" the newlines at 1 and 3
				// give 4 lines times the line height. This runs on the main thread 20 ms after the
				// append above.
				int nlines = 2;
				int start = 1;
				int newline = 0;
				while ((newline = text.indexOf("\n", start)) > 0) {
					nlines++;
					start = newline + 1;
				}
				scrollview.smoothScrollBy(0, nlines * resultview.getLineHeight());
			}
		}, 20);
	}

	public void finalOutput(String text) {
	}
	
	/**
	 * Called from the runner's worker thread with a string resource id; the text is set as the
	 * dialog message and also appended, with a newline, to the results.
	 */
	public void setScriptProgress(final int id) {
		runOnUiThread(new Runnable() {
			public void run() {
				progress.setMessage(getString(id));
				resultview.append(getString(id) + "\n"); 
				scrollview.smoothScrollBy(0, resultview.getLineHeight());
			}
		});

		// dismiss dialog when we have a result
		if (id == R.string.script_complete || id == R.string.script_error) {
			// Only a completion or an error closes the dialog, and the 1.5 s delay leaves that
			// final status on screen first.
			deferredChangeHandler.postDelayed(new Runnable() {
				public void run() {
					progress.dismiss();
				}
			}, 1500);
		}
	}

}
