/*
 * Holds a disposition type and its parameters. parse reads the type up to the first ';', space,
 * tab or comma, rejects an empty type, and passes the rest to the base class for parameters.
 * equals treats the type case-insensitively. hashCode hashes its lower-case form, so headers that
 * are equal also hash alike.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Content-Disposition header: a disposition type (session, render, ...) with parameters such as
 * handling.
 */
public class ContentDisposition extends SipHeaderWithParam {
    private static final char[] VALUE_END = { ';', ' ', '\t', ',' };

    String dispositionType;

    public ContentDisposition() {
        super("Content-Disposition");
    }

    public static ContentDisposition parse(ParseState state) throws SipException {
        return parse(new ContentDisposition(), state);
    }

    public static ContentDisposition parse(ContentDisposition h, ParseState state) throws SipException {
        state.skipHeader("Content-Disposition");
        state.skipSpaces();
        int p = state.indexFirstOf(VALUE_END);
        // At the end of input the rest is trimmed; otherwise the text stops at the separator. E.g.
        // "session;handling=required" gives "session" and leaves the state at ';'.
        h.dispositionType = (p == -1) ? state.substring(state.pos).trim() : state.substring(state.pos, p);
        state.pos = (p == -1) ? state.length() : p;
        // "Content-Disposition: ;handling=optional" arrives here with an empty type and is
        // rejected.
        if (h.dispositionType.length() == 0) {
            throw new SipException("Content-Disposition without value: " + state.toDebugString());
        }
        h.parseParameters(state, false);
        h.lock();
        return h;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        if (dispositionType != null) {
            buffer.append(dispositionType);
        }
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof ContentDisposition)) {
            return false;
        }
        ContentDisposition h = (ContentDisposition) o;
        if (dispositionType != null ? !dispositionType.equalsIgnoreCase(h.dispositionType) : h.dispositionType != null) {
            return false;
        }
        return areParametersEquals(h);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (dispositionType != null ? dispositionType.toLowerCase().hashCode() : 0);
    }
}
