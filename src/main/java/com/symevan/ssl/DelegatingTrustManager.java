/*
 * Wraps the default X509 trust manager that the platform builds from a given KeyStore, and
 * forwards every check and issuer query to it.
 */
package com.symevan.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DelegatingTrustManager implements X509TrustManager {
	private X509TrustManager defaultManager = null;

	public DelegatingTrustManager(KeyStore keyStore)
			throws KeyStoreException, NoSuchAlgorithmException {
		// The factory uses the platform's default algorithm and is initialised with keyStore. In
		// JSSE a null keyStore means the system's default trust store.
		TrustManagerFactory fac = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		fac.init(keyStore);
		TrustManager[] tms = fac.getTrustManagers();
		// An empty result becomes a NoSuchAlgorithmException, so construction fails rather than
		// leaving defaultManager null.
		if (tms.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}

		// Only the first manager is used. The cast throws ClassCastException if that manager is
		// not an X509TrustManager.
		defaultManager = (X509TrustManager) tms[0];

	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Any CertificateException from the wrapped manager passes through unchanged.
		defaultManager.checkClientTrusted(chain, authType);
	}

	/*
	 * 证书链交给默认的信任管理器校验
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		defaultManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns whatever issuer list the wrapped manager reports.
		return defaultManager.getAcceptedIssuers();
	}
}
