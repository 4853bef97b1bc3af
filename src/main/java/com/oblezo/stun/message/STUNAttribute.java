/*
 * Base of all STUN attributes: holds type, length and value bytes, turns types into names and
 * dispatches parsing to subclasses. STUNMessage.parse calls parse repeatedly on one buffer, each
 * call consuming a 4-byte header and the value after it, so the buffer position is the state they
 * share. Names matter beyond logging: STUNMessage keys attributes by getName(), so two attributes
 * with the same name replace each other. Subclasses override create and getValue with their own
 * wire form; this base keeps the bytes read for types it does not know.
 */
package com.oblezo.stun.message;

import java.nio.ByteBuffer;

/** Class <code>STUNAttribute</code> encapsulates STUN attributes
 *
 * Each STUN attribute is 32-bit aligned. The Attribute header is built as follows:
 * <pre>
 *   0                   1                   2                   3
 *   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |         Type                  |            Length             |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |                            Value :
 *  :                                                               :
 * </pre>
 *
 */

public class STUNAttribute {

    /**
     * Size of the type and length fields that precede every value.
     */
    public static final int ATTR_HEADER_SIZE = 4;
    
    public static final int MAPPED_ADDRESS = 0x0001;
    public static final int RESPONSE_ADDRESS = 0x0002;
    public static final int CHANGE_REQUEST = 0x0003;
    public static final int SOURCE_ADDRESS = 0x0004;
    public static final int CHANGE_ADDRESS = 0x0005;
    public static final int USERNAME = 0x0006;
    public static final int PASSWORD = 0x0007;
    public static final int MESSAGE_INTEGRITY = 0x0008;
    public static final int ERROR_CODE = 0x0009;
    public static final int UNKNOWN_ATTRIBUTE= 0x000A;
    public static final int REFLECTED_FROM = 0x000B;
    public static final int XOR_MAPPED_ADDRESS = 0x0020;
    public static final int ICE_PRIORITY = 0x0024;
    public static final int ICE_USE_CANDIDATE = 0x0025;
    public static final int REALM = 0x0014;
    public static final int NONCE = 0x0015;
    public static final int SOFTWARE = 0x8022;
    public static final int ALTERNATE_SERVER = 0x8023;
    public static final int FINGERPRINT = 0x8028;

    /**
     * Serialized form, built lazily by create() and cached.
     */
    protected ByteBuffer raw;
    protected int type = UNKNOWN_ATTRIBUTE; //set to unknown attribute
    protected int length;
    protected byte[] value;
     
    protected STUNAttribute() {
        super();
    }
    
    /**
     * Copies exactly l bytes from the buffer; parse has already checked that they are present.
     */
    protected STUNAttribute(ByteBuffer buf, int l, int t) {
        type = t;
        length = l;
        value = new byte[length];
        buf.get(value);
        
    }

    /**
     * Returns the Type of STUN attribute
     *
     * @return an <code> int </code> value
     */
    public int getType() {
        return type;
    }
    /**
     * Returns the Length of STUN attribute
     *
     * @return an <code> int </code> value
     */
    public int getLength() {
        return length;
    }

    /**
     * Method <code> value </code> returns Value part of the STUN attribute
     *
     * @return a <code> byte[] </code> value
     */
    public byte[] getValue() {
        return value;
    }

    /**
     *  Returns the name of the specified (by its type) STUN attribute
     *
     * @param t an <code> int </code> value representing the type of STUN attribute
     * @return a <code> String </code> representing the name of the STUN attribute
     */
    public static String getAttributeName(int t) {
        // Known types get fixed names, some in parentheses; any other type falls back to Attribute
        // # plus its hex type, e.g. 0x8021 gives Attribute #8021, so each unknown type still gets
        // its own map key.
        String name = null;
        switch(t) {
         case MAPPED_ADDRESS:
             name = "MAPPED_ADDRESS";
             break;
         case RESPONSE_ADDRESS:
             name = "(RESPONSE_ADDRESS)";
             break;
         case CHANGE_REQUEST:
             name = "(CHANGE_REQUEST)";
             break;
         case SOURCE_ADDRESS:
             name = "(SOURCE_ADDRESS)";
             break;
         case CHANGE_ADDRESS:
             name = "(CHANGE_ADDRESS)";
             break;
         case USERNAME:
             name = "USERNAME";
             break;
         case PASSWORD:
             name = "(PASSWORD)";
             break;
         case MESSAGE_INTEGRITY:
             name = "MESSAGE_INTEGRITY";
             break;
         case XOR_MAPPED_ADDRESS:
             name = "XOR_MAPPED_ADDRESS";
             break;
         case FINGERPRINT:
             name = "FINGERPRINT";
             break;
         case ICE_PRIORITY:
         case ICE_USE_CANDIDATE:
         case SOFTWARE:
         case ALTERNATE_SERVER:
         case UNKNOWN_ATTRIBUTE:
         case REFLECTED_FROM:
         case ERROR_CODE:
         case NONCE:
         case REALM:
             name = getName(t);
             break;

         default:
             name = "Attribute #" + Integer.toHexString(t);
        }
        return name;
    }

    private static String getName(int type) {
        switch (type) {
         case     UNKNOWN_ATTRIBUTE: return "UNKNOWN_ATTRIBUTE";
         case     ERROR_CODE: return "ERROR_CODE";
         case     REALM: return "REALM";
         case     NONCE: return "NONCE";
         case     ICE_PRIORITY: return "ICE_PRIORITY";
         case     ICE_USE_CANDIDATE: return "ICE_USE_CANDIDATE";
         case     SOFTWARE: return "SOFTWARE";
         case     ALTERNATE_SERVER: return "ALTERNATE_SERVER";
         case     REFLECTED_FROM: return "(REFLECTED_FROM)";
        }
        // Reached only for a type not handled by the cases above.
        return "unknown attribute";
    }

    /**
     * Method <code> parse </code> concrete STUNAttribute depending on the Type
     * The header is removed so the buffer contains only the Value part of the attribute.
     * @param buf a <code> ByteBuffer </code> contains the attributte
     * @return a <code> STUNAttribute </code> object
     * @exception STUNParserException if the SuNattribute has inadequate length
     */
    
    public static STUNAttribute parse(ByteBuffer buf) throws STUNParserException {
        // Type and length are read as unsigned 16-bit values; a declared length larger than what
        // is left is rejected before any value is read.
        int remainig = buf.remaining();
        if (remainig < ATTR_HEADER_SIZE) {
            throw new STUNParserException("Invalid header length: "+buf.remaining());
        }
        
        int t = buf.getShort() & 0xFFFF; //get attribute type
        int length = buf.getShort() & 0xFFFF; //get attribute length   
        
        if (length > buf.remaining()) {
            throw new STUNParserException("Header length > remainig bytes in buffer: "+buf.remaining());
        }
        
        // Known types go to their own parsers with the buffer positioned at the value; others
        // become a plain STUNAttribute holding the raw value bytes.
        switch (t) {
         case CHANGE_REQUEST:
             return ChangeRequestAttr.parse(buf, length, t);
         case MAPPED_ADDRESS:
         case RESPONSE_ADDRESS:
         case SOURCE_ADDRESS:
         case CHANGE_ADDRESS:
         case REFLECTED_FROM:
             return AddressAttr.parse(buf, length, t);
         case XOR_MAPPED_ADDRESS:
             return XorMappedAddressAttr.parse(buf, length, t);
         case ICE_PRIORITY:
             return IcePriorityAttr.parse(buf, length, t);
         case ICE_USE_CANDIDATE:
             return IceUseCandidateAttr.parse(buf, length, t);
         case SOFTWARE:
             return SoftwareAttr.parse(buf, length, t);
        }
        
        return new STUNAttribute(buf, length, t);
    }
    
    
    public String getName() {
        return getAttributeName(type);
    }

    @Override
    public String toString() {
        return getName();
    }        

    /**
     * Wraps the value bytes that the parsing constructor filled and caches the result in raw.
     */
    public ByteBuffer create() {
        if (raw == null ) {
            raw = ByteBuffer.wrap(value);
        }
        return raw;
    }
}
