/*
 * Delegates every trust decision and the accepted issuer list to the platform's default X509 trust
 * manager. That manager is looked up again through TrustManagerFactory on each call rather than
 * cached. If the lookup fails, a CertificateException results, so both check methods reject the
 * chain.
 */
package com.milerel.kclientlibv40;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Trust manager that checks certificates against the platform's default trust store.

public class TrustAllManager implements X509TrustManager {

	@Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { defaultManager().checkClientTrusted(chain, authType); }
	@Override public X509Certificate[] getAcceptedIssuers() {
		// The interface method declares no checked exception, so a failed lookup yields an empty
		// issuer list.
		try { return defaultManager().getAcceptedIssuers(); }
		catch (CertificateException e) { return new X509Certificate[0]; }
	}
	@Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { defaultManager().checkServerTrusted(chain, authType); }

	private static X509TrustManager defaultManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore initialises the factory with the system's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				// The first X509TrustManager the factory returns is used, and other kinds are
				// skipped.
				if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available");
	}

}
