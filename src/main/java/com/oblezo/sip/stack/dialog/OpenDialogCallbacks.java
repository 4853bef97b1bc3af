/*
 * Each method gets the dialog and, where there is one, the transport the message came on. The
 * re-INVITE events share an isReinvite flag, so one implementation serves both re-INVITE and
 * UPDATE, and reinviteFail names the cause with a ReinviteFail value.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of an INVITE dialog common to both sides: requests within the dialog, re-INVITE/UPDATE
 * exchanges and the end of the dialog.
 */
public interface OpenDialogCallbacks {

    /** A request within the dialog other than re-INVITE/UPDATE/ACK/BYE (INFO, MESSAGE, ...). */
    void incomingMessage(Dialog dialog, SipMessage message, TransportInfo transportInfo);

    /** isReinvite is false for UPDATE. */
    void reinviteRequest(Dialog dialog, boolean isReinvite, SipRequest request, TransportInfo transportInfo);

    /**
     * The ACK for this side's 2xx to a re-INVITE; it has no isReinvite flag because UPDATE is not
     * acknowledged.
     */
    void reinviteAck(Dialog dialog, SipRequest ack, TransportInfo transportInfo);

    /**
     * A 1xx answer to a re-INVITE or UPDATE this side sent.
     */
    void reinviteProvisionalResponse(Dialog dialog, boolean isReinvite, SipResponse response,
            TransportInfo transportInfo);

    void reinviteOkResponse(Dialog dialog, boolean isReinvite, SipResponse response, TransportInfo transportInfo);

    /** message and transportInfo are null when no message caused the failure. */
    void reinviteFail(Dialog dialog, boolean isReinvite, ReinviteFail type, SipMessage message,
            TransportInfo transportInfo);

    /** message and transportInfo are null when no message ended the dialog. */
    void terminated(Dialog dialog, DialogSubstate reason, SipMessage message, TransportInfo transportInfo);
}
