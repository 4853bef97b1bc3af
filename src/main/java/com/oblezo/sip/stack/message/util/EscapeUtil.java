/*
 * Percent-encodes and decodes URL parts. Each context, such as user, password, parameter or
 * header, has a 256-entry table indexed by byte value, where true means the byte must be written
 * as %XX. The tables start fully escaped, then the unreserved characters and a context-specific
 * set are cleared. escape works on the UTF-8 bytes of a string, while unescape turns each %XX into
 * a single char of that value without reassembling multi-byte sequences.
 */
package com.oblezo.sip.stack.message.util;

import java.io.UnsupportedEncodingException;

public abstract class EscapeUtil {

    /**
     * One table slot for every possible byte value.
     */
    private static final int LENGTH = 256;

    /**
     * escape writes uppercase hex digits, while getHex reads both cases.
     */
    private static final char[] hexTable = {'0', '1', '2', '3', '4', '5', '6',
                                            '7', '8', '9', 'A', 'B', 'C', 'D',
                                            'E', 'F'};

    private EscapeUtil() {
    }

    /**
     * Each %XX yields one char with code XX; for example "a%41b" becomes "aAb". A non-hex digit
     * after '%' throws IllegalArgumentException from getHex, and a '%' too close to the end runs
     * charAt past the string's length.
     */
    public static String unescape(String s) {
        if (s == null || s.indexOf('%') == -1) {
            return s;
        }
        int len = s.length();
        StringBuilder sb = new StringBuilder(len - 2);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '%') {
                c = (char) ((getHex(s.charAt(++i)) << 4) + getHex(s.charAt(++i)));
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Every byte of the UTF-8 form is looked up in the table. For example, a space (0x20) is
     * escaped in all four shipped tables and becomes "%20".
     */
    public static String escape(String s, boolean[] shouldBeEscaped) {
        byte[] bytes;

        try {
            bytes = s.getBytes("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) { // UTF-8 should always be supported
            throw new Error("unsupported encoding exception", e); //$NON-NLS-1$
        }

        byte[] b = new byte[1];
        StringBuilder buf = new StringBuilder();
        byte c;
        for (int i = 0; i < bytes.length; i++) {
            c = bytes[i];
            if (shouldBeEscaped(c, shouldBeEscaped)) {
                buf.append('%');
                // (c >> 4) & 0xF gives the high nibble even for negative bytes, because the mask
                // drops the sign-extended bits.
                buf.append(hexTable[(c >> 4) & 0xF]);
                buf.append(hexTable[c & 0xF]);
            } else {
                // In the shipped tables only ASCII letters, digits and the listed marks stay
                // unescaped, so each copied byte stands for one ASCII char.
                b[0] = c;
                String bString = new String(b);
                buf.append(bString);
            }
        }
        return buf.toString();
    }

    private static boolean shouldBeEscaped(byte c, boolean[] shouldBeEscaped) {
        // & 255 maps the signed byte range -128..-1 onto table slots 128..255.
        return (shouldBeEscaped[c & 255]);
    }

    private static int getHex(char c) {
        switch (c) {
        case '0':
            return 0;
        case '1':
            return 1;
        case '2':
            return 2;
        case '3':
            return 3;
        case '4':
            return 4;
        case '5':
            return 5;
        case '6':
            return 6;
        case '7':
            return 7;
        case '8':
            return 8;
        case '9':
            return 9;
        case 'a':
        case 'A':
            return 10;
        case 'b':
        case 'B':
            return 11;
        case 'c':
        case 'C':
            return 12;
        case 'd':
        case 'D':
            return 13;
        case 'e':
        case 'E':
            return 14;
        case 'f':
        case 'F':
            return 15;
        default:
            throw new IllegalArgumentException("Not hex digit: " + c); //$NON-NLS-1$
        }
    }

    /**
     * The string is unescaped first, so characters that are awkward to write literally can be
     * given as %XX. Every char must be below 256 to fit the table.
     */
    public static void setEscaped(boolean[] validCharacters, String string) {
        string = unescape(string);
        int length = string.length();
        for (int i = 0; i < length; i++) {
            validCharacters[string.charAt(i)] = true;
        }
    }

    public static void setEscaped(boolean[] validCharacters, char first,
            char last) {
        // Marks every char from first to last inclusive.
        for (char ch = first; ch <= last; ch++) {
            validCharacters[ch] = true;
        }
    }

    public static void setNormal(boolean[] validCharacters, String string) {
        string = unescape(string);
        int length = string.length();
        for (int i = 0; i < length; i++) {
            validCharacters[string.charAt(i)] = false;
        }
    }

    public static void setNormal(boolean[] validCharacters, char first,
            char last) {
        for (char ch = first; ch <= last; ch++) {
            validCharacters[ch] = false;
        }
    }

    /**
     * Starting point for every table: all 256 byte values are escaped.
     */
    public static void setEscaped_All(boolean[] array) {
        setEscaped(array, (char) 0, (char) 255);
    }

    public static void setNormal_AlphaNum(boolean array[]) {
        setNormal(array, 'a', 'z');
        setNormal(array, 'A', 'Z');
        setNormal(array, '0', '9');
    }

    public static void setNormal_Mark(boolean array[]) {
        // The mark characters that, together with letters and digits, make up the unreserved set.
        setNormal(array, "-_.!~*\'()"); //$NON-NLS-1$
    }

    public static void setNormal_Unreserved(boolean array[]) {
        setNormal_AlphaNum(array);
        setNormal_Mark(array);
    }

    /**
     * User-part table: unreserved characters plus & = + $ , ; ? / stay literal.
     */
    private static final boolean[] urlUser = new boolean[LENGTH];
    static {
        setEscaped_All(urlUser);
        setNormal_Unreserved(urlUser);
        setNormal(urlUser, "&=+$,;?/"); //$NON-NLS-1$
    }

    private static final boolean[] urlHeader = new boolean[LENGTH];

    static {
        // Header table: unreserved characters plus [ ] / ? : + $ stay literal.
        setEscaped_All(urlHeader);
        setNormal_Unreserved(urlHeader);
        setNormal(urlHeader, "[]/?:+$"); //$NON-NLS-1$
    }

    private static final boolean[] urlPassword = new boolean[LENGTH];
    static {
        // Password table: unreserved characters plus & = + $ , stay literal.
        setEscaped_All(urlPassword);
        setNormal_Unreserved(urlPassword);
        setNormal(urlPassword, "&=+$,"); //$NON-NLS-1$
    }

    private static final boolean[] urlParam = new boolean[LENGTH];
    static {
        // Parameter table: unreserved characters plus [ ] / : & + $ stay literal.
        setEscaped_All(urlParam);
        setNormal_Unreserved(urlParam);
        setNormal(urlParam, "[]/:&+$"); //$NON-NLS-1$
    }

    public static String escapeUrlUserName(String user) {
        return escape(user, urlUser);
    }

    public static String escapeUrlPassword(String password) {
        return escape(password, urlPassword);
    }

    public static String escapeUrlParam(String param) {
        return escape(param, urlParam);
    }

    public static String escapeUrlHeader(String header) {
        return escape(header, urlHeader);
    }
}
