/*
 * X509 trust manager for the TLS transport that logs every certificate chain it is asked to check.
 * Server chains go to the platform default X509 trust manager, which is looked up once and kept in
 * a static field. When debugMode is off, the first certificate's validity dates are checked before
 * that.
 */
package com.oblezo.sip.stack.transport;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

class DummyTrustManager implements X509TrustManager {
    
    /**
     * if true:
     * skip the separate validity check of the first server certificate
     * before the chain is verified.
     */
    static public boolean debugMode = true;

    private static final Logger log = TlsTransport.logCert;

    private static volatile X509TrustManager defaultTrustManager;

    /**
     * Takes the first X509TrustManager from the default TrustManagerFactory, initialised with a
     * null key store so it uses the platform default store, and caches it. Two threads racing here
     * may each build one; whichever is stored last is kept.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        X509TrustManager tm = defaultTrustManager;
        if (tm != null)
            return tm;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) t;
                    return defaultTrustManager;
                }
            }
        }
        catch (GeneralSecurityException e) {
            // Lookup failures surface as CertificateException, so they fail the check the same way
            // a rejected chain does.
            throw new CertificateException("Default trust manager not available", e);
        }
        throw new CertificateException("Default trust manager not available");
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        if (cert == null)
            return;
        for (int i=0; i<cert.length; i++) {
            X509Certificate c = cert[i];
            log.debug("(dummy)checkClientTrusted#" + i + " " + c.getIssuerDN());
        }     
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        if (!debugMode) try {
            // checkValidity throws when the current date is outside the certificate's validity
            // period. Any such exception is rethrown as a CertificateException without its cause.
            cert[0].checkValidity();
        }
        catch(Exception e) {
            throw new CertificateException("Certificate not valid or trusted.");  
        }
        // A rejection by the default trust manager propagates as its own CertificateException.
        defaultTrustManager().checkServerTrusted(cert, authType);
        if (cert == null)
            return;
        for (int i=0; i<cert.length; i++) {
            X509Certificate c = cert[i];
            log.debug("(dummy)checkServerTrusted#" + i + " " + c.getIssuerDN());
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }

}
