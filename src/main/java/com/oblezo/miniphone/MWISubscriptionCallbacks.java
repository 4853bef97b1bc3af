/*
 * Turns each NOTIFY received on a message-waiting subscription into an MWIParser and hands it,
 * with the account given at construction, to the phone's MWI callback if one is set. Subscription
 * state changes are ignored.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MWISubscriptionCallbacks implements SubscriptionCallbacks {

	// ----------------------- CLASS VARS
	private static final Logger log = LoggerFactory.getLogger("MfSubsCallback");

	// ----------------------- INSTANCE variables
	Account account;

	public MWISubscriptionCallbacks(Account account) {
		this.account = account;
	}

	@Override
	public void subscriptionChanged(SubscriptionClient sub, boolean state,
			Reason reason) {
		// nothing to do
	}

	@Override
	public void incomingNOTIFY(SubscriptionClient sub, SipRequest notify) {
		MWIParser mwiParser;
		// Any parse failure, including a missing body, is logged and the NOTIFY is dropped without
		// reaching the callback.
		try {
			mwiParser = new MWIParser(notify.getBodyAsBytes());
		} catch (Throwable e) {
			log.error("cannot parse NOTIFY MWI body", e);
			return;
		}
		MWICallback cb = Phone.instance().getMWICallback();
		if (cb != null) {
			cb.mwiNotification(account, mwiParser);
		}
	};
} // MWISubscriptionCallbacks
