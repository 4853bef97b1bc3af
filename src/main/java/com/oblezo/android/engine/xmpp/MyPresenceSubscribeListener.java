/*
 * Handles presence stanzas. Subscribe and subscribed requests go to the contact roster, an
 * unsubscribe request gets an immediate unsubscribed reply, and available, error or unavailable
 * presence from the local account's own JID updates the local user unless that user is invisible.
 * Other types are only logged.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class MyPresenceSubscribeListener implements PacketListener {
	private static final String TAG = "MyPresSubList";
	private XMPPAdapter xmppAdapter;

	public MyPresenceSubscribeListener(XMPPAdapter xmppAdapter) {
		super();
		this.xmppAdapter = xmppAdapter;
	}

	/**
	 * Only senders missing from the roster, or flagged as unknown contacts, reach the roster's
	 * subscriptionRequest; the callbacks are told only when the subscription list is non-empty
	 * afterwards.
	 */
	private void subscriptionRequest(final String from, final Presence presence) {
		XMPPContact gc = xmppAdapter.getContactRoster().getContact(from);

		if (gc != null && !gc.unknownContact) {
			new Thread(new Runnable() {

				@Override
				public void run() {

				}
			}).start();

		} else {
			xmppAdapter.getContactRoster().subscriptionRequest(from, presence);
			if (!xmppAdapter.getContactRoster().getSubscriptionList().isEmpty()) {
				xmppAdapter.xmppCallbacks.subscriptionRequest(from, presence);
			}
		}
	}

	@Override
	public void processPacket(Stanza stanza) {
		// The cast requires that only Presence stanzas reach this listener; any other stanza type
		// throws ClassCastException.
		Presence presence = (Presence) stanza;
		Presence.Type mode = presence.getType();

		if (mode == Presence.Type.subscribed || mode == Presence.Type.subscribe) {

			// The short JID from getShortJid is the key for the roster lookup, while the full
			// presence is passed along.
			subscriptionRequest(xmppAdapter.getShortJid(presence.getFrom()), presence);
			return;

		} else if (mode == Presence.Type.unsubscribe) {
			Presence ReplyPresencePacket = new Presence(Presence.Type.unsubscribed);
			ReplyPresencePacket.setTo(presence.getFrom());
			try {
				// When not connected, the reply is dropped after printing the stack trace, with no
				// retry.
				xmppAdapter.xmppConnection.sendPacket(ReplyPresencePacket);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}

		} else if (mode == Presence.Type.available || mode == Presence.Type.error || mode == Presence.Type.unavailable) {
			// Only presence whose short JID equals the local JID updates the local user, and the
			// full sender address is passed on.
			if ((xmppAdapter.getShortJid(presence.getFrom())).equals(xmppAdapter.getLocalJid()) && !xmppAdapter.getLocalUser().isInvisibale()) {
				xmppAdapter.getLocalUser().setPresence(presence, presence.getFrom());
			}
		} else {
			Log.d(TAG, "MyPresenceSubscribeListener: " + mode);
		}
	}
}
