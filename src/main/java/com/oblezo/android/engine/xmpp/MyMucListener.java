/*
 * Handles incoming group-chat stanzas of two kinds: a single room message and a list of rooms. For
 * a room message, it first looks up the packet ID in the messages table, so a repeated delivery is
 * only acknowledged. It then resolves the group ID and branches on the message's namespace to
 * update the room roster, the subject or the message list, and to notify the adapter callbacks.
 * For a room list, it normalizes each room's ID the same way, registers the room with the adapter,
 * and then signals that room querying is done. Shared state lives in the XMPPAdapter singleton and
 * the database tables.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.xmpp.XMPPMucGroup;
import com.oblezo.android.pico.xmpp.XMPPPhoneUtils;
import com.oblezo.mvutil.Log;

import java.util.Date;

import mv.muc.MVMucIQ;
import mv.muc.MVMucIQHolder;
import mv.muc.MVMucMessage;
import mv.muc.MVMucRoom;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Stanza;

public class MyMucListener implements PacketListener {
	private static final String TAG = "XMPPMucMessage";
	/**
	 * Adapter given at construction, used for its callbacks, new-room text and local JID; every
	 * other adapter call here goes through XMPPAdapter.getInstance().
	 */
	private XMPPAdapter xmppAdapter;

	public MyMucListener(XMPPAdapter xmppAdapter) {
		super();
		this.xmppAdapter = xmppAdapter;
	}

	@Override
	public void processPacket(Stanza stanza) {

		if (stanza instanceof MVMucMessage) {
			MVMucMessage wmessage = (MVMucMessage) stanza;
			String messageID = wmessage.getPacketID();
			XMPPMessage message = XMPPMessagesTable.getInstance().getMessageByPacketId(messageID);
			// A stored message with the same packet ID, where both bodies are non-null, counts as
			// a repeat delivery. It is not added again, but it is still acknowledged when receipts
			// are requested, and processing stops. If either body is null, handling continues as
			// for a new message.
			if (message != null && wmessage.body != null && message.body != null) {
				Log.d(TAG, "message id already exist: " + messageID);
				Log.d(TAG, "old wmessage body: " + message.body);
				Log.d(TAG, "new wmessage body: " + wmessage.body);
				if (wmessage.receipts) {
					Log.d(TAG, "message.receipts");
					boolean res = XMPPAdapter.getInstance().sendReceiptMessage(wmessage);
					if (!res) {
						Log.d(TAG, "Error sending receipts");
					}
				}
				return;
			}
			// In phone-style mode the sender is added to the message roster and the local JID
			// removed, so makeGroup builds the group from the other participants only.
			boolean myMuc = PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
			XMPPMucGroup group = null;
			if (myMuc) {
				String from = XMPPAdapter.getInstance().getJidFromResource(wmessage.getFrom());

				wmessage.roster.add(from);
				wmessage.roster.remove(XMPPAdapter.getInstance().getLocalJid());
				group = XMPPPhoneUtils.makeGroup(wmessage.roster);
			}
			// When no group was built (not phone-style, or makeGroup returned null), the incoming
			// group ID is lowercased so later lookups use one form; groupId must be non-null on
			// this path.
			if (group != null) {
				wmessage.groupId = group.groupId;
				Log.d("aaa", "MucListener groupd id " + wmessage.groupId);
			} else {
				wmessage.groupId = wmessage.groupId.toLowerCase();
			}
			String xmlns = wmessage.xmlns;

			String local = XMPPAdapter.getInstance().getLocalJid();
			String sender = XMPPAdapter.getInstance().getJidFromResource(wmessage.getFrom());
			// The sender is normalized with getFixedJid, so rosters and table rows get the same
			// form that the contact loops below also apply.
			sender = BaseSyncContacts.getFixedJid(sender);
			// When the local user is among the new contacts, the room is registered before the
			// getMVMucRoom lookup below, so an invite to a room not yet known still finds a room.
			if (wmessage.newContacts.contains(local)) {
				XMPPAdapter.getInstance().putRoom(wmessage.groupId, wmessage.subject);
			}
			MVMucRoom mucRoom = XMPPAdapter.getInstance().getMVMucRoom(wmessage.groupId);
			// Namespace dispatch; xmlns must be non-null, and each branch except the plain-message
			// one first checks that the room is known.
			if (xmlns.equals("urn:ixlator:xmpp:mcast:invite")) {
				if (!myMuc && mucRoom != null) {
					// An empty room roster is seeded from the message's full roster plus the
					// sender, both in memory and through addMucContact. The new contacts are then
					// added, skipping the local user.
					if (mucRoom.roster.isEmpty()) {
						for (String contactMuc : wmessage.roster) {
							contactMuc = BaseSyncContacts.getFixedJid(contactMuc);
							mucRoom.addContactToRoster(contactMuc);
							XMPPAdapter.getInstance().addMucContact(wmessage.groupId, contactMuc);
						}
						mucRoom.addContactToRoster(sender);
						XMPPAdapter.getInstance().addMucContact(wmessage.groupId, sender);
					}
					for (String contactMuc : wmessage.newContacts) {
						contactMuc = BaseSyncContacts.getFixedJid(contactMuc);
						if (local.equals(contactMuc)) {
							continue;
						}
						mucRoom.addContactToRoster(contactMuc);
						XMPPAdapter.getInstance().addMucContact(wmessage.groupId, contactMuc);
					}
					XMPPAdapter.getInstance().getMessageList().messageListChanged(wmessage.groupId);
					xmppAdapter.xmppCallbacks.incomingMessage(wmessage.groupId, xmppAdapter.newRoomMsg);
				}
			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:leaving")) {
				// A leaving sender is removed from the in-memory roster and the rooms table, and a
				// leave notice is stored under the sender's MUC display name.
				if (!myMuc && mucRoom != null) {
					mucRoom.removeContactToRoster(sender);
					String from = XMPPAdapter.getInstance().getNameFromJid(sender);
					XMPPAdapter.getInstance().addLeavigRoomMessage(mucRoom.groupId, mucRoom.subject,
							XMPPAdapter.getInstance().getMucName(from));
					XMPPMucsTable.getInstance().removContactFromMuc(wmessage.groupId, sender);
					XMPPAdapter.getInstance().getMessageList().messageListChanged(wmessage.groupId);
				}
			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:message")) {
				// Plain messages are stored only for a known room, and wmessage.body must be
				// non-null. A body that starts with the vCard header and parses as valid is stored
				// with content-sharing details. In that case the notification text is the card's
				// description rather than the raw vCard text.
				if (XMPPAdapter.getInstance().getMVMucRoom(wmessage.groupId) != null) {
					ContentSharingMessage.ContentSharingMessageDetails details = null;
					String description = wmessage.body;
					if (wmessage.body.startsWith("BEGIN:VCARD")) {
						VCard vCard = new VCard(wmessage.body);
						if (vCard.isValid()) {
							details = new ContentSharingMessage.ContentSharingMessageDetails("", "", wmessage.body);
							description = details.getDescription().getBodyStr();
						}
					}

					// time stays 0 when the timestamp is absent or fails to parse, and is passed
					// to addMessage unchanged.
					long time = 0;
					if (wmessage.timeStamp != null) {
						Date date = XmppTimeStampExtension.parse(wmessage.timeStamp);

						if (date != null) {
							time = date.getTime();
						}
					}
					XMPPAdapter.getInstance().getMessageList().addMessage(wmessage.groupId, sender, wmessage.body, false, false, sender, wmessage.getPacketID(), true, false, details, time);
					xmppAdapter.xmppCallbacks.incomingMessage(wmessage.groupId, description);
				}
			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:subject")) {
				// Subject changes are ignored in phone-style mode. Otherwise the room is renamed
				// in memory and in the contacts table, and the callback text is the string
				// returned by addRoomNameChangedMessage.
				if (!myMuc) {
					if (XMPPAdapter.getInstance().getMVMucRoom(wmessage.groupId) != null) {
						mucRoom.subject = wmessage.subject;
						XMPPContactsTable.getInstance().setName(wmessage.groupId, wmessage.subject);
						String from = XMPPAdapter.getInstance().getNameFromJid(sender);
						String date = XMPPAdapter.getInstance().addRoomNameChangedMessage(mucRoom.groupId, mucRoom.subject, XMPPAdapter.getInstance().getMucName(from));
						XMPPAdapter.getInstance().getContactRoster().contactsChanged(wmessage.groupId);
						xmppAdapter.xmppCallbacks.incomingMessage(wmessage.groupId, date);
					}
				}
			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:oob")) {
				if (XMPPAdapter.getInstance().getMVMucRoom(wmessage.groupId) != null) {
					Log.d("aaa", wmessage.contentId);
					Log.d("aaa", wmessage.desc);
					// Content details come from the message's content ID, access token and
					// description; when the body is null or empty, the notification falls back to
					// the description text.
					ContentSharingMessage.ContentSharingMessageDetails details = new ContentSharingMessage.ContentSharingMessageDetails(wmessage.contentId, wmessage.accessToken, wmessage.desc);

					long time = 0;
					if (wmessage.timeStamp != null) {
						Date date = XmppTimeStampExtension.parse(wmessage.timeStamp);

						if (date != null) {
							time = date.getTime();
						}
					}
					XMPPAdapter.getInstance().getMessageList().addMessage(wmessage.groupId, sender, wmessage.body, false, false, sender, wmessage.getPacketID(), true, false, details, time);
					String text = wmessage.body;
					if ((text == null || text.equals("")) && details != null && details.getDescription() != null) {
						text = details.getDescription().getBodyStr();
					}
					xmppAdapter.xmppCallbacks.incomingMessage(wmessage.groupId, text);
				}

			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:icon")) {
				XMPPAdapter.getInstance().getMVMucRoom(wmessage.groupId);
			}
			// Every message that is not a repeat delivery is acknowledged here when receipts are
			// requested, whatever its namespace, and the send result is not checked.
			if (wmessage.receipts) {
				XMPPAdapter.getInstance().sendReceiptMessage(wmessage);
			}
		} else if (stanza instanceof MVMucIQHolder) {
			MVMucIQHolder wmucs = (MVMucIQHolder) stanza;

			for (MVMucIQ wmucRoom : wmucs.mucs) {
				// The local JID is removed before building the group, so the group comes from the
				// other participants, as on the message path.
				wmucRoom.contacts.remove(xmppAdapter.getLocalJid());

				XMPPMucGroup group = null;
				if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
					group = XMPPPhoneUtils.makeGroup(wmucRoom.contacts);
				}
				if (group != null) {
					wmucRoom.groupId = group.groupId;
				} else {
					wmucRoom.groupId = wmucRoom.groupId.toLowerCase();
				}
				xmppAdapter.putRoom(wmucRoom.groupId, wmucRoom.subject, wmucRoom.contacts);
			}
			// Called once, after every room in the list has been registered.
			XMPPAdapter.getInstance().roomsQueryingChecked();
		}
	}

}
