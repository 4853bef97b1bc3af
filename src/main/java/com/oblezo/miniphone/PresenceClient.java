/*
 * Runs one presence subscription for an account and turns its NOTIFYs into PresenceCallbacks
 * events. The constructor hands the shared presenceSubscriptionCallbacks to SubscriptionClient,
 * which drives the SUBSCRIBE dialog and calls back on state changes and NOTIFYs. Those callbacks
 * cast back to PresenceClient to reach userId. An ended subscription closes the client and removes
 * it from the account's presenceClients map, so a new PresenceClient must be made to watch that
 * user again.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of one presence subscription: watches userId for an account and passes the
 * presence in its NOTIFYs to the phone's PresenceCallbacks.
 */
public class PresenceClient extends SubscriptionClient {
    final static Logger log = LoggerFactory.getLogger("MfPresClient");

    final String userId;

    public PresenceClient(Account account, String userId, int expiresSec) throws SipException {
        // Subscribes to the presence event with PIDF XML bodies, which incomingNOTIFY later hands
        // to PIDF.parseBasic.
        super(presenceSubscriptionCallbacks, "presence", account, userId, expiresSec, "application/pidf+xml");
        this.userId = userId;
    }

    /**
     * true subscribes or refreshes. false unsubscribes a started subscription; on a client not
     * started yet it fetches: one SUBSCRIBE with Expires 0, answered by a single NOTIFY.
     */
    @Override
    public void subscribe(boolean startSubscribe) {
        try {
            // A dialog still in CREATED is started here with its initial request's Expires set to
            // 0. This turns the first SUBSCRIBE into a one-time fetch instead of a lasting
            // subscription.
            if (!startSubscribe && !isClosed && dialog.getState() == DialogState.CREATED) {
                Transaction initial = dialog.getInitialTransaction();
                initial.getInitialRequest().setExpires(new Expires(0L));
                dialog.startClientDialog();
                return;
            }
            super.subscribe(startSubscribe);
        } catch (SipException e) {
            log.error("cannot subscribe presence of " + userId, e);
        }
    }

    @Override
    public String toString() {
        return "PresenceClient " + userId + " " + (dialog != null ? dialog.toString() : " no dialog");
    }

    /**
     * One instance shared by every PresenceClient. The casts below rely on each SubscriptionClient
     * given this instance being a PresenceClient.
     */
    static final SubscriptionCallbacks presenceSubscriptionCallbacks = new SubscriptionCallbacks() {

        @Override
        public void subscriptionChanged(SubscriptionClient sub, boolean state, Reason reason) {
            if (state)
                return;
            PresenceClient client = (PresenceClient) sub;
            Account account = client.getAccount();
            log.debug("presence subscription ended " + client.userId + " " + reason);
            // a failed or ended subscription is not tried again: the client is closed and
            // dropped, the application may add it again
            client.close();
            // The map entry is removed only if it still holds this very client, so a newer client
            // added for the same userId is left in place.
            synchronized (account.presenceClients) {
                if (account.presenceClients.get(client.userId) == client)
                    account.removePresenceClientFromMap(client.userId);
            }
            // Nothing is reported while the application has not set presence callbacks.
            PresenceCallbacks callbacks = Phone.instance().getPresenceCallbacks();
            if (callbacks != null)
                callbacks.clientSubscriptionRemoved(account, client.userId, reason);
        }

        @Override
        public void incomingNOTIFY(SubscriptionClient sub, SipRequest notify) {
            PresenceClient client = (PresenceClient) sub;
            byte[] body = notify.getBodyAsBytes();
            // A NOTIFY without a body carries no presence and is ignored.
            if (body == null || body.length == 0)
                return;
            PresenceStatus status;
            try {
                String basic = PIDF.parseBasic(body);
                if (basic == null) {
                    log.warn("presence NOTIFY without basic status from " + client.userId);
                    return;
                }
                status = new PresenceStatus(basic);
            } catch (Throwable e) {
                log.error("cannot parse presence NOTIFY body", e);
                return;
            }
            PresenceCallbacks callbacks = Phone.instance().getPresenceCallbacks();
            if (callbacks != null)
                callbacks.clientPresenceChanged(client.getAccount(), client.userId, status);
        }
    };
}
