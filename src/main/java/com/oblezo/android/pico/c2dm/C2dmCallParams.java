/*
 * Mutable bean with a getter and a setter per field and no checks. Every value starts null, or 0
 * for timestamp, and holds whatever was last set.
 */
package com.oblezo.android.pico.c2dm;

/**
 * The SIP details of a call announced by push, kept in preferences until the app registers to
 * take the call.
 */
public class C2dmCallParams {

    /**
     * These four are kept as plain text; nothing here parses or compares them.
     */
    private String callId;
    private String callerId;
    private String fromTag;
    private String toTag;
    /**
     * mvpnsSipHost and mvpnsSipPort are both stored as strings; the port is not parsed or
     * range-checked here.
     */
    private String mvpnsSipHost;
    private String mvpnsSipPort;
    /**
     * Held as text rather than an enum, so any value set is kept.
     */
    private String sswTransportType;
    /**
     * This class fixes no unit; the setter and getter pass the long through unchanged.
     */
    private long timestamp;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public String getFromTag() {
        return fromTag;
    }

    public void setFromTag(String fromTag) {
        this.fromTag = fromTag;
    }

    public String getToTag() {
        return toTag;
    }

    public void setToTag(String toTag) {
        this.toTag = toTag;
    }

    public String getMvpnsSipHost() {
        return mvpnsSipHost;
    }

    public void setMvpnsSipHost(String mvpnsSipHost) {
        this.mvpnsSipHost = mvpnsSipHost;
    }

    public String getMvpnsSipPort() {
        return mvpnsSipPort;
    }

    public void setMvpnsSipPort(String mvpnsSipPort) {
        this.mvpnsSipPort = mvpnsSipPort;
    }

    public String getSswTransportType() {
        return sswTransportType;
    }

    public void setSswTransportType(String sswTransportType) {
        this.sswTransportType = sswTransportType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
