/*
 * Standalone X509 trust manager that validates server chains against the platform's default trust
 * store and can then require an issuer-name match. checkServerTrusted looks up the default manager
 * again on every call. It applies the optional date check, the default chain check and the
 * issuer-prefix filter in the same order as CustomSSLSocketFactory. For client chains it only
 * looks at the first certificate's dates.
 */
package com.rest.android.cmsclient.data;

import com.oblezo.mvutil.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {
    /**
     * Prevent issues with certificate validity for development purposes.<br>
     *
     * Set to true only for debug.
     */
    public static boolean debugMode = true;

    /**
     * Null or empty disables the issuer filter. The list is held by reference, so later changes to
     * it affect later checks.
     */
    private List<String> sslCertificateIssuerFilter;

    public CustomTrustManager(List<String> sslCertificateIssuerFilter) {
        this.sslCertificateIssuerFilter = sslCertificateIssuerFilter;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Client chains are never checked against a trust store, and their dates are checked only
        // when debugMode is false.
        if(!debugMode) {
            try {
                chain[0].checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if(!debugMode) {
            try {
                chain[0].checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
        }
        // defaultTrustManager passes a null KeyStore to the factory, which selects the system
        // trust store.
        defaultTrustManager().checkServerTrusted(chain, authType);
        Log.d("BBB", "checkServerTrusted");
        // if provided a cert filter
        if(sslCertificateIssuerFilter != null && !sslCertificateIssuerFilter.isEmpty()) {
            if (chain == null || chain.length == 0 || authType == null || authType.length() == 0) {
                throw new CertificateException("null or zero-length parameter");
            }
            for(X509Certificate cert: chain) {
                String issuerDN = cert.getIssuerX500Principal().getName().toLowerCase().replace("cn=", "");
                for(String pattern: sslCertificateIssuerFilter) {
                    // A prefix match on the lower-cased issuer DN with "cn=" removed. The first
                    // match between any chain certificate and any pattern accepts the chain.
                    if(issuerDN.toLowerCase().startsWith(pattern.toLowerCase())) {
                        return;
                    }
                }
            }
            throw new CertificateException("ssl certificate didn't pass authorization");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports no issuers rather than those known to the default manager.
        return new X509Certificate[0];
    }

    /**
     * Looks the manager up again on each call. Lookup errors are wrapped in CertificateException,
     * so they surface as a rejected chain.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for(TrustManager candidate: factory.getTrustManagers()) {
                if(candidate instanceof X509TrustManager) {
                    return (X509TrustManager) candidate;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("no trust manager found");
    }
}
