/*
 * Holds the mutable state of one call session, identified by a fixed dialog id. Callers read and
 * update call state, RTP state, display data and several flags through plain getters and setters;
 * the class has no validation or synchronization.
 */
package com.oblezo.android.engine;

public class SessionCallInfo {

    public static final String SESSION_KEY = "SESSION_KEY";
    
    public enum CallState {
        OUTGOING_RING,
        INCOMING_RING,
        CONNECTED,
        TRANSFER
    }
    
    public enum RTPState{
        STOPPED,
        STARTED,
        PAUSED,
    };
    
    /**
     * Final and set only by the constructors, so it stays the identity of the session while the
     * other fields change.
     */
    private final String dialogId;
    private String userId;
    private String displayName;
    private String originalPhoneNumber;
    private CallState callState;
    /**
     * RTP state starts STOPPED and mute starts false; the other boolean flags default to false.
     */
    private RTPState rtpState = RTPState.STOPPED;
    private boolean isInConference;
    private boolean iMakeTheCall;
    private boolean iMakeTheHold;
    private boolean mute = false;

    /**
     * Leaves userId, displayName, originalPhoneNumber and callState null until their setters fill
     * them.
     */
    public SessionCallInfo(String dialogId) {
        this.dialogId = dialogId;
    }
    
    /**
     * Sets the caller details and the initial call state; isInConference starts false, as do the
     * other flags.
     */
    public SessionCallInfo(String dialogId, String userId, String sipReferTo, String originalPhoneNumber, String displayName, CallState callState) {
        this.dialogId = dialogId;
        this.userId = userId;
        this.originalPhoneNumber = originalPhoneNumber;
        this.displayName = displayName;
        this.callState = callState;
        this.isInConference = false;
    }

    public RTPState getRtpState() {
        return rtpState;
    }

    public void setRtpState(RTPState rtpState) {
        this.rtpState = rtpState;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOriginalPhoneNumber() {
        return originalPhoneNumber;
    }

    public void setOriginalPhoneNumber(String originalPhoneNumber) {
        this.originalPhoneNumber = originalPhoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public CallState getCallState() {
        return callState;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setInConference(boolean isInConference) {
        this.isInConference = isInConference;
        }

    public boolean isInConference() {
        return isInConference;
    }

    public boolean isiMakeTheCall() {
        return iMakeTheCall;
    }

    public void setiMakeTheCall(boolean iMakeTheCall) {
        this.iMakeTheCall = iMakeTheCall;
    }

    public boolean isiMakeTheHold() {
        return iMakeTheHold;
    }

    public void setiMakeTheHold(boolean iMakeTheHold) {
        this.iMakeTheHold = iMakeTheHold;
        }
    
    /**
     * Mute is stored per session and kept apart from rtpState, so setting one does not change the
     * other.
     */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean getMute() {
        return mute;
    }
}
