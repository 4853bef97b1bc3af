/*
 * Failure categories carried by JsonManagerException, e.g. CONNECTION_TIMEOUT on timeouts.
 */
package com.ixlator.android.cmmsclient.http;

public enum SpecialType {
	NOT_CONNECTED, AUTHENTICATE_ERROR, CONNECTION_TIMEOUT, INITALIZE_ERROR
}
