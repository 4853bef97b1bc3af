/*
 * Default handler for adapter callbacks. It keeps static listener lists shared by all instances
 * and fans connection-state changes out to the registered state listeners. Each incoming message
 * becomes a notification plus an updated app badge, unless UI is disabled or the sender matches
 * CurrentJid. Group-chat presence and subscription callbacks do nothing here.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class XMPPCallbackHandler implements XMPPCallbacks {
	private static final String TAG = "XMPPCallbackHandler";
	/**
	 * Plain ArrayLists: registering or unregistering from inside xmppStateChanged changes the list
	 * during iteration and throws ConcurrentModificationException. A callback added twice is
	 * called twice, and remove drops one occurrence.
	 */
	private static final List<XMPPCallbackHandler.XMPPStateChangedCallback> xmppStateChangedCallbacks = new ArrayList<XMPPStateChangedCallback>();
	private static final List<XMPPCallbackHandler.XMPPGroupChatPresenceChangeddCallbacks> xmppGroupChatPresenceChangeddCallbacks = new ArrayList<XMPPGroupChatPresenceChangeddCallbacks>();
	/**
	 * Messages whose from equals this value raise no notification; null means every message
	 * notifies.
	 */
	public static String CurrentJid;

	public interface XMPPStateChangedCallback {
		public void xmppStateChanged(boolean state);
	}

	public interface XMPPGroupChatPresenceChangeddCallbacks {
		public void xmppGroupChatPresenceStateChanged(boolean state);
	}

	@Override
	public void groupChatPresenceChanged(String from, Presence presence) {
	}

	public static void registerXMPPStateChangedCallback(XMPPCallbackHandler.XMPPStateChangedCallback callback) {
		xmppStateChangedCallbacks.add(callback);
	}

	public static void unregisterXMPPStateChangedCallback(XMPPCallbackHandler.XMPPStateChangedCallback callback) {
		xmppStateChangedCallbacks.remove(callback);
	}

	public static void registerXMPPGroupChatPresenceCallback(XMPPCallbackHandler.XMPPGroupChatPresenceChangeddCallbacks callback) {
		xmppGroupChatPresenceChangeddCallbacks.add(callback);
	}

	public static void unregisterXMPPGroupChatPresenceCallback(XMPPCallbackHandler.XMPPGroupChatPresenceChangeddCallbacks callback) {
		xmppGroupChatPresenceChangeddCallbacks.remove(callback);
	}

	@Override
	public void subscriptionRequest(String jid, Presence presence) {
	}

	@Override
	public void incomingMessage(String from, String message) {
		if (!XMPPAdapter.isUIEnabled()) {
			return;
		}
		// Example: with CurrentJid "a@x", a message from "b@x" raises a notification and sets the
		// badge to the contacts table's unread count.
		if (!(CurrentJid != null && CurrentJid.equals(from))) {
			NotificationUtils.getInstance().addNotificationXMPPNewMessage(from, message);
			BadgeManager.setPackageBadge("ChatIntentActivity",
					XMPPContactsTable.getInstance().getUnreadMessagesCount());
		}
	}

	@Override
	public void setConnectionState(boolean isConnected) {
		Log.d(TAG, "xmpp is connected " + isConnected);
		// Listeners are called in registration order on the caller's thread.
		for (XMPPCallbackHandler.XMPPStateChangedCallback callback : xmppStateChangedCallbacks) {
			callback.xmppStateChanged(isConnected);
		}
	}
}
