/*
 * Starts the app already logged in, then turns each prioritized codec entry into "codec id,
 * payload type, profile" text and compares that list, in order, with four codecs repeated for
 * three network keys. It then collects the phone's audio codecs followed by its DTMF codecs by
 * full MIME name and expects each of the four names just once.
 */
package com.oblezo.android.pico.codecs;

import static org.junit.Assert.assertEquals;

import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.AppTestRunner;
import com.oblezo.miniphone.Phone;
import com.oblezo.sdp.util.SupportedCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * At login the CMS's codecs (PCMU, PCMA, G729, telephone-event for each network, no RTP profile)
 * take the local values of the bundled Codecs.json, and the phone is given them rather than the
 * stand-alone list.
 */
@RunWith(AppTestRunner.class)
public class CodecUtilsTest {

    private AppFixture app;

    @Before
    public void start() throws Exception {
        app = AppFixture.startLoggedIn();
    }

    @After
    public void stop() {
        if (app != null) {
            // The fixture is still null if startLoggedIn threw, so stop checks it before tearing
            // the app down.
            app.stop();
        }
    }

    @Test
    public void cmsCodecsTakeLocalValues() {
        List<String> entries = new ArrayList<String>();
        for (CodecEntry entry : CodecUtils.getPrioritizedCodecs()) {
            // To match the expected form, the id part must carry name, rate and network key, so
            // one entry reads PCMU 8000 _GLOBAL 0 AVP.
            entries.add(entry.getCodecID() + " " + entry.getPayloadType() + " " + entry.getProfile());
        }
        List<String> expected = new ArrayList<String>();
        for (String network : new String[] {"_GLOBAL", "_3G", "_WIFI"}) {
            expected.add("PCMU 8000 " + network + " 0 AVP");
            expected.add("PCMA 8000 " + network + " 8 AVP");
            expected.add("G729 8000 " + network + " 18 AVP");
            expected.add("telephone-event 8000 " + network + " 101 AVP");
        }
        assertEquals(expected, entries);

        List<String> phone = new ArrayList<String>();
        for (SupportedCodec codec : Phone.instance().supportedAudioCodecs) {
            phone.add(codec.getFullMimeName());
        }
        for (SupportedCodec codec : Phone.instance().supportedDtmfCodecs) {
            phone.add(codec.getFullMimeName());
        }
        // Audio codecs come before the DTMF one, and the order within each list is asserted too.
        assertEquals(Arrays.asList("PCMU/8000", "PCMA/8000", "G729/8000", "telephone-event/8000"), phone);
    }
}
