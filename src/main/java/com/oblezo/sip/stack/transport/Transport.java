/*
 * Transport protocols for an address; TransportHostPort hashes them by ordinal.
 */
package com.oblezo.sip.stack.transport;

public enum Transport {
	UDP,
	TCP,
	TLS,
	WS,
	WSS
}
