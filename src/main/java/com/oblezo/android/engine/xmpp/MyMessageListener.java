/*
 * Handles messages arriving on one chat, dispatching on message type. Group chat, headline and
 * error messages only get delivery-receipt handling. Chat and normal messages go through these
 * steps in order: chat-state updates to the roster's typing flag, receipt handling, a duplicate
 * check by packet id, extraction of shared content or location, acknowledgement marking, the delay
 * timestamp, then storage in the adapter's message list and an incomingMessage callback. Messages
 * with neither body nor shared content, and messages from the group-chat host's domain, stop
 * before storage.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.ContentSharingMessage.ContentSharingMessageDetails;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

public class MyMessageListener implements ChatMessageListener
{
    private static final String TAG = "XMPPMessage";

    private XMPPAdapter xmppAdapter;

    public MyMessageListener(XMPPAdapter xmppAdapter) {
        this.xmppAdapter = xmppAdapter;
    }

    /**
     * Sets or clears the typing indicator for a contact in the adapter's roster.
     */
    private void typing(String jid, boolean typing) {
        xmppAdapter.getContactRoster().setContactTyping(jid, typing);
    }

    @Override
    public void processMessage(Chat chat, Message message) {

        // A null message is logged and dropped before its type is read.
        if (message == null) {
            Log.d("XMPPMessage", "Empty message received");
            return;
        }

        Log.d("aaa", "processMessage " + message.getBody());
        Type type = message.getType();

        switch (type) {
            // The original type is passed on so any receipt reply goes out with the same message
            // type; the body is only logged.
            case groupchat:
                sendRecieved(chat, message, Message.Type.groupchat);
                Log.d(TAG, "Groupchat message:\n" + message.getBody() + "\nIgnored!");
            break;

            case headline:
                sendRecieved(chat, message, Message.Type.headline);
                Log.d(TAG, "Headline message:\n" + message.getBody() + "\nIgnored!");
            break;

            case error:
                sendRecieved(chat, message, Message.Type.error);
                Log.d(TAG, "Error message:\n" + message.getBody() + "\nIgnored!");
            break;

            case chat:
            case normal: {
                Log.d(TAG, type + " " + chat + " received message: " + message.getBody());

                // Chat-state notifications use this namespace, and when one is present its element
                // name is the state itself.
                ExtensionElement chatStateExtension = message.getExtension("http://jabber.org/protocol/chatstates");

                if (chatStateExtension != null) {
                    Log.d(TAG, "Extension element name: " + chatStateExtension.getElementName());
                    Log.d(TAG, "Extension namespace: " + chatStateExtension.getNamespace());

                    if (chatStateExtension instanceof ChatStateExtension) {
                        try {
                            String jid = chat.getParticipant();
                            jid = BaseSyncContacts.getFixedJid(xmppAdapter.getShortJid(jid));

                            // ChatState.valueOf maps the element name, for example "composing" to
                            // composing. An unknown name throws IllegalArgumentException, which is
                            // caught below and returns, so the rest of this message's handling is
                            // skipped.
                            ChatState state = ChatState.valueOf(chatStateExtension.getElementName());
                            switch (state) {
                                // composing sets the typing flag, active and paused clear it, and
                                // gone and inactive leave it as it is.
                                case active: {
                                    typing(jid, false);
                                }
                                break;

                                case gone: {
                                }
                                break;

                                case inactive: {
                                }
                                break;

                                case paused: {
                                    typing(jid, false);
                                }
                                break;

                                case composing: {
                                    typing(jid, true);
                                }
                                break;
                            }

                            Log.d(TAG, "chat state = " + state);
                        } catch (Exception e) {
                            Log.e(TAG, "Chat state exception", e);
                            return;
                        }
                    }
                }

                // Receipts for chat and normal messages are always answered as type chat.
                sendRecieved(chat, message, Message.Type.chat);

                String messageID = message.getPacketID();

                // A stored message with the same packet id stops processing only when both the old
                // and the new message carry a body. A repeated id without a body, or one first
                // stored without a body, continues.
                XMPPMessage existWMessage = XMPPMessagesTable.getInstance().getMessageByPacketId(messageID);
                if (existWMessage != null && message.getBody() != null && existWMessage.body != null) {

                    Log.d(TAG, "message id already exist: " + messageID);
                    Log.d(TAG, "old wmessage body: " + existWMessage.body);
                    Log.d(TAG, "new wmessage body: " + message.getBody());

                    return;
                }

                // Shared content or a vCard body is tried first; the location extension is
                // consulted only when that yields nothing.
                ContentSharingMessageDetails contentSharingMessageDetails = handleContentSharing(message);

                if (contentSharingMessageDetails == null) {
                    contentSharingMessageDetails = handleLocation(message);
                }

                String body = message.getBody();
                String jid = chat.getParticipant();

                // Acknowledgement marking runs before the empty-message check, so an ack-only
                // message with no body still marks the sent message.
                handleAckMesaage(message);
                // Zero means no delayed-delivery timestamp was attached.
                long timeStamp = handleTimeStamp(message);

                jid = BaseSyncContacts.getFixedJid(xmppAdapter.getShortJid(jid));

                // Nothing is stored or announced for a message with neither text nor shared
                // content, such as a bare chat-state or receipt stanza.
                if ((body == null || body.equals("")) && contentSharingMessageDetails == null) {
                    return;
                }

                String whoSend = jid;
                String domain = xmppAdapter.getDomain(jid);

                // messages from group chat rooms are ignored here
                if (!domain.equals(xmppAdapter.getMucHost())) {

                    String name = XMPPContactsTable.getInstance().getName(jid);
                    boolean incoming = false;

                    boolean isGroupChat = false;
                    boolean send = false;

                    // The message is stored with its original body; any replacement below affects
                    // only the callback.
                    xmppAdapter.getMessageList().addMessage(jid, name, body, incoming, isGroupChat, whoSend, message.getPacketID(), send, false, contentSharingMessageDetails, timeStamp);

                    // Plain text bodies pass through unchanged. An empty body or a vCard body is
                    // replaced by the content type's body string when details with a type exist.
                    if (body != null && !body.equals("") && !body.startsWith("BEGIN:VCARD")) {

                    } else {
                        if (contentSharingMessageDetails != null) {
                            if (contentSharingMessageDetails.getDescription() != null) {
                                body = contentSharingMessageDetails.getDescription().getBodyStr();
                            }
                        }
                    }

                    xmppAdapter.xmppCallbacks.incomingMessage(jid, body);
                }
            }
            break;
        }
    }

    /**
     * instanceof is false for a missing extension, so this returns null then, and for any other
     * element under the location namespace.
     */
    private ContentSharingMessageDetails handleLocation(Message message) {
        ExtensionElement packetExtension = message.getExtension("urn:ixlator:xmpp:location");
        if (packetExtension instanceof LocationMessageExtention) {
            return ((LocationMessageExtention) packetExtension).getContentSharingMessageDetails();
        }
        else {
            return null;
        }
    }

    /**
     * Without an oob extension, a body starting with "BEGIN:VCARD" that VCard accepts becomes
     * details with an empty id and token, and the string constructor then classifies it as VCARD.
     */
    private ContentSharingMessageDetails handleContentSharing(Message message) {
        ExtensionElement packetExtension = message.getExtension("urn:ixlator:xmpp:oob");
        if (packetExtension instanceof ContentSharingMessage) {
            return ((ContentSharingMessage) packetExtension).getContentSharingMessageDetails();
        } else {
            if (message.getBody() != null && message.getBody().startsWith("BEGIN:VCARD")) {
                if (new VCard(message.getBody()).isValid()) {
                    return new ContentSharingMessageDetails("", "", message.getBody());
                }
            }
        }

        return null;
    }

    /**
     * Uses this message's packet id to find its conversation in the messages table and marks that
     * message as sent there.
     */
    private void handleAckMesaage(Message message) {
        ExtensionElement packetExtension = message.getExtension("urn:ixlator:ack");

        Log.d("aaa", "handleAckMesaage1");

        if (packetExtension instanceof AckMessageExtention) {

            Log.d("aaa", "handleAckMesaage2");

            String jid = XMPPMessagesTable.getInstance().getConversationIdByMessageId(message.getPacketID());
            Log.d("aaa", "jid " + jid);
            XMPPAdapter.getInstance().getMessageList().markSentMessage(jid, message.getPacketID());
        }
    }

    private long handleTimeStamp(Message message) {
        ExtensionElement packetExtension = message.getExtension("urn:xmpp:delay");

        if (packetExtension instanceof XmppTimeStampExtension) {
            XmppTimeStampExtension xmppTimeStampExtension = (XmppTimeStampExtension) packetExtension;
            return xmppTimeStampExtension.getTime();
        }

        return 0;
    }

    /**
     * A receipt extension without an id is a request: a reply carrying this message's packet id is
     * sent on a new thread, which keeps the send off the listener's thread and logs any failure. A
     * receipt extension with an id answers an earlier message, which is marked received in the
     * conversation of the shortened participant address.
     */
    private void sendRecieved(final Chat chat, final Message message, final Type type)
    {
        ExtensionElement packetExtension = message.getExtension("urn:xmpp:receipts");

        if (packetExtension instanceof VerifyMessageExtension) {
            VerifyMessageExtension verify = (VerifyMessageExtension) packetExtension;
            if (verify.getId() == null) {
                // receipt requested: answer with the id of the received message
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Message dr = new Message(chat.getParticipant(), type);
                            VerifyMessageExtension ack = new VerifyMessageExtension(false);
                            ack.setId(message.getPacketID());
                            dr.addExtension(ack);
                            chat.sendMessage(dr);
                        }
                        catch (Throwable th) {
                            Log.d(TAG, "cannot send message", th);
                        }
                    }
                }).start();
            }
            else {
                String jid = chat.getParticipant();

                jid = xmppAdapter.getShortJid(jid);

                xmppAdapter.getMessageList().markRecievedMessage(jid, verify.getId());
            }
        }
    }
}
