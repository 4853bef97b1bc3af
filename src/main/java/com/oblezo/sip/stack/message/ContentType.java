/*
 * Holds a media type such as "text/plain" together with its parameters. parse reads the type up to
 * the first ';', space, tab or comma, rejects an empty one, and leaves the parameters to the base
 * class. equals compares the type case-insensitively, and hashCode hashes its lower-case form so
 * that equal headers hash alike.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Content-Type header: type/subtype with parameters such as charset or boundary.
 */
public class ContentType extends SipHeaderWithParam {
    private static final char[] VALUE_END = { ';', ' ', '\t', ',' };

    String mediaType;

    public ContentType() {
        super("Content-Type");
    }

    public ContentType(String text) throws SipException {
        super("Content-Type");
        parse(this, new ParseState(text));
        // Resets readOnly after the lock() that parse ends with, so a ContentType built from text
        // stays editable while one from parse(ParseState) does not.
        readOnly = false;
    }

    public static ContentType parse(ParseState state) throws SipException {
        return parse(new ContentType(), state);
    }

    public static ContentType parse(ContentType h, ParseState state) throws SipException {
        state.skipHeader("Content-Type", "c");
        state.skipSpaces();
        int p = state.indexFirstOf(VALUE_END);
        // E.g. "application/sdp;charset=utf-8" gives "application/sdp" and leaves the state at ';'
        // for parameter parsing.
        h.mediaType = (p == -1) ? state.substring(state.pos).trim() : state.substring(state.pos, p);
        state.pos = (p == -1) ? state.length() : p;
        if (h.mediaType.length() == 0) {
            throw new SipException("Content-Type without value: " + state.toDebugString());
        }
        h.parseParameters(state, false);
        h.lock();
        return h;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        if (mediaType != null) {
            buffer.append(mediaType);
        }
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof ContentType)) {
            return false;
        }
        ContentType h = (ContentType) o;
        if (mediaType != null ? !mediaType.equalsIgnoreCase(h.mediaType) : h.mediaType != null) {
            return false;
        }
        return areParametersEquals(h);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (mediaType != null ? mediaType.toLowerCase().hashCode() : 0);
    }
}
