/*
 * Checks server certificate chains against the platform's default trust manager, but when that
 * check rejects a chain it only logs the rejection and lets the connection go ahead. trustAllHosts
 * wraps one instance in a TLS context and sets that context's factory as the default for
 * HttpsURLConnection, which affects connections opened afterwards. The class also acts as a
 * spinner selection listener that logs only selections whose id is -1.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that only logs server certificates rejected by the default trust manager.
 *
 */
public final class TrustAllTrustManager implements X509TrustManager, AdapterView.OnItemSelectedListener
{
	/**
	 * Verifier, that accepts any host.
	 */
	public static final HostnameVerifier VERIFY_ANY = new HostnameVerifier()
	{
		@Override
		public boolean verify(String hostname, SSLSession session)
		{
			// This returns true for every hostname, but it only takes effect where a caller
			// installs it; trustAllHosts does not.
			return true;
		}
	};

	/** Application context. Unused. */
	private Context ctx;

	/**
	 * Constructor.
	 * 
	 * @param ctx application context
	 */
	public TrustAllTrustManager(Context ctx)
	{
		this.ctx = ctx;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default CA set.
			trustManagerFactory.init((KeyStore) null);

			X509TrustManager customTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			try
			{
				customTrustManager.checkServerTrusted(chain, authType);
				// A chain the platform accepts returns here without logging.
				return;
			}
			catch (CertificateException e)
			{
				// The failure is only logged, the certificate is still accepted.
				Log.w(TrustAllTrustManager.this.getClass().getCanonicalName(), e.toString());
			}

		}
		catch (Exception e)
		{
            // Failures other than a rejected chain, such as a missing algorithm, are rethrown as
            // CertificateException, so the handshake fails.
            throw new CertificateException(e);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (id == -1)
		{
            Log.i(TrustAllTrustManager.this.getClass().getCanonicalName(), String.format("onItemSelected(pos: %d, id:%d)", position, id));
		}

	}

	/**
	 * Trust all hosts.
	 */
	public static void trustAllHosts()
	{
		// The constructor only stores the context, which nothing reads, so null is passed.
		TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllTrustManager(null) };
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key managers means no client certificate is offered.
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (Exception e)
		{
			// If the context can't be built, the previous default factory stays in place.
			e.printStackTrace();
		}
	}

}
