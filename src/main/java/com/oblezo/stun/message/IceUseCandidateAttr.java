/*
 * Represents an attribute with a type, zero length and no value, so its presence in a message is
 * its whole meaning. parse rejects any nonzero length, and create emits only the 4-byte header.
 */
package com.oblezo.stun.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IceUseCandidateAttr extends STUNAttribute {

    static final short SIZE = 0;
    
    public IceUseCandidateAttr() {
        super();
        length = 0;
        type = ICE_USE_CANDIDATE;
    }
    
    public static IceUseCandidateAttr parse(ByteBuffer buf, int length, int t) throws STUNParserException {
        if (length != 0) {
            throw new STUNParserException("length must be 0");
        }
        return new IceUseCandidateAttr(buf, t);
    }

    /**
     * Creates a new <code> IceUseCandidateAttr </code> instance.
     * The attribute has no value, so nothing is read from the buffer.
     *
     * @param buf a <code> ByteBuffer </code> positioned after the attribute header
     * @param t the attribute type
     */
    protected IceUseCandidateAttr(ByteBuffer buf, int t) throws STUNParserException {
        super();
        type = t;
        length = 0;
    }

    
    @Override
    public ByteBuffer create() {
        if (raw == null ) {
            // Header only: type, then a length of 0, four bytes in total, cached after the first
            // call.
            raw = ByteBuffer.allocate(ATTR_HEADER_SIZE );
            raw.putShort((short)type).putShort((short)length);  //attr header
            
            ((Buffer) raw).flip();
        }
        ((Buffer) raw).rewind();
        return raw;
    }

    @Override
    public byte[] getValue() {
        if (raw == null) {
            create();
        }
        return raw.array();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append(getAttributeName(type));
        return sb.toString();
    }
    
    @Override
    public boolean equals(Object o) {
        // Any two instances are equal, since there is no value to compare.
        if (o==null || !(o instanceof IceUseCandidateAttr)) {
            return false;
        }
        return true;
    }
}
