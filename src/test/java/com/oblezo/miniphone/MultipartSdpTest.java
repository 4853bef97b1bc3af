/*
 * Checks that MultipartBody's main prints a multipart body whose SDP part, picked out by
 * MiniphoneUtils.getSDPBody, is an SRTP audio offer, and that turning geolocation on twice before
 * the INVITE leaves one readable SDP in it. The first test captures standard output and feeds the
 * printed body back in as an INVITE body with TYPE as its content type.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.util.MultipartBody;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** MultipartBody's main, and the SDP the phone takes out of such a body. */
public class MultipartSdpTest {

    /**
     * The boundary parameter must match the "--emergency call" delimiter lines that main prints,
     * or the SDP part is not found.
     */
    static final String TYPE = "multipart/mixed; boundary=\"emergency call\"";

    @Test
    public void mainsBodyGivesTheSdpOfAnEmergencyCall() throws Throwable {
        // System.out is swapped for a buffer and restored in finally, so a failing main still
        // leaves later tests printing to the console.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            MultipartBody.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // ISO-8859-1 maps each byte to one char and back, so the bytes reach setBody unchanged.
        String body = bytes.toString("ISO-8859-1").trim();
        assertTrue(body, body.startsWith("--emergency call\r\nContent-Type: application/sdp\r\n"));
        assertTrue(body, body.contains("Content-Type: application/pidf+xml"));
        assertTrue(body, body.endsWith("--emergency call--"));

        SipRequest invite = new SipRequest();
        invite.setBody(body.getBytes("ISO-8859-1"), TYPE);
        SDP sdp = new SDP();
        sdp.read(MiniphoneUtils.getSDPBody(invite));
        MediaDescription audio = sdp.getMediaDescription(0);
        assertEquals("RTP/SAVP", audio.getMediaAnnouncement().getTransport());
        CryptoAttr crypto = new CryptoAttr(audio.getAttribute(audio.findAttribute("crypto")).getValue());
        assertEquals(CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_80, crypto.getSuite());
        // The SRTP key and salt together are 30 bytes for this suite (a 16-byte key and a 14-byte
        // salt).
        assertEquals(30, crypto.getKeyParam().getKeySaltBytes().length);
    }

    @Test
    public void geolocationSetAgainBeforeTheInviteGoesKeepsOneSdp() throws Throwable {
        Phone phone = PhoneFixture.phone();
        Account account = PhoneFixture.account(SippPeer.freeUdpPort());
        phone.setGeolocationCallback(new GeolocationCallback() {
            public GeolocationData getGeolocation() {
                return new GeolocationData("<presence/>", "alice@127.0.0.1");
            }
        });
        // No peer listens on the proxy port, but the INVITE is built locally and read from the
        // dialog's initial transaction, so no answer is needed.
        Session session = phone.makeCall(account, "bob", null, null, null, false, false);
        try {
            // The second call must not add a second SDP part; getSDPBody and read would then see a
            // body that is not one SDP.
            session.setGeolocationMode(true);
            session.setGeolocationMode(true);
            SDP sdp = new SDP();
            sdp.read(MiniphoneUtils.getSDPBody(session.getDialog().getInitialTransaction().getInitialRequest()));
            assertEquals("RTP/AVP", sdp.getMediaDescription(0).getMediaAnnouncement().getTransport());
        } finally {
            // Phone is a shared singleton, so the callback is cleared and the session freed even
            // when an assertion fails.
            phone.setGeolocationCallback(null);
            phone.freeSession(session);
        }
    }
}
