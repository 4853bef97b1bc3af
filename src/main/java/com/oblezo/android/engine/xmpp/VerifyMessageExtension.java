/*
 * The request flag, fixed at construction, picks the element name. id is optional and is written
 * only when set. Outgoing chat messages carry a request, and the parser in XMPPAdapter builds a
 * received instance with the id taken from the attribute.
 */
package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Message delivery receipt (urn:xmpp:receipts): a "request" element asks the peer for a receipt,
 * a "received" element carries the id of the message it confirms.
 */
public class VerifyMessageExtension implements PacketExtension
{
    public static final String NAMESPACE = "urn:xmpp:receipts";

    private final boolean request;
    private String id;

    public VerifyMessageExtension(boolean request) {
        this.request = request;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getElementName() {
        return request ? "request" : "received";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\"");
        if (id != null) {
            // The id is XML-escaped so that quotes or ampersands in it cannot break the attribute.
            sb.append(" id=\"" + StringUtils.escapeForXML(id) + "\"");
        }
        sb.append("/>");
        return sb.toString();
    }
}
