/*
 * Login form shown before connecting. It pre-fills the user name from the starting intent, shows
 * any error text passed in the ErrorResult extra, and on Connect hands the entered credentials
 * plus every incoming extra to ConnectingActivity. Cancel and the back key end with
 * RESULT_CANCELED, while Connect passes the result duty on, so ConnectingActivity answers whoever
 * started this screen.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class LoginCredentialActivity extends Activity {
	private EditText m_editUsername;
	private EditText m_editPassword;
	private Button m_buttonCancel;
	private Button m_buttonConnect;
	private TextView m_textViewTitle;
	
	BtnListener m_buttonListener = new BtnListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.logincredential);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlecenter);
		
		m_textViewTitle = (TextView)findViewById(R.id.textview_title_center);
		m_textViewTitle.setText(R.string.logincredential_title);
		
		m_editUsername = (EditText)findViewById(R.id.edit_username_login);
		m_editPassword = (EditText)findViewById(R.id.edit_password_login);
		m_buttonCancel = (Button)findViewById(R.id.button_cancel_login);
		m_buttonCancel.setOnClickListener(m_buttonListener);
		m_buttonConnect = (Button)findViewById(R.id.button_connect);
		m_buttonConnect.setOnClickListener(m_buttonListener);
		
		Intent intent = getIntent();
		((EditText)findViewById(R.id.edit_username_login)).setText(intent.getStringExtra("username"));
		
		/* Get Login Error */
		String  errorResult = intent.getStringExtra("ErrorResult");

		Log.d("DEBUG", "Error result: " + errorResult);
		
		// The extra is present only when the caller passes a message. The dialog's one button just
		// closes it, and the form stays open for another try.
		if (errorResult != null)
		{
			  AlertDialog.Builder builderError = new AlertDialog.Builder(LoginCredentialActivity.this);
			  builderError.setTitle(R.string.errordialog_title);
			  builderError.setMessage(errorResult);
			  builderError.setNegativeButton(R.string.errordialog_cancel,
			    new DialogInterface.OnClickListener() {
			     @Override
			     public void onClick(DialogInterface dialog, int which) {
			     }
			    });
			  builderError.create().show();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		// Only the first key-down event of a back press finishes the screen; auto-repeat events
		// from a held key go to the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}
	
	private class BtnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.button_cancel_login) {
				setResult(RESULT_CANCELED);
				finish();
			} else if (v.getId() == R.id.button_connect) {
				// ConnectingActivity를 수행
				Intent intent = new Intent();
				intent.setClass(LoginCredentialActivity.this, ConnectingActivity.class);

				// Copies all incoming extras first, so the username and password puts below
				// replace any copied values. The name is trimmed; the password is sent as typed.
				intent.putExtras(getIntent());
				intent.putExtra("username", 
						m_editUsername.getText().toString().trim());
				intent.putExtra("password", 
						m_editPassword.getText().toString());
				// Forwarding the result means the original caller receives ConnectingActivity's
				// result rather than one from this screen, which finishes right after starting it.
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

				startActivity(intent);

				finish();	
			}
		}
	}
}
