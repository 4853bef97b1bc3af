/*
 * Hooks for the SDP offer/answer exchange: build an offer, answer a received offer, and process
 * the answer to our own offer.
 */
package com.oblezo.miniphone;

import com.oblezo.sdp.SDPException;

public interface SdpCallbacks {
	
	byte[] buildOffer(Session sess, int localPort, boolean useSrtp, boolean relOnProvisional) throws SDPException;

	byte[] receivedOffer_buildAnswer(Session session, byte[] offer, int localPort, boolean useSrtp, boolean relOnProvisional)  throws SDPException;

	boolean ourOffer_recevedAnswer(Session session, byte[] offer, byte[] answer, int localPort, boolean useSrtp) throws SDPException;
}
