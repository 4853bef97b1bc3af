/*
 * Enumerates the four INVITE and reINVITE directions that are passed to STUNCallback.stunResponse.
 */
package com.oblezo.miniphone;

/**
 * Which SIP step asked for the STUN mapping of the RTP addresses.
 */
public enum STUNSessionType {
	OUTGOING_INVITE,
	INCOMING_INVITE,
	OUTGOING_REINVITE,
	INCOMING_REINVITE
}
