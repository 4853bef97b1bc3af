/*
 * Immutable, serializable record of one missed call; all values are set in the constructor, and
 * toString prints every one of them.
 */
package com.oblezo.android.pico.gcm.MissedCall;

import java.io.Serializable;

/**
 * One missed call fetched from the server, passed in the missed call broadcast to be written to
 * the call log.
 */
public class MissedCall implements Serializable {

    /**
     * Fixed, so the serialized form does not depend on a UID computed from the class's members.
     */
    private static final long serialVersionUID = 1L;

    private final String callerID;
    private final String callerName;
    /**
     * A long carried through unchanged; this class fixes no unit for it.
     */
    private final long callTime;
    private final String callID;
    private final String replacesID;

    public MissedCall(String callerID, String callerName, long callTime, String callID, String replacesID) {
        this.callerID = callerID;
        this.callerName = callerName;
        this.callTime = callTime;
        this.callID = callID;
        this.replacesID = replacesID;
    }

    public String getCallerID() {
        return callerID;
    }

    public long getCallTime() {
        return callTime;
    }

    public String getCallID() {
        return callID;
    }

    public String getReplacesID() {
        return replacesID;
    }

    @Override
    public String toString() {
        return "MissedCall [caller=" + callerID + ", name=" + callerName + ", time=" + callTime + ", callId=" + callID
                + ", replaces=" + replacesID + "]";
    }
}
