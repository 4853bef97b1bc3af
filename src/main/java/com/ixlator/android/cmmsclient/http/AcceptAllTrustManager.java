/*
 * Implements X509TrustManager with check methods that return without throwing, which the TLS layer
 * takes as acceptance of the chain.
 */
package com.ixlator.android.cmmsclient.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that does not validate certificate chains: every client and server certificate
 * is accepted. Used only where the configuration asks to trust all keys.
 */
public class AcceptAllTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The empty array names no accepted issuers to the peer.
		return new X509Certificate[0];
	}
}
