/*
 * Checked exception, so callers of the parse methods and of state-checked operations must handle
 * it; the two-argument form keeps the underlying cause attached.
 */
package com.oblezo.sip.stack;

/**
 * Error of the SIP stack: malformed message text, a change to a locked message or header, or an
 * operation that the current transaction/dialog state does not allow.
 */
public class SipException extends Exception {

    private static final long serialVersionUID = 1L;

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
