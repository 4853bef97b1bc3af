/*
 * Represents the ICE PRIORITY attribute, which holds one 32-bit value. It is built either from an
 * int or by parsing a buffer placed at the value. create builds the encoded form once and caches
 * it in raw, and getValue and repeat create calls reuse it.
 */
package com.oblezo.stun.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * ICE PRIORITY attribute (type 0x0024): a 32-bit unsigned priority of the candidate.
 */
public class IcePriorityAttr extends STUNAttribute {

    /**
     * Length of the value in bytes, not counting the attribute header.
     */
    static final short SIZE = 4;

    private int priority;

    public IcePriorityAttr(int priority) {
        super();
        length = SIZE;
        type = ICE_PRIORITY;
        this.priority = priority;
    }

    public static IcePriorityAttr parse(ByteBuffer buf, int length, int t) throws STUNParserException {
        // Rejects any other length before reading, so the buffer is never read past this
        // attribute.
        if (length != SIZE) {
            throw new STUNParserException("length must be " + SIZE);
        }
        return new IcePriorityAttr(buf, t);
    }

    /**
     * Creates a new <code> IcePriorityAttr </code> instance.
     *
     * @param buf a <code> ByteBuffer </code> positioned at the value, after the attribute header
     * @param t the attribute type
     */
    protected IcePriorityAttr(ByteBuffer buf, int t) {
        super();
        type = t;
        length = SIZE;
        // Reads four bytes in the buffer's byte order. A priority above 2^31-1 is stored as a
        // negative int.
        priority = buf.getInt();
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public ByteBuffer create() {
        // Built only once. Priority has no setter, so the cache cannot go stale.
        if (raw == null ) {
            raw = ByteBuffer.allocate(ATTR_HEADER_SIZE + SIZE);
            // Writes type and length as 16-bit fields and then the value, so the buffer holds
            // ATTR_HEADER_SIZE + 4 bytes. flip then sets the limit to what was written.
            raw.putShort((short)type).putShort((short)length);  //attr header
            raw.putInt(priority);
            ((Buffer) raw).flip();
        }
        ((Buffer) raw).rewind();
        // Rewinding before each return lets every caller read from the start of the attribute.
        return raw;
    }

    @Override
    public byte[] getValue() {
        if (raw == null) {
            create();
        }
        // Returns the whole backing array, including the attribute header, not only the four value
        // bytes.
        return raw.array();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        // The mask prints the priority as unsigned: a stored -1 prints as 4294967295.
        sb.append(getAttributeName(type)).append(" priority=").append(priority & 0xFFFFFFFFL);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o==null || !(o instanceof IcePriorityAttr)) {
            return false;
        }
        // Compares only the priority value; the attribute type is not checked.
        return priority == ((IcePriorityAttr) o).priority;
    }
}
