/*
 * Listens for group-chat message stanzas. It logs whether a delay extension marks the message as
 * delivered late, reduces the sender's address through the adapter, and returns early when that
 * address equals the local JID. Non-message stanzas are ignored.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class GroupChatMessageListener implements PacketListener {

    private static final String TAG = "GroupChatMessageListener";
    private XMPPAdapter xmppAdapter;

    public GroupChatMessageListener(XMPPAdapter xmppAdapter) {
        this.xmppAdapter = xmppAdapter;
    }

    @Override
    public void processPacket(Stanza stanza) {
        Log.d(TAG, "processPacket");
        if (stanza instanceof Message) {
            Message message = (Message) stanza;
            // Delayed delivery marks a message that was sent earlier and is delivered now, such as
            // room history.
            ExtensionElement delayedPacketExtension = message.getExtension("urn:xmpp:delay");
            if (delayedPacketExtension != null) {
                Log.d(TAG, "this is a delayed message");
            }
            String sender = message.getFrom();

            xmppAdapter.getRoomNameFromJid(sender);
            // The reduced sender, not the full address, is what gets compared with the local JID
            // below.
            sender = xmppAdapter.getNameFromSlash(sender);

            // ignore msg from me
            if (xmppAdapter.getLocalJid().equals(sender)) {
                Log.d(TAG, "Got message from myself");
                return;
            }
            message.getBody();

        }
    }
}
