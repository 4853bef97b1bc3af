/*
 * Declares how an XMPP adapter hands group chat presence, subscription requests, incoming messages
 * and connection state changes to the application.
 */
package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.packet.Presence;

/**
 * Events the adapter and its listeners report to the application.
 */
public interface XMPPCallbacks {

	void groupChatPresenceChanged(String from, Presence presence);

	void subscriptionRequest(String jid, Presence presence);

	void incomingMessage(String from, String message);

	void setConnectionState(boolean isConnected);
}
