/*
 * Checks a server's TLS certificate chain in three steps. First the platform's default X509 trust
 * manager checks the chain. Then, when debugMode is false, the leaf certificate's validity dates
 * are checked again. Last, if an issuer filter list was given, at least one certificate's issuer
 * name must start with one of the filter strings.
 */
package com.oblezo.android.pico.trustmanager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *
 * TlsTrustManager.
 */
public class TlsTrustManager implements X509TrustManager {
	/**
	 * The constant TAG.
	 */
	private static final String TAG = TlsTrustManager.class.getSimpleName();

	/**
	 * Issuer name prefixes. When this is null or empty, the issuer check is skipped.
	 */
	private List<String> tlsCertificateIssuerFilter = null;

	/**
	 * The constant debugMode.
	 */
	public static boolean debugMode = true;

	/**
	 * Instantiates a new trust manager.
	 */
	public TlsTrustManager() {
		super();
	}

	public TlsTrustManager(List<String> tlsCertificateIssuerFilter) {
		this.tlsCertificateIssuerFilter = tlsCertificateIssuerFilter;
	}


	@Override
	public void checkClientTrusted(X509Certificate[] arg0, String arg1)
			throws CertificateException {
	}

	@Override
	public java.security.cert.X509Certificate[] getAcceptedIssuers() {

		return null;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		// If the platform trust store rejects the chain, this throws and nothing below runs, so
		// the issuer filter can only narrow what the platform already accepts.
		platformTrustManager().checkServerTrusted(chain, authType);

		// The leaf validity dates are checked once more outside debug mode
		if (!debugMode) {
			// debugMode is static, so setting it affects every instance; it starts as true, which
			// skips this check.
			try {
				chain[0].checkValidity();
			} catch (Exception e) {
				// Any validity failure, whether expired, not yet valid or other, is reported with
				// this one generic message.
				throw new CertificateException("Certificate not valid or trusted."); //NON-NLS

			}
		}

		if(tlsCertificateIssuerFilter != null && !tlsCertificateIssuerFilter.isEmpty()) {
			if ((null == chain) || (0 == chain.length)
					|| (null == authType) || (0 == authType.length())) {
				throw new CertificateException("null or zero-length parameter"); //NON-NLS
			}

			boolean trusted = false;
			// The issuer of any certificate in the chain may match, and the first match ends both
			// loops.
			for (int i = 0, count = chain.length; i < count; i++) {
				String s = chain[i].getIssuerX500Principal().getName();
				// Example: the issuer "CN=Sample Root CA,O=Sample" becomes "sample root
				// ca,o=sample", which the filter "Sample Root" matches because both sides are
				// lowercased before the prefix test. Every "cn=" in the name is removed, not just
				// the first.
				s = s.toLowerCase().replace("cn=", "");

				for(String filter : tlsCertificateIssuerFilter) {
					if(s.toLowerCase().startsWith(filter.toLowerCase())) {
						trusted = true;
						break;
					}
				}

				if(trusted) {
					break;
				}
			}

			if (!trusted) {
				throw new CertificateException("tls certificate didn't pass authorization"); //NON-NLS
			}
		}
	}

	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			// A new factory is built on each call; init with a null KeyStore loads the platform's
			// default trust store.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					// The first X509TrustManager the factory returns is used.
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available"); //NON-NLS
	}
}
