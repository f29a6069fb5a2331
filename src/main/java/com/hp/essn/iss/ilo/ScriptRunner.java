/*
 * Runs a RIBCL script against a management processor in the background. It downloads an XML script
 * from a URL, optionally writes the given credentials into every LOGIN element, re-serializes the
 * document and posts it over HTTPS to the /ribcl path of the given address. Text reaches the
 * activity through publishProgress, which lands in onProgressUpdate on the UI thread, while stage
 * changes go straight to setScriptProgress from the worker thread. Each stage reports failure with
 * script_error and stops, and the returned result is always empty.
 */
package com.hp.essn.iss.ilo;

import android.os.AsyncTask;

import com.hp.essn.iss.ilo.iec.spa.R;
import com.hp.essn.iss.ilo.iec.spa.TrustAllTrustManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ScriptRunner extends AsyncTask<String, String, String> {
	private final RunScriptActivity runScriptActivity;
	private String ribcl;
	
	public ScriptRunner(RunScriptActivity runScriptActivity) {
		this.runScriptActivity = runScriptActivity;
	}
	

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so text from any earlier run is cleared
		// before new progress arrives.
		TrustAllTrustManager.trustAllHosts();
		runScriptActivity.setOutput("");
		super.onPreExecute();
	}
	
	// Helpful utility to create transformer handlers
    public static TransformerHandler newHandler() throws TransformerConfigurationException {
    	// Throws an unchecked RuntimeException when the platform factory cannot produce SAX
    	// transformer handlers.
    	TransformerFactory tfactory = TransformerFactory.newInstance();
        if (tfactory.getFeature(SAXTransformerFactory.FEATURE)) {
            SAXTransformerFactory sFactory = (SAXTransformerFactory) tfactory;
            TransformerHandler handler = sFactory.newTransformerHandler();
            return handler;
        } else {
            throw new RuntimeException();
        }
    }
		
	@Override
	protected String doInBackground(String... params) {
		// The parameter order follows RunScriptActivity's execute call: script URL, address, user
		// name, password.
		String scripturl = params[0];
		String iloaddr = params[1];
		String username = params[2];
		String password = params[3];
		// Holds the serialized script from the download stage into the send stage, where it is
		// shown and then written as the POST body.
		ByteArrayOutputStream scriptData = new ByteArrayOutputStream();
		
		// Download RIBCL file
		try {
			runScriptActivity.setScriptProgress(R.string.script_download);
			// Turns off connection reuse process-wide before the connections below are opened.
			System.setProperty("http.keepAlive", "false");
			URL url = new URL(scripturl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(15000);
			urlConnection.setDoInput(true);
			
			final InputStream in = urlConnection.getInputStream();
			// These output settings are only applied to the transformer after parsing and
			// credential editing.
			Properties outFormat = new Properties();
			outFormat.setProperty(OutputKeys.INDENT, "yes");
			outFormat.setProperty(OutputKeys.METHOD, "xml");
			outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			outFormat.setProperty(OutputKeys.VERSION, "1.0");
			outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
			
			Document ribclxml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			urlConnection.disconnect();

			// Set username / password if given
			if (username.length() > 0 && password.length() > 0) {
                NodeList list = ribclxml.getElementsByTagName("LOGIN");
                for(int i=0; i<list.getLength(); i++){
                    NamedNodeMap attrlist=list.item(i).getAttributes();

                    Attr nameattr = ribclxml.createAttribute("USER_LOGIN");
                    nameattr.setTextContent(username);
                    attrlist.setNamedItem(nameattr);
                    
                    Attr passattr = ribclxml.createAttribute("PASSWORD");
                    passattr.setTextContent(password);
                    attrlist.setNamedItem(passattr);
                }
			}

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperties(outFormat);
			transformer.transform(new DOMSource(ribclxml), new StreamResult(scriptData));
			
			// The script is echoed before the root check, so even a rejected script appears in the
			// output.
			publishProgress("RIBCL:\n");
			publishProgress(scriptData.toString());
			publishProgress("\n");

			Element root = ribclxml.getDocumentElement();
			// The root name check ignores case; returning here skips the send stage entirely.
			if (!root.getNodeName().equalsIgnoreCase("RIBCL")) {
				runScriptActivity.setScriptProgress(R.string.script_error);
				publishProgress("Missing RIBCL in script.\n");
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			runScriptActivity.setScriptProgress(R.string.script_error);
			publishProgress("Exception downloading script from " + scripturl + "\n");
			publishProgress(e.getClass().getSimpleName() + ": " + e.getMessage() + "\n");
			return "";
		}
		
		// Send to iLO
		try {
			// Only the address varies; the https scheme and the /ribcl path are fixed.
			final URL url = new URL("https://" + iloaddr + "/ribcl");
			runScriptActivity.setScriptProgress(R.string.script_send);
			
			publishProgress("Connecting to: " + url + "\n");
			
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setHostnameVerifier(TrustAllTrustManager.VERIFY_ANY);
			urlConnection.setConnectTimeout(15000);
			// The 5 s read timeout applies to each read, so a reply that pauses longer ends in the
			// catch below with script_error.
			urlConnection.setReadTimeout(5000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty ("User-Agent", "qrdeploy-Version-t1.914");
			urlConnection.setRequestProperty("Accept_Language", "en-US");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			// The request body is written before the response stream is opened.
			scriptData.writeTo(urlConnection.getOutputStream());
			
			runScriptActivity.setScriptProgress(R.string.script_results_receive);
			// Reads the reply in chunks of up to 256 chars and publishes each one as it arrives,
			// so the output grows live; the reader uses the platform default charset.
			final char[] buf = new char[256];
			final Reader in = new InputStreamReader(urlConnection.getInputStream());
			final StringBuffer sb = new StringBuffer();
			try {
				while (true) {
					final int len = in.read(buf);
					if (len == -1)
						break;
					final String s = new String(buf, 0, len);
					sb.append(s);
					publishProgress(s);
				}
			} finally {
				in.close();
			}
			urlConnection.disconnect();
			// Reached only when the whole reply was read without an exception.
			runScriptActivity.setScriptProgress(R.string.script_complete);
		} catch (Exception e) {
			e.printStackTrace();
			runScriptActivity.setScriptProgress(R.string.script_error);
			publishProgress("Exception sending script to " + iloaddr + "\n");
			publishProgress(e.getClass().getSimpleName() + ": " + e.getMessage() + "\n");
		}
		// Success or failure is shown only through the progress calls above.
		return "";
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Every publishProgress call in this class passes exactly one string, so only values[0] is
		// read.
		runScriptActivity.appendOutput(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
}
