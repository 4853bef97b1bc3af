/*
 * Holds the Min-Expires header as a count of seconds. It is built from a number, which is
 * range-checked, or from header text; the text passes through the static parse overloads, which
 * all end in parse(MinExpires, ParseState). The number and text paths lock the header, but the
 * text constructor clears readOnly afterwards so its result stays editable.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Min-Expires : "Min-Expires" HCOLON delta-seconds
 */
public class MinExpires extends SipHeader {

    /**
     * -1 marks a header created empty that has not yet been given a value.
     */
    long seconds = -1L;

    public MinExpires() {
        super("Min-Expires");
    }

    public MinExpires(long seconds) throws SipException {
        super("Min-Expires");
        // The mask keeps only the upper 32 bits, so any negative value or any value of 2^32 or
        // more is rejected: 4294967296 and -1 fail, 3600 passes.
        if ((seconds & 0xFFFFFFFF00000000L) != 0L) {
            throw new SipException("Min-Expires must be in range 0..(2**32)-1, not:" + seconds);
        }
        this.seconds = seconds;
        lock();
    }

    public MinExpires(String sourceText) throws SipException {
        super("Min-Expires");
        parse(this, new ParseState(sourceText));
        readOnly = false;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof MinExpires)) {
            return false;
        }
        MinExpires p = (MinExpires) obj;
        return (seconds == p.seconds);
    }

    public int hashCode() {
        // Values above Integer.MAX_VALUE wrap on the cast, so 4294967295 hashes to -1.
        return (int) seconds;
    }

    public Object clone() {
        return super.clone();
    }

    public long getMinExpires() {
        return seconds;
    }

    public void setMinExpires(long seconds) throws SipException {
        change();
        if ((seconds & 0xFFFFFFFF00000000L) != 0L) {
            throw new SipException("Min-Expires must be in range 0..(2**32)-1, not:" + seconds);
        }
        this.seconds = seconds;
    }

    public static MinExpires parse(SipHeader header) throws SipException {
        return parse(new ParseState(header.getBody()));
    }

    public static MinExpires parse(String sourceText) throws SipException {
        return parse(new ParseState(sourceText));
    }

    public static MinExpires parse(ParseState state) throws SipException {
        return parse(new MinExpires(), state);
    }

    public static MinExpires parse(MinExpires me, ParseState state) throws SipException {
        state.skipHeader("Min-Expires");
        state.skipSpaces();

        // Everything from the current position to the end is taken as the number, so trailing text
        // makes parseLong fail; any failure is rethrown as SipException carrying the raw text.
        String sec = state.substring(state.pos);
        try {
            me.seconds = Long.parseLong(sec.trim());
        }
        catch (Throwable err) {
            throw new SipException("Wrong Min-Expires body: " + sec);
        }
        me.lock();
        return me;
    }

    /**
     * Generates the header body.
     */
    public String generateBody() {
        return Long.toString(seconds);
    }
}
