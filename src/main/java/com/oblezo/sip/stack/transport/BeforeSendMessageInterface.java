/*
 * Defines a hook that receives each outgoing message with its transport information and flags, so
 * it can still be changed before sending.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;

/**
 * Last change to a message before the transport locks and sends it.
 */
public interface BeforeSendMessageInterface {

    void beforeSendMessage(SipMessage message, TransportInfo transportInfo, int flags);
}
