/*
 * Passes room presence updates to the adapter's callbacks. A Presence stanza whose shortened
 * sender address contains the configured MUC host goes to groupChatPresenceChanged together with
 * the stanza; anything else is only logged.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class GroupChatParticipantsListener implements PacketListener {

    private static final String TAG = "GroupChatParticipantsListener";
    private XMPPAdapter xmppAdapter;

    public GroupChatParticipantsListener(XMPPAdapter xmppAdapter) {
        this.xmppAdapter = xmppAdapter;
    }

    @Override
    public void processPacket( Stanza stanza ) {

        Log.d(TAG, "GroupChatParticipantsListener processPacket: " + stanza.getClass());

        if ( stanza instanceof Presence ) {
            Presence presence = (Presence) stanza;
            Log.d(TAG, "presence: " + presence.toXML());
            Log.d(TAG, "from: " + presence.getFrom());

            String from = xmppAdapter.getShortJid( presence.getFrom() );

            // mucHost is checked first because String.contains throws NullPointerException on a
            // null argument. The test is a substring match, not an exact domain comparison.
            if ( xmppAdapter.mucHost != null && from.contains(xmppAdapter.mucHost) ) {
                Log.d(TAG, "Muc presence received");

                xmppAdapter.xmppCallbacks.groupChatPresenceChanged( from, presence );
            }
        }
    }
}
