/*
 * Declares the presence events the phone reports to the application, for both the watcher side and
 * the watched side. serverSubscriptionAdded is the only one whose return value steers the engine.
 */
package com.oblezo.miniphone;

/**
 * Presence events, set by Phone.presenceInit. The server side is about those who watch our
 * accounts (PresenceServer), the client side about those we watch (PresenceClient).
 */
public interface PresenceCallbacks {

	/**
	 * Why a watcher's subscription was removed: it unsubscribed, a NOTIFY to it failed or went
	 * unanswered, or it expired.
	 */
	enum SrvSubsRemovedReason {
		UNSUBSCRIBBE_RECEIVED,
		NOTIFY_BAD_ANSWER,
		NOTIFY_RESPONSE_TIMEOUT,
		NOTIFY_TRANSPORT_ERROR,
		SUBSCRIPTION_EXPIRED
	}

	/** A new watcher; return false to refuse it (it gets a closed presence). */
	boolean serverSubscriptionAdded(Account account, String userId);

	void serverSubscriptionUpdated(Account account, String userId);

	void serverSubscriptionRemoved(Account account, String userId, SrvSubsRemovedReason reason);

	/** A watched user's presence arrived. */
	void clientPresenceChanged(Account account, String userId, PresenceStatus status);

	/** The subscription to a watched user ended or failed; the client is dropped. */
	void clientSubscriptionRemoved(Account account, String userId, SubscriptionCallbacks.Reason reason);
}
