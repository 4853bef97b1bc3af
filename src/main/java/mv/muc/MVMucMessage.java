/*
 * Builds a group message stanza that writes its own XML instead of using the library's message
 * serializer. Builders such as MVMucRoom set the public fields. toXML then writes a message
 * element, always of type groupchat, followed by optional children in a fixed order: group marker,
 * subject, addresses, body, media fields, location and delivery receipt. Each child appears only
 * when its field is non-null or, for addresses, when a list is non-empty. Writing addresses also
 * moves new contacts into the roster, and rosterFromNew keeps repeated toXML calls from
 * duplicating them.
 */
package mv.muc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;

public class MVMucMessage extends Stanza{
	
	public static final String INVITE = "urn:ixlator:xmpp:mcast:invite";
	public static final String LEAVING = "urn:ixlator:xmpp:mcast:leaving";
	public static final String MESSAGE = "urn:ixlator:xmpp:mcast:message";
	public static final String OOB = "urn:ixlator:xmpp:mcast:oob";
	public static final String ICON = "urn:ixlator:xmpp:mcast:icon";
	public static final String SUBJECT = "urn:ixlator:xmpp:mcast:subject";
	public static final String RECEIPTS = "urn:xmpp:receipts";
	
	public String groupId;
	/**
	 * Members written as addressees; getAddresses appends fixed new contacts here during
	 * serialization.
	 */
	public List<String> roster = new ArrayList<String>();
	public List<String> newContacts = new ArrayList<String>();
	public String xmlns;
	public String subject;
	public String body;
	public String url;
	public String accessToken;
	public String desc;
	public String contentId;
	public String name;
	public String latitude;
	public String longitude;
	public boolean receipts;
	public String receiptsId;
	
	public String timeStamp;
	
	/**
	 * Fixed JIDs of new contacts already appended to roster, so later serializations skip them in
	 * the addressee loop and do not append them again.
	 */
	private List<String> rosterFromNew = new ArrayList<String>();
	
	public MVMucMessage()
	{
		
	}

	/**
	 * Room builders pass one of the namespace constants above as ns, which becomes the xmlns of
	 * the x-mcast element.
	 */
	public MVMucMessage(String groupId, String ns)
	{
		this.xmlns = ns;
		this.groupId = groupId;
	}
	
	private String getXmcast()
	{
		StringBuilder str = new StringBuilder(); 
		// Without a group id no group marker is written, as with receipts.
		if (groupId != null){
			str.append("<x-mcast groupId=\"").append(StringUtils.escapeForXML(groupId));
			str.append("\" xmlns=\"").append(StringUtils.escapeForXML(xmlns)).append("\"/>");
		}
		return str.toString();
	}
	
	private String getSubject()
	{
		StringBuilder str = new StringBuilder(); 
		if (subject != null){
			str.append("<subject>").append(StringUtils.escapeForXML(subject)).append("</subject>");
		}
		return str.toString();
	}
	
	/**
	 * Roster members are written as "addressee" and new contacts as "new". Each new contact is
	 * also appended to this message's roster once, and is not written again as an addressee.
	 */
	private String getAddresses()
	{
		StringBuilder str = new StringBuilder(); 
		// For roster [a] and newContacts [b], the first call writes a as addressee and b as new,
		// leaving roster as [a, fixed b]. A second call skips fixed b in the roster loop, so both
		// calls produce the same XML.
		if (!newContacts.isEmpty() || !roster.isEmpty()){
			str.append("<addresses");
			str.append(" xmlns=\"");
			str.append(StringUtils.escapeForXML("http://jabber.org/protocol/address"));
			str.append("\"");
			str.append(">");
			for(String contact: roster)
			{
				if (rosterFromNew.contains(contact)) continue;
				str.append("<address");
				str.append(" type=\"");
				str.append(StringUtils.escapeForXML("addressee"));
				str.append("\"");
				str.append(" jid=\"");
				// Each JID goes through the shared fixer and then loses its resource, so if the
				// fixer returns it unchanged, b@host/phone is written as b@host; with no fixer set
				// this throws.
				str.append(StringUtils.escapeForXML(getJidFromResource(MVMucManager.getJidFixer().fixJid(contact))));
				str.append("\"");
				str.append("/>");
			}
			for(String contact: newContacts){
				str.append("<address");
				str.append(" type=\"");
				str.append(StringUtils.escapeForXML("new"));
				str.append("\"");
				str.append(" jid=\"");
				str.append(StringUtils.escapeForXML(getJidFromResource(MVMucManager.getJidFixer().fixJid(contact))));
				str.append("\"");
				str.append("/>");
				// The roster keeps the fixed JID with its resource; only the written attribute is
				// stripped.
				String fixed = MVMucManager.getJidFixer().fixJid(contact);
				if (!rosterFromNew.contains(fixed)) {
					rosterFromNew.add(fixed);
					addContactToRoster(fixed);
				}
			}
			str.append("</addresses>");
		}
		return str.toString();
	}
	
	private String getBody()
	{
		StringBuilder str = new StringBuilder(); 
		if (body != null){
			str.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
		}
		return str.toString();
	}
	
	private String getLocation()
	{
		StringBuilder str = new StringBuilder(); 
		if (name != null){
			str.append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
		}
		if (latitude != null){
			str.append("<latitude>").append(StringUtils.escapeForXML(latitude)).append("</latitude>");
		}
		if (longitude != null){
			str.append("<longitude>").append(StringUtils.escapeForXML(longitude)).append("</longitude>");
		}
		return str.toString();
	}
	
	private String getUrl()
	{
		StringBuilder str = new StringBuilder(); 
		if (url != null){
			str.append("<url>").append(StringUtils.escapeForXML(url)).append("</url>");
		}
		if (desc != null){
			str.append("<desc>").append(StringUtils.escapeForXML(desc)).append("</desc>");
		}
		if (accessToken != null){
			str.append("<accessToken>").append(StringUtils.escapeForXML(accessToken)).append("</accessToken>");
		}
		if (contentId != null){
			str.append("<contentId>").append(StringUtils.escapeForXML(contentId)).append("</contentId>");
		}
		return str.toString();
	}
	
	private String getRequestReceipts()
	{
		StringBuilder str = new StringBuilder();
		// Emitted only when receiptsId is set, as sendReceiptMessage does with the incoming packet
		// id.
		if (receiptsId != null){
			str.append("<received");
			str.append(" xmlns=\"");
			str.append(StringUtils.escapeForXML(RECEIPTS));
			str.append("\"");
			str.append(" id=\"");
			str.append(StringUtils.escapeForXML(receiptsId));
			str.append("\"");
			str.append("/>");
		}
		return str.toString();
	}
	
	public void addContactToRoster(String jid)
	{
		roster.add(jid);
	}
	
	public void addContactToNewContacts(String jid)
	{
		newContacts.add(jid);
	}
	
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
	    buf.append("<message");
	    if (getTo() != null) {
	    	buf.append(" to=\"");
	    	buf.append(StringUtils.escapeForXML(getTo()));
	    	buf.append("\"");
	    }
	    if (getFrom() != null) {
	        buf.append(" from=\"");
	        buf.append(StringUtils.escapeForXML(getFrom()));
	        buf.append("\"");
	    }
	    if (getPacketID() != null) {
	        buf.append(" id=\"");
	        buf.append(StringUtils.escapeForXML(getPacketID()));
	        buf.append("\"");
	    }
	    
	    // The type is always groupchat, whatever the stanza otherwise holds.
	    String messageType = "groupchat";
	    buf.append(" type=\"").append(messageType).append("\"");
	    buf.append(">");

	    // The order of these appends is the order of the child elements on the wire.
	    buf.append(getXmcast());
	    buf.append(getSubject());
	    // getAddresses changes roster, so serializing twice gives the same output only because of
	    // rosterFromNew.
	    buf.append(getAddresses());
	    buf.append(getBody());
	    buf.append(getUrl());
	    buf.append(getLocation());
	    buf.append(getRequestReceipts());
	    buf.append("</message>");
	    return buf.toString();
	}
	
	// Strips the resource part ("/...") from a full JID.
	private String getJidFromResource(String jid){
		// A JID without a slash is returned unchanged.
		int slash = jid.indexOf('/');
		if(slash != -1){
			jid =jid.substring(0, slash);
		}
		return jid;
	}
	
	

}
