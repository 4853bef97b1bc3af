package com.oblezo.sdp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.sdp.MediaAnnouncement;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPTest;
import com.oblezo.sdp.util.CryptoAttr.Suite;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Offer/answer as the phone's DefaultSdpCallbacks runs it. */
public class OfferAnswerUtilTest {

    static final String KEY_A = "WVNfX19zZW1jdGwgKCkgewkyajA7fQp9CnVubGVz";
    static final String KEY_B = "d0RmdmcmVAZYnNvTC9iBWRjPyQwZmpXTkVIbXc3";

    static List<SupportedCodec> codecs(String... fullMimePt) {
        List<SupportedCodec> l = new ArrayList<SupportedCodec>();
        for (int i = 0; i < fullMimePt.length; i += 2) {
            l.add(new SupportedCodec(fullMimePt[i], Integer.parseInt(fullMimePt[i + 1])));
        }
        return l;
    }

    static SDP offer() throws Exception {
        SDP sdp = new SDP();
        sdp.read(SDPTest.resource("offer-av.sdp"));
        return sdp;
    }

    static SDP answer(SDP offer, List<SupportedCodec> audio, List<SupportedCodec> dtmf,
            List<UsingCodec> usingAudio, List<UsingCodec> usingDtmf) throws Exception {
        SDP ans = new SDP();
        boolean ok = OfferAnswerUtil.buildAnswerSdp(offer, "127.0.0.1", audio, dtmf, 40000, "sendrecv", null,
                null, 40002, "sendrecv", null, 77, 1, false, ans, null, usingAudio, usingDtmf, new ArrayList());
        return ok ? ans : null;
    }

    @Test
    public void answerKeepsTheOneCommonCodec() throws Exception {
        List<UsingCodec> usingAudio = new ArrayList<UsingCodec>();
        List<UsingCodec> usingDtmf = new ArrayList<UsingCodec>();
        SDP ans = answer(offer(), codecs("G729/8000", "18", "PCMA/8000", "8"), codecs("telephone-event/8000", "101"),
                usingAudio, usingDtmf);
        assertNotNull(ans);

        MediaAnnouncement audio = ans.getMediaDescription(0).getMediaAnnouncement();
        assertEquals(40000, audio.getPort());
        assertEquals(Arrays.asList("8", "101"), Arrays.asList(audio.getFormat(0), audio.getFormat(1)));
        // the answerer has no video codecs: the video line is refused
        MediaAnnouncement video = ans.getMediaDescription(1).getMediaAnnouncement();
        assertEquals(0, video.getPort());
        assertEquals("19", video.getFormat(0));

        assertEquals(1, usingAudio.size());
        UsingCodec pcma = usingAudio.get(0);
        assertEquals("PCMA", pcma.getMime());
        assertEquals("127.0.0.1", pcma.getRemoteHost());
        assertEquals(49170, pcma.getRemotePort());
        assertEquals(20, pcma.getSendPTime());
        assertEquals(1, usingDtmf.size());
        assertEquals(101, usingDtmf.get(0).getSendPt());
    }

    @Test
    public void noCommonCodecGivesNoAnswer() throws Exception {
        List<UsingCodec> usingAudio = new ArrayList<UsingCodec>();
        assertEquals(null, answer(offer(), codecs("G729/8000", "18"), codecs("telephone-event/8000", "101"),
                usingAudio, new ArrayList<UsingCodec>()));
        assertTrue(usingAudio.isEmpty());
        assertFalse(OfferAnswerUtil.checkOffer(offer(), false, codecs("G729/8000", "18")));
        assertTrue(OfferAnswerUtil.checkOffer(offer(), false, codecs("PCMU/8000", "0")));
        // an IPv6 phone cannot use this IPv4 offer
        assertFalse(OfferAnswerUtil.checkOffer(offer(), true, codecs("PCMU/8000", "0")));
    }

    @Test
    public void srtpOfferAnswerAgreesOnCryptoSuiteAndKeys() throws Exception {
        // offerer: SAVP with both suites offered
        List<SupportedCodec> offerCodecs = codecs("PCMU/8000", "0");
        offerCodecs.get(0).setCrypto(KEY_A, new Suite[] { Suite.AES_CM_128_HMAC_SHA1_80, Suite.AES_CM_128_HMAC_SHA1_32 });
        OfferAnswerUtil.setOfferAllCryptoSuits(true);
        SDP offer;
        try {
            offer = OfferAnswerUtil.buildOfferSdp("127.0.0.1",
                    Collections.singletonList(new RtpProfile("audio", "RTP/SAVP")), offerCodecs,
                    new ArrayList<SupportedCodec>(), 30000, "sendrecv", null, 0, "sendrecv", 5, 6, false);
        } finally {
            OfferAnswerUtil.setOfferAllCryptoSuits(false);
        }
        MediaDescription omd = offer.getMediaDescription(0);
        assertEquals("RTP/SAVP", omd.getMediaAnnouncement().getTransport());
        assertEquals("1 AES_CM_128_HMAC_SHA1_80 inline:" + KEY_A,
                omd.getAttribute(omd.findAttribute("crypto")).getValue());

        // answerer supports only the 32 bit tag suite
        List<SupportedCodec> answerCodecs = codecs("PCMU/8000", "0");
        answerCodecs.get(0).setCrypto(KEY_B, new Suite[] { Suite.AES_CM_128_HMAC_SHA1_32 });
        List<UsingCodec> answerUsing = new ArrayList<UsingCodec>();
        SDP offerAsReceived = new SDP();
        offerAsReceived.read(offer.write());
        SDP ans = answer(offerAsReceived, answerCodecs, new ArrayList<SupportedCodec>(), answerUsing,
                new ArrayList<UsingCodec>());
        assertNotNull(ans);
        MediaDescription amd = ans.getMediaDescription(0);
        assertEquals("2 AES_CM_128_HMAC_SHA1_32 inline:" + KEY_B,
                amd.getAttribute(amd.findAttribute("crypto")).getValue());
        assertEquals(KEY_A, answerUsing.get(0).getCryptoRemote().getKeyParam().getKeySalt());
        assertEquals(30, answerUsing.get(0).getCryptoRemote().getKeyParam().getKeySaltBytes().length);

        // back at the offerer
        List<UsingCodec> offerUsing = new ArrayList<UsingCodec>();
        SDP ansAsReceived = new SDP();
        ansAsReceived.read(ans.write());
        assertTrue(OfferAnswerUtil.useAnswerSdp(offer, ansAsReceived, null, offerUsing,
                new ArrayList<UsingCodec>(), null));
        assertEquals(1, offerUsing.size());
        UsingCodec used = offerUsing.get(0);
        assertEquals(40000, used.getRemotePort());
        assertEquals(Suite.AES_CM_128_HMAC_SHA1_32, used.getCryptoLocal().getSuite());
        assertEquals(KEY_A, used.getCryptoLocal().getKeyParam().getKeySalt());
        assertEquals(KEY_B, used.getCryptoRemote().getKeyParam().getKeySalt());
    }

    @Test
    public void srtpOfferWithoutCommonSuiteIsRefused() throws Exception {
        SDP offer = new SDP();
        offer.read(("v=0\r\no=a 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 4000 RTP/SAVP 0\r\na=crypto:1 F8_128_HMAC_SHA1_80 inline:" + KEY_A + "\r\n")
                .getBytes("US-ASCII"));
        List<SupportedCodec> answerCodecs = codecs("PCMU/8000", "0");
        answerCodecs.get(0).setCrypto(KEY_B, null);
        assertEquals(null, answer(offer, answerCodecs, new ArrayList<SupportedCodec>(),
                new ArrayList<UsingCodec>(), new ArrayList<UsingCodec>()));
    }

    @Test
    public void srtpAnswerWithBrokenCryptoLineIsNotUsed() throws Exception {
        String head = "v=0\r\no=a 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n";
        SDP offer = new SDP();
        offer.read((head + "m=audio 4000 RTP/SAVP 0\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + KEY_A + "\r\n")
                .getBytes("US-ASCII"));
        // the answer's key params lack the colon after the method
        SDP ans = new SDP();
        ans.read((head + "m=audio 40000 RTP/SAVP 0\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 inline" + KEY_B + "\r\n")
                .getBytes("US-ASCII"));
        List<UsingCodec> offerUsing = new ArrayList<UsingCodec>();
        assertFalse(OfferAnswerUtil.useAnswerSdp(offer, ans, null, offerUsing, new ArrayList<UsingCodec>(), null));
        assertTrue(offerUsing.isEmpty());
    }

    /** A static format without rtpmap line is known by its number: video 34 is H263. */
    @Test
    public void staticH263FormatWithoutRtpmapIsAnswered() throws Exception {
        SDP offer = new SDP();
        offer.read(("v=0\r\no=a 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=video 4002 RTP/AVP 34\r\n").getBytes("US-ASCII"));
        SDP ans = new SDP();
        OfferAnswerUtil.buildAnswerSdp(offer, "127.0.0.1", new ArrayList<SupportedCodec>(), new ArrayList<SupportedCodec>(),
                40000, "sendrecv", null, codecs("H263/90000", "34"), 40002, "sendrecv", null, 77, 1, false, ans, null,
                new ArrayList(), new ArrayList(), new ArrayList());
        MediaAnnouncement video = ans.getMediaDescription(0).getMediaAnnouncement();
        assertEquals(40002, video.getPort());
        assertEquals("34", video.getFormat(0));
    }

    @Test
    public void cryptoKeyParamTakesADecimalLifetime() throws Exception {
        CryptoAttr ca = new CryptoAttr("1 AES_CM_128_HMAC_SHA1_80 inline:" + KEY_A + "|1048576|1:4");
        assertEquals(1048576L, ca.getKeyParam().getLifetimeValue());
        assertEquals("inline:" + KEY_A + "|2^20|1:4", ca.getKeyParam().toString());
    }

    @Test
    public void cryptoAttrMainRuns() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            CryptoAttr.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // the two lines differ in one key character
        assertEquals("not equals", bytes.toString().trim());
    }
}
