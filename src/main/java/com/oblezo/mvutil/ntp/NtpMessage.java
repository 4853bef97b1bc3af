/*
 * Builds a client request stamped with the local clock and serializes it to 48 bytes, or reads a
 * reply and keeps only the server's transmit time. isBefore then compares that time, or the local
 * clock after setFake(true), with the start of a UTC day. Times are held as double seconds since
 * 1900 and are converted to and from 32.32 fixed point by the static helpers.
 */
package com.oblezo.mvutil.ntp;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * An NTP (RFC 5905) packet as SntpClient sends and reads it: a 48-byte client request, and the
 * transmit time stamp of the server's answer. A fake message holds no server time, so it stands
 * for the local clock.
 */
public class NtpMessage {

    /** Seconds from 1900-01-01 (the NTP era) to 1970-01-01. */
    private static final double NTP_TO_UNIX = 2208988800.0;

    private static final int LENGTH = 48;
    /**
     * The transmit time stamp fills the last eight bytes of the packet, 40 to 47.
     */
    private static final int TRANSMIT_OFFSET = 40;

    /** Transmit time stamp, in seconds since 1900. */
    private double transmitTimestamp;

    private boolean fake;

    /** A client request: leap indicator 0, version 3, mode 3 (client). */
    public NtpMessage() {
        // Current time in NTP seconds: Unix milliseconds divided by 1000, plus NTP_TO_UNIX.
        transmitTimestamp = System.currentTimeMillis() / 1000.0 + NTP_TO_UNIX;
    }

    /** Reads a server packet. */
    public NtpMessage(byte[] data) {
        transmitTimestamp = decodeTimestamp(data, TRANSMIT_OFFSET);
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public byte[] toByteArray() {
        byte[] p = new byte[LENGTH];
        // 0 | 24 | 3 = 27 puts the leap indicator in bits 7-6, the version in bits 5-3 and the
        // mode in bits 2-0; every other byte stays 0 apart from the time stamp.
        p[0] = (byte) ((0 << 6) | (3 << 3) | 3);
        encodeTimestamp(p, TRANSMIT_OFFSET, transmitTimestamp);
        return p;
    }

    /**
     * Whether the time this message carries (the local clock for a fake one) is before the start
     * of the given day, UTC; month runs from 1 to 12.
     */
    public boolean isBefore(int month, int year, int day) {
        long millis = fake ? System.currentTimeMillis()
                : (long) ((transmitTimestamp - NTP_TO_UNIX) * 1000.0);
        Calendar limit = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        limit.clear();
        // Calendar months count from 0, and clear() zeroed the time fields, so the limit is
        // midnight UTC of that day.
        limit.set(year, month - 1, day);
        return millis < limit.getTimeInMillis();
    }

    /** Writes a time stamp (seconds since 1900) as 32 bits of seconds and 32 bits of fraction. */
    public static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
        long seconds = (long) timestamp;
        // Example: 100.5 gives seconds 100 and a fraction of 0.5 × 4294967296 = 2147483648,
        // written high byte first as 80 00 00 00.
        long fraction = (long) ((timestamp - seconds) * 4294967296.0);
        for (int i = 0; i < 4; i++) {
            array[pointer + i] = (byte) (seconds >>> (24 - 8 * i));
            array[pointer + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    private static double decodeTimestamp(byte[] array, int pointer) {
        long seconds = 0, fraction = 0;
        for (int i = 0; i < 4; i++) {
            // The & 0xff keeps bytes of 0x80 and above unsigned, so the 32-bit seconds never turn
            // negative.
            seconds = (seconds << 8) | (array[pointer + i] & 0xff);
            fraction = (fraction << 8) | (array[pointer + 4 + i] & 0xff);
        }
        return seconds + fraction / 4294967296.0;
    }
}
