/*
 * Models the Min-SE header: a seconds value, optionally followed by ';'-separated parameters that
 * the parameter-aware base class handles. Text parsing reads the number up to the first ';',
 * passes the rest to parseParameters and locks the result. generateBody prints the number and then
 * the parameters, and equality and hashing cover both parts.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Min-SE : "Min-SE" HCOLON delta-seconds
 */
public class MinSE extends SipHeaderWithParam {

    /**
     * -1 until a value is set or parsed; no range check is applied to it here.
     */
    long seconds = -1;

    public MinSE() {
        super("Min-SE");
    }

    public MinSE(long seconds) {
        super("Min-SE");
        this.seconds = seconds;
        lock();
    }

    public MinSE(String sourceText) throws SipException {
        super("Min-SE");
        parse(this, new ParseState(sourceText));
        // parse locks the header, so readOnly is reset to leave a text-built header editable.
        readOnly = false;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof MinSE)) {
            return false;
        }
        MinSE p = (MinSE) obj;
        if (seconds != p.seconds) {
            return false;
        }
        return areParametersEquals(p);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (int) seconds;
    }

    public void setMinSE(int seconds) throws SipException {
        change();
        this.seconds = seconds;
    }

    public long getMinSE() {
        return seconds;
    }

    public static MinSE parse(SipHeader header) throws SipException {
        return parse(new ParseState(header.getBody()));
    }

    public static MinSE parse(String sourceText) throws SipException {
        return parse(new ParseState(sourceText));
    }

    public static MinSE parse(ParseState state) throws SipException {
        return parse(new MinSE(), state);
    }

    public static MinSE parse(MinSE MaxForwards, ParseState state) throws SipException {
        state.skipHeader("Min-SE");
        state.skipSpaces();

        String sec;
        // The first ';' splits the body: for "90;foo=1" the number text is "90" and pos stops on
        // the ';' so parseParameters starts there; with no ';' the whole rest is the number and
        // pos moves to the end.
        int pos = state.indexOf(';');
        if (pos != -1) {
            sec = state.substring(state.pos, pos).trim();
            state.pos = pos;
        } else {
            sec = state.substring(state.pos);
            state.pos = state.length;
        }

        try {
            MaxForwards.seconds = Long.parseLong(sec.trim());
        } catch (Throwable err) {
            // The message reports the whole parse state, not only the number text.
            throw new SipException("Wrong Min-SE body: " + state.toDebugString());
        }
        MaxForwards.parseParameters(state, false);
        MaxForwards.lock();
        return MaxForwards;
    }

    /**
     * Generates the header body.
     */
    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(seconds);
        writeParameters(buffer);
        return buffer.toString();
    }
}
