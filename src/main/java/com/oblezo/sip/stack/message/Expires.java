/*
 * Holds an Expires delta in seconds, where -1 marks a header that has not been parsed or set. The
 * constructor and parse both accept only values that fit in an unsigned 32-bit number, then lock
 * the header. generateBody prints the value in decimal, and equals and hashCode use it alone.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Expires : "Expires" HCOLON delta-seconds
 */
public class Expires extends SipHeader {

    long seconds = -1L;

    public Expires() {
        super("Expires");
    }

    public Expires(long seconds) throws SipException {
        super("Expires");
        // The mask keeps the upper 32 bits: 4294967295 passes, while 4294967296 and any negative
        // number, -1 included, have a bit set there and are rejected.
        if ((seconds & 0xFFFFFFFF00000000L) != 0L) {
            throw new SipException("Expires must be in range 0..(2**32)-1, not:" + seconds);
        }
        this.seconds = seconds;
        lock();
    }

    public long getExpires() {
        return seconds;
    }

    public static Expires parse(ParseState state) throws SipException {
        return parse(new Expires(), state);
    }

    public static Expires parse(Expires e, ParseState state) throws SipException {
        state.skipHeader("Expires");
        state.skipSpaces();
        // The whole rest of the line is the number, with surrounding spaces trimmed, so "3600 ;x"
        // fails as not a number.
        String sec = state.substring(state.pos);
        try {
            e.seconds = Long.parseLong(sec.trim());
        } catch (NumberFormatException err) {
            throw new SipException("Wrong Expires body: " + sec);
        }
        if ((e.seconds & 0xFFFFFFFF00000000L) != 0L) {
            throw new SipException("Expires must be in range 0..(2**32)-1, not:" + e.seconds);
        }
        state.pos = state.length();
        e.lock();
        return e;
    }

    public String generateBody() {
        return Long.toString(seconds);
    }

    public boolean equals(Object obj) {
        return (obj instanceof Expires) && seconds == ((Expires) obj).seconds;
    }

    public int hashCode() {
        return (int) seconds;
    }
}
