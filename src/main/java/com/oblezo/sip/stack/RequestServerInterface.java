package com.oblezo.sip.stack;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * A handler registered in UACore for a method that sees the bare request before any transaction
 * is made for it.
 */
public interface RequestServerInterface {

    /**
     * @return true when the request was handled here; false passes it on
     */
    boolean incomingRequest(SipRequest request, TransportInfo transportInfo);
}
