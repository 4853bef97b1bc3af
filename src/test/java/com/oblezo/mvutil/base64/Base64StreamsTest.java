/*
 * Checks Base64Utility and the Base64 streams against known short inputs and a longer one that
 * needs line breaks.
 */
package com.oblezo.mvutil.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64StreamsTest {

    /**
     * The inputs run from 0 to 6 bytes, so the outputs have two, one or no '=' signs, and the
     * empty input gives an empty output.
     */
    private static final String[][] RFC4648 = {
            {"", ""}, {"f", "Zg=="}, {"fo", "Zm8="}, {"foo", "Zm9v"},
            {"foob", "Zm9vYg=="}, {"fooba", "Zm9vYmE="}, {"foobar", "Zm9vYmFy"}};

    @Test
    public void knownVectorsRoundTrip() throws Exception {
        for (String[] v : RFC4648) {
            assertEquals(v[1], Base64Utility.encode(v[0]));
            assertEquals(v[0], new String(Base64Utility.decode(v[1]), StandardCharsets.US_ASCII));
            assertEquals(v[0], new String(Base64DecoderStream.decode(v[1].getBytes()), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void encoderBreaksLinesAndDecoderSkipsThem() throws Exception {
        // 100 bytes give 136 Base64 characters, more than one line, so at least one break must
        // appear.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Base64EncoderStream encoder = new Base64EncoderStream(bos);
        encoder.write(data);
        encoder.flush();
        String text = bos.toString("US-ASCII");
        // The first CRLF comes after 76 characters, and decode must skip it to give back the same
        // bytes.
        assertEquals(76, text.indexOf("\r\n"));
        assertArrayEquals(data, Base64Utility.decode(text));
    }
}
