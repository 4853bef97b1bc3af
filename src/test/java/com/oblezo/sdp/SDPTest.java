package com.oblezo.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;

import org.junit.Test;

public class SDPTest {

    public static byte[] resource(String name) throws Exception {
        try (InputStream in = SDPTest.class.getResourceAsStream("/phone/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void offerWithAudioAndVideoPrintsBack() throws Exception {
        byte[] text = resource("offer-av.sdp");
        SDP sdp = new SDP();
        sdp.read(text);

        assertEquals(2890844527L, sdp.getOrigin().getSessionVersion());
        assertEquals(2, sdp.getMediaDescriptionNumber());
        MediaAnnouncement video = sdp.getMediaDescription(sdp.findMediaDescription("video")).getMediaAnnouncement();
        assertEquals(51372, video.getPort());
        assertEquals("96", video.getFormat(0));
        MediaDescription audio = sdp.getMediaDescription(sdp.findMediaDescription("audio"));
        assertEquals("0-15", audio.getAttribute(audio.findAttribute("fmtp")).getValue().substring(4));

        assertEquals(new String(text, "US-ASCII"), new String(sdp.write(), "US-ASCII"));
    }

    /** An origin address changed as text is the one resolved afterwards. */
    @Test
    public void originAddressChangedAsTextIsResolvedAnew() throws Exception {
        Origin origin = new Origin("a", 1, 1, InetAddress.getByName("127.0.0.1"));
        origin.setAddress("127.0.0.2");
        assertEquals(InetAddress.getByName("127.0.0.2"), origin.getAddressAsInetAddress());
    }

    @Test
    public void brokenDescriptionsAreRefused() throws Exception {
        // no o= line; a second v= line; a negative media port; a one-character line
        String[] bad = {
            "v=0\r\ns=-\r\nt=0 0\r\n",
            "v=0\r\nv=0\r\no=a 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n",
            "v=0\r\no=a 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio -4000 RTP/AVP 0\r\n",
            "v=0\r\no=a 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\nx\r\n",
        };
        for (String s : bad) {
            try {
                new SDP().read(s.getBytes("US-ASCII"));
                fail("read " + s);
            } catch (SDPException expected) {
            }
        }
    }
}
