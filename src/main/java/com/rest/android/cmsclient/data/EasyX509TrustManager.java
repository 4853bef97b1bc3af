/*
 * Holds one delegate trust manager, built once in the constructor from the given keystore. Server
 * checks first optionally check the leaf's dates, then reorder the caller's array in place, then
 * hand it to the delegate. Client checks and accepted issuers pass straight through to the
 * delegate.
 */
package com.rest.android.cmsclient.data;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509 trust manager that reorders the server certificate chain and then
 * delegates to the platform's default trust manager.
 */
public class EasyX509TrustManager implements X509TrustManager {
    /**
     *  FOR DEBUG PURPOSES ONLY<br>
     *
     * Prevent issues with certificate validity. Set to false in production.
     */
    public static boolean debugMode = true;

    /**
     * Set once in the constructor and used for every check afterwards.
     */
    private X509TrustManager standardTrustManager = null;

    /**
     * Constructor for EasyX509TrustManager.
     */
    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the system's default trust store.
        factory.init(keystore);
        TrustManager[] trustmanagers = factory.getTrustManagers();

        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }

        // Uses the first manager only, cast without checking its type.
        this.standardTrustManager = (X509TrustManager)trustmanagers[0];
    }

    /**
     * @see
     javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
     String)
     */
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(certificates, authType);
    }

    /**
     * @see
     javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
     String)
     */
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // Only the first certificate's dates are checked, and only when debugMode is false.
        if(!debugMode) {
            try {
                certificates[0].checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
        }

        int i = certificates.length;

        // Order the certificate chain by following subject -> issuer links,
        // swapping each found issuer into the next position
        if(certificates.length > 1) {
            // Example: for [leaf, root, intermediate], where intermediate issued leaf and root
            // issued intermediate. At i=0, intermediate is found at j=2 and swapped into position
            // 1, giving [leaf, intermediate, root]. At i=1, root is found at j=2, already in the
            // next position. At i=2 no later certificate exists, so the loop stops with i=2.
            for(i = 0; i < certificates.length; i++) {
                int j;
                for(j = i + 1; j < certificates.length; j++) {
                    if(certificates[i].getIssuerDN().equals(certificates[j].getSubjectDN())) {
                        if(j != i + 1) {
                            X509Certificate temp = certificates[j];
                            certificates[j] = certificates[i + 1];
                            certificates[i + 1] = temp;
                        }
                        break;
                    }
                }
                // No issuer was found later in the array, so i stays on the last certificate of
                // the linked chain. Any certificates after it keep their original order.
                if(j == certificates.length) {
                    break;
                }
            }

            // i always stays inside the array, because the inner loop finds nothing at i = length
            // - 1. This is therefore the end of the linked chain.
            X509Certificate last = certificates[i + 1 - 1];
            Date today = new Date();

            if (last.getSubjectDN().equals(last.getIssuerDN())) {
                if( today.after(last.getNotAfter()) ) {
                    // an expired self-signed root is not rejected here
                }
            }
        }

        // The delegate receives the reordered array, and debugMode does not skip this check.
        standardTrustManager.checkServerTrusted(certificates, authType);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    public X509Certificate[] getAcceptedIssuers() {
        return this.standardTrustManager.getAcceptedIssuers();
    }

}
