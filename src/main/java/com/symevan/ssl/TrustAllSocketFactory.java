/*
 * Adapts Apache HttpClient's SSLSocketFactory so that both socket-creating overrides take sockets
 * from a private TLS SSLContext instead of the base class's. The keyStore is used only by the
 * super constructor. Layered sockets still have their host checked with the base class's hostname
 * verifier. equals and hashCode make every instance of this exact class equal.
 */
package com.symevan.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {

    private SSLContext sslContext;

    public TrustAllSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        // With null key managers, trust managers and random source, SSLContext falls back to the
        // installed providers' defaults.
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket. No hostname check happens at this point.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, passing host, port and autoClose through
        // unchanged.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
                port, autoClose);
        // The host name is checked as the base factory checks it.
        getHostnameVerifier().verify(host, sslSocket);
        // This line is reached only if verify did not throw. A host mismatch leaves with an
        // IOException from the verifier.
        return sslSocket;
    }

    @Override
    public boolean equals(Object other) {

        // Matches by exact class, so subclasses are not equal, but any two instances of this class
        // are.
        if (other != null
                && other.getClass().equals(TrustAllSocketFactory.class)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Every instance gets the same hash, which matches equals.
        return TrustAllSocketFactory.class.hashCode();
    }
}
