/*
 * Represents a STUN SOFTWARE attribute, keeping the text both as a String and as its UTF-8 bytes.
 * It is built either from a caller's string or by parsing a received buffer, and both paths set
 * type and length, where length is the unpadded UTF-8 byte count. create() then encodes the padded
 * wire form once and caches it in raw, which getValue() returns.
 */
package com.oblezo.stun.message;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SoftwareAttr extends STUNAttribute {

	String software;
	byte[] bSoftware;

	public SoftwareAttr(String software) throws UnsupportedEncodingException {
		if (software == null)
			throw new IllegalArgumentException("name cannot be null");

		// The limit counts chars, not bytes: 128 characters that each take three UTF-8 bytes give
		// a length of 384.
		if (software.length() > 128)
			throw new IllegalArgumentException("name is too long (>128)");

		this.software = software;

		bSoftware = software.getBytes("UTF-8");
		length = bSoftware.length;
		type = SOFTWARE;
	}

	public String getSoftware() {
		return software;
	}

	public static SoftwareAttr parse(ByteBuffer buf, int length, int magicCookie) throws STUNParserException {
		return new SoftwareAttr(buf, length);
	}

	protected SoftwareAttr(ByteBuffer buf, int length) throws STUNParserException {
		if (buf.remaining() < length)
			throw new STUNParserException("length must be " + length + ", input is " + buf.remaining());

		type = SOFTWARE;
		this.length = length;

		bSoftware = new byte[length];
		buf.get(bSoftware);
		try {
			software = new String(bSoftware, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new STUNParserException("cannot convert software to string");
		}

		// skip the padding bytes up to the next 4-byte boundary
		int remainder = length % 4;
		if (remainder != 0) {
			// Example: length 5 gives remainder 1, so the loop consumes three padding bytes and 8
			// bytes are read in all.
			for (int i = 4 - remainder; i > 0; i--) {
				buf.get();
			}
		}
	}

	public ByteBuffer create() {
		if (raw == null) {
			int padd;
			if (length % 4 == 0)
				padd = 0;
			else
				padd = 4 - length % 4;

			// Same rounding as the parser: length 5 gives padd 3 and a 12-byte buffer of header,
			// value and zero padding.
			raw = ByteBuffer.allocate(4 + length + padd);
			raw.putShort((short) type).putShort((short) length);
			raw.put(bSoftware);
			for (; padd > 0; padd--) {
				raw.put((byte) 0);
			}
		}
		((Buffer) raw).rewind();
		return raw;
	}

	public byte[] getValue() {
		if (raw == null)
			create();

		return raw.array();
	}

	public String toString() {
		return STUNAttribute.getAttributeName(type) + " " + software;
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof SoftwareAttr))
			return false;

		final SoftwareAttr oSA = (SoftwareAttr) obj;
		final String oSoftware = oSA.software;
		if (software != null)
			return software.equals(oSoftware);
		else
			return oSoftware == null;
	}

}
