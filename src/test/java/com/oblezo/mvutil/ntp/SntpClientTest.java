package com.oblezo.mvutil.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblezo.mvutil.GeneralUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The time-bomb check of GeneralUtils, asking a small NTP responder on 127.0.0.1 (port 123). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SntpClientTest {

    @Test
    public void timeBombComparesServerTime() throws Exception {
        Calendar serverTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear drops the fields of the current time, so the date set below is at exactly 00:00:00
        // UTC.
        serverTime.clear();
        serverTime.set(2001, Calendar.JUNE, 15);
        // NTP counts seconds from 1900 and Java from 1970; 2208988800 is the gap between them.
        final double ntpSeconds = serverTime.getTimeInMillis() / 1000.0 + 2208988800.0;

        try (DatagramSocket server = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            // The timeout stops receive from blocking the responder for ever if fewer than two
            // requests arrive.
            server.setSoTimeout(5000);
            final int[] requestModes = new int[2];
            Thread responder = new Thread(() -> {
                try {
                    for (int i = 0; i < 2; i++) {
                        byte[] buf = new byte[48];
                        DatagramPacket request = new DatagramPacket(buf, buf.length);
                        server.receive(request);
                        // The low six bits hold version and mode; 0x1b is version 3 and mode 3, a
                        // client request.
                        requestModes[i] = buf[0] & 0x3f;
                        byte[] reply = new byte[48];
                        reply[0] = (byte) 0x1c; // version 3, mode 4 (server)
                        // Offset 40 is the transmit timestamp, the only field filled in the reply.
                        NtpMessage.encodeTimestamp(reply, 40, ntpSeconds);
                        server.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            responder.start();

            // The server date is before 1 January 2002, so the check is true; with the month
            // 1-based, 6 is June.
            assertTrue(GeneralUtils.checkTimeBomb("127.0.0.1", 2002, 1, 1));
            // On the server date itself the check is false.
            assertFalse(GeneralUtils.checkTimeBomb("127.0.0.1", 2001, 6, 15));
            responder.join(5000);
            assertEquals(0x1b, requestModes[0]);
        }
    }
}
