/*
 * parse takes the media range up to the first ';', blank or ',', rejects an empty one, reads the
 * parameters and locks the header; generateBody prints the range, then the parameters. equals and
 * hashCode ignore the case of the range.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Accept header: one media range with its parameters; a list is held as one header per range.
 */
public class Accept extends SipHeaderWithParam {
    private static final char[] VALUE_END = { ';', ' ', '\t', ',' };

    String mediaRange;

    public Accept() {
        super("Accept");
    }

    public Accept(String text) throws SipException {
        super("Accept");
        parse(this, new ParseState(text));
        // Cleared after parsing, because parse ends by locking the header; this lets a header
        // built from text still be changed.
        readOnly = false;
    }

    public static Accept parse(ParseState state) throws SipException {
        return parse(new Accept(), state);
    }

    public static Accept parse(Accept h, ParseState state) throws SipException {
        state.skipHeader("Accept");
        state.skipSpaces();
        int p = state.indexFirstOf(VALUE_END);
        // For "application/sdp;q=0.5" the range is "application/sdp" and the position stays at ';'
        // for parseParameters. With no delimiter, the trimmed rest of the text is the range.
        h.mediaRange = (p == -1) ? state.substring(state.pos).trim() : state.substring(state.pos, p);
        state.pos = (p == -1) ? state.length() : p;
        if (h.mediaRange.length() == 0) {
            throw new SipException("Accept without value: " + state.toDebugString());
        }
        h.parseParameters(state, false);
        h.lock();
        return h;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        if (mediaRange != null) {
            buffer.append(mediaRange);
        }
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Accept)) {
            return false;
        }
        Accept h = (Accept) o;
        if (mediaRange != null ? !mediaRange.equalsIgnoreCase(h.mediaRange) : h.mediaRange != null) {
            return false;
        }
        return areParametersEquals(h);
    }

    public int hashCode() {
        // Lower-cased so that headers equal under the case-blind comparison also hash alike.
        return 29 * super.hashCode() + (mediaRange != null ? mediaRange.toLowerCase().hashCode() : 0);
    }
}
