/*
 * Trust manager for the package's TLS context. Server certificate checks and the accepted-issuer
 * list are delegated to the platform's default X509 trust manager. That manager is looked up again
 * from a fresh TrustManagerFactory on every call.
 */
package com.briviria.sdk.android.net.ssl;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustManager implements X509TrustManager {

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        X509Certificate cert = chain[0];
        BigInteger serialNumber = cert.getSerialNumber();
        new StringBuilder("checkClientTrusted").append(serialNumber.toString(16));
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // server certificates are validated by the platform default trust manager
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        try {
            return defaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // Returns an empty array, not null, when no default manager can be obtained.
            return new X509Certificate[0];
        }
    }

    /**
     * Initialising with a null KeyStore selects the platform's default CA store, and the first
     * X509TrustManager found is used. Lookup failures become CertificateException, so
     * checkServerTrusted rejects the handshake instead of passing.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (javax.net.ssl.TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }
}
