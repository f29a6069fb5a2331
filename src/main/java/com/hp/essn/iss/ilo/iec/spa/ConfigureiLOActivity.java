/*
 * Lets the user add or edit one iLO entry, made of an address, optional credentials and a favorite
 * flag, and stores it in DatabaseiLOs before finishing with a result for the calling activity.
 * onCreate copies the entry's fields from the launching Intent's extras; a non-empty "ip" extra
 * switches to edit mode and prefills the form. The Done button checks field lengths and then calls
 * saveConfiguration. saveConfiguration encrypts kept credentials with SimpleEncrypt and then
 * updates, overwrites or inserts a row, asking first when another row already uses the address.
 * The Scan button starts an external QR scanner, falls back to a built-in one, and
 * onActivityResult fills the form from the scan.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Map;

public class ConfigureiLOActivity extends Activity {

    private EditText m_editAddress;
    private EditText m_editUsername;
    private EditText m_editPassword;
    private ToggleButton m_buttonCredential;
    private ToggleButton m_buttonFavorite;
    private Button m_buttonCancel;
    private Button m_buttonDone;
    private Button m_buttonScan;
    /**
     * One listener serves the Cancel, Done and Scan buttons and tells them apart by view id.
     */
    BtnListener m_buttonListener = new BtnListener();
    private DatabaseiLOs m_db;
    /**
     * Holds one launching-Intent extra per DatabaseiLOs.FIELDS name; a missing extra is stored as
     * null.
     */
    private Map<String, String> m_contents = new HashMap<String, String>();
    /**
     * The address the edited entry had when opened; it is the key for m_db.update and the baseline
     * for change detection. In add mode it is replaced by the address read from a matching row.
     */
    private String m_address = "";
    private String m_username = "";
    private String m_password = "";
    private boolean m_isEdit = false;

    private String[] m_params = {"", "", ""};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // custom title bar
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.configureilo);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titleconfigilo);

        m_editAddress = (EditText) findViewById(R.id.edit_address);
        m_editUsername = (EditText) findViewById(R.id.edit_username);
        m_editPassword = (EditText) findViewById(R.id.edit_password);

        m_buttonCredential = (ToggleButton) findViewById(R.id.toggle_credential);
        m_buttonFavorite = (ToggleButton) findViewById(R.id.toggle_favorite);
        m_buttonCredential.setTextOff(getString(R.string.configureilo_notsave));
        m_buttonCredential.setTextOn(getString(R.string.configureilo_save));
        // Both toggles start checked, so a new entry keeps its credentials and is a favorite
        // unless the user turns them off.
        m_buttonCredential.setChecked(true);

        m_buttonFavorite.setTextOff(getString(R.string.configureilo_notsave_favorite));
        m_buttonFavorite.setTextOn(getString(R.string.configureilo_save_favorite));
        m_buttonFavorite.setChecked(true);

        m_buttonCancel = (Button) findViewById(R.id.button_config_cancel);
        m_buttonCancel.setOnClickListener(m_buttonListener);

        m_buttonDone = (Button) findViewById(R.id.button_config_done);
        m_buttonDone.setOnClickListener(m_buttonListener);

        m_buttonScan = (Button) findViewById(R.id.button_scan);
        m_buttonScan.setOnClickListener(m_buttonListener);

        for (String f : DatabaseiLOs.FIELDS) {
            m_contents.put(f, this.getIntent().getStringExtra(f));
        }
        // Edit mode holds only when the intent carried a non-empty "ip"; a null or empty address
        // means a new entry.
        m_isEdit = true;

        m_address = this.m_contents.get("ip");
        if (null == m_address || m_address.equals(""))
            m_isEdit = false;

        m_username = m_contents.get("username");
        m_password = m_contents.get("password");

        if (m_isEdit) {
            this.m_editAddress.setText(m_address);
            // When credentials were not saved, the baselines are cleared so that saveConfiguration
            // compares the still-empty fields against empty strings.
            if ("NO".equals(m_contents.get("issave"))) {
                m_buttonCredential.setChecked(false);
                m_username = "";
                m_password = "";
            } else {
                this.m_editUsername.setText(m_username);
                this.m_editPassword.setText(m_password);
            }
            if ("NO".equals(m_contents.get("isfavorite"))) {
                m_buttonFavorite.setChecked(false);
            }
        }

        // The database stays open for the activity's lifetime and is closed in onDestroy.
        m_db = new DatabaseiLOs(this);
    }

    /**
     * Builds the row from the form and picks update, overwrite or insert. Only the username is
     * trimmed, both here and in the change check, so a trailing space in the password counts as a
     * change.
     */
    private void saveConfiguration() {
        Map<String, String> contents = new HashMap<>();
        contents.put("issave", m_buttonCredential.isChecked() ? "YES" : "NO");
        contents.put("isfavorite", m_buttonFavorite.isChecked() ? "YES" : "NO");
        String c_address = m_editAddress.getText().toString();
        contents.put("ip", c_address);
        String c_username = m_editUsername.getText().toString().trim();
        String c_password = m_editPassword.getText().toString();
        // If encryption throws, the stack trace is printed and "username" and "password" are left
        // out of the row map.
        if (this.m_buttonCredential.isChecked()) {
            try {
                c_username = SimpleEncrypt.encrypt(SimpleEncrypt.SEED, c_username);
                c_password = SimpleEncrypt.encrypt(SimpleEncrypt.SEED, c_password);
                contents.put("username", c_username);
                contents.put("password", c_password);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            contents.put("username", "");
            contents.put("password", "");
        }
        // A saved entry starts out as first-created and not connected; ConnectingActivity writes
        // the opposite flags after a login.
        contents.put("isfirstcreate", "YES");
        contents.put("isconnected", "NO");

        if (m_isEdit) {
            // address and credentials unchanged
            boolean isNotChange = c_address.equalsIgnoreCase(m_address) &&
                    m_editUsername.getText().toString().trim().equals(m_username) &&
                    m_editPassword.getText().toString().equals(m_password);
            if (isNotChange) {
                m_db.update(m_address, contents);
                this.returnPreActivity(true);
            } else {
                // Only the number of rows already stored under the new address is needed, so the
                // cursor is closed right away.
                Cursor allcsr = m_db.selectfromip(c_address);

                DebugLog.LogD("DEBUG", "all cursor count: " + allcsr.getCount());
                int found = allcsr.getCount();
                allcsr.close();
                // the entry itself is no other entry to overwrite
                if (found > 0 && !c_address.equalsIgnoreCase(m_address)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfigureiLOActivity.this);
                    builder.setMessage(R.string.configureilo_dialog_message_all);
                    builder.setPositiveButton(R.string.configureilo_dialog_overwrite, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!c_address.equals(m_address))
                                m_db.delete(c_address);
                            m_db.update(m_address, contents);
                            returnPreActivity(true);
                        }
                    });
                    // Cancel only dismisses the dialog; the activity stays open with the form as
                    // typed.
                    builder.setNegativeButton(R.string.configureilo_dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                } else {
                    // Reached when no row uses the new address or only the address's letter case
                    // changed; the row keyed by the old address is updated in place.
                    m_db.update(m_address, contents);
                    returnPreActivity(true);
                }
            }
        } else {
            // In add mode an existing row with the same address is overwritten only after
            // confirmation; otherwise a new row is inserted.
            Cursor allcsr = m_db.selectfromip(c_address);
            DebugLog.LogD("DEBUG", "all cursor count: " + allcsr.getCount());
            if (allcsr.getCount() > 0) {
                allcsr.moveToPosition(0);
                // Column 1 of the first matching row becomes m_address, which is the key the
                // confirmed overwrite updates.
                m_address = allcsr.getString(1);
                allcsr.close();
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigureiLOActivity.this);
                builder.setMessage(R.string.configureilo_dialog_message_all);
                builder.setPositiveButton(R.string.configureilo_dialog_overwrite, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        m_db.update(m_address, contents);
                        returnPreActivity(true);
                    }
                });
                builder.setNegativeButton(R.string.configureilo_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            } else {
                allcsr.close();
                m_db.insert(contents);
                returnPreActivity(true);
            }
        }
    }

    /**
     * Returns an empty result intent. RESULT_OK tells the caller that data changed, and
     * RESULT_CANCELED tells it that nothing changed.
     */
    private void returnPreActivity(boolean withChanges) {
        Intent intent = new Intent();

        setResult(withChanges ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(this.getClass().getName(), "onActivityResult");
        // Request code 0 is used for both the external and the built-in scanner launches.
        if (requestCode == 0) {
            Log.i(this.getClass().getName(), "resultCode:" + resultCode);
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                // Handle successful scan
                Log.i(this.getClass().getName(), "Contents received");
                Log.i(this.getClass().getName(), "Format:" + format);

                // expected format: address;username;password
                String[] params = contents.split(";");
                if (params.length == 3) {
                    m_editAddress.setText(params[0]);
                    m_editUsername.setText(params[1]);
                    m_editPassword.setText(params[2]);
                } else {
                    Toast.makeText(this, R.string.error_bad_barcode_format, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class BtnListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_config_cancel) {
                returnPreActivity(false);
            } else if (v.getId() == R.id.button_config_done) {
                // Checks run in order: empty address, then address over 255 characters, then
                // username or password over 40. The first failure shows a toast and saves nothing.
                // The lengths count untrimmed characters.
                if (m_editAddress.getText().toString().equals("")) {
                    Toast.makeText(ConfigureiLOActivity.this, R.string.configureilo_warning_info1, Toast.LENGTH_LONG).show();
                } else if (m_editAddress.getText().length() > 255) {
                    Toast.makeText(ConfigureiLOActivity.this, R.string.configureilo_warning_info2, Toast.LENGTH_LONG).show();
                } else if (m_editUsername.getText().length() > 40) {
                    Toast.makeText(ConfigureiLOActivity.this, R.string.configureilo_warning_info3, Toast.LENGTH_LONG).show();
                } else if (m_editPassword.getText().length() > 40) {
                    Toast.makeText(ConfigureiLOActivity.this, R.string.configureilo_warning_info4, Toast.LENGTH_LONG).show();
                } else {
                    saveConfiguration();
                }
            } else if (v.getId() == R.id.button_scan) {
                // setPackage limits the scan intent to that scanner app, so if it isn't installed
                // ActivityNotFoundException triggers the built-in fallback.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.setPackage("com.google.zxing.client.android");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

                intent.putExtra("SAVE_HISTORY", false);
                try {
                    //开始扫描
                    ConfigureiLOActivity.this.startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException x) {
                    Log.e(this.getClass().getName(), "Exception Starting External Scan activity", x);
                    Log.i(this.getClass().getName(), "Using Built-in barcode scanner");

                    //独自 qrcode scanner
                    try {
                        // The fallback action is limited to this application's own package; if it
                        // also fails, only a toast is shown.
                        intent = new Intent("com.hp.essn.iss.ilo.BUILTIN_SCAN");
                        intent.setPackage(ConfigureiLOActivity.this.getPackageName());
                        ConfigureiLOActivity.this.startActivityForResult(intent, 0);
                    } catch (ActivityNotFoundException x1) {
                        Toast.makeText(ConfigureiLOActivity.this, R.string.error_no_barcode_scanner, Toast.LENGTH_LONG).show();
                        Log.e(this.getClass().getName(), "Exception Starting Built-in Scan activity", x1);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated Back press is consumed, and it finishes with
        // RESULT_CANCELED; key repeats go to the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            returnPreActivity(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate.
        m_db.close();
    }
}
