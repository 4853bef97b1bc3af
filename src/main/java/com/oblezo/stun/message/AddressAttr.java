/*
 * Models the address-style attributes (mapped, response, source, change and reflected-from
 * addresses) as an IPv4 address plus port, converting them to and from an 8-byte value. Instances
 * come from the public constructors when a message is built, or from parse, which
 * STUNAttribute.parse calls with the buffer positioned after the header. create() serializes into
 * raw once and caches it. The InetSocketAddress in isa is what STUNServer and STUNMessage read
 * back and what equals compares.
 */
package com.oblezo.stun.message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * AddressAttr.java
 *
 * Implements STUN Address Attribute
 *
 */

public class AddressAttr extends STUNAttribute {
    /** Specifies address attribute length */ 
    protected static final int ADDR_SIZE = 8;
    
    /** defines the stun address family 
     * 1 = IPV4
     * 2 = IPV6 **/ 
    protected final short family = 1;
    /** unsigned 16 bit value in network bytes order
     * defines the port associated with the address **/ 
    protected int port;
    /** the 4 bytes of the IPv4 address */
    protected byte[] ipv4address = new byte[4];

    /**
     * Built once in each constructor; getSocketAddress returns it without rebuilding from port and
     * ipv4address.
     */
    private InetSocketAddress isa;

    /**
     * Creates a new <code> AddressAttr </code> instance.
     *
     * @param t an <code> int </code> representing the attribute type
     * @param p an <code> int </code> representing the Port Address
     * @param a a <code> byte[] </code> representing the ip address
     */
    public AddressAttr(int t, int p, byte[] a ) {
        super();
        type = t;
        length = ADDR_SIZE;
        // Masking keeps the low 16 bits, so -1 becomes port 65535.
        port = p  & 0xFFFF; //convert to unsigned
 

        // A null or shorter array leaves the default four-byte array in place; only the first four
        // bytes of a longer one are used.
        if (a !=null && a.length >= 4) {
            System.arraycopy(a, 0 , ipv4address, 0, 4);    
        }

         isa = new InetSocketAddress(getAddress(), getPort());
       
    }

    public AddressAttr(int t, InetSocketAddress aisa ) {
        super();
        type = t;
        length = ADDR_SIZE;
        port = aisa.getPort();  
        byte[] a = aisa.getAddress().getAddress();
        // IPv6 addresses give 16 bytes and are refused, since the value holds only four.
        if (a.length != 4) {
            throw new IllegalArgumentException("Only IPv4 addresses are supported");
        }
        ipv4address = a;
        isa = aisa;
    }

    /**
     * Creates a new <code> AddressAttr </code> instance.
     *
     * @param buf a <code> ByteBuffer </code> representing the Address structure
     * @exception STUNParserException if Address is shorter than 8 bytes
     */
    protected AddressAttr(ByteBuffer buf, int t) throws STUNParserException {
        super();
        if (buf.remaining() < ADDR_SIZE) {
            throw new STUNParserException("Address must be " + ADDR_SIZE+" bytes length: input is "+buf.remaining());
        }
        type = t;
        length = ADDR_SIZE;

        // Family is read and discarded; the port is read as a signed short and masked back to
        // 0..65535, e.g. bytes 0xFF 0xFF give 65535.
        buf.getShort();
        int p = buf.getShort();
        port = p & 0xFFFF;
        buf.get(ipv4address);

        isa = new InetSocketAddress(getAddress(), getPort());
    }

    /**
     * Retruns the port associated with the address structure
     *
     * @return an <code> int </code> value
     */
    public int getPort() {
        return port;
    }
    
    /**
     * Returns the address associated with the structure
     *
     * @return an <code> InetAddress </code> value
     */
    public InetAddress getAddress() {
        InetAddress a = null;
        if (ipv4address != null && ipv4address.length == 4 ) {
            try {
                a = InetAddress.getByAddress(ipv4address);
            } catch (UnknownHostException e) {
                
            }
        }
        return a;
    }
    public InetSocketAddress getSocketAddress() {
        return isa;
    }

    public static AddressAttr parse(ByteBuffer buf, int length, int t) throws STUNParserException {
        // Only checks that the declared length is at least 8; the constructor then consumes
        // exactly 8 bytes.
        if (length < ADDR_SIZE) {
            throw new STUNParserException("Address must be " + ADDR_SIZE+" bytes length: input is "+length);
        }
        return new AddressAttr(buf, t);
    }
    /**      
     * Returns the attribute, header included, as a buffer ready for reading
     *
     * @return a <code> ByteBuffer </code>
     */
    @Override
    public ByteBuffer create() {
        if (raw == null ) {
            // Type, length 8, family, port, then four address bytes: 12 bytes in all. The rewind
            // below runs on every call, so each caller reads the cached buffer from the start.
            raw = ByteBuffer.allocate(ATTR_HEADER_SIZE + ADDR_SIZE);
            raw.putShort((short)type).putShort((short)length);  //attr header
            raw.putShort((short)getFamily()).putShort((short)port); //addr header
            raw.put(ipv4address);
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
        // Returns the whole backing array, header included, not just the 8-byte value.
        return raw.array();
    }
    /**      
     * @see STUNAttribute#toString
     */ 
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append(getAttributeName(type)).append(' ').append(isa.getAddress().getHostAddress()).append(':').append(isa.getPort());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o==null || !(o instanceof AddressAttr)) {
            return false;
        }
        AddressAttr addressAttr = (AddressAttr)o;
        // Equal when the socket addresses match, whatever the attribute type.
        return isa.equals(addressAttr.getSocketAddress());
    }
    public int getFamily() {
        return 1;
    }
}
