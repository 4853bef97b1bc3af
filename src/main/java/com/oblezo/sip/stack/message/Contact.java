/*
 * Contact address header that can also be the "*" wildcard. parse takes "Contact" or "m", then
 * either consumes the '*' or reads a name-addr with parameters through parseAddress. setWildCard
 * drops the address and parameters, so generateBody prints just "*". getExpires reads the expires
 * parameter as seconds. equals treats two wildcards as equal and a wildcard as unequal to any
 * address.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Contact header: a name-addr with parameters (expires, q, ...), or the wildcard "*" that a
 * REGISTER uses to remove all bindings.
 */
public class Contact extends SipAddress {

    /** true for "Contact: *" */
    boolean wildCard;

    public Contact() {
        super("Contact");
    }

    public Contact(NameAddress nameAddress) {
        super("Contact");
        this.nameAddress = nameAddress;
    }

    public boolean isWildCard() {
        return wildCard;
    }

    /** Makes this the "*" contact; the address and parameters are dropped. */
    public void setWildCard() throws SipException {
        change();
        wildCard = true;
        nameAddress = null;
        parameters = null;
    }

    public boolean hasExpires() {
        return hasParameter("expires");
    }

    /** The expires parameter in seconds, or -1 when absent or not a number. */
    public long getExpires() {
        // E.g. ";expires=3600" gives 3600, while ";expires=never" or no parameter gives -1, so -1
        // does not tell "absent" from "not a number". A value such as "-5" comes back as -5.
        String s = getParameter("expires");
        if (s == null) {
            return -1;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Contact)) {
            return false;
        }
        Contact c = (Contact) obj;
        // When either side is a wildcard only the flags are compared, which also avoids touching
        // nameAddress, since it is null for "*".
        if (wildCard || c.wildCard) {
            return wildCard == c.wildCard;
        }
        if (!nameAddress.equals(c.nameAddress)) {
            return false;
        }
        return areParametersEquals(c);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (nameAddress != null ? nameAddress.hashCode() : 0);
    }

    public Object clone() {
        Contact c = (Contact) super.clone();
        // A wildcard has no address, so a copy is only made when one is set.
        if (nameAddress != null) {
            c.nameAddress = (NameAddress) nameAddress.clone();
        }
        return c;
    }

    public static Contact parse(ParseState state) throws SipException {
        return parse(new Contact(), state);
    }

    public static Contact parse(Contact c, ParseState state) throws SipException {
        // The long name "Contact" and the short form "m" are both taken.
        state.skipHeader("Contact", "m");
        state.skipSpaces();
        if (state.isChar('*')) {
            state.pos++;
            state.skipSpaces();
            c.wildCard = true;
        } else {
            c = (Contact) parseAddress(c, state);
        }
        c.lock();
        return c;
    }

    public String generateBody() {
        if (wildCard) {
            return "*";
        }
        return super.generateBody();
    }
}
