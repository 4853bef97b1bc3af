/*
 * Keeps the chat message table, the attachment table and each contact's summary row in step, and
 * tells registered listeners when a conversation changes. Messages go through addMessage, which
 * writes a message row and ties any shared content to that row's id in the attachment table. It
 * then updates the contact's last message, status and last-seen time. Outgoing shared content is
 * first written as a placeholder row with id CS_TEMP_ID by addOutgoingCSTmpMessage or
 * forwardLocation. An outgoing non-VCARD share passed to addMessage adds no row and only hands ids
 * to fixNonSentCSMessages.
 */
package com.oblezo.android.engine.xmpp.messages;

import android.net.Uri;
import android.util.Log;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XMPPMessageList {
	
	/**
	 * Callback for conversation changes; the boolean is the flag passed through
	 * messageListChanged.
	 */
	public interface MessageListChangedListener{
		public void messageListChanged(String jid, boolean notify); 
	}
	
	/**
	 * Listeners are called in registration order. A listener added twice is called twice, and each
	 * unregister removes one occurrence.
	 */
	private final List<MessageListChangedListener> messageListChangedListeners = new ArrayList<MessageListChangedListener>();
	
	private XMPPAdapter xmppAdapter;
	
	public XMPPMessageList(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	public void registerMessageListChangedListener(
			MessageListChangedListener messageListChangedListener) {
		messageListChangedListeners.add(messageListChangedListener);		
	}	
	
	public void unregisterMessageListChangedListener(
			MessageListChangedListener messageListChangedListener) {
		messageListChangedListeners.remove(messageListChangedListener);		
	}
	
	/**
	 * Shorthand that notifies with the flag false.
	 */
	public void messageListChanged(String conversationId) {		
		messageListChanged(conversationId, false);
	}
	
	public void messageListChanged(String conversationId, boolean isUnread) {
		for(MessageListChangedListener l : messageListChangedListeners) {
			l.messageListChanged(conversationId, isUnread);
		}
	}

	/**
	 * Messages come back in whatever order getMessages returns; deleteMessage treats the last
	 * element as the newest message.
	 */
	public List<XMPPMessage> getConversation(String jid) {
		return XMPPMessagesTable.getInstance().getMessages(jid);
	}
	
	/**
	 * Same as the full overload with time 0, so the message is stamped with the current time.
	 */
	public void addMessage(String conversationId, String from, String body,
		boolean isOutgoing, boolean isUnread, String to, String recordId,
		boolean isEncrypted, boolean isRevived,
		ContentSharingMessage.ContentSharingMessageDetails csDetails) {
		addMessage(conversationId, from, body, isOutgoing, isUnread, to,
				recordId, isEncrypted, isRevived, csDetails, 0);
	}

	public void addMessage(String conversationId, String from, String body,
			boolean isOutgoing, boolean isUnread, String to, String recordId,
			boolean isEncrypted, boolean isRevived,
			ContentSharingMessage.ContentSharingMessageDetails csDetails, long time) {
		// Outgoing content shares other than VCARD never get a new row here. When the id is a real
		// one (not "defaultMessageId"), both ids go to fixNonSentCSMessages and listeners are told
		// with flag false; either way the method stops.
		if (csDetails != null && isOutgoing && csDetails.getDescription() != ContentType.VCARD) {
			if (!recordId.equals("defaultMessageId")) {
				XMPPMessagesTable.getInstance().fixNonSentCSMessages(
						csDetails.recordId, recordId);
				messageListChanged(conversationId);
			}
			return;
		}

		// Lowercased only after the early return, so every row, attachment, contact update and
		// notification below uses the lowercased id.
		conversationId = conversationId.toLowerCase();

		Log.d("aaa", "timeStamp " +  time);
		long timeStamp;
		// A time of 0 means now and stores System.currentTimeMillis(); a caller-supplied value
		// such as 5000 is kept as is.
		if (time == 0) 
			timeStamp = System.currentTimeMillis(); 
		else
			timeStamp = time;
		
		XMPPMessage msg = new XMPPMessage(xmppAdapter.getLocalJid(),
				conversationId, from, timeStamp, body, isOutgoing,
				to, recordId, isEncrypted,
				isRevived, (csDetails != null));

		// The returned row id is the key used for the attachment, the vCard info and the thumbnail
		// below.
		long msgRecordId = XMPPMessagesTable.getInstance().setMessage(msg);
		
		//Android xmpp support
		if (csDetails != null) {
			XMPPAttachedMessageTable.getInstance().setMessage(new CSObject(msgRecordId, csDetails.getContentId(), csDetails.getAccessToken(), conversationId, XMPPAdapter.getInstance().getLocalJid(), csDetails.getDescription()));

				// For a VCARD the vCard is stored under the row id, and the contact summary gets
				// the VCARD body text instead of the original body. Any other type requests a
				// thumbnail through getTunmnail.
				if (csDetails.getDescription() == ContentType.VCARD){
					CSUtils.setVcardInfo(msgRecordId, csDetails.getVcard());
					body =  ContentType.VCARD.getBodyStr();
				}
				else
					CSHandler.getInstanec().getTunmnail(csDetails, msgRecordId, conversationId); 	
		}

		// undread
		int status = (isOutgoing) ? 0 : 3;
		// Outgoing messages start at status 0 and incoming ones at 3. When the conversation equals
		// XMPPCallbackHandler.CurrentJid, isUnread is forced true, so addMesssage receives false
		// as its second argument.
		if (XMPPCallbackHandler.CurrentJid != null
				&& XMPPCallbackHandler.CurrentJid.equals(conversationId)) {
			isUnread = true;
		}

		// The summary receives the body, which may have been replaced for a VCARD, along with the
		// same timestamp as the message row.
		XMPPContactsTable.getInstance().addMesssage(conversationId, !isUnread,
				body, status, isEncrypted, timeStamp);
		
		
		//lastseen
		if (!isEncrypted && !isOutgoing)
			XMPPContactsTable.getInstance().setLastSeen(conversationId, System.currentTimeMillis());
		
		// Every message that reaches this point notifies with flag true.
		messageListChanged(conversationId, true);
	}
	
	/**
	 * Convenience overload with no thumbnail and no file name, so the name is taken from the uri's
	 * resolved path.
	 */
	public long addOutgoingCSTmpMessage (String conversationId, String description, boolean encrypted, Uri uri, ContentType type) {
		return addOutgoingCSTmpMessage(conversationId, description, encrypted, uri, type, null, null);
	}
	
	public long addOutgoingCSTmpMessage (String conversationId, String description, boolean encrypted, Uri uri, ContentType type, byte[] thumbnail, String attachedFileName) {

		long timeStamp = System.currentTimeMillis();
		// Placeholder row: sender and recipient are both the local JID, the record id is the fixed
		// "CS_TEMP_ID", and the row is flagged as content sharing.
		XMPPMessage msg = new XMPPMessage(xmppAdapter.getLocalJid(), conversationId, xmppAdapter.getLocalJid(), timeStamp, description, true, xmppAdapter.getLocalJid(), "CS_TEMP_ID", encrypted, true, true);

		long msgRecordId = XMPPMessagesTable.getInstance().setMessage(msg);
		
		String transferId = attachedFileName;
		
		// With no file name given, the name is the last path part, so /sdcard/DCIM/a.jpg gives
		// a.jpg. If no path resolves, the method returns -1.
		if (transferId == null){
			String path = CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), uri, type);
			if (path == null) {
				Log.d("aaa", "path null");
				return -1;	
			}
			transferId = new File(path).getName();
		}
		XMPPAttachedMessageTable.getInstance().setMessage(new CSObject(msgRecordId, transferId, conversationId, XMPPAdapter.getInstance().getLocalJid(), type));
		
		// Runs only when no thumbnail is passed. Non-location content is copied in with setContent
		// and gets a size-64 thumbnail; LOCATION gets size 400 and saves no content.
		if (thumbnail == null) {
			int size;
		
			if (type != ContentType.LOCATION) {
				// save content
				XMPPAttachedMessageTable.getInstance().setContent(msgRecordId, uri);
				size = 64;
			} else {
				size = 400;
			}
			
			thumbnail = CSUtils.getImageThumbnail(uri, size);
		}
		

		// When getImageThumbnail yields null, no thumbnail is stored.
		if (thumbnail != null){
			XMPPAttachedMessageTable.getInstance().setThumbnail(msgRecordId, thumbnail);
		}

		// No listener is notified here, and the summary uses the overload without a timestamp.
		XMPPContactsTable.getInstance().addMesssage(conversationId, false, description, 0, encrypted);

		return msgRecordId;
	}
	
	public void addVCardMessage() {
	}
	
	/**
	 * Stores a placeholder row and a LOCATION attachment named fileName, plus the given thumbnail,
	 * then updates the contact summary.
	 */
	public long forwardLocation(String conversationId, String body, boolean encrypted, byte[] thumbnail, String fileName) {

		long timeStamp = System.currentTimeMillis();
		XMPPMessage msg = new XMPPMessage(xmppAdapter.getLocalJid(), conversationId, xmppAdapter.getLocalJid(), timeStamp, body, true, xmppAdapter.getLocalJid(), "CS_TEMP_ID", encrypted, true, true);

		long msgRecordId = XMPPMessagesTable.getInstance().setMessage(msg);
		
		XMPPAttachedMessageTable.getInstance().setMessage(new CSObject(msgRecordId, fileName, conversationId, XMPPAdapter.getInstance().getLocalJid(), ContentType.LOCATION));
		
		if (thumbnail != null) {
			XMPPAttachedMessageTable.getInstance().setThumbnail(msgRecordId, thumbnail);
		}
		

		XMPPContactsTable.getInstance().addMesssage(conversationId, false, body, 0, encrypted);

		// A non-empty body is added again as a separate outgoing text row through addMessage, with
		// this placeholder's row id as its record id. With csDetails null it passes the early
		// return and notifies; an empty or null body notifies nobody.
		if (body != null && !body.equals(""))
			addMessage(conversationId, xmppAdapter.getLocalJid(), body, true, true, xmppAdapter.getLocalJid(), String.valueOf(msgRecordId), encrypted, true, null);		

		return msgRecordId;
	}

	/**
	 * Deletes from both tables, then rebuilds the contact summary from the messages left.
	 */
	public void deleteMessage(String conversationId, List<XMPPMessage> messagesList) {		
		XMPPMessagesTable.getInstance().deleteMessage(messagesList);
		XMPPAttachedMessageTable.getInstance().deleteMessage(messagesList);
		
		List<XMPPMessage> list = getConversation(conversationId);
		// The last remaining message becomes the contact's last text. If none remain,
		// deleteConversation with false clears the summary and notifies, and listeners are then
		// notified again below.
		if (!list.isEmpty()) {
			XMPPMessage newLastMsg = list.get(list.size() -1);
			XMPPContactsTable.getInstance().setLastMesssageText(conversationId, newLastMsg.body, newLastMsg.isRecived);
		} else {
			deleteConversation(conversationId, false);
		}
		
		messageListChanged(conversationId);
	}

	public void deleteConversation(String conversationId, boolean keepConversation) {
		String lastMessageBody;
		int isRecived;

		// When true, setLastMesssageText receives null and 0; when false, an empty text and 1.
		// Messages and attachments are removed either way.
		if (keepConversation) {
			lastMessageBody = null;
			isRecived = 0;
		} else {
			lastMessageBody = "";
			isRecived = 1;
		}

		XMPPContactsTable.getInstance().setLastMesssageText(conversationId, lastMessageBody, isRecived);
		XMPPMessagesTable.getInstance().removeMessages(conversationId);		
		XMPPAttachedMessageTable.getInstance().removeMessages(conversationId);
		messageListChanged(conversationId);
	}
	
	/**
	 * Sets status 2 on the message and on the contact summary, then notifies using the
	 * conversation id stored with the message rather than the parameter.
	 */
	public void markRecievedMessage(String conversationId, String messageId) {
		XMPPMessagesTable.getInstance().markRevicedMessage(messageId , 2);

		XMPPContactsTable.getInstance().setLastMesssageStatus(conversationId, 2);
		String  uniqueConvId = XMPPMessagesTable.getInstance().getConversationIdByMessageId(messageId);
		messageListChanged(uniqueConvId, true);
	}
	
	/**
	 * Same as markRecievedMessage but with status 1.
	 */
	public void markSentMessage(String conversationId, String messageId) {
		XMPPMessagesTable.getInstance().markRevicedMessage(messageId , 1);

		XMPPContactsTable.getInstance().setLastMesssageStatus(conversationId, 1);
		String  uniqueConvId = XMPPMessagesTable.getInstance().getConversationIdByMessageId(messageId);
		messageListChanged(uniqueConvId, true);
	}	
	
	/**
	 * Only touches the contact table; listeners are not notified.
	 */
	public void resetUnreadMessages(String conversationId) {
		XMPPContactsTable.getInstance().resetUnreadMessages(conversationId);
	}	

}
