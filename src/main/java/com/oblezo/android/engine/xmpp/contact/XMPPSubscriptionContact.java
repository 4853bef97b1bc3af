/*
 * Holds one pending subscription request: the sender JID, the presence packet that carried it, and
 * two flags, selected and rejected, that start false and are only changed through their setters.
 */
package com.oblezo.android.engine.xmpp.contact;

import org.jivesoftware.smack.packet.Presence;

public class XMPPSubscriptionContact  {

	private boolean isSelected;

	private String jid;

	private Presence presence;

	private boolean rejected;

	public XMPPSubscriptionContact(String jid, Presence presence) {
		setJid(jid);
		setPresence(presence);
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setPresence(Presence presence) {
		this.presence = presence;
	}

	public Presence getPresence() {
		return presence;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getJid() {
		return jid;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

	public boolean getRejected() {
		return rejected;
	}
	
}
