/*
 * Holds an IPv4 XOR-MAPPED-ADDRESS attribute in two forms, the plain port and address and their
 * XOR-ed counterparts. The public constructors fill the plain fields and call convertOpenToXor,
 * while the buffer constructor reads the XOR-ed fields and calls convertXorToOpen. Each path also
 * sets socketAddress, which toString and equals use. create() encodes the XOR-ed form after the
 * 4-byte header and caches it in raw.
 */
package com.oblezo.stun.message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class XorMappedAddressAttr extends STUNAttribute {

    /**
     * Value size in bytes: 2 for family, 2 for port and 4 for the IPv4 address.
     */
    protected static final int ADDR_SIZE = 8;

    final protected short family = 0x01; // only v4 for now

    byte[] xorAddress = new byte[4];

    int xorPort;

    byte[] openAddress = new byte[4];

    int openPort;

    private InetSocketAddress socketAddress;

    public XorMappedAddressAttr(int port, byte[] address) {
        type = XOR_MAPPED_ADDRESS;
        length = ADDR_SIZE;
        // The mask keeps the low 16 bits, so 70000 becomes 4464.
        this.openPort = port & 0xFFFF;

        // A null or shorter array leaves openAddress as four zero bytes.
        if (address != null && address.length >= 4)
            System.arraycopy(address, 0, openAddress, 0, 4);

        socketAddress = new InetSocketAddress(getAddress(), getPort());
        convertOpenToXor();
    }

    public XorMappedAddressAttr(InetSocketAddress socketAddr) {
        type = XOR_MAPPED_ADDRESS;
        length = ADDR_SIZE;
        this.openPort = socketAddr.getPort();
        // Only a 4-byte (IPv4) address is accepted; this attribute does not encode IPv6.
        byte[] addr = socketAddr.getAddress().getAddress();
        if (addr.length != 4)
            throw new IllegalArgumentException("Only IPv4 addresses are supported");
        openAddress = addr;
        this.socketAddress = socketAddr;
        convertOpenToXor();
    }

    protected XorMappedAddressAttr(ByteBuffer buf) throws STUNParserException {
        if (buf.remaining() < ADDR_SIZE)
            throw new STUNParserException("Address must be " + ADDR_SIZE
                    + " bytes length: input is " + buf.remaining());

        type = XOR_MAPPED_ADDRESS;
        length = ADDR_SIZE;

        // The family value is read and discarded; this class handles IPv4 only.
        buf.getShort(); // skip family
        this.xorPort = buf.getShort() & 0xFFFF;
        
        buf.get(xorAddress);
        
        convertXorToOpen();
        socketAddress = new InetSocketAddress(getAddress(), getPort());
    }

    public int getFamily() {
        return family;
    }

    public int getPort() {
        return this.openPort;
    }

    public InetAddress getAddress() {
        if (this.openAddress == null || this.openAddress.length != 4)
            return null;

        InetAddress ia = null;

        try {
            // The catch does not run here, since getByAddress throws only for an illegal length
            // and the length was checked above; null comes only from the guard.
            ia = InetAddress.getByAddress(this.openAddress);
        } catch (UnknownHostException e) {
            // an invalid address yields null
        }

        return ia;
    }

    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    public static XorMappedAddressAttr parse(ByteBuffer buf, int length, int magicCookie)
            throws STUNParserException {
        if (length < ADDR_SIZE)
            throw new STUNParserException("Address must be " + ADDR_SIZE
                    + " bytes length: input is " + length);

        return new XorMappedAddressAttr(buf);
    }

    private void convertOpenToXor() {
        // XOR is its own inverse, so convertXorToOpen recovers the input: port 3478 (0x0D96) ^
        // 0x2112 gives 0x2C84 (11396), and 11396 ^ 0x2112 gives 3478 again. Each address byte is
        // XOR-ed with the matching byte of STUNMessage.MAGIC_COOKIE the same way.
        xorPort = openPort ^ 0x2112;
        byte[] MAGIC_COOKIE = STUNMessage.MAGIC_COOKIE;
        for (int i = 0; i < 4; i++) {
            xorAddress[i] = (byte) (openAddress[i] ^ MAGIC_COOKIE[i]);
        }
    }

    private void convertXorToOpen() {
        openPort = xorPort ^ 0x2112;
        byte[] MAGIC_COOKIE = STUNMessage.MAGIC_COOKIE;
        for (int i = 0; i < 4; i++) {
            openAddress[i] = (byte) (xorAddress[i] ^ MAGIC_COOKIE[i]);
        }
    }

    public ByteBuffer create() {
        if (raw == null) {
            // 12 bytes: 4 for type and length plus the 8-byte value.
            raw = ByteBuffer.allocate(4 + ADDR_SIZE);
            raw.putShort((short) type).putShort((short) length);
            raw.putShort(family).putShort((short)xorPort);
            raw.put(xorAddress);
            ((Buffer) raw).flip();
        } else {
            ((Buffer) raw).rewind();
        }
        return raw;
    }

    public byte[] getValue() {
        if (raw == null)
            create();

        return raw.array();
    }

    public String toString() {
        return STUNAttribute.getAttributeName(type) + " "
                + socketAddress.getAddress().getHostAddress() + ":"
                + socketAddress.getPort();
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AddressAttr))
            return false;

        AddressAttr aa = (AddressAttr) obj;
        return socketAddress.equals(aa.getSocketAddress());
    }
}
