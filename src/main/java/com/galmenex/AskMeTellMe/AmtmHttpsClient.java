/*
 * Builds an Apache DefaultHttpClient whose connection manager serves http on port 80 with plain
 * sockets and https on port 443 with an SSLSocketFactory that checks server certificates against a
 * PKCS12 keystore read from the app's raw resources. The keystore is loaded when the connection
 * manager is created, and reading it needs the Context the constructor stored; a missing or
 * unreadable keystore surfaces there as an IllegalStateException.
 */
package com.galmenex.AskMeTellMe;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * An HTTP client whose HTTPS scheme trusts the certificates in R.raw.amtm_trusted_certs.
 */
public class AmtmHttpsClient extends DefaultHttpClient {

	private static final String TRUST_STORE_PASSWORD = "amtmcerts";

	private final Context context;

	public AmtmHttpsClient(Context context) {
		this.context = context;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", newSslSocketFactory(), 443));
		// SingleClientConnManager keeps a single connection, so one client instance serves one
		// request at a time.
		return new SingleClientConnManager(getParams(), registry);
	}

	private SSLSocketFactory newSslSocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			InputStream in = context.getResources().openRawResource(R.raw.amtm_trusted_certs);
			try {
				trusted.load(in, TRUST_STORE_PASSWORD.toCharArray());
			} finally {
				in.close();
			}
			return new SSLSocketFactory(trusted);
		} catch (Exception e) {
			throw new IllegalStateException("Couldn't load the trusted certificates", e);
		}
	}
}
