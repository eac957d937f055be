/*
 * Keeps, in a public field, the TrustAllSocketFactory passed to it. None of its methods reads that
 * field, both check methods have empty bodies, and the issuer list is null.
 */
package com.symevan.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain without checking it.
 */
class TrustAllManager implements X509TrustManager {

    public final TrustAllSocketFactory factory;

    public TrustAllManager(TrustAllSocketFactory factory) {
        this.factory = factory;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {

    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {

    }

    public X509Certificate[] getAcceptedIssuers() {
        // Returns null, not an empty array.
        return null;
    }

}
