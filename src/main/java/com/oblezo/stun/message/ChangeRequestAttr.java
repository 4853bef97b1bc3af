/*
 * Holds the change-IP and change-port flags of a CHANGE_REQUEST attribute and maps them to and
 * from a 4-byte value. STUNAttribute.parse reaches the private constructor through parse, which
 * first insists on a length of exactly 4. STUNServer reads the two flags to choose which peer
 * sends the reply.
 */
package com.oblezo.stun.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Class <code> ChangeRequestAttr </code> implements the Change Request attribute
 *
 */
public class ChangeRequestAttr extends STUNAttribute {

    private static final short CHNG_REQ_SIZE = 4;
    
    /**
     * Bits within the 32-bit value; other bits are ignored when parsing and never set by create.
     */
    private static final int CHANGE_IP_MASK = 0x00000004;
    private static final int CHANGE_PORT_MASK = 0x00000002;

    private boolean changeIP;
    private boolean changePORT;

    public ChangeRequestAttr(boolean ch, boolean cP) {
        super();
        length = CHNG_REQ_SIZE;
        type = CHANGE_REQUEST;

        changeIP = ch;
        changePORT = cP;
    }

    public static ChangeRequestAttr parse(ByteBuffer buf, int length, int t) throws STUNParserException {
        if(length != CHNG_REQ_SIZE) {
            throw new STUNParserException("Change request must be " + CHNG_REQ_SIZE +" bytes length."); 
        }
        return new ChangeRequestAttr(buf);
    }

    /**
     * Creates a new <code> ChangeRequestAttr </code> instance.
     *  which requires that buf.remaining() == CHNG_REQ_SIZE.
     * As checking for the length is done by the cller just before
     * creating this object, it is not done here.
     *
     * @param buf a <code> ByteBuffer </code> containing the value
     * of the attribute (without the header)
     */
    private ChangeRequestAttr(ByteBuffer buf) {
        super();
        length = CHNG_REQ_SIZE;
        type = CHANGE_REQUEST;
        
        // Example: a value of 6 matches both masks, so changeIP and changePORT are true; 4 gives
        // change IP only.
        int value = buf.getInt();
        changeIP = ((value & CHANGE_IP_MASK) == CHANGE_IP_MASK);
        changePORT = ((value & CHANGE_PORT_MASK) == CHANGE_PORT_MASK);
        
    }

    /**
     * Returns true if Change IP flag is set
     *
     * @return a <code> boolean </code> value
     */
    public boolean changeIP() {
        return changeIP;
    }
    
    /**
     * Returns true if Change PORT flag is set
     *
     * @return a <code> boolean </code> value
     */
    public boolean changePort() {
        return changePORT;
    }

    @Override
    public ByteBuffer create() {
        if (raw == null ) {
            // Eight bytes: the 4-byte header, then the flag word built from the masks, e.g. both
            // flags give 0x00000006.
            raw = ByteBuffer.allocate(ATTR_HEADER_SIZE + CHNG_REQ_SIZE);
            raw.putShort((short)type).putShort((short)length);  //attr header
            
            int value  = 0;
            value = changeIP ? (value | CHANGE_IP_MASK) : value;
            value = changePORT ? (value | CHANGE_PORT_MASK) : value;

            raw.putInt(value);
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
    /**
     * @see STUNAttribute#toString
     */ 
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append("ChangeRequest").append(" changeIP=").append(changeIP)
            .append(" changePort=").append(changePORT);
        return sb.toString();
    }
}
