/*
 * Apache DefaultHttpClient whose connection manager serves plain http on port 80 and https on port
 * 443. Https sockets come from the inner TrustingSocketFactory. It builds them from a TLS
 * SSLContext that uses the platform's default key and trust managers, and checks each layered
 * socket's host name with the browser-compatible verifier. The manager is a
 * SingleClientConnManager, so the client holds one connection at a time.
 */
package com.milerel.kclientlibv40;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllHttpClient extends org.apache.http.impl.client.DefaultHttpClient {

	Context context = null;

	public TrustAllHttpClient(Context context ) {
		super();
		this.context = context;
	}
	
    public TrustAllHttpClient(Context context, final org.apache.http.params.HttpParams params) {
		super( params );
        this.context = context;
    }
    
    /**
     * The base client builds its connection manager from this; the registry decides which socket
     * factory and default port each URI scheme uses.
     */
    @Override
    protected org.apache.http.conn.ClientConnectionManager createClientConnectionManager() {
        final org.apache.http.conn.scheme.SchemeRegistry registry = new org.apache.http.conn.scheme.SchemeRegistry();
        registry.register(new org.apache.http.conn.scheme.Scheme("http", org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory(), 80));
        
    	registry.register(new org.apache.http.conn.scheme.Scheme("https", createSslSocketFactory(), 443));

        return new org.apache.http.impl.conn.SingleClientConnManager(getParams(), registry);
    }

    private TrustingSocketFactory createSslSocketFactory() {
        try {
            // The empty BKS store only satisfies the SSLSocketFactory constructor; the overridden
            // socket methods build their sockets from sslContext instead.
            final KeyStore trusted = KeyStore.getInstance( "BKS" );
            trusted.load(null, null);
            final TrustingSocketFactory result = new TrustingSocketFactory(trusted);
            result.setHostnameVerifier( org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER );
            return result;
        } catch (final Exception e) {
            // Any failure is turned into an AssertionError, an Error that catch blocks for
            // Exception do not stop.
            throw new AssertionError( e );
        }
    }

    TrustManager trustAllManager = new TrustAllManager();

    public class TrustingSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
    
    	/**
    	 * getInstance can throw NoSuchAlgorithmException from this field initializer, which is why
    	 * the constructor declares it.
    	 */
    	SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustingSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
			super(truststore);

			// Null arguments make the context use the default key managers, the default trust
			// managers and the default random source.
			sslContext.init(null, null, null);
        }

        @Override
        public java.net.Socket createSocket(java.net.Socket socket, String host, int port, boolean autoClose) throws java.io.IOException {
            // Wraps an already connected socket in TLS for the given host and port; autoClose
            // decides whether closing it also closes the underlying socket.
            java.net.Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // verify throws on a host name mismatch, so the socket is returned only after the
            // check passes.
            getHostnameVerifier().verify(host, (javax.net.ssl.SSLSocket) sslSocket);
            return sslSocket;
        }

        @Override
        public java.net.Socket createSocket() throws java.io.IOException
        {
            // Returns an unconnected TLS socket; connecting it is left to the caller.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
