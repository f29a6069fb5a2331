/*
 * Fetches the remote-console data a console session needs from a management processor over HTTPS,
 * using a token obtained earlier. getRcInfo first tries the newer RcInfo resource and asks the
 * older /json/rc_info endpoint only if that fails. Whichever one answers fills the shared fields
 * EncKeyString, Rc_Port and the version flags, and the 32-hex-character key is then turned into
 * the 16-byte EncKey. After that a background task reads /json/overview to fill machine_type,
 * server_name, ilo_version and system_health, so callers see those only once that task has
 * finished.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class GetRcInfo {

    public String   machine_type;       // machine type
    public String   ilo_version;
    public boolean  version2;
    public int      Rc_Port = 0;        // rc port
    public boolean  encrypt_key = false;
    public String   server_name;
    public String   system_health;
    public String   server_ip;
    JSONObject      rc_info;
    String          EncKeyString = null;    // encryption key
    byte[]          EncKey = new byte[16];
    /**
     * Sent as an X-Auth-Token header to the newer endpoint, and as a sessionKey cookie to the
     * older endpoint and to the overview request.
     */
    String          auth_token;

    public GetRcInfo () {}

    /*
    Get the RC INFO (includes the ENC KEY)

    result:
            true	information retrieved
            false	something went wrong

    This information is required for a Console Activity. We first ask the
    Redfish RcInfo resource (iLO version 2), and fall back to /json/rc_info
    (iLO version 1) if that fails.
    */
    public boolean getRcInfo(String ipaddr, String authtoken) {
       	// Both fetch helpers and the background overview request read these two fields, so they
       	// must be set before anything else runs.
       	server_ip = ipaddr;
    	auth_token = authtoken;
    	// Accept any certificate and host
		TrustAllTrustManager.trustAllHosts();
    	// The || short-circuits, so the older endpoint is asked only when the newer one returned
    	// false. A key shorter than 32 characters fails the call even after a successful fetch,
    	// and characters past 32 are ignored. In the loop, i = 2 parses substring(4, 6), so the
    	// pair ff yields 255, stored as byte -1. A non-hex character makes parseInt throw out of
    	// this method.
    	if ((!getRcInfoVersion2() && !getRcInfoVersion1()) || EncKeyString  == null || EncKeyString.length() < 32)
    		return false;
    	// decode encryption key string into byte array
    	for (int i = 0; i < 16; i++)
    		EncKey[i] = (byte)Integer.parseInt(EncKeyString.substring(i*2, i*2+2), 16);
    	// need to create a new thread to getSystemDetails due to NetworkOnMainThreadException
    	new AsyncTask<Object,Object,Object>(){
			@Override
    		protected Object doInBackground(Object... params) {
            // Runs on the task's worker thread and catches its own exceptions, so a failure only
            // leaves the detail fields unset.
            getSystemDetails();
            return null;
    		}
    	}.execute();
    	// True means key and port are ready; the system details may still be loading.
    	return true;
    }

    /**
     * On HTTP 200 stores MasterKey and RcPort and sets version2; any other status or any exception
     * yields false without throwing.
     */
    private boolean getRcInfoVersion2 () {
        HttpsURLConnection  con;
        boolean             result;
        String              strLine;

        result = false;
        try {
            URL url = new URL ("https://" + server_ip + "/redfish/v1/Managers/1/RcInfo/");
            con = (HttpsURLConnection)url.openConnection();
            con.setRequestProperty("X-Auth-Token", auth_token);
            con.setHostnameVerifier(TrustAllTrustManager.VERIFY_ANY);
            con.setDoInput(true);
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.connect();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder strBuff = new StringBuilder();
                        while ((strLine = br.readLine()) != null)
                    strBuff.append(strLine);
                br.close();
                con.disconnect();
                rc_info = new JSONObject(strBuff.toString());
                // If RcPort is missing, getInt throws after EncKeyString was already set, so this
                // returns false and getRcInfo still tries the older endpoint.
                EncKeyString = rc_info.getString("MasterKey");
                Rc_Port = rc_info.getInt("RcPort");
                version2 = true;
                result = true;
            } else {
                Log.i("getRcInfoVersion2", con.getResponseMessage());
            }
        } catch (Exception ex) {
            Log.e("GetRcInfo", "getRcInfoVersion2 error", ex);
        }
        return result;
    }

    /**
     * Same request flow as the newer variant, but with a session cookie, a 30-second connect
     * timeout and the lowercase keys enc_key and rc_port; it never sets version2.
     */
    private boolean getRcInfoVersion1  () {
        HttpsURLConnection  con;
        boolean             result;
        String              strLine;

        result = false;
        try {
            URL url = new URL ("https://" + server_ip + "/json/rc_info");
            con = (HttpsURLConnection)url.openConnection();
            con.setRequestProperty("Cookie", "sessionKey=" + auth_token);
            con.setHostnameVerifier(TrustAllTrustManager.VERIFY_ANY);
            con.setDoInput(true);
            con.setConnectTimeout(30000);
            con.setReadTimeout(10000);
            con.connect();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder strBuff = new StringBuilder();
                        while ((strLine = br.readLine()) != null)
                        strBuff.append(strLine);
                br.close();
                con.disconnect();
                rc_info = new JSONObject(strBuff.toString());
                EncKeyString = rc_info.getString("enc_key");
                Rc_Port = rc_info.getInt("rc_port");
                // A plain substring test, so ENCRYPT_KEY anywhere in the optional_features text
                // sets encrypt_key; without that key the flag keeps its current value.
                if(rc_info.has("optional_features")) {
                	if(rc_info.getString("optional_features").contains("ENCRYPT_KEY")) {
                		encrypt_key = true;
                	}
                }
                result = true;
            } else {
                Log.i("get RC INFO", con.getResponseMessage());
            }
        } catch (Exception ex) {
            Log.e("GetRcInfo", "getRcInfoVersion1 error", ex);
        }
        return result;
    }

  //=======================================================================================
    /**
     * Get System model and server name
     */
    private void getSystemDetails() {
            // Reset first, so a failed request leaves an empty string rather than a value from an
            // earlier run.
            machine_type = "";

            try {
                    TrustAllTrustManager.trustAllHosts();
                    URL url = new URL("https://" + server_ip + "/json/overview");
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                    con.setRequestProperty("Cookie", "sessionKey=" + auth_token);
                    con.setHostnameVerifier(TrustAllTrustManager.VERIFY_ANY);
                    con.setDoInput(true);
                    con.setConnectTimeout(30000);
                    con.setReadTimeout(10000);
                    con.connect();
                    Log.d(this.getClass().getSimpleName(), "getSystemDetails Response " + con.getResponseCode());
                    String strLine;
                    // No status check is made: for an error status getInputStream throws, which
                    // lands in the catch below.
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    StringBuilder strBuff = new StringBuilder();

                    while ((strLine = br.readLine()) != null) {
                            strBuff.append(strLine);
                    }
                    br.close();
                    con.disconnect();

                    Log.d(this.getClass().getSimpleName(), strBuff.toString());

                    JSONObject overview = new JSONObject(strBuff.toString());
                    // Fields are assigned in order, so a missing key throws and leaves the later
                    // fields unchanged.
                    machine_type = overview.getString("product_name");
                    server_name = overview.getString("server_name");
                    ilo_version = overview.getString("ilo_fw_version");
                    system_health = overview.getString("system_health");
               } catch (Exception e) {
                    Log.i(this.getClass().getSimpleName(), "Could not fetch system information", e);
               }
    }
}
