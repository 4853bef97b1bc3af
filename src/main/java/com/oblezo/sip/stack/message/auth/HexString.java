/*
 * Turns bytes into lower-case hex text and back, two characters per byte, for the digest and nonce
 * code in this package.
 */
package com.oblezo.sip.stack.message.auth;

/**
 * Conversions between bytes and hexadecimal text as digest authentication uses them.
 */
class HexString {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexString() {
    }

    /** Lower case hex, two characters per byte. */
    static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask strips sign extension: byte 0xAB is -85, -85 >>> 4 still has ones in its
            // high bits, and & 0xF leaves 0xA, so the pair is "ab".
            out[2 * i] = DIGITS[(data[i] >>> 4) & 0xF];
            out[2 * i + 1] = DIGITS[data[i] & 0xF];
        }
        return new String(out);
    }

    /** Hex text (either case, even length) to bytes; anything else throws IllegalArgumentException. */
    static byte[] toBytes(String hex) {
        int len = hex.length();
        if ((len & 1) != 0) {
            throw new IllegalArgumentException("odd length of hex string: " + hex);
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            // For example, "0A" gives hi 0 and lo 10, so the byte is 10; an empty string gives an
            // empty array.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
