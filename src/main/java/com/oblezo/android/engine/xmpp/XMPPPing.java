/*
 * Stanza that serializes as an XMPP ping request: an IQ of type get, carrying the packet ID when
 * one is set, that wraps an empty ping element in the urn:xmpp:ping namespace.
 */
package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;

public class XMPPPing extends Stanza{
    @Override
    public String toXML(){
        StringBuilder buf = new StringBuilder();
        buf.append("<iq");
        // The id attribute is left out when no packet ID is set; no to or from attribute is ever
        // written.
        if (getPacketID() != null) {
            buf.append(" id=\"").append(getPacketID()).append("\"");
        }
        buf.append(" type=\"").append(StringUtils.escapeForXML("get")).append("\">");
        buf.append("<ping xmlns='urn:xmpp:ping'/>");
        buf.append("</iq>");
        return buf.toString();
    }
}
