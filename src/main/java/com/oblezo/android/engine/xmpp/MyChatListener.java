/*
 * Registers each newly created chat: the chat is stored in the adapter's chatMap under its
 * participant address and gets its own MyMessageListener, which handles every message arriving on
 * that chat.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;

public class MyChatListener implements ChatManagerListener
{
    private static final String TAG = "XMPPChat";

    private XMPPAdapter xmppAdapter;

    public MyChatListener(XMPPAdapter xmppAdapter) {
        this.xmppAdapter = xmppAdapter;
    }

    @Override
    public void chatCreated(final Chat chat, final boolean createdLocally) {
        String participant = chat.getParticipant();

        Log.d(TAG, "chat created for " + participant);
        xmppAdapter.chatMap.put(participant, chat);

        chat.addMessageListener(new MyMessageListener(xmppAdapter));
    }
}
