/*
 * Socket factory that forwards every socket and cipher-suite call to the factory of a TLS
 * SSLContext built with the package's TrustManager. create builds a new instance, and with it a
 * new context, on each call. If the context cannot be set up, delegate stays null and every
 * forwarded call throws NullPointerException, which HttpClient reports as status -1.
 */
package com.briviria.sdk.android.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class TrustSSLSocketFactory extends SSLSocketFactory {

    /**
     * Set only by the constructor and never replaced.
     */
    private SSLSocketFactory delegate;

    protected TrustSSLSocketFactory() {
    	try {
    	    SSLContext context = SSLContext.getInstance("TLS");
	        // TrustManager here resolves to this package's class. Null key managers mean no client
	        // certificate is offered, and null randomness selects the default source.
	        TrustManager[] tm = new TrustManager[]{ new TrustManager() };
	        context.init(null, tm, null);
	    	delegate = context.getSocketFactory();
	    } catch (Exception ex) {
	        // delegate stays null when the TLS context cannot be set up
	    }
    }

    public static SSLSocketFactory create() {
    	return new TrustSSLSocketFactory();
    }

    /**
     * Each overload passes its arguments through unchanged.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    	return delegate.createSocket(socket, host, port, autoClose);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    	return delegate.createSocket(address, port, localAddress, localPort);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
    	return delegate.createSocket(address, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
    	return delegate.createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port) throws IOException {
    	return delegate.createSocket(host, port);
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
