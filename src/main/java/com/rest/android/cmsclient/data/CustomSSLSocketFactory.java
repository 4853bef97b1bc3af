/*
 * Apache HttpClient socket factory whose TLS sockets check server certificates through a wrapping
 * trust manager. Setup builds the platform X509 trust manager from the given trust store and wraps
 * it to add an optional issuer-name filter. It then installs the wrapper into this class's own TLS
 * SSLContext, and both createSocket overrides take their sockets from that context instead of the
 * superclass's. Host names on layered sockets are still checked with the superclass's verifier.
 */
package com.rest.android.cmsclient.data;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CustomSSLSocketFactory extends SSLSocketFactory {
    /**
     * When true, the validity period of the server certificate is not checked.
     */
    public static boolean debugMode = true;

    /**
     * Separate from the superclass's own context. It becomes usable only after
     * intCustomSSLSocketFactory initialises it, which both constructors do, and a later call
     * initialises it again with a new trust manager.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        intCustomSSLSocketFactory(truststore, null);
    }

    /**
     * A null or empty filter turns off the issuer check, the same as the one-argument constructor.
     */
    public CustomSSLSocketFactory(KeyStore truststore, final List<String> sslCertificateIssuerFilter) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        intCustomSSLSocketFactory(truststore, sslCertificateIssuerFilter);
    }

    /**
     * Uses the first X509TrustManager the default factory builds for truststore, and throws
     * NoSuchAlgorithmException when there is none.
     */
    public void intCustomSSLSocketFactory(KeyStore truststore, final List<String> sslCertificateIssuerFilter) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(truststore);
        X509TrustManager found = null;
        for(TrustManager candidate: factory.getTrustManagers()) {
            if(candidate instanceof X509TrustManager) {
                found = (X509TrustManager) candidate;
                break;
            }
        }
        if(found == null) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        final X509TrustManager standardTrustManager = found;

        X509TrustManager tm = new X509TrustManager() {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The checks run in this order: the first certificate's dates (only when debugMode
                // is false), then the standard chain check, then the issuer filter. Any stage
                // rejects the chain by throwing CertificateException.
                if(!debugMode) {
                    try {
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                }
                standardTrustManager.checkServerTrusted(chain, authType);
                Log.d("BBB", "checkServerTrusted");
                // if provided a cert filter
                if(sslCertificateIssuerFilter != null && !sslCertificateIssuerFilter.isEmpty()) {
                    if (chain == null || chain.length == 0 || authType == null || authType.length() == 0) {
                        throw new CertificateException("null or zero-length parameter");
                    }
                    for(X509Certificate cert: chain) {
                        // The issuer DN in its RFC 2253 text form is lower-cased and every "cn="
                        // is removed. Example: CN=Sample CA,O=Org becomes sample ca,o=org, which
                        // the pattern Sample matches as a prefix.
                        String issuerDN = cert.getIssuerX500Principal().getName().toLowerCase().replace("cn=", "");
                        for(String pattern: sslCertificateIssuerFilter) {
                            // Accepts as soon as any certificate in the chain matches any pattern,
                            // so a match on an intermediate or a root is enough.
                            if(issuerDN.toLowerCase().startsWith(pattern.toLowerCase())) {
                                return;
                            }
                        }
                    }
                    // Reached only when a filter was given and no issuer in the chain matched.
                    throw new CertificateException("ssl certificate didn't pass authorization");
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return standardTrustManager.getAcceptedIssuers();
            }
        };
        // No key managers are given, so no client certificate is offered. A null SecureRandom
        // makes the context use its default.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The host is checked against the new layered socket before it is returned, and a mismatch
        // ends the call with an IOException.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket from the custom context, so connections made through it also use
        // the wrapping trust manager.
        return sslContext.getSocketFactory().createSocket();
    }
}
