/*
 * Growable byte array with an explicit fill count: writes append at count and enlarge the backing
 * array when needed, reset rewinds count without freeing storage, and the read methods expose,
 * copy or decode the first count bytes. Strings are written and read with the platform default
 * charset.
 */
package com.oblezo.sip.stack.message.util;

import java.io.IOException;
import java.io.OutputStream;

public class ByteBuffer {

    protected byte buf[];

    protected int count;

    public ByteBuffer(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                    + size);
        }
        buf = new byte[size];
    }

    public void write(int b) {
        int newcount = count + 1;
        if (newcount > buf.length) {
            // Capacity grows to the larger of double the current length or exactly what is needed.
            // A buffer created with size 0 therefore grows to 1, then 2, then 4. Only the first
            // count bytes are copied across.
            byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }
        buf[count] = (byte) b;
        count = newcount;
    }

    public void write(byte b[], int off, int len) {
        // The (off + len) < 0 test catches int overflow when off + len wraps past
        // Integer.MAX_VALUE.
        if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length)
                || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int newcount = count + len;
        if (newcount > buf.length) {
            byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }
        System.arraycopy(b, off, buf, count, len);
        count = newcount;
    }

    public void write(byte b[]) {
        write(b, 0, b.length);
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, count);
    }

    public void reset() {
        count = 0;
    }

    public int size() {
        return count;
    }

    /**
     * Returns the backing array itself, not a copy. Only the first size() bytes are meaningful,
     * and any later growth replaces the array, so a reference held by the caller goes stale.
     */
    public byte buffer()[] {
        return buf;
    }

    /**
     * Returns a new array of exactly count bytes, unlike buffer().
     */
    public byte[] getTrimArray() {
        byte v[] = new byte[count];
        System.arraycopy(buf, 0, v, 0, count);
        return v;
    }

    public void writeUTF8(String str) {
        write(str.getBytes());
    }

    public String readUTF8() {
        return readUTF8(0, count);
    }

    /**
     * offset and len are not checked against count, so bytes past count that are left from before
     * a reset can be read.
     */
    public String readUTF8(int offset, int len) {
        return new String(buf, offset, len);
    }
}
