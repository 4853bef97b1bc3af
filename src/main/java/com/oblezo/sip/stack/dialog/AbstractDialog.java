/*
 * Holds the state shared by every dialog kind: the lifecycle state and the reason for its last
 * change, remote and per-IP-version local targets, an outbound proxy, two opaque user slots, and
 * the DialogIds under which DialogManager has registered it. Subclasses supply message, timeout,
 * cleanup and transport-error handling. setState drives both the work-time clock and the optional
 * change callback. The package-private id methods are called by DialogManager while it holds its
 * table lock.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transport.TransportErrorInterface;
import com.oblezo.sip.stack.transport.TransportInfo;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractDialog implements TransportErrorInterface {
    /**
     * Zero until the dialog first opens, then a wall-clock start in milliseconds, and after
     * termination the elapsed milliseconds; the 1000000000000 threshold below tells a start time
     * from a duration.
     */
    long workTime;
    /**
     * Every id this dialog is registered under in DialogManager's table, kept in step with that
     * table.
     */
    ArrayList<DialogId> tableIds = new ArrayList<DialogId>();
    DialogId dialogId;
    DialogState state;
    DialogSubstate switchStateReason;
    TransportInfo outboundProxy;
    Object userData;
    Object userData2;
    DialogStateChangedCallback dialogStateChangedCallback;
    SipURL remoteTarget = null;

    Contact localTarget4 = null;
    Contact localTarget6 = null;

    boolean closeCalled;

    public AbstractDialog() {
        this.state = DialogState.CREATED;
        this.switchStateReason = DialogSubstate.INIT;
    }

    /////////////////////////////////////////////// targets
    public SipURL getRemoteTarget() {
        return remoteTarget;
    }

    public void setRemoteTarget(SipURL remoteTarget) {
        this.remoteTarget = remoteTarget;
    }

    /**
     * Returns the IPv6 or the IPv4 contact; either is null if never set.
     */
    public Contact getLocalTarget(boolean isIpv6) {
        return isIpv6 ? localTarget6 : localTarget4;
    }

    public void setLocalTarget(boolean isIpv6, Contact localTarget) {
        if(isIpv6)
            this.localTarget6 = localTarget;
        else
            this.localTarget4 = localTarget;
    }

    /**
     * Uses the same contact for both IP versions.
     */
    public void setLocalTarget(Contact localTarget) {
        this.localTarget6 = localTarget;
        this.localTarget4 = localTarget;
    }

    public TransportInfo getOutboundProxy() {
        return outboundProxy;
    }

    public void setOutboundProxy(TransportInfo outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    public abstract void incomingMessage(SipMessage request, TransportInfo transportInfo) throws SipException;
    public abstract void timeoutCallback();
    public abstract void clean();

    public void setDialogStateChangedCallback(DialogStateChangedCallback dialogStateChangedCallback) {
        this.dialogStateChangedCallback = dialogStateChangedCallback;
    }

    public DialogStateChangedCallback getDialogStateChangedCallback() {
        return dialogStateChangedCallback;
    }

    boolean isIdsEmpty() {
        return tableIds.size() == 0;
    }

    void clearIds() {
        tableIds.clear();
    }

    Iterator<DialogId> iteratorIds() {
        return tableIds.iterator();
    }

    void addIds(DialogId did) {
        tableIds.add(did);
    }

    boolean idsContains(DialogId did) {
        return tableIds.contains(did);
    }

    /**
     * A set closeCalled flag overrides the stored state, so callers see TERMINATED even if
     * setState was never called with it.
     */
    public DialogState getState() {
        return closeCalled ? DialogState.TERMINATED : state;
    }

    public DialogSubstate getSwitchStateReason() {
        return switchStateReason;
    }

    /**
     * Fires the callback even when the new state equals the old one; it runs on the caller's
     * thread after the fields and the work time are updated.
     */
    public void setState(DialogState dialogState, DialogSubstate switchStateReason) {
        DialogState prevState = this.state;
        this.state = dialogState;
        this.switchStateReason = switchStateReason;
        if(dialogState == DialogState.OPEN) {
            // Starts the clock only while it is still zero, so a second OPEN keeps the first start
            // time.
            startWorkTime();
        } else if(dialogState == DialogState.TERMINATED) {
            stopWorkTime();
        }
        if(dialogStateChangedCallback != null) {
            dialogStateChangedCallback.dialogStateChanged(this, prevState, dialogState, switchStateReason);
        }
    }

    public DialogId getDialogId() {
        return dialogId;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getUserData2() {
        return userData2;
    }

    public void setUserData2(Object userData2) {
        this.userData2 = userData2;
    }

    private void startWorkTime() {
        if(workTime == 0)
            workTime = System.currentTimeMillis();
    }

    // workTime holds a start timestamp while open and a duration once stopped
    private void stopWorkTime() {
        // Returns early when the clock never started or already holds a duration, so a repeated
        // TERMINATED does not overwrite the stored duration.
        if(workTime < 1000000000000l)
            return;
        workTime = System.currentTimeMillis() - workTime;
    }

    public int getWorkTime() {
        // While running it returns milliseconds since the start; for example, started at time S
        // and read 2500 ms later it gives 2500. After the stop it returns the stored duration, or
        // zero if the clock never started.
        if(workTime > 1000000000000l) {
            return (int) (System.currentTimeMillis() - workTime);
        } else {
            return (int) workTime;
        }
    }

    /**
     * True for zero (never opened) as well as for a stored duration; false while the clock is
     * running.
     */
    public boolean isWorkTimeFilled() {
        return workTime >= 0 && workTime <= 1000000000000l;
    }

    @Override
    public abstract void transportError(java.lang.Throwable throwable);
}
