/*
 * Holds the hop count of Max-Forwards as an int. Every constructor locks the header at once, and
 * parse reads all the remaining text as one decimal number in 0..255.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Max-Forwards : "Max-Forwards" HCOLON 1*DIGIT (0..255)
 */
public class MaxForwards extends SipHeader {

    /** RFC 3261 recommends 70 as the initial value. */
    static final int DEFAULT = 70;

    int hops;

    public MaxForwards() {
        this(DEFAULT);
    }

    public MaxForwards(int hops) {
        super("Max-Forwards");
        this.hops = hops;
        lock();
    }

    public static MaxForwards parse(ParseState state) throws SipException {
        // The constructor has already locked this header; parse then writes hops directly to the
        // field, which no lock call can stop.
        MaxForwards m = new MaxForwards(DEFAULT);
        state.skipHeader("Max-Forwards");
        state.skipSpaces();
        String text = state.substring(state.pos).trim();
        try {
            m.hops = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new SipException("Wrong Max-Forwards body: " + text);
        }
        // Integer.parseInt accepts a sign, so "-1" gets this far and is rejected here, as is
        // "256".
        if (m.hops < 0 || m.hops > 255) {
            throw new SipException("Max-Forwards must be in range 0..255, not:" + m.hops);
        }
        state.pos = state.length();
        return m;
    }

    public String generateBody() {
        return Integer.toString(hops);
    }

    public boolean equals(Object obj) {
        return (obj instanceof MaxForwards) && hops == ((MaxForwards) obj).hops;
    }

    public int hashCode() {
        return hops;
    }
}
