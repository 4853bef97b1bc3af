/*
 * Encodes on the fly. write buffers bytes in group until three are held, then encodeGroup emits
 * four alphabet characters. A CRLF is inserted first when the group would run a line past
 * lineLength.
 */
package com.oblezo.mvutil.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the base64 encoding (RFC 2045 alphabet) of the bytes written to it. Lines are broken
 * with CRLF after lineLength characters; a negative length gives one unbroken line. flush() and
 * close() write out a trailing partial group with its '=' padding.
 */
public class Base64EncoderStream extends FilterOutputStream {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private final int lineLength;
    private final int[] group = new int[3];
    private int groupSize;
    private int lineUsed;

    public Base64EncoderStream(OutputStream out) {
        this(out, 76);
    }

    public Base64EncoderStream(OutputStream out, int lineLength) {
        super(out);
        this.lineLength = lineLength;
    }

    @Override
    public void write(int b) throws IOException {
        // The mask keeps negative byte values from write(byte[]) within 0 to 255.
        group[groupSize++] = b & 0xff;
        if (groupSize == 3) {
            encodeGroup();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    @Override
    public void flush() throws IOException {
        if (groupSize > 0) {
            encodeGroup();
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
        out.close();
    }

    private void encodeGroup() throws IOException {
        // A break comes before a group that would not fit, so with 76 a line holds 19 groups. A
        // lineLength of zero also turns breaking off.
        if (lineLength > 0 && lineUsed + 4 > lineLength) {
            out.write('\r');
            out.write('\n');
            lineUsed = 0;
        }
        int bits = group[0] << 16 | (groupSize > 1 ? group[1] << 8 : 0) | (groupSize > 2 ? group[2] : 0);
        out.write(ALPHABET[(bits >> 18) & 0x3f]);
        out.write(ALPHABET[(bits >> 12) & 0x3f]);
        out.write(groupSize > 1 ? ALPHABET[(bits >> 6) & 0x3f] : '=');
        // With the two bytes "Ma" the bits are 0x4D6100, giving T, W and E plus one '=' padding
        // character.
        out.write(groupSize > 2 ? ALPHABET[bits & 0x3f] : '=');
        lineUsed += 4;
        // Clearing groupSize lets a later flush or close find nothing pending.
        groupSize = 0;
    }
}
