/*
 * Forwards Smack roster events to the adapter's contact roster, passing added, deleted and updated
 * address collections straight through. Presence changes are keyed by short JID and split two
 * ways: an address containing the adapter's MUC host goes to the group-chat callback, and any
 * other goes to the contact roster.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterListener;

/**
 * This class allow any application/class to see all entries in the roster an
 * receive notification of roster changes.
 */
public class MyRosterListener implements RosterListener {

    static final String TAG = "Roster";
    private XMPPAdapter xmppAdapter;

    public MyRosterListener(XMPPAdapter adapter) {
        this.xmppAdapter = adapter;
    }

    @Override
    public void entriesAdded(Collection<String> addresses) {
        xmppAdapter.getContactRoster().contactsAdded(addresses);

    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        xmppAdapter.getContactRoster().contactsDeleted(addresses);

    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
        xmppAdapter.getContactRoster().contactsUpdated(addresses);
    }

    @Override
    public void presenceChanged(Presence presence) {
        String from = presence.getFrom();
        // The sender is reduced with getShortJid before routing, so both handlers receive the same
        // form.
        presenceChanged(xmppAdapter.getShortJid(from), presence);
    }

    public void presenceChanged(String from, Presence presence) {
        String status = presence.getStatus();
        Presence.Mode mode = presence.getMode();
        Presence.Type type = presence.getType();
        Log.d(TAG, "presence changed jid=" + from + "status=" + status + " mode=" + mode + " type=" + type);
        String mucSubdomain = xmppAdapter.getMucHost();
        if (mucSubdomain != null && from.contains(mucSubdomain)) {
            Log.d(TAG, "Muc presence received");
            groupChatPresenceChanged(from, presence);
        } else {
            xmppAdapter.getContactRoster().presenceChanged(from, presence);
        }
    }
    public void groupChatPresenceChanged(String from, Presence presence) {
        xmppAdapter.xmppCallbacks.groupChatPresenceChanged(from, presence);
    }

}
