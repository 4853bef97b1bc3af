/*
 * Represents Referred-By as a SipAddress. parse takes the long name or the short form b, reads the
 * address and parameters, and locks the result; equality, hashing and cloning all go by the
 * address plus parameters.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Referred-By header (RFC 3892): the address of the party that sent a REFER.
 */
public class ReferredBy extends SipAddress {

    public ReferredBy() {
        super("Referred-By");
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ReferredBy)) {
            return false;
        }
        ReferredBy other = (ReferredBy) obj;
        if (!nameAddress.equals(other.nameAddress)) {
            return false;
        }
        return areParametersEquals(other);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (nameAddress != null ? nameAddress.hashCode() : 0);
    }

    public Object clone() {
        ReferredBy c = (ReferredBy) super.clone();
        // The copy gets its own clone of the address, not the value super.clone() left in the
        // field.
        c.nameAddress = (NameAddress) nameAddress.clone();
        return c;
    }

    public static ReferredBy parse(ParseState state) throws SipException {
        return parse(new ReferredBy(), state);
    }

    public static ReferredBy parse(ReferredBy h, ParseState state) throws SipException {
        state.skipHeader("Referred-By", "b");
        h = (ReferredBy) parseAddress(h, state);
        h.lock();
        return h;
    }
}
