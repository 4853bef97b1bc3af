/*
 * Stanza that serializes as an iq of type get with an empty query in the jabber:iq:mcast:rooms
 * namespace, sent by MVMucManager.roomsQuerying. Only the to and id attributes are written; any
 * sender set by sendMessage is left out.
 */
package mv.muc;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;

public class MVRoomsQuerying extends Stanza{
	
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
	    buf.append("<iq");
	    if (getTo() != null) {
	    	buf.append(" to=\"");
	    	buf.append(StringUtils.escapeForXML(getTo()));
	    	buf.append("\"");
	    }
	    if (getPacketID() != null) {
	        buf.append(" id=\"");
	        buf.append(StringUtils.escapeForXML(getPacketID()));
	        buf.append("\"");
	    }
	    
	    String messageType = "get";
	    buf.append(" type=\"").append(StringUtils.escapeForXML(messageType)).append("\">");
	    buf.append("<query xmlns=\"jabber:iq:mcast:rooms\"/>");
	    buf.append("</iq>");
	    return buf.toString();
	}

}
