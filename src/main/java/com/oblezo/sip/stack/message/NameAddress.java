package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * From/To headers: nameAddress = "Name" <name addr-spec> addr-spec
 */
public class NameAddress implements Cloneable {

    /**
     * parameter which provides the display name
     */
    String displayName;
    /**
     * Name addr-spec (address)
     */
    SipURL address;
    /**
     * Cached body, cleared on change.
     */
    String body;
    /**
     * false if the this <code>NameAddress</code> is changeable else true.
     */
    boolean readOnly;

    /**
     * Creates a nameAddress.
     */
    public NameAddress() {
    }

    /**
     * Creates a nameAddress.
     */
    public NameAddress(SipURL address) {
        // Constructed objects start changeable with no cached body.
        this.address = address;
    }

    /**
     * Creates a nameAddress.
     */
    public NameAddress(String displayName,
                       SipURL address) {
        this.displayName = displayName;
        this.address = address;
    }

    /**
     * Creates a nameAddress from a string.
     */
    public NameAddress(String sourceText) throws SipException {
        parse(this, new ParseState(sourceText));
    }

    /**
     * Creates an exact copy of this object.
     */
    public Object clone() {
        try {
            NameAddress clone = (NameAddress) super.clone();
            // The URL is copied so edits to the clone leave the original alone. address must be
            // non-null here.
            clone.address = (SipURL) address.clone();
            clone.body = null;          //generate a new body.
            clone.readOnly = false; //new object is changeable
            clone.displayName = this.displayName;
            return clone;
        } catch (CloneNotSupportedException err) {
            throw new InternalError(err.getMessage()); //should never happen
        }
    }

    /**
     * Two NameAddresss are equals if to have the same display name and url.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof NameAddress)) {
            return false;
        }
        NameAddress p = (NameAddress) obj;
        // address must be non-null on this object. The display name comparison is exact, so
        // "\"Bob\"" and "Bob" differ.
        if (!address.equals(p.address)) {
            return false;
        }
        if (displayName != null) {
            if (!displayName.equals(p.displayName)) {
                return false;
            }
        } else if (p.displayName != null) {
            return false;
        }
        return true;
    }

    /**
     * Compute the hash code of this object
     */
    public int hashCode() {
        return 29 * (displayName != null ? displayName.hashCode() : 0) +
                (address != null ? address.hashCode() : 0);
    }

    /**
     * Returns the display name without subsequent double-quotes. Returns null
     * if no display name param
     */
    public String getDisplayNameWithoutQuotes() {
        // length > 1 keeps a lone quote from being stripped. For example, "\"Bob\"" gives Bob.
        if ((displayName != null) && (displayName.length() > 1) && (displayName.startsWith("\""))
                && (displayName.endsWith("\""))) {
            return displayName.substring(1, displayName.length() - 1);
        } else {
            return displayName;
        }
    }

    /**
     * Returns the display name. Returns null if no display name param
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the display name. A null value erase the display name.
     */
    public void setDisplayName(String displayName) throws SipException {
        change();
        this.displayName = displayName;
    }

    /**
     * Erase the display name.
     */
    public void removeDisplayName() throws SipException {
        change();
        displayName = null;
    }

    /**
     * Returns the SipURL.
     */
    public SipURL getAddress() {
        return address;
    }

    /**
     * Sets the SipURL.
     */
    public void setAddress(SipURL address) throws SipException {
        change();
        this.address = address;
    }

    /**
     * Parses a NameAddress object.
     */
    public static NameAddress parse(String sourceText) throws SipException {
        return parse(new ParseState(sourceText));
    }

    /**
     * Parses a NameAddress object.
     */
    public static NameAddress parse(ParseState state) throws SipException {
        return parse(new NameAddress(), state);
    }

    /**
     * Parses a NameAddress object.
     */
    public static NameAddress parse(NameAddress nameAddress, ParseState state) throws SipException {
        state.skipSpaces();
        // A '<' anywhere after pos selects the name-addr form.
        int pos = state.indexOf('<');
        // addr-spec form
        if (pos == -1) {
            int dog = state.indexOf('@');
            // ';' is searched from '@' on so that a ';' in the user part stays in the URL. For
            // example, "sip:a;b@h;tag=1" splits before ";tag".
            int semi = state.indexOf(';', dog == -1 ? state.pos : dog);
            // A ';' after the next ',' belongs to a later entry of a header list.
            int next = state.indexOf(',', dog == -1 ? state.pos : dog);
            if (next != -1 && next < semi) {
                semi = -1;
            }
            if (semi == -1) {
                // Without parameters, a ',' ends this entry of a header list.
                int comma = state.indexOf(',');
                if (comma == -1) {
                    nameAddress.address = new SipURL(state.substring(state.pos).trim());
                    state.pos = state.length();
                    //The NameAddress ends by ','
                } else {
                    nameAddress.address = new SipURL(state.substring(state.pos, comma).trim());
                    // pos is left on the delimiter so the caller can read parameters or the next
                    // entry.
                    state.pos = comma;
                }
                //The NameAddress ends by ';'
            } else {
                nameAddress.address = new SipURL(state.substring(state.pos, semi).trim());
                state.pos = semi;
            }
            //name-addr form
        } else {
            // In this form the display name is never null, but it may be empty.
            String name = state.substring(state.pos, pos).trim();
            if (!checkDisplayName(name)) {
                throw new SipException("Illegal Display-Name: " + name);
            }
            nameAddress.displayName = name;
            int end = state.indexOf('>');
            if (end == -1) {
                throw new SipException("BAD address: " + state.toString() + " - '>' expected.");
            }
            // '>' is the first one after pos. The URL between the brackets is trimmed.
            nameAddress.address = new SipURL(state.substring(pos + 1, end).trim());
            // pos goes past '>' so parameters can follow.
            state.pos = end + 1;
        }
        return nameAddress;
    }

    private static boolean checkDisplayName(String displayName) {
        // A quoted name is accepted without checking its content.
        if (displayName.startsWith("\"") && displayName.endsWith("\"")) {
            return true;
        }
        // Otherwise only letters, digits, space, tab and the listed marks pass. An empty name
        // passes. For example, "Bob Smith" passes and "Bob@x" fails.
        int count = displayName.length();
        for (int i = 0; i < count; i++) {
            char ch = displayName.charAt(i);
            if ((ch == ' ') || (ch == '\t')) {
                continue;
            }
            if ((ch == '!') || (ch == '%') || (ch == '_') || (ch == '+')
                    || (ch == '`') || (ch == '\'') || (ch == '~') || (ch == '-')
                    || (ch == '*') || (ch == '.')) {
                continue;
            }
            if (!Character.isLetterOrDigit(ch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the NameAdress as a String. This is the same value as toString();
     */
    public String getBody() {
        // The cache lives until change() or unlock() clears it. toString always regenerates.
        if (body == null) {
            body = generateBody();
        }
        return body;
    }

    /**
     * Gets the NameAdress as a String.
     */
    public String toString() {
        return generateBody();
    }

    /**
     * Generates the NameAddress body.
     */
    public String generateBody() {
        String a = address.generateBody();
        // Brackets are needed for any non-null display name, even an empty one. A ';' or ','
        // inside the URL would otherwise end the addr-spec form when parse reads it back.
        boolean printLa = (displayName != null)
                || (a.indexOf(';') != -1) || (a.indexOf(',') != -1) ||
                (a.indexOf('?') != -1);
        StringBuilder buffer = new StringBuilder();
        // An empty display name prints "<sip:...>" with no leading space.
        if ((displayName != null) && (displayName.length() > 0)) {
            buffer.append(displayName).append(' ');
        }
        if (printLa) {
            buffer.append('<');
        }
        buffer.append(a);
        if (printLa) {
            buffer.append('>');
        }
        return buffer.toString();
    }

    /**
     * Called when a value is changed: fails if read-only, otherwise clears
     * the cached body.
     */
    void change() throws SipException {
        // Every setter calls this first, so a locked object stays unmodified and the body cache
        // stays valid.
        if (readOnly) {
            throw new SipException("The NameAddress can't be changed, " +
                    "make clone and change it");
        }
        body = null;
    }

    void lock() {
        readOnly = true;
    }

    /**
     * Makes this object changeable again.
     */
    public void unlock() {
        // Clears the cache too, since the object may change from here on.
        readOnly = false;
        body = null;
    }
}
