/*
 * Split by response class: 1xx answers go to provisionalResponse and the 2xx goes to okResponse,
 * each with the dialog and the transport it came on.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Responses to the initial INVITE of a dialog opened by this side.
 */
public interface ClientDialogCallbacks {

    void provisionalResponse(Dialog dialog, SipResponse response, TransportInfo transportInfo);

    void okResponse(Dialog dialog, SipResponse response, TransportInfo transportInfo);
}
