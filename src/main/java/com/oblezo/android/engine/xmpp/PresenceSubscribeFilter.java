/*
 * Smack packet filter that accepts a stanza only when it is a Presence, so a listener registered
 * with it receives presence stanzas only.
 */
package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class PresenceSubscribeFilter implements PacketFilter {
	private XMPPAdapter xmppAdapter;
	public PresenceSubscribeFilter(XMPPAdapter xmppAdapter) {
		super();
		this.xmppAdapter = xmppAdapter;
	}

	@Override
	public boolean accept(Stanza stanza) {
		if (!(stanza instanceof Presence))
			return false;

		return true;
	}

}
