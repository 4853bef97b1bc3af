/*
 * A subclass of the Smack TCP connection that catches every message stanza before Smack parses it.
 * The message is first written to a string so it can be read twice: once by parseMVMucMessage, and
 * again by the normal Smack path when no group element is found. The static block registers a
 * parser for the rooms list answer. That parser makes one room for each x-mcast element and
 * attaches to it the subject, icon url and member addresses that follow.
 */
package com.oblezo.android.engine.xmpp;

import java.io.IOException;

import mv.muc.MVMucIQ;
import mv.muc.MVMucIQHolder;
import mv.muc.MVMucMessage;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The chat connection. Group (multicast) messages, recognised by their x-mcast element, arrive as
 * MVMucMessage and the group service's rooms list as MVMucIQHolder, the types MVMucManager
 * listens for; every other stanza is read by Smack as usual.
 */
class MVMucConnection extends XMPPTCPConnection {

	/**
	 * This is only a prefix: a group element matches when its namespace starts with it, and the
	 * full namespace is kept on the message.
	 */
	private static final String MCAST = "urn:ixlator:xmpp:mcast:";
	private static final String ROOMS = "jabber:iq:mcast:rooms";
	private static final String ADDRESS = "http://jabber.org/protocol/address";
	private static final String RECEIPTS = "urn:xmpp:receipts";
	private static final String DELAY = "urn:xmpp:delay";

	static {
		ProviderManager.addIQProvider("query", ROOMS, new IQProvider<MVMucIQHolder>() {
			@Override
			public MVMucIQHolder parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
				MVMucIQHolder holder = new MVMucIQHolder();
				MVMucIQ room = null;
				// Reads until the end tag at the starting depth, which is the end of the query
				// element, so elements nested at any depth are visited.
				while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
					if (name.equals("x-mcast")) {
						room = new MVMucIQ();
						room.groupId = parser.getAttributeValue("", "groupId");
						holder.addToList(room);
					} else if (room != null && name.equals("subject")) {
						room.subject = parser.nextText();
					} else if (room != null && name.equals("url")) {
						room.iconUri = parser.nextText();
					} else if (room != null && name.equals("address")) {
						room.addToContacts(parser.getAttributeValue("", "jid"));
					}
				}
				return holder;
			}
		});
	}

	MVMucConnection(XMPPTCPConnectionConfiguration config) {
		super(config);
	}

	@Override
	protected void parseAndProcessStanza(XmlPullParser parser) throws Exception {
		// Non-message stanzas, such as iq and presence, go straight to Smack unchanged.
		if (!"message".equals(parser.getName())) {
			super.parseAndProcessStanza(parser);
			return;
		}
		// Reads the whole message element into a string because the parser cannot be rewound; a
		// fresh parser is built from that string for each pass.
		String xml = PacketParserUtils.parseElement(parser, true).toString();
		MVMucMessage message = parseMVMucMessage(PacketParserUtils.getParserFor(xml));
		if (message != null) {
			// A group message is dispatched as MVMucMessage itself, so listeners receive that type
			// instead of a Smack Message.
			processPacket(message);
		} else {
			super.parseAndProcessStanza(PacketParserUtils.getParserFor(xml));
		}
	}

	/**
	 * The reverse of MVMucMessage.toXML, or null for a message without an x-mcast element.
	 */
	static MVMucMessage parseMVMucMessage(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The attributes are read from the message element itself, so the parser must sit on its
		// start tag, as getParserFor leaves it.
		MVMucMessage message = new MVMucMessage();
		message.setTo(parser.getAttributeValue("", "to"));
		message.setFrom(parser.getAttributeValue("", "from"));
		message.setStanzaId(parser.getAttributeValue("", "id"));
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			String ns = parser.getNamespace();
			if (name.equals("x-mcast") && ns.startsWith(MCAST)) {
				message.xmlns = ns;
				message.groupId = parser.getAttributeValue("", "groupId");
			} else if (name.equals("address") && ADDRESS.equals(ns)) {
				if ("new".equals(parser.getAttributeValue("", "type"))) {
					message.addContactToNewContacts(parser.getAttributeValue("", "jid"));
				} else {
					message.addContactToRoster(parser.getAttributeValue("", "jid"));
				}
			} else if (name.equals("request") && RECEIPTS.equals(ns)) {
				message.receipts = true;
			} else if (name.equals("received") && RECEIPTS.equals(ns)) {
				message.receiptsId = parser.getAttributeValue("", "id");
			} else if (name.equals("delay") && DELAY.equals(ns)) {
				message.timeStamp = parser.getAttributeValue("", "stamp");
			} else if (parser.getDepth() == depth + 1) {
				if (name.equals("subject")) {
					message.subject = parser.nextText();
				} else if (name.equals("body")) {
					message.body = parser.nextText();
				} else if (name.equals("url")) {
					message.url = parser.nextText();
				} else if (name.equals("desc")) {
					message.desc = parser.nextText();
				} else if (name.equals("accessToken")) {
					message.accessToken = parser.nextText();
				} else if (name.equals("contentId")) {
					message.contentId = parser.nextText();
				} else if (name.equals("name")) {
					message.name = parser.nextText();
				} else if (name.equals("latitude")) {
					message.latitude = parser.nextText();
				} else if (name.equals("longitude")) {
					message.longitude = parser.nextText();
				}
			}
		}
		// Only an x-mcast element sets xmlns, so a null xmlns means an ordinary message and null
		// is returned.
		return message.xmlns == null ? null : message;
	}
}
