/*
 * Manages one login session against the JSON login_session endpoint through a lazily created
 * singleton. loginFunc posts the credentials, keeps the Set-Cookie header and the session_key, and
 * maps each failure to an ErrorCode value. logoutFunc posts the session key with a cookie and
 * clears the stored session on success. The async wrappers run these on an AsyncTask worker with
 * positional string arguments; both write the shared result and ErrorCode fields, so a caller
 * should read ErrorCode after the task completes.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class LoginAndLogout {
    private static final String TAG = LoginAndLogout.class.getSimpleName();

    /**
     * result from logout and login funtion. true means normal, false means
     * abnormal
     */
    private boolean result = true;

    /** error code for login and logout */
    public int    ErrorCode = 207;

    /** seesion key for login */
    public String sessionKey;

    public String cookieData;

    /** log status, 0 log out, 1 already log */
    public static int m_Log_Status = 0;

    private static LoginAndLogout instance = null;

    /**
     * private constructor
     */
    private LoginAndLogout() {
    }

    /**
     * get a instance of LoginAndLogout
     */
    public static LoginAndLogout getInstance() {
	// The outer test skips the lock once the instance exists; the inner test stops two racing
	// threads from each building one.
	if (instance == null) {
	    synchronized (LoginAndLogout.class) {
		if (instance == null) {
		    instance = new LoginAndLogout();
		}
	    }
	}
	return instance;
    }

    /**
     * Login Asynchronously.
     */
    public AsyncTask<String, Object, Boolean> loginAsync() {
	return new AsyncTask<String, Object, Boolean>() {
	    @Override
	    protected Boolean doInBackground(String... args) {
			// Arguments are positional, as execute(ip, user, password); fewer than three throws
			// ArrayIndexOutOfBoundsException on the worker thread.
			String ip = args[0];
			String userName = args[1];
			String password = args[2];
			result = loginFunc(ip, userName, password);
			return result;
	    }
    	};
    }

    /**
     * Login Procedure.
     * 
     * result:
     * false Login was not successful.
     * true  Login was successful.
     */
    public boolean loginFunc(String ip, String userName, String password) {
        // Every call clears the previous session state first, so a failed login leaves sessionKey
        // empty and cookieData null.
        ErrorCode = 207;
    	result = false;
    	sessionKey = "";
    	cookieData = null;
		// quote() escapes the credentials so they stay valid JSON strings
		String query = "{\"method\":\"login\", \"user_login\":" + JSONObject.quote(userName) +
		                       ", \"password\":" + JSONObject.quote(password) + "}";
		byte[] entitydata = query.getBytes();
		try {
			TrustAllTrustManager.trustAllHosts();
			URL url = new URL("https://" + ip+"/json/login_session");
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			con.setHostnameVerifier(TrustAllTrustManager.VERIFY_ANY);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			con.setRequestProperty("Content-Length", String.valueOf(entitydata.length));
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);

			con.connect();
			OutputStream outStream = con.getOutputStream();
			outStream.write(entitydata);
			outStream.flush();
			outStream.close();
			// A 403 stops here with ErrorCode 202, the same code a FileNotFoundException gets
			// below, and returns before any cookie is read.
			if (con.getResponseCode() == 403) {
				ErrorCode = 202;
				con.disconnect();
				return false;
			}
			cookieData = con.getHeaderField("set-cookie");
			String strLine;
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			while ((strLine = br.readLine()) != null) {
				// The body is scanned line by line rather than parsed, and the marker is 15
				// characters long. For the line {"session_key":"abc"}, idx is 1, the value starts
				// at 16, the next quote is at 19, and sessionKey becomes abc.
				int idx = strLine.indexOf("\"session_key\":\""); 
				if (-1 != idx) {
					int endidx = strLine.indexOf('\"', idx+15);
					sessionKey = strLine.substring(idx+15, endidx);
					ErrorCode = 0;
					result = true;
				}
			}
			br.close();
			con.disconnect();
	
		} catch (Throwable e) {
			Log.w(getClass().getSimpleName(), "LoginFunc", e);
			// Starts from 203, and each later match overwrites the one before, so the last
			// matching test on the exception text decides. A timeout whose text contains
			// SocketTimeoutException ends as 205.
			ErrorCode = 203;
			if (e instanceof SSLException)
					ErrorCode = 210;
			if ( e.toString().contains("java.lang.NullPointerException")
					||  e.toString().contains("java.net.SocketException")
			   ){
				ErrorCode = 201;						
			}
			if ( e.toString().contains("java.io.FileNotFoundException")){
				ErrorCode = 202;						
			}
			if ( e.toString().contains("Network is unreachable") || e.toString().contains("Network unreachable")){
				ErrorCode = 203;						
			}
			if ( e.toString().contains("No address associated with hostname")){
				ErrorCode = 204;						
			}
			if ( e.toString().contains("Connection timed out") || e.toString().contains("SocketTimeoutException")){
				ErrorCode = 205;						
			}
			if ( e.toString().contains("no idle session")){
				ErrorCode = 206;						
			}
			if ( e.toString().contains("No route to host") || e.toString().contains("java.net.UnknownHostException")){
				ErrorCode = 209;						
			}

			DebugLog.LogD("DEBUG","Login Error result: " + ErrorCode);
	
			result = false;
		}

	
	if (result){
		ErrorCode=0;
		m_Log_Status=1;
	}

	return result;
    }

    /**
     * logout Asynchronously. Uses the stored cookie if none is passed.
     */
    public AsyncTask<String, Object, Boolean> logoutAsync() {
	return new AsyncTask<String, Object, Boolean>() {
	    @Override
	    protected Boolean doInBackground(String... args) {
		String ip = args[0], sessionkey = args[1];
		// Arguments are execute(ip, sessionKey[, cookie]). Without a third argument, the cookie
		// stored by the last login is used, read when the task runs.
		String cookie = (args.length >= 3) ? args[2] : cookieData;
		result = logoutFunc(ip, sessionkey, cookie);
		return result;
	    }
	};
    }

    /**
     * Log out Procedure.
     * 
     * result:
     * true	logout request was sent
     * false	something went wrong
     */
    public boolean logoutFunc(String ip, String sessionkey) {
	return logoutFunc(ip, sessionkey, cookieData);
    }
    public boolean logoutFunc(String ip, String sessionkey, String cookie) {
    	ErrorCode = 207;
    	result = true;

    	String query = "{\"method\":\"logout\",\"session_key\":\"" + sessionkey + "\"}";
		byte[] entitydata = query.getBytes();

		try{
			TrustAllTrustManager.trustAllHosts();
			// Same endpoint as login, with port 443 written out.
			URL url = new URL("https",ip,443,"/json/login_session");
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			con.setRequestProperty("Cookie", cookie);
			con.setHostnameVerifier(TrustAllTrustManager.VERIFY_ANY);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			con.setRequestProperty("Content-Length",String.valueOf(entitydata.length));
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			OutputStream outStream = con.getOutputStream();
			outStream.write(entitydata);
			outStream.flush();
			outStream.close();
			// No response status is read, so any completed exchange counts as success; on success
			// cookieData is set to null just below anyway.
			cookieData = con.getHeaderField("set-auth_token");
			con.disconnect();
		}catch(Exception ex){
			ErrorCode = 208;
			result = false;
		}
		if (result){
			ErrorCode = 0;
			m_Log_Status = 0;
			sessionKey = null;
			cookieData = null;
		}
		Log.d(TAG, "logoutFunc, logout result: "+result +"/"+ErrorCode);
		return result;

    }
}
