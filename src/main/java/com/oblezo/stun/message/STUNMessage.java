/*
 * Represents a STUN message header and its attributes and converts them to and from bytes. parse
 * reads a 20-byte header (type, length, 16-byte transaction ID) and hands the rest of the buffer
 * to STUNAttribute.parse until it is used up. create works the other way: it computes the padded
 * body length, writes the header, then each attribute's create() output in insertion order.
 * Attributes are stored by name, so lookup by type goes through STUNAttribute.getAttributeName and
 * a second attribute of the same type replaces the first. Transaction IDs come from a shared
 * counter seeded from the clock.
 */
package com.oblezo.stun.message;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * <code> STUNMessage.java </code> encapsulates a STUN message.
 * The STUN Message format is described by the following structure:
 *
 * <pre>
 *   0                   1                   2                   3
 *   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |         Type                  |            Message Length     |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |                            Transaction ID                     |
 *  |                                                               |
 *  |                                                               |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |                            Value :
 *  :                                                               :
 * </pre>
 * 
 */

public class STUNMessage {
    static final String TAG = "STUNMessage";
    
    public static final int NO_TYPE = 0x0000;
    public static final int BINDING_REQUEST = 0x0001;
    public static final int SHARED_SECRET_REQUEST = 0x0002;
    public static final int BINDING_RESPONSE = 0x0101;
    public static final int SHARED_SECRET_RESPONSE = 0x0102;
    public static final int BINDING_ERROR_RESPONSE = 0x0111;
    public static final int SHARED_SECRET_ERROR_RESPONSE = 0x0112;
	
    private static final int HEADER_LENGTH = 20;
    
    /**
     * Counter shared by createTID and createOldTID; both are static synchronized, so concurrent
     * callers never get the same value.
     */
    private static long TID_SEED = System.currentTimeMillis();
    
    static byte[] MAGIC_COOKIE = { 0x21, 0x12, (byte)0xA4, 0x42 };
    
    /**
     * Body length in bytes, excluding the 20-byte header; set by parse from the wire or by
     * calculateLength before create.
     */
    int length;
    int type = NO_TYPE;
    byte[] tid = new byte[16];
    /**
     * Insertion-ordered, so create writes attributes in the order they were first added.
     */
    LinkedHashMap<String, STUNAttribute> attributes = new LinkedHashMap<>();
    /**
     * Built on the first create() call and returned unchanged afterwards.
     */
    ByteBuffer packet;
    /**
     * Returns the type of the message
     *
     * @return an <code> int </code> representing one of the "_RESPONSE, _REQUEST" constants
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the connect length of THIS message which equals the
     * total length - header length.
     *
     * @return an <code> int </code> value
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns the transaction id of the message.
     * @return a <code> byte[] </code> value
     */
    public byte[] getTransactionID() {
        return tid;
    } 
    public String getTransactionIDAsString() {
        StringBuilder sb = new StringBuilder();
        for (int i =0 ; i < tid.length; i++) {
            // Each byte becomes hex without a leading zero, so 0x05 gives 5 and 0x1A gives 1a.
            sb.append(Integer.toHexString(tid[i] & 0xFF));
        }
        return sb.toString();
    }
    

    /**
     * calculates the length of the STUN message(without the
     * header). Length = value length of each attribute with 4 a header each
     *
     */
    private void calculateLength() {
        length = 0;
        if (attributes != null) {
            Iterator<STUNAttribute> it = getAttributes();
            while (it.hasNext()) {
                STUNAttribute sa = it.next();
                // Each attribute counts its 4-byte header plus its value rounded up to a multiple
                // of 4: a 5-byte value adds 4 + 5 + 3 = 12, and an 8-byte address adds 12.
                length+=STUNAttribute.ATTR_HEADER_SIZE;
                int vl = sa.getLength();
                length += vl;
                int dif = vl % STUNAttribute.ATTR_HEADER_SIZE;
                if (dif != 0) {
                    length += STUNAttribute.ATTR_HEADER_SIZE - dif;
                }
            }
        }
    }    
    
    public static synchronized byte[] createOldTID() {
        byte[] newTid = new byte[16];
        ByteBuffer buf = ByteBuffer.wrap(newTid);
        
        // Eight zero bytes followed by the 8-byte counter, with no cookie prefix.
        buf.putLong(0L);
        buf.putLong(TID_SEED++);
        
        return newTid;
    }

    /**
     * Method <code> createTID </code> creates a 16 byte tid that starts with
     * the magic cookie, followed by four zero bytes and an 8 byte counter.
     * @return an <code> byte[] </code> value
     */
    public static synchronized byte[] createTID() {
        byte[] newTid = new byte[16];
        ByteBuffer buf = ByteBuffer.wrap(newTid);
        
        buf.put(MAGIC_COOKIE);
        buf.putInt(0);
        buf.putLong(TID_SEED++);
        
        return newTid;
    }
    
    public STUNMessage(int t) {
        super();
        type = t;
    }
    
    public STUNMessage(int t, byte[] aTid) {
        super();
        type = t;
        tid = aTid;
    }

    public boolean isMagicCookie() {
    		// True when the first four transaction ID bytes equal MAGIC_COOKIE, which createTID
    		// writes there.
    		return (tid[0] == MAGIC_COOKIE[0] && tid[1] == MAGIC_COOKIE[1] && tid[2] == MAGIC_COOKIE[2] && tid[3] == MAGIC_COOKIE[3]);
    }

    
    /**
     * Returns an iterator of STUN message attributes
     *
     * @return an <code> Iterator </code> value
     */
    public Iterator<STUNAttribute> getAttributes() {
        return attributes.values().iterator();
    }

    public STUNAttribute getAttribute(int type) {
        // Looks up by name, so null means no attribute with that name is present.
        return attributes.get(STUNAttribute.getAttributeName(type));
    }
    
    public InetSocketAddress getMappedAddress() {
		  // XOR_MAPPED_ADDRESS wins over MAPPED_ADDRESS when both are present; null when neither
		  // is.
		  XorMappedAddressAttr xma = (XorMappedAddressAttr)getAttribute(STUNAttribute.XOR_MAPPED_ADDRESS);  
		  if (xma != null) {
		  	return xma.getSocketAddress();
		  }
			AddressAttr mma = (AddressAttr)getAttribute(STUNAttribute.MAPPED_ADDRESS);  
			if (mma != null) {
          return mma.getSocketAddress();
      }
      return null;
    }

    /**
     * Attemts to parse a raw buffer of bytes into a STUN message.
     *
     * @return a <code> STUNMessage </code> value
     * @exception STUNParserException if an error occurs
     */
    public static STUNMessage parse(byte[] buf, int offset, int length) throws STUNParserException {
        // slice() makes the region start at index 0, which matters because parse rewinds to
        // position 0.
        return parse(ByteBuffer.wrap(buf, offset, length).slice());
    }
    
    public static STUNMessage parse(ByteBuffer buf) throws STUNParserException {
        // Needs at least 20 bytes, then rewinds so reading always starts at index 0, wherever the
        // position was.
        if (buf.remaining() < HEADER_LENGTH) {
            throw new STUNParserException("Invalid Message length: "+ buf.limit());
        } 
        ((Buffer) buf).rewind();
        
        int t = buf.getShort() & 0x0000FFFF; //STUN message type is 2bytes length
        
        STUNMessage msg = null;
        // Only binding requests and responses are accepted; any other type throws before the rest
        // is read.
        switch (t) {
         case BINDING_REQUEST:
              msg = new STUNMessage(BINDING_REQUEST);
             break;
         case BINDING_RESPONSE:
              msg = new STUNMessage(BINDING_RESPONSE);
             break;
         default:
             throw new STUNParserException("Invalid Message type: " + t);
        }
        // The declared length is stored, but attributes are read until the buffer is empty
        // regardless of it, and a malformed one throws STUNParserException.
        msg.length = buf.getShort() & 0x0000FFFF;   //length is 2 bytes
        buf.get(msg.tid);
        
        while (buf.hasRemaining() ) {
            msg.addAttribute(STUNAttribute.parse(buf));
        }
        return msg;
    }
    
    /**
     * Adds STUNAttributes to message.
     * An attribute with the same name replaces the previous one.
     *
     * @param attr a non null <code> STUNAttribute </code> value
     */
    public void addAttribute(STUNAttribute attr) {
        if (attr == null) {
            throw new NullPointerException("STUNAttribute must be not null");
        }
        // A later attribute with the same name overwrites the earlier one but keeps its original
        // position in the map.
        attributes.put(attr.getName(), attr);
    }
    
    /**
     * returns the message as a ByteBuffer
     *
     * @return a <code> ByteBuffer </code>
     */
    public ByteBuffer create() {
        // Length is recomputed on every call, but the packet is built only once, so later calls
        // return the first buffer.
        calculateLength();
        if (packet == null) {
            packet = ByteBuffer.allocate(HEADER_LENGTH + length);
            packet.putShort((short)type);
            packet.putShort((short)length);
            packet.put(tid);
            writeAttributes(packet);
            ((Buffer) packet).flip();
        }
        return packet;
    }

    private void writeAttributes(ByteBuffer buf) {
        if (attributes != null) {
            Iterator<STUNAttribute> it = getAttributes();
            while (it.hasNext()) {
                // Each attribute's create() returns its own buffer, and put copies it from its
                // position to its limit.
                buf.put(it.next().create());
            }
        }
    }
    
    /**
     * Returns text representation oif STUN message
     *
     * @return a <code> String </code> value
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getTypeText());
        
        Iterator<STUNAttribute> iter = getAttributes();
        int index = 0;
        while (iter.hasNext()) {
            STUNAttribute attr = iter.next();
            // A space precedes the first attribute and commas the rest, e.g. BINDING_RESPONSE
            // MAPPED_ADDRESS ...,(SOURCE_ADDRESS) ...
            sb.append((index == 0) ? ' ' : ',' );
            sb.append(attr);
            ++index;
        }
        return sb.toString();
    }
    private String getTypeText() {
        String t;
        switch (type) {
         case STUNMessage.BINDING_REQUEST:
             t = "BINDING_REQUEST";
             break;
         case STUNMessage.BINDING_RESPONSE:
             t = "BINDING_RESPONSE";
             break;
         case STUNMessage.BINDING_ERROR_RESPONSE:
             t = "BINDING_ERROR_RESPONSE";
             break;
         case STUNMessage.SHARED_SECRET_REQUEST:
             t = "SHARED_SECRET_REQUEST";
             break;
         case STUNMessage.SHARED_SECRET_RESPONSE:
             t = "SHARED_SECRET_RESPONSE";
             break;
         case STUNMessage.SHARED_SECRET_ERROR_RESPONSE:
             t = "SHARED_SECRET_ERROR_RESPONSE";
             break;
         default:
             t = "UNKNOWN_MESSAGE_TYPE=" + type;
        }
        return t;
    }

}
