/*
 * Logs in to an iLO web interface on a background task, then shows its HTTPS page in a WebView
 * using the session cookie the login returned. State is shared with other code through small files
 * in app storage: webui_cookie.txt holds either a marker string or the session cookie,
 * webui_kill.txt holds a YES/NO kill flag, and webui_pid.txt and webui_hostip.txt hold the process
 * id and host. The static helpers are meant to run outside the activity: InitWebUI before launch,
 * KillWebUI to block the next launch, and the check and crash-session helpers to read back what
 * the activity wrote. On a successful login the cookie file is overwritten with the cookie, and
 * CloseWebUI logs out and replaces it with the closed marker.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WebiLOLoginActivity extends Activity {
	private LoginAndLogout m_Login_Logout;

	private WebView webview;
	private Handler m_handler;
	/**
	 * Only ever increases, so late or lower progress callbacks never move the title backwards; it
	 * is never reset within one activity instance.
	 */
	private int m_progress = 0;
	private CookieManager cookieManager;
	private String m_webiLOIP; // iLO IP address
	private String m_webiLOUserName; // iLO user name
	private String m_webiLOPassword; // iLO password
	private String m_WebUI_Progress; // WebUI loading progress
	private boolean m_Close_State = true;
	/**
	 * Static, so it is shared by every instance; onPause consumes it by clearing it and closing
	 * the page, and onCreate clears it so a stale request cannot close a new page.
	 */
	public static boolean m_Close_WebUI = false;
	private String m_Pid; // process id

	/* handler for what variable */
	private static final int LOGIN_SUCCESS = 0;
	/**
	 * Both values are msg.what codes that the login task's onPostExecute posts to m_handler.
	 */
	private static final int LOGIN_FAILURE = 1;

	/** SSL certificate */
	private SslCertificate allowedCertificate;

	// Mark WebUI as started normally and clear the kill flag
	public static void InitWebUI(Context context) {
		// Writing the start marker makes CheckWebUIInitState return true, and writing NO lets the
		// next onCreate go ahead; write failures are silently ignored.
		try {
			// save WebUI cookie data.
			FileOutputStream fos = context.openFileOutput("webui_cookie.txt",
					Context.MODE_PRIVATE);
			FileOperation fo = new FileOperation();
			fo.saveFile(fos, "WebUI start normally");
			// save WebUI kill flag
			fos = context.openFileOutput("webui_kill.txt",
					Context.MODE_WORLD_READABLE);
			fo.saveFile(fos, "NO");
		} catch (Exception e) {
		}
	}

	// Save Kill flag for crash happen in WebUI
	public static void KillWebUI(Context context) {
		// With YES stored, the next onCreate writes the closed marker and finishes before any
		// login.
		try {
			FileOutputStream fos = context.openFileOutput("webui_kill.txt",
					Context.MODE_WORLD_READABLE);
			FileOperation fo = new FileOperation();
			fo.saveFile(fos, "YES");
		} catch (Exception e) {
		}
	}

	// Just init WebUI not launches WebUI
	public static boolean CheckWebUIInitState(Context context) {
		// True only while the file holds exactly the start marker, ignoring case; after a
		// successful login the file holds the cookie, so this returns false.
		boolean result = false;
		// read cookie data
		try {
			FileInputStream fis = context.openFileInput("webui_cookie.txt");
			FileOperation fo = new FileOperation();
			String cookie = fo.readFile(fis);
			if ((cookie != null)
					&& cookie.equalsIgnoreCase("WebUI start normally")) {
				result = true;
			}
		} catch (Exception e) {
			DebugLog.LogD("SPA", "SPA WebUI init " + e.toString());
		}
		return result;
	}

	// Has WebUI been closed
	public static boolean CheckWebUICloseState(Context context) {
		// True only after CloseWebUI, or an onCreate blocked by the kill flag, has written the
		// closed marker.
		boolean result = false;
		try {
			FileInputStream fis = context.openFileInput("webui_cookie.txt");
			FileOperation fo = new FileOperation();
			String cookie = fo.readFile(fis);
			if (cookie != null) {
				if (0 == cookie.compareToIgnoreCase("WebUI closed")) {
					result = true;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	// Get WebUI's PID
	public static String GetWebUICrashPid(Context context) {
		// Returns the stored pid text, or null when the file is missing or unreadable.
		try {
			FileInputStream fis = context.openFileInput("webui_pid.txt");
			FileOperation fo = new FileOperation();
			return fo.readFile(fis);
		} catch (Exception e) {
		}
		return null;
	}

	// Logout to close WebUI Crash session
	public static void CloseWebUICrashSession(Context context) {
		// Used when a session was left open: pulls the session key out of the stored cookie and
		// logs out against the stored host; any missing file just ends it quietly.
		try {
			// read cookie data
			FileInputStream fis = context.openFileInput("webui_cookie.txt");
			FileOperation fo = new FileOperation();
			String cookie = fo.readFile(fis);

			String sessionKey = null;
			String cookieStr = null;
			if (null != cookie && cookie != "WebUI closed"
					&& cookie.length() >= "sessionKey=".length() + 32) {
				final String SESSION_KEY_TAG = "sessionKey=";
				final int SESSION_KEY_LENGTH = 32;
				int tagIndex = cookie.indexOf(SESSION_KEY_TAG);
				// The key is the 32 characters right after the tag: with the tag at index 5,
				// substring(16, 48) is taken, which needs a length of at least 48.
				if (-1 != tagIndex
						&& cookie.length() - tagIndex >= SESSION_KEY_TAG
								.length() + SESSION_KEY_LENGTH) {
					sessionKey = cookie.substring(tagIndex
							+ SESSION_KEY_TAG.length(), tagIndex
							+ SESSION_KEY_TAG.length() + SESSION_KEY_LENGTH);
					if (null != sessionKey) {
						cookieStr = cookie;
					}
				}
			}

			String hostIP = null;
			// The host file is only read once a key was found, since logout needs both.
			if (cookieStr != null) {
				// read host IP data
				fis = context.openFileInput("webui_hostip.txt");
				hostIP = fo.readFile(fis);
			}

			if (hostIP != null) {
				LoginAndLogout logout = LoginAndLogout.getInstance();
				logout.logoutFunc(hostIP, sessionKey, cookieStr);
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		{
			// Checked before any UI is built; a YES flag records the closed marker so the
			// close-state check reports true, and the activity ends without logging in.
			try {
				// read kill flag data
				FileInputStream fis = openFileInput("webui_kill.txt");
				FileOperation fo = new FileOperation();
				String kill = fo.readFile(fis);
				if ((kill != null)
						&& (kill.compareToIgnoreCase("YES") == 0)) {
					try {
						// save WebUI cookie data.
						FileOutputStream fos = openFileOutput(
								"webui_cookie.txt", Context.MODE_PRIVATE);
						fo.saveFile(fos, "WebUI closed");
					} catch (Exception e) {
					}
					// Kill flag set: do not open WebUI
					finish();
					return;
				}
			} catch (Exception e) {
			}
		}

		// Reset close WebUI flag
		m_Close_WebUI = false;
		m_Close_State = false;
		// Get iLO IP address, username and password
		Intent intent = this.getIntent();
		m_webiLOIP = intent.getStringExtra("ip");
		m_webiLOUserName = intent.getStringExtra("username");
		m_webiLOPassword = intent.getStringExtra("password");
		m_Pid = intent.getStringExtra("Pid");
		m_WebUI_Progress = this.getString(R.string.WebUI_Progress);
		// When any credential extra is missing, only a toast is shown; no WebView, handler or
		// login is created, so webview and cookieManager stay null.
		if ((m_webiLOIP == null) || (m_webiLOUserName == null)
				|| (m_webiLOPassword == null))
			Toast.makeText(this,
					"Intent: \"IP\",\"Username\",\"Passwd\" is NULL",
					Toast.LENGTH_LONG).show();
		else {
			/* new the webview widget */
			webview = new WebView(this) {
				// Destroys the WebView as soon as it leaves the window, so its resources are
				// released even without CloseWebUI.
				@Override
				protected void onDetachedFromWindow() {
					super.onDetachedFromWindow();
					destroy();
				}

			};
			setContentView(webview);

			// Some attributes initialize
			cookieManager = CookieManager.getInstance();
			// Old session cookies are dropped before the new one is set; CookieSyncManager must
			// exist before the success branch calls getInstance().sync().
			cookieManager.removeSessionCookie();
			CookieSyncManager.createInstance(this);
			cookieManager.setAcceptCookie(true);

			webview.getSettings().setJavaScriptEnabled(true); // support javascript
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					if (m_progress < progress) {
						m_progress = progress;
						// Activity and WebView progress-bar will be closed 100%
						if (m_progress == 100) {
							WebiLOLoginActivity.this.setTitle("iLO Web Page");
						} else
						// Not 100% displays % of progress
						{
							WebiLOLoginActivity.this.setTitle(m_WebUI_Progress
									+ " " + m_progress + "%");
							// The window progress bar runs from 0 to 10000, so a page progress of
							// 37 becomes 3700.
							WebiLOLoginActivity.this.setProgress(m_progress
									* 100);
						}
					}
				}

			});

			// Bound to the main looper so that the WebView and content view are only touched on
			// the UI thread.
			m_handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case LOGIN_SUCCESS:
						try {
							// save cookie data.
							FileOutputStream fos = openFileOutput(
									"webui_cookie.txt",
									Context.MODE_PRIVATE);
							FileOperation fo = new FileOperation();
							// The cookie is stored for the crash logout path and also set on the
							// HTTPS URL, so the page request carries the session without asking
							// for credentials again.
							fo.saveFile(fos, m_Login_Logout.cookieData);
						} catch (Exception e) {
						}

						// iLO WEB UI page
						final String SSL_URL = "https://" + m_webiLOIP;
						// Set cookie to app, need not input again
						cookieManager.setCookie(SSL_URL,
								m_Login_Logout.cookieData);
						
						CookieSyncManager.getInstance().sync();
						try {
							webview.loadUrl(SSL_URL);
						} catch (Exception x) {
						}
						break;
					case LOGIN_FAILURE:
						// Prompt login failed
						String summary = "<html><body>Login Failure! Please try again.</body></html>";
						// The error code is appended after the markup: code 3 gives "...</html>3".
						summary += msg.arg1;
						webview.loadData(summary, "text/html", null);
						setContentView(webview);
						break;
					}
					super.handleMessage(msg);
				}
			};

			m_Login_Logout = LoginAndLogout.getInstance();
			// loginFunc runs off the main thread; the result is the ErrorCode of the shared
			// LoginAndLogout instance, where 0 means success.
			AsyncTask<String, Object, Integer> login_task = new AsyncTask<String, Object, Integer>() {
				@Override
				protected Integer doInBackground(String... params) {
					m_Login_Logout.loginFunc(params[0], params[1], params[2]);
					return m_Login_Logout.ErrorCode;
				}

				@Override
				protected void onPostExecute(Integer result) {
					if (result == 0) {
						m_handler.sendEmptyMessage(LOGIN_SUCCESS);
					} else {
						Message m = m_handler.obtainMessage(LOGIN_FAILURE);
						m.arg1 = result;
						m.sendToTarget();
					}
				}
			};
			// The argument order ip, username, password matches params[0..2] in doInBackground.
			login_task.execute(m_webiLOIP, m_webiLOUserName, m_webiLOPassword);

			// Saved right after the login starts, before it completes, so the crash helpers can
			// find the host even if the activity dies mid-login.
			SavePid(); // save process id
			SaveHostIP(); // save host ip

			webview.setWebViewClient(new WebViewClient() {	
				@Override								
				public boolean shouldOverrideUrlLoading(WebView view, String url) {	
					try {
						view.loadUrl(url);
					}
					catch(Exception e)
					{} 
					return true;
				}	
				
				@Override
				public void onReceivedSslError(WebView view,
						final SslErrorHandler handler, SslError error) {
					// An equal, already accepted certificate proceeds silently; otherwise the
					// dialog's cancel aborts the load and closes the page (with logout), and OK
					// remembers this certificate and proceeds.
					final SslCertificate errorCertificate = error
							.getCertificate();
					// Authorize
					if ((allowedCertificate != null)
							&& allowedCertificate.equals(errorCertificate)) {
						handler.proceed();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								WebiLOLoginActivity.this);
						builder.setTitle("Accept SSL Certificate Error");
						builder.setMessage(error.toString());
						builder.setIcon(R.drawable.ledred);
						builder.setNegativeButton(R.string.exitdialog_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										handler.cancel();
										CloseWebUI();
									}

								});
						builder.setPositiveButton(R.string.exitdialog_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										allowedCertificate = errorCertificate;
										handler.proceed();
									}

								});
						builder.show();
					}
				}

				@Override
				public void onPageFinished(WebView webView, String url) {
					// Zoom settings are applied again after each page finishes loading.
					super.onPageFinished(webView, url);

					// Support zoom
					webview.getSettings().setSupportZoom(true);
					// Support zoom scale adjust
					webview.getSettings().setBuiltInZoomControls(true);
					// Set default zoom
					webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

				}
			});
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (WebiLOLoginActivity.m_Close_WebUI) {
			WebiLOLoginActivity.m_Close_WebUI = false;
			// Skipped when already finishing, so an activity that is closing is not closed a
			// second time.
			if (!isFinishing()) {
				CloseWebUI();
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& (event.getRepeatCount() == 0)) {
			// logout
			CloseWebUI();
		}
		// Returns true for every back event, so the default back handling never runs; only the
		// first press, with repeat count 0, closes the page.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Tears down the WebView, logs the session out using the key from the live cookie, writes the
	 * closed marker and finishes; called from back, the SSL cancel button and onPause.
	 */
	public void CloseWebUI() {
		if (webview != null) {
			try {
				webview.stopLoading();
				webview.destroyDrawingCache();
				webview.clearCache(true);
				webview.freeMemory();
				webview.destroy();
			} catch (Exception x) {
				Log.e("SPA WebUI", "CloseWebUI: ", x);
			}
		}

		String sessionKey = "";
		// get cookie data
		final String SSL_URL = "https://" + m_webiLOIP;
		// cookieManager is null when onCreate returned before building the page.
		String cookieStr = cookieManager != null ? cookieManager
				.getCookie(SSL_URL) : null;

		if (cookieStr != null) {
			final String SESSION_KEY_TAG = "sessionKey=";
			final int SESSION_KEY_LENGTH = 32;
			int tagIndex = cookieStr.indexOf(SESSION_KEY_TAG);
			if (-1 != tagIndex
					&& cookieStr.length() - tagIndex >= SESSION_KEY_TAG
							.length() + SESSION_KEY_LENGTH) {
				sessionKey = cookieStr.substring(tagIndex
						+ SESSION_KEY_TAG.length(), tagIndex
						+ SESSION_KEY_TAG.length() + SESSION_KEY_LENGTH);
				if (null != sessionKey) {
					// Logout receives the host, the 32-character key and the full cookie string.
					m_Login_Logout
							.logoutFunc(m_webiLOIP, sessionKey, cookieStr);
				}
			}
		}

		try {
			// save cookie data.
			FileOutputStream fos = openFileOutput("webui_cookie.txt",
					Context.MODE_PRIVATE);
			FileOperation fo = new FileOperation();
			fo.saveFile(fos, "WebUI closed");
		} catch (Exception e) {
		}

		// Close task
		m_Close_State = true;
		// Finishing after writing the marker means CheckWebUICloseState already reports true when
		// the activity goes away.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reads the key from the stored cookie file; both marker strings are shorter than 43
	 * characters, so this returns null whenever the file holds a marker instead of a cookie.
	 */
	public String GetWebUICrashSessionKey() {
		try {
			// read cookie data
			FileInputStream fis = openFileInput("webui_cookie.txt");
			FileOperation fo = new FileOperation();
			String cookie = fo.readFile(fis);
			String result = null;
			if (null != cookie && cookie.length() >= "sessionKey=".length() + 32) {				
				final String SESSION_KEY_TAG = "sessionKey=";
				final int SESSION_KEY_LENGTH = 32;
				int tagIndex = cookie.indexOf(SESSION_KEY_TAG);
				if (-1 != tagIndex
						&& cookie.length() - tagIndex >= SESSION_KEY_TAG
								.length() + SESSION_KEY_LENGTH) {
					result = cookie.substring(tagIndex
							+ SESSION_KEY_TAG.length(), tagIndex
							+ SESSION_KEY_TAG.length() + SESSION_KEY_LENGTH);
					if (null != result) {
						return result;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Stores the Pid intent extra, which GetWebUICrashPid reads back.
	 */
	private void SavePid() {
		try {
			// save process id
			FileOutputStream fos = openFileOutput("webui_pid.txt",
					Context.MODE_WORLD_READABLE);
			FileOperation fo = new FileOperation();
			fo.saveFile(fos, m_Pid);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the host that CloseWebUICrashSession later logs out against.
	 */
	private void SaveHostIP() {
		try {
			// save host ip info
			FileOutputStream fos = openFileOutput("webui_hostip.txt",
					Context.MODE_WORLD_READABLE);
			FileOperation fo = new FileOperation();
			fo.saveFile(fos, m_webiLOIP);
		} catch (Exception e) {
		}
	}

	private static class FileOperation {
		/**
		 * Writes the string's bytes in the platform default charset, then closes the stream;
		 * errors are ignored.
		 */
		public void saveFile(OutputStream os, String context) {
			try {
				os.write(context.getBytes());
				os.close();
			} catch (Exception e) {
			}
		}

		/**
		 * Reads to end of stream in 512-byte chunks and decodes the whole buffer at once, so
		 * multibyte characters split across chunks still decode; any read error returns null.
		 */
		public String readFile(InputStream is) {
			byte[] buff = new byte[512];
			int bytesRead;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			String result = null;

			try {
				while ((bytesRead = is.read(buff)) != -1) {
					os.write(buff, 0, bytesRead);
				}
				result = new String(os.toByteArray());
				is.close();
			} catch (Exception e) {
			}
			return result;
		}
	}
}
