/*
 * Checked exception for SDP parse, validation and missing-field errors.
 */
package com.oblezo.sdp;

public class SDPException extends Exception {
    public SDPException(String msg) {
        super(msg);
    }

    public SDPException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
