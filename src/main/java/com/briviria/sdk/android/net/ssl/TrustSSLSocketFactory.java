package com.briviria.sdk.android.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory whose TLS context uses this package's TrustManager. Every method forwards to that
 * context's factory.
 */
public class TrustSSLSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    protected TrustSSLSocketFactory() {
    	try {
    	    SSLContext context = SSLContext.getInstance("TLS");
	        // This is the package's own TrustManager class. Arrays are covariant, so it is
	        // accepted where javax.net.ssl.TrustManager[] is expected.
	        TrustManager[] tm = new TrustManager[]{ new TrustManager() };
	        context.init(null, tm, null);
	    	// If setup failed, delegate stays null and every forwarding method throws
	    	// NullPointerException.
	    	delegate = context.getSocketFactory();
	    } catch (Exception ex) {
	        // delegate stays null when the TLS context cannot be set up
	    }
    }

    /**
     * Builds a new TLS context on each call. HttpClient calls this once per connection.
     */
    public static SSLSocketFactory create() {
    	return new TrustSSLSocketFactory();
    }

    public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException {
    	return delegate.createSocket(socket, s, i, flag);
    }

    public Socket createSocket(InetAddress inaddr, int i, InetAddress inaddr1, int j) throws IOException {
    	return delegate.createSocket(inaddr, i, inaddr1, j);
    }

    public Socket createSocket(InetAddress inaddr, int i) throws IOException {
    	return delegate.createSocket(inaddr, i);
    }

    public Socket createSocket(String s, int i, InetAddress inaddr, int j) throws IOException {
    	return delegate.createSocket(s, i, inaddr, j);
    }

    public Socket createSocket(String s, int i) throws IOException {
    	return delegate.createSocket(s, i);
    }

    public Socket createSocket() throws IOException {
    	return delegate.createSocket();
    }

    public String[] getDefaultCipherSuites() {
    	return delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
    	return delegate.getSupportedCipherSuites();
    }
}
