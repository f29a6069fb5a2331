/*
 * Tabbed start screen that lists saved iLO entries from DatabaseiLOs in All, Favorites and History
 * tabs, plus a More tab that shows the EULA image one page at a time. Tapping a row opens a
 * three-choice dialog that logs in through ConnectingActivity, opens LaunchScriptActivity, or
 * opens WebiLOLoginActivity; the row's data comes from getiLOInformation, which reads whichever
 * cursor matches m_currentTab. m_currentTab is set by the tab-change listener and is read by the
 * row lookups, the delete and drag-drop handlers, and the button setup, so every position is taken
 * against the visible tab's cursor. Results from ConfigureiLOActivity and ConnectingActivity come
 * back through onActivityResult, which requeries the cursors and can show error dialogs keyed by
 * an integer code.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.essn.iss.ilo.LaunchScriptActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SelectiLOActivity extends TabActivity {
	// Activities for opening with "startActivityForResult".
	private static final int CONFIGURE_ILO_REQUEST = 1;
	private static final int CONNECT_ILO_REQUEST = 2;

	private TabHost m_tabhost;
	/**
	 * Holds the tag of the visible tab: "All", "Favorites", "History" or "More", the same strings
	 * passed to newTabSpec in setTabs.
	 */
	private String m_currentTab = "All";

	/**
	 * Opened from m_db in setListViewWidget; refreshed in place with requery after database
	 * changes and closed only in onDestroy.
	 */
	private Cursor m_cursorAll;
	private Cursor m_cursorFavorites;
	private Cursor m_cursorHistory;
	private DatabaseiLOs m_db;

	private DraggableListView m_listViewAll;
	private DraggableListView m_listViewFavorites;
	private ListView m_listViewHistory;

	private TextView m_textViewTitle;

	private Button m_buttonClear;
	private TextView m_buttonAdd;
	/**
	 * Row index saved by connectiLODialog so that the dialog's click listener, which runs later,
	 * can find the tapped row.
	 */
	private int m_position = 0;

	private View m_eulaView;
	/**
	 * Bitmap currently shown on the EULA page; it is recycled when another page replaces it or
	 * when the tab changes.
	 */
	private Bitmap m_eulaBmp;

    /**
     * Result code that ConnectingActivity and ConfigureiLOActivity can return; it is 1, so it does
     * not clash with RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    static final int RESULT_ERROR = 1;
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		new DebugLog(this); // Start DebugLog
		

		// Must come before setTabs, because getTabHost installs the content view and a window
		// feature cannot be requested after that.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setTabs(); // Note : m_currentTab setting
		
		// Applies the custom title layout; the title TextView only exists after this call, so the
		// lookup below must follow it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titleselectilo);
		m_textViewTitle = (TextView) findViewById(R.id.textview_title_select);
		m_textViewTitle.setText(R.string.selectilo_title);

		try {
			// Shows the installed package's versionName; a NameNotFoundException is only logged
			// and leaves the text unchanged.
			TextView text_version = (TextView) findViewById(R.id.text_version);
			text_version.setText(this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.wtf(this.getClass().getName(), e);
		}

		setListViewWidget();
		setButtonWidget();
	    Intent intent = getIntent();	    
		// When this activity is started with an error code, for example 13, licenseDialog shows
		// the matching dialog at once; code 0 or a missing extra shows nothing.
		int result = intent.getIntExtra("ErrorResult", 0);
		String errorInfo = intent.getStringExtra("ErrorString");
		DebugLog.LogD("DEBUG","Error State machine result: " + result);
		if (result != 0) {
			licenseDialog(result, errorInfo);
		}
	}

	
	/**
	 * Maps an error code to a dialog: 10 to 20 (except 13), 23 and 24 show a fixed string
	 * resource; 13 shows a custom layout; 22 shows the caller's text; 0, 21 and any other value
	 * show nothing.
	 */
	private void licenseDialog(int error, String errorInfo){
		String message = "";
		switch(error){		
		case 0:				
			break;
		case 10:
			message = getString(R.string.errordialog_message10);
			errorDialog(message);
				break;
		case 11:	
			message = getString(R.string.errordialog_message11);
			errorDialog(message);
			break;
		case 12:	
			message = getString(R.string.errordialog_message12);
			errorDialog(message);
			break;
		case 13:
			// Code 13 uses an inflated layout as the whole dialog body rather than a plain message
			// string.
			LayoutInflater factory = LayoutInflater.from(SelectiLOActivity.this);			
			final View view = factory.inflate(R.layout.licensedialog, null);
			AlertDialog.Builder licenseDialogBuilder= new AlertDialog.Builder(SelectiLOActivity.this);
			licenseDialogBuilder.setTitle(R.string.errordialog_title);
			licenseDialogBuilder.setView(view);			
			licenseDialogBuilder.setNegativeButton(R.string.errordialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					
				}			
			});
			licenseDialogBuilder.create().show();		
			
			break;
		case 14:			
			message = getString(R.string.errordialog_message14);
			errorDialog(message);
			break;
		case 15:
			message = getString(R.string.errordialog_message15);
			errorDialog(message);
			break;
		case 16:
			message = getString(R.string.errordialog_message16);
			errorDialog(message);
			break;
		case 17:
			message = getString(R.string.errordialog_message17);
			errorDialog(message);
			break;
		case 18:
			message = getString(R.string.errordialog_message18);
			errorDialog(message);
			break;
		case 19:
			message = getString(R.string.errordialog_message19);
			errorDialog(message);
			break;
		case 20:
			message = getString(R.string.errordialog_message20);
			errorDialog(message);
			break;
		case 22:
			// For code 22 the message is the passed text; if that text is null the dialog still
			// appears, with an empty message.
			if (errorInfo != null){
				message = errorInfo;
			}
			 errorDialog(message);
			break;  
		case 23:
			message = getString(R.string.errordialog_message23);
			errorDialog(message);
			break;
		case 24:
			message = getString(R.string.errordialog_message24);
			errorDialog(message);
			break;
		default:
			break;
		
		}
	}
	
	/**
	 * Shows a titled alert with a single dismiss button whose listener does nothing, so closing it
	 * only hides the dialog.
	 */
	private void errorDialog(String message){
		AlertDialog.Builder builderError= new AlertDialog.Builder(this);
		builderError.setTitle(R.string.errordialog_title);
		builderError.setMessage(message);	
		builderError.setNegativeButton(R.string.errordialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				
			}			
		});
		builderError.create().show();
		
		
	}
	private void setTabs() {
		m_tabhost = getTabHost();

		// Inflates the tab contents directly into the TabHost's content frame; the tab_all,
		// tab_favorites, tab_history and tab_more ids used by setContent come from this layout.
		LayoutInflater.from(this).inflate(R.layout.selectilo,
				m_tabhost.getTabContentView(), true);
		// The tags given here are the strings that m_currentTab is compared against throughout the
		// class.
		m_tabhost.addTab(m_tabhost
				.newTabSpec("All")
				.setIndicator(getString(R.string.selectilo_all_list),getResources().getDrawable(R.drawable.all))
				.
				setContent(R.id.tab_all));
		m_tabhost.addTab(m_tabhost
				.newTabSpec("Favorites")
				.setIndicator(getString(R.string.selectilo_favorites_list),getResources().getDrawable(R.drawable.favorites) )
				.setContent(R.id.tab_favorites));
		m_tabhost.addTab(m_tabhost
				.newTabSpec("History")
				.setIndicator(getString(R.string.selectilo_history_list), getResources().getDrawable(R.drawable.history))
				.setContent(R.id.tab_history));

		m_tabhost.addTab(m_tabhost
		.newTabSpec("More")
		.setIndicator(getString(R.string.selectilo_about), getResources().getDrawable(R.drawable.more))
		.setContent(R.id.tab_more)); 
        m_eulaView = findViewById(R.id.eula_view);
        setupEulaPageButtons();

		// Attached after the four tabs are added, so adding them does not fire it; it first runs
		// on a later tab change, after setButtonWidget has assigned the buttons it touches.
		m_tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				m_currentTab = tabId;

				// Frees the EULA bitmap on any tab change, so leaving More releases the decoded
				// page and entering More decodes page 1 again.
				if (m_eulaBmp != null) {
					m_eulaBmp.recycle();
					m_eulaBmp = null;
				}

				// Initialize
				m_buttonClear.setVisibility(View.GONE);
				m_buttonAdd.setVisibility(View.GONE);
				m_eulaView.setVisibility(View.GONE);
				
				// More shows only the EULA, History shows only the Clear button, and All or
				// Favorites show only the Add button.
				if (tabId.equals("More")) {
					m_textViewTitle.setText(R.string.selectilo_about);
				    m_eulaView.setVisibility(View.VISIBLE);
                    showEulaPage(1);
				} else if (tabId.equals("History")) {
					m_textViewTitle.setText(R.string.selectilo_title);
					m_buttonClear.setVisibility(View.VISIBLE);
				} else {
					m_textViewTitle.setText(R.string.selectilo_title);
					m_buttonAdd.setVisibility(View.VISIBLE);
				}
			}
		});
	}

    /**
     * Each of the three radio buttons decodes its own EULA page; any other checked id is ignored.
     */
    private void setupEulaPageButtons() {
        RadioGroup pager = (RadioGroup) findViewById(R.id.eula_pager);
        pager.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.eula_page_1:
                	showEulaPage(1);
                    break;
                case R.id.eula_page_2:
                	showEulaPage(2);
                    break;
                case R.id.eula_page_3:
                	showEulaPage(3);
                    break;
                }
            }
        });
    }

    /**
     * Re-opens the eula.png asset and decodes only the strip for the requested page, so the full
     * image is never held in memory.
     */
    private void showEulaPage(int pageNumber) {
        ImageView eula = (ImageView) m_eulaView.findViewById(R.id.eula_image);
        try {
            InputStream asset = getAssets().open("eula.png");
            BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(asset, false);
            Bitmap shown = m_eulaBmp;
            // Each page is a 929-wide, 1207-high strip; for page 2 the rectangle is top 1207,
            // bottom 2414.
            m_eulaBmp = brd.decodeRegion(new Rect(0, (pageNumber - 1) * 1207, 929, (pageNumber) * 1207), null);
            eula.setImageBitmap(m_eulaBmp);
            // The new bitmap is set on the ImageView before the old one is recycled, so the view
            // never draws a recycled bitmap.
            if (shown != null)
                shown.recycle();
            brd.recycle();
            asset.close();
        } catch (IOException iox) {
        	Log.wtf(getLocalClassName(), "Loading EULA", iox);
        }
    }

	private void setListViewWidget() {
		m_listViewAll = (DraggableListView) findViewById(R.id.listview_all);
		m_listViewFavorites = (DraggableListView) findViewById(R.id.listview_favorites);
		m_listViewHistory = (ListView) findViewById(R.id.listview_history);

		// The three cursors stay open for the activity's lifetime and back their list adapters
		// until onDestroy closes them.
		m_db = new DatabaseiLOs(this);
		m_cursorAll = m_db.selectAll();
		SimpleCursorAdapter allAdapter = new SimpleCursorAdapter(this,
				R.layout.listitem, m_cursorAll, new String[] { "ip", "machine", "HOST" },
				new int[] { R.id.textview_itemip, R.id.textview_iteminfo, R.id.textview_itemhost});
		
		
		m_listViewAll.setAdapter(allAdapter);

		
		// Both draggable lists share one drop handler, which picks the cursor to reorder from
		// m_currentTab.
		m_listViewAll.setDropListener(onDrop);
		
		m_cursorFavorites = m_db.selectFavorite();
		IconicAdapter favoritesAdapter = new IconicAdapter(this,
				R.layout.listitem, m_cursorFavorites, new String[] { "ip", "machine", "HOST" },
				new int[] { R.id.textview_itemip, R.id.textview_iteminfo, R.id.textview_itemhost});
		m_listViewFavorites.setAdapter(favoritesAdapter);
		
		m_listViewFavorites.setDropListener(onDrop);
		
		m_cursorHistory = m_db.selectHistory();
		// History rows bind only ip and machine to their own item layout; no context menu or drop
		// listener is registered for this list.
		SimpleCursorAdapter historyAdapter = new SimpleCursorAdapter(this,
				R.layout.historylistitem, m_cursorHistory, 
				new String[] { "ip", "machine" }, 
				new int[] { R.id.history_itemip, R.id.history_iteminfo });
		m_listViewHistory.setAdapter(historyAdapter);

		// set Contextmenu
		m_listViewAll.setOnCreateContextMenuListener(mMenuListener);
		m_listViewFavorites.setOnCreateContextMenuListener(mMenuListener);

		// set OnItemClickListener
		m_listViewAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position is relative to the tapped list, which is the visible tab, so
				// getiLOInformation reads the cursor matching m_currentTab.
				connectiLODialog(position);
			}
		});

		m_listViewFavorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				connectiLODialog(position);
			}
		});

		m_listViewHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				connectiLODialog(position);
			}
		});
	}

	/**
	 * SimpleCursorAdapter that also keeps its from and to arrays; getList picks a cursor by tab,
	 * returning m_cursorAll for every tab except Favorites.
	 */
	class IconicAdapter extends SimpleCursorAdapter {
		final String[] from;
		final int[] to;

		IconicAdapter(Context context, int resource, Cursor c, String[] from,
				int[] to) {
			super(context, resource, c, from, to);
			this.from = from;
			this.to = to;
		}

		public Cursor getList() {
			return m_currentTab.equals("All") ? m_cursorAll : (m_currentTab.equals("Favorites") ? m_cursorFavorites : m_cursorAll);
		}
	}

	/**
	 * Must run after setTabs and setListViewWidget, because the tab listener uses these buttons
	 * and the selection reset below uses the list views.
	 */
	private void setButtonWidget() {
		m_buttonAdd = (TextView) findViewById(R.id.button_add);
		m_buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(SelectiLOActivity.this, ConfigureiLOActivity.class);
				
				startActivityForResult(intent, CONFIGURE_ILO_REQUEST);
			}
		});

		m_buttonClear = (Button) findViewById(R.id.button_selectilo_clear);
		m_buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SelectiLOActivity.this);
				builder.setMessage(R.string.selectilo_dialog_clear_message);
				
				builder.setPositiveButton(R.string.selectilo_dialog_clear_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						// Deletes every history record, then requeries the shared history cursor
						// so the list redraws empty.
						m_db.deleteAllRecordsHistory();
						m_cursorHistory.requery();
						m_listViewHistory.invalidateViews();
					}
				});
				
				builder.setNegativeButton(R.string.selectilo_dialog_clear_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

				builder.create().show();
			}
		});

		// Set Button Visibility
		if(m_currentTab.equals("More")){
			m_textViewTitle.setText(R.string.selectilo_about);
			m_buttonClear.setVisibility(View.GONE);
			m_buttonAdd.setVisibility(View.GONE);
		}
		else if (m_currentTab.equals("History")) {			
			m_textViewTitle.setText(R.string.selectilo_title);
			m_buttonClear.setVisibility(View.VISIBLE);
			m_buttonAdd.setVisibility(View.GONE);
		} else {
			m_textViewTitle.setText(R.string.selectilo_title);
			m_buttonClear.setVisibility(View.GONE);
			m_buttonAdd.setVisibility(View.VISIBLE);			
			
			// At creation m_currentTab is normally still "All", so this branch shows Add and
			// scrolls the All list to its first row.
			if(m_currentTab.equals("All"))
				m_listViewAll.setSelection(0);
			else if(m_currentTab.equals("Favorites"))
				m_listViewFavorites.setSelection(0);
			
		}
	}

	/**
	 * Each choice gets the row data afresh through getiLOInformation when the user picks it, not
	 * when the dialog opens.
	 */
	private void connectiLODialog(int position) {
		m_position = position;	
		String[] choices = {
				getString(R.string.selectilo_dialog_choice0),
				getString(R.string.selectilo_dialog_choice1),
				getString(R.string.selectilo_dialog_choice_web_interface) };
		AlertDialog.Builder builder = new AlertDialog.Builder(SelectiLOActivity.this);
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // Login with default
					// Passing false makes loginCredential connect rather than open the edit
					// screen.
					loginCredential(m_position, false);

					break;
				case 1: // Launch script
					// Decrypted credentials from getiLOInformation go straight into the intent
					// extras.
					Intent intent = new Intent(SelectiLOActivity.this, LaunchScriptActivity.class);
					Map<String, String> info = getiLOInformation(m_position);
					intent.putExtra("ip", info.get("ip"));
					intent.putExtra("username", info.get("username"));
					intent.putExtra("password", info.get("password"));
					
					// add Item to History Tab
					DatabaseiLOs db = new DatabaseiLOs(SelectiLOActivity.this);
					// Removing any history row with the same ip before inserting keeps a single
					// history entry per address.
					db.deleteHistory(info.get("ip"));
					db.insertHistory(info);
					Cursor historyCursor = db.selectHistory();
					// Caps history at 100 rows: with 101 rows the row at the cursor's last
					// position, read by its column-0 id, is deleted.
					if(historyCursor.getCount() > 100){
						historyCursor.moveToLast();
						int id = historyCursor.getInt(0);						
						db.deleteHistory(id);						
					}
					historyCursor.close();
					db.close();

					// The insert went through a separate DatabaseiLOs instance, so the activity's
					// own history cursor must be requeried to show it.
					m_cursorHistory.requery();
					m_listViewHistory.invalidateViews();
					
					startActivity(intent);
					break;
				case 2: // Web Interface
					Map<String, String> webiLOInformation = getiLOInformation(m_position);
															
					// Called before building the intent for WebiLOLoginActivity, which is started
					// only at the end of this case.
					WebiLOLoginActivity.InitWebUI(SelectiLOActivity.this);														

					Intent webiLOintent = new Intent(SelectiLOActivity.this, WebiLOLoginActivity.class);
					webiLOintent.putExtra("ip", webiLOInformation.get("ip"));
					webiLOintent.putExtra("username", webiLOInformation.get("username"));
					webiLOintent.putExtra("password", webiLOInformation.get("password"));
										
					Toast.makeText(SelectiLOActivity.this, 
							R.string.selectilo_dialog_choice_web_interface,
							Toast.LENGTH_LONG).show();
																			
					startActivity(webiLOintent);
					break;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Builds a map of every DatabaseiLOs.FIELDS column for one row of the current tab's cursor,
	 * with credentials decrypted and the tab tag added under "currentTab".
	 */
	private Map<String, String> getiLOInformation(int position) {
		Map<String, String> retv = new HashMap<String, String>();
		// Starts at the All cursor, so the More tab, which matches no branch below, also reads
		// from All.
		Cursor c = m_cursorAll;

		if(m_currentTab.equals("All")) {
			c = m_cursorAll;
		} else if(m_currentTab.equals("History")) {
			c = m_cursorHistory;
		} else if(m_currentTab.equals("Favorites")){
			c = m_cursorFavorites;
		}
		
		if(c != null) {
			// Assumes position is within the cursor; the value comes from a list click, so it
			// indexes the list backed by this cursor.
			c.moveToPosition(position);
			for(String f : DatabaseiLOs.FIELDS)
				retv.put(f, c.getString(c.getColumnIndex(f)));
		}

		// if data not save, username and pass clear
		if("NO".equals(retv.get("issave")) || ("NO".equals(retv.get("isfavorite")) && "NO".equals(retv.get("isconnected")))) {
			// Credentials are blanked when issave is NO, or when both isfavorite and isconnected
			// are NO, for example a non-favorite row that never connected.
			retv.put("username", "");
			retv.put("password", "");			
		}
		
		// If decryption throws, the trace is printed and the fields keep whatever value they had
		// at that point, which may be only the username decrypted.
		try {
			retv.put("username", SimpleEncrypt.decrypt(SimpleEncrypt.SEED, retv.get("username")));
			retv.put("password", SimpleEncrypt.decrypt(SimpleEncrypt.SEED, retv.get("password")));
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		// log without the password
		Map<String, String> logInfo = new HashMap<String, String>(retv);
		logInfo.remove("password");
		DebugLog.LogD("DEBUG",logInfo.toString());
		// Added after logging, so the log line omits currentTab as well as the password.
		retv.put("currentTab", m_currentTab);
		return retv;
	}

	/**
	 * With isEdit true the row opens in ConfigureiLOActivity; otherwise the row is saved back and
	 * ConnectingActivity is started, both awaiting a result.
	 */
	private void loginCredential(int position, boolean isEdit ){
		Map<String, String> info = getiLOInformation(position);

		// The extras are copied while info still holds decrypted credentials; the later
		// re-encryption changes only the map written to the database.
		Intent intent = new Intent();					
		for(String k : DatabaseiLOs.FIELDS)
			intent.putExtra(k, info.get(k));

		if(isEdit){
			intent.setClass(SelectiLOActivity.this, ConfigureiLOActivity.class);
			intent.putExtra("isEdit", isEdit);
			startActivityForResult(intent, CONFIGURE_ILO_REQUEST);
		} else { // Case Login with default
			// Save record to database with encrypted credentials
			if (!m_currentTab.equals("History")) {
				// History rows are not written back; for All and Favorites the credentials are
				// re-encrypted and isfirstcreate is set to NO before the update.
				try {
					info.put("username", SimpleEncrypt.encrypt(SimpleEncrypt.SEED, info.get("username")));
					info.put("password", SimpleEncrypt.encrypt(SimpleEncrypt.SEED, info.get("password")));
				} catch (Exception e) {
					e.printStackTrace();
				}				
				info.put("isfirstcreate", "NO");
				// The row is written back through m_db.update with "ip" as its first argument.
				m_db.update("ip", info);
			}
			intent.setClass(SelectiLOActivity.this, ConnectingActivity.class);
			// ConnectingActivity receives the tab tag so it knows which list the entry came from.
			intent.putExtra("currentTab", m_currentTab);
			startActivityForResult(intent, CONNECT_ILO_REQUEST);
		}
	}

	/**
	 * Configure results refresh All and Favorites only on RESULT_OK; connect results refresh all
	 * three lists whatever the result, then show a dialog for any nonzero error code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case CONFIGURE_ILO_REQUEST:
			switch (resultCode) {
			// RESULT_CANCELED makes no change, because nothing was saved.
			case RESULT_CANCELED : 
				break;
			case RESULT_OK:
				m_cursorAll.requery();
				m_listViewAll.invalidateViews();
				
				m_cursorFavorites.requery();					
				m_listViewFavorites.invalidateViews();
				
				break;
			case SelectiLOActivity.RESULT_ERROR : 
				
				// An error result without an ErrorString extra is silently ignored.
				if(intent.hasExtra("ErrorString")){
					String errorstr = intent.getStringExtra("ErrorString");
					Toast et = Toast.makeText(getApplicationContext(),errorstr, Toast.LENGTH_LONG);
					et.show();
				}
				break;
			}
			break;
		case CONNECT_ILO_REQUEST:
			m_cursorAll.requery();
			m_listViewAll.invalidateViews();
			m_cursorFavorites.requery();
			m_listViewFavorites.invalidateViews();
			m_cursorHistory.requery();
			m_listViewHistory.invalidateViews();
			// The error code and text are handled by the same licenseDialog that onCreate uses for
			// launch-time errors.
			if (resultCode == RESULT_ERROR){
				 int result = intent.getIntExtra("ErrorResult", 0);
				 String errorInfo = intent.getStringExtra("ErrorString");
				 DebugLog.LogD("DEBUG","Error State machine result: " + result);
				 if (result != 0) {
					 licenseDialog(result, errorInfo);
				 }
			 }
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Item ids 1 and 2 here are the ones onContextItemSelected switches on; this listener is
	 * registered only on the All and Favorites lists.
	 */
	private View.OnCreateContextMenuListener mMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(0, 1, 0, R.string.selectilo_menu_edit);
			menu.add(0, 2, 0, R.string.selectilo_menu_delete);
		}
	};

	/**
	 * Works on the long-pressed row's position; Edit goes through loginCredential, and Delete
	 * removes the row by the id in its cursor's column 0.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int id;

		switch (item.getItemId()) {
		case 1: // Edit
			loginCredential(info.position, true);
			break;
		case 2: // delete
			// Only All and Favorites delete, since the menu is registered only on those lists;
			// both lists are refreshed because a row can appear in both.
			if(m_currentTab.equals("All")) {
				m_cursorAll.moveToPosition(info.position);
				id = m_cursorAll.getInt(0);
				m_db.delete(id);
			}
			if(m_currentTab.equals("Favorites")) {
				m_cursorFavorites.moveToPosition(info.position);
				id = m_cursorFavorites.getInt(0);
				m_db.delete(id);
			}
			m_cursorAll.requery();
			m_listViewAll.invalidateViews();
			
			m_cursorFavorites.requery();
			m_listViewFavorites.invalidateViews();
			break;
		}

		// Returns the superclass result after handling, so any other item ids fall through to
		// default processing.
		return super.onContextItemSelected(item);
	}

	//////////////////////////////////////////////////////////////////////////
	//// Screen Manager Start
	//////////////////////////////////////////////////////////////////////////
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Requeries the All and Favorites cursors and rebuilds their adapters so both lists are
		// rebound to the refreshed data.
		super.onConfigurationChanged(newConfig);

		DebugLog.LogD("DEBUG","onConfigurationChanged");

		// View Refresh
		m_cursorAll.requery();
		// The rebuilt adapters bind ip, machine and host. The All list now also uses IconicAdapter.
		IconicAdapter allAdapter = new IconicAdapter(this, R.layout.listitem,
				m_cursorAll, new String[] { "ip", "machine", "HOST" }, 
				new int[] { R.id.textview_itemip, R.id.textview_iteminfo, R.id.textview_itemhost });

		// The History list keeps its existing adapter and is not requeried here.
		m_listViewAll.setAdapter(allAdapter);
		
		m_cursorFavorites.requery();
		IconicAdapter favoritesAdapter = new IconicAdapter(this, R.layout.listitem,
				m_cursorFavorites, new String[] { "ip", "machine", "HOST" }, 
				new int[] { R.id.textview_itemip, R.id.textview_iteminfo, R.id.textview_itemhost });
		m_listViewFavorites.setAdapter(favoritesAdapter);
	}

	/**
	 * A first Back press, not a key repeat, updates stored records, closes the web UI if it is
	 * still open, and ends the whole process.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
			// Done before finish and System.exit, because nothing in this activity runs after the
			// exit call.
			m_db.updateCreateField();
			if(!WebiLOLoginActivity.CheckWebUICloseState(this)){			
				WebiLOLoginActivity.m_Close_WebUI = true;
				WebiLOLoginActivity.KillWebUI(this);				
			}
			finish();
			// Terminates the process, so the return below is reached only for keys other than a
			// first Back press.
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursors were obtained from m_db, so they and it are closed only when the activity goes
		// away.
		m_cursorAll.close();
		m_cursorFavorites.close();
		m_cursorHistory.close();
		m_db.close();
	}

	/**
	 * Reorders rows of the current tab's list after a drag; a drop while any other tab is shown is
	 * logged and ignored.
	 */
	private DraggableListView.DropListener onDrop=new DraggableListView.DropListener() {
        @Override
        public void drop(int from, int to) {
			System.out.println("onDrop Tab " +m_currentTab);
			
			Cursor mycursor;
			
			if(m_currentTab.equals("All")) {
				mycursor = m_cursorAll;
			} else if (m_currentTab.equals("Favorites")) {
				mycursor = m_cursorFavorites;
			} else {
				Log.e("onDrop Error", "No Registered Tab");
				return;
			}
			// The from and to indexes and the tab's cursor go together to updateRecords, so the
			// indexes must refer to that same cursor.
			m_db.updateRecords(from, to, mycursor);
						
			// Both lists are requeried because a reorder can change rows shown in either tab.
			m_cursorAll.requery();
			m_listViewAll.invalidateViews();
			
			m_cursorFavorites.requery();
			m_listViewFavorites.invalidateViews();			
        }
    };
}
