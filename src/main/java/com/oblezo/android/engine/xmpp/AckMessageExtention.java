/*
 * A stateless extension that always writes itself as an empty element in its namespace; the parser
 * registered in XMPPAdapter returns a new instance for each one received.
 */
package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Server acknowledgement (urn:ixlator:ack): the message carrying it has the id of the chat message
 * the server took over, which is then marked as sent.
 */
public class AckMessageExtention implements PacketExtension
{
    public static final String NAMESPACE = "urn:ixlator:ack";

    @Override
    public String getElementName() {
        return "ack";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\"/>";
    }
}
