/*
 * Declares the two events a SubscriptionClient reports: state changes with a reason, and NOTIFYs
 * within the subscription.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipRequest;

/**
 * Events of a SubscriptionClient.
 */
public interface SubscriptionCallbacks {

	/**
	 * Outcome of a subscription step: success, failed authentication, a bad or missing answer, a
	 * transport error, or termination by NOTIFY.
	 */
	enum Reason {
		SUBSCRIBE_OK,
		SUBSCRIBE_AUTH_FAILED,
		SUBSCRIBE_BAD_ANSWER,
		SUBSCRIBE_NO_ANSWER,
		SUBCRRIBE_TRANSPORT_ERROR,
		NOTIFY_SUBSCRIPTION_TERMINATED
	}

	/** state is true while the subscription is active. */
	void subscriptionChanged(SubscriptionClient sub, boolean state, Reason reason);

	/** A NOTIFY within the subscription; it has already been answered 200. */
	void incomingNOTIFY(SubscriptionClient sub, SipRequest notify);
}
