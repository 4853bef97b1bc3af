/*
 * Represents the signed-in user as a contact row and turns a chosen show type into a Smack
 * presence. setLocalUser replaces the stored row for the user's JID, and the getters read status,
 * show type and avatar from that contact. setStatus sends a presence to the server and only on
 * success stores it locally. Each presence change, online or offline, notifies the registered
 * LocalUserChangedListeners.
 */
package com.oblezo.android.engine.xmpp.contact;

import android.graphics.Bitmap;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils.XMPPShowType;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;

//user to represent the local phone user
public class XMPPLocalUser {

	private final List<LocalUserChangedListener> localUserChangedListeners = new ArrayList<LocalUserChangedListener>();

	private static final String TAG = "XMPPLocalUser";
	
	private String localJid;

	private volatile Thread downloadAvatarThread = null;
	
	private XMPPContact localCaontact;

	private XMPPAdapter xmppAdapter;
	
	public XMPPLocalUser(XMPPAdapter xmppAdapter) {
		localCaontact = new XMPPContact(this.xmppAdapter);
		this.xmppAdapter = xmppAdapter;
	}

	public interface LocalUserChangedListener {
		void localUserChanged();
	}

	public void registerLocalUserChangedListener(final LocalUserChangedListener listener) {
		localUserChangedListeners.add(listener);
	}

	public void unregisterLocalUserChangedListener(final LocalUserChangedListener listener) {
		localUserChangedListeners.remove(listener);
	}

	public void localUserChanged() {
		for (final LocalUserChangedListener listener : localUserChangedListeners) {
			listener.localUserChanged();
		}

	}

	public String getLocalJid() {
		return localJid;
	}
	
	/**
	 * Any existing row for this JID is removed before the fresh contact is inserted, so earlier
	 * stored state for the user is replaced.
	 */
	public void setLocalUser(String jid) {
		localJid = jid;
		localCaontact = new XMPPContact(jid, jid);
		XMPPContactsTable.getInstance().removeContact(jid);
		localCaontact.insertToDB();
	}

	public XMPPShowType getShowType() {
		return localCaontact.getShowType();
	}

	/**
	 * Only notifies listeners; the stored presence is not changed.
	 */
	public void setPresenceOffline() {
		localUserChanged();
	}

	/**
	 * Returns the presence saved on the local contact, for the caller to send.
	 */
	public Presence setPresenceOnline() {
		Presence presence = localCaontact.getSavedPresence();
		localUserChanged();
		return presence;
	}

	public String getStatusText() {
		return localCaontact.getStatusStr();
	}

	public boolean setStatus(XMPPShowType status, String statusStr) {
		Type presenceType = Type.available;
		Mode resourceMode = null;
		// OFFLINE gives an unavailable presence with no mode; BRB maps to extended away; any show
		// type without a case, INVISIBLE among them, gives available with no mode.
		switch (status) {
		case AVAILABLE:
			resourceMode = Presence.Mode.available;
			break;
		case AWAY:
			resourceMode = Presence.Mode.away;
			break;
		case BRB:
			resourceMode = Presence.Mode.xa;
			break;
		case CHAT:
			resourceMode = Presence.Mode.chat;
			break;
		case DND:
			resourceMode = Presence.Mode.dnd;
			break;
		case OFFLINE:
			presenceType = Type.unavailable;
			break;

		default:
			break;
		}

		int priority = XMPPAdapter.getInstance().getDefaultPriority();

		Presence myPresence = new Presence(presenceType, statusStr, priority, resourceMode);

		// The local contact takes the new presence only after a successful send, so stored state
		// follows what reached the server.
		boolean performedSuccessfully = xmppAdapter.sendMyPresenceToServer(myPresence);
		if (performedSuccessfully) {
			setPresence(myPresence);
		}
		return performedSuccessfully;
	}

	public void setPresence(Presence presence) {
		localCaontact.setPresence(presence);
		localUserChanged();

	}

	public void setPresence(Presence presence, String imageHash) {
		localCaontact.setPresence(presence, imageHash);
		localUserChanged();
	}

	/**
	 * Falls back to the shared default contact image when no avatar is stored.
	 */
	public Bitmap getAvatar() {
		Bitmap bitmap = XMPPContactsTable.getInstance().getAvatarBitmap(localCaontact.getJID());
		if (bitmap == null) {
			return XMPPUtils.getContactDefaultImage();
		}
		return bitmap;
	}

	public boolean isInvisibale() {
		return localCaontact.getShowType() == XMPPShowType.INVISIBLE;
	}
}
