/*
 * Diversion address header. The constructor wraps a SipURL in a NameAddress and sets the reason
 * through setParameterWithoutCheck. parse skips the header name and leaves the address and
 * parameters to parseAddress. equals needs both an equal address and equal parameters. clone
 * copies the address, so the clone can be changed on its own.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Diversion header: the address a call was diverted from, with parameters such as reason and
 * counter.
 */
public class Diversion extends SipAddress {

    public Diversion() {
        super("Diversion");
    }

    /** A diversion of the given address for the given reason (e.g. "unconditional"). */
    public Diversion(SipURL address, String reason) {
        super("Diversion");
        nameAddress = new NameAddress(address);
        setParameterWithoutCheck("reason", reason);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Diversion)) {
            return false;
        }
        Diversion other = (Diversion) obj;
        if (!nameAddress.equals(other.nameAddress)) {
            return false;
        }
        return areParametersEquals(other);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (nameAddress != null ? nameAddress.hashCode() : 0);
    }

    public Object clone() {
        Diversion c = (Diversion) super.clone();
        c.nameAddress = (NameAddress) nameAddress.clone();
        return c;
    }

    public static Diversion parse(ParseState state) throws SipException {
        return parse(new Diversion(), state);
    }

    public static Diversion parse(Diversion h, ParseState state) throws SipException {
        state.skipHeader("Diversion");
        // The object parseAddress returns is the one that gets locked and returned, so it is cast
        // back to Diversion.
        h = (Diversion) parseAddress(h, state);
        h.lock();
        return h;
    }
}
