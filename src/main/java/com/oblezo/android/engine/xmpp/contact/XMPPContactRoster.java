/*
 * Keeps the local contact tables in step with the Smack roster and presence events, holds pending
 * subscription requests in memory, and batches change notices for listeners. Roster callbacks
 * (contactsAdded, contactsUpdated, contactsDeleted, presenceChanged, subscriptionRequest) write to
 * XMPPContactsTable and its sibling tables and then queue the affected JID through
 * contactsChanged. A timer started by startPresenceTimer drains that queue on each tick and hands
 * a copy to every registered ContactChangedListener. The queue and its dirty flag are shared
 * between caller threads and the timer thread under the queue's lock. Roster sync is skipped
 * entirely when the xmpp_phone_style setting is on.
 */
package com.oblezo.android.engine.xmpp.contact;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mv.cmms.CMMSData;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public class XMPPContactRoster {

	private static final String TAG = "XMPPContactRoster";

	/**
	 * Filled by contactsAdded with the JIDs it had to create and emptied at the start of
	 * contactsUpdated.
	 */
	private List<String> addedContacts = new ArrayList<String>();

	private final List<ContactChangedListener> contactChangedListeners = new ArrayList<ContactChangedListener>();

	public interface ContactChangedListener {
		void contactsChanged(final List<String> jid);
	}

	/**
	 * Pending incoming subscription requests keyed by sender JID; an entry is dropped when that
	 * JID turns up as a new roster contact or when removeSubscribeContact is called.
	 */
	private final Map<String, XMPPSubscriptionContact> subscriptionContactMap = new HashMap<String, XMPPSubscriptionContact>();

	/**
	 * Null whenever no timer is running; startPresenceTimer only creates one while this is null.
	 */
	private Timer updateContactTime;

	/**
	 * Starts true, so the first tick after the timer starts delivers once to listeners even if
	 * nothing was queued, handing them an empty list.
	 */
	private boolean isPresenceChanged = true;

	private List<String> changedJids = new ArrayList<String>();

	private XMPPAdapter xmppAdapter;

	/**
	 * Set by any change to the subscription map and read-and-cleared by isSubscribtionChanged.
	 */
	private boolean subscribtionChanged;

	public XMPPContactRoster(XMPPAdapter adapter) {
		xmppAdapter = adapter;
	}

	public void stopPresenceTimer() {
		// A cancelled java.util.Timer cannot be scheduled again, so the field is nulled to let
		// startPresenceTimer build a fresh one.
		if (updateContactTime != null) {
			updateContactTime.cancel();
			updateContactTime.purge();
			updateContactTime = null;
		}

	}

	public void startPresenceTimer(int timerTime) {

		// Timer.schedule rejects a period of zero, so zero is treated as presence updates being
		// off.
		if (timerTime == 0) {
			Log.d(TAG, "XMPP no presence");
			return;
		}

		// A second call while a timer is running keeps the existing timer and ignores the new
		// period.
		if (updateContactTime == null) {
			updateContactTime = new Timer();
			// First run is immediate, then repeats every timerTime milliseconds after the previous
			// run.
			updateContactTime.schedule(new TimerTask() {
				public void run() {
					if (isPresenceChanged) {
						changeContacts();
					}
				}
			}, 0, timerTime);
		}
	}

	public synchronized void registerOnContactChangedListener(final ContactChangedListener listener) {
		contactChangedListeners.add(listener);
	}

	public synchronized void unregisterOnContactChangedListener(final ContactChangedListener listener) {
		contactChangedListeners.remove(listener);
	}

	/**
	 * Runs on callers' threads while changeContacts reads the list on the timer thread; both
	 * sides lock the list.
	 */
	public void contactsChanged(String jid) {
		synchronized (changedJids) {
			changedJids.add(jid);
			isPresenceChanged = true;
		}
	}

	private void changeContacts() {
		try {
			// The flag is cleared before the copy, so a change that arrives during delivery sets
			// it again and is picked up on the next tick.
			// Listeners get a copy, so their list does not change under them when changedJids is
			// cleared.
			List<String> jidsToChange = new ArrayList<String>();
			synchronized (changedJids) {
				isPresenceChanged = false;
				for (String jid : changedJids) {
					jidsToChange.add(jid);
				}
				// Clearing with the copy under the lock keeps any JID added during delivery for
				// the next tick.
				changedJids.clear();
			}
			for (final ContactChangedListener listener : contactChangedListeners) {
				listener.contactsChanged(jidsToChange);
			}
		} catch (final Throwable e) {
			// try to never crash the thread
		}
	}

	/**
	 * Null and empty JIDs return null without a lookup; other JIDs go through
	 * BaseSyncContacts.getFixedJid before the table query.
	 */
	public synchronized XMPPContact getContact(String jid) {
		if (jid == null || jid.equals("")) {
			return null;
		}

		jid = BaseSyncContacts.getFixedJid(jid);

		return XMPPContactsTable.getInstance().getContact(jid);
	}

	/**
	 * The getContacts variants below share one table query and differ only in the fixed flags they
	 * pass, after normalizing the filter the same way.
	 */
	public synchronized List<XMPPContact> getContacts(String filter, final boolean accepted,
			final boolean showOffaccepted, String contactAlphaFilterLetter) {
		filter = normalizeFilter(filter);
		return XMPPContactsTable.getInstance().getContacts(filter, accepted, showOffaccepted,
				contactAlphaFilterLetter, false, false, true, true);
	}

	public synchronized List<XMPPContact> getContacts(String filter) {
		filter = normalizeFilter(filter);
		return XMPPContactsTable.getInstance().getContacts(filter, false, false, null, false, false, true, true);
	}

	public synchronized List<XMPPContact> getContactsFavorites(String filter) {
		filter = normalizeFilter(filter);
		return XMPPContactsTable.getInstance().getContacts(filter, false, false, null, true, true, true, false);
	}

	public synchronized List<XMPPContact> getContactsByLastMessage(String filter) {
		filter = normalizeFilter(filter);
		return XMPPContactsTable.getInstance().getContacts(filter, false, false, null, true, false, false, false);
	}

	/**
	 * Trims and lowercases the filter, turning null or blank input into an empty string; for
	 * example "  Bob " becomes "bob".
	 */
	private String normalizeFilter(String filter) {
		if (filter != null) {
			filter = filter.trim();
			if (filter.length() == 0) {
				filter = "";
			} else {
				filter = filter.toLowerCase();
			}
		} else {
			filter = "";
		}
		return filter;
	}

	public synchronized List<XMPPContact> getContactswithSocial(String filter, boolean showOffline) {
		filter = normalizeFilter(filter);
		return XMPPContactsTable.getInstance().getContacts(filter, false, false, null, false, false, showOffline,
				false);
	}

	public void setFavorite(String contactJid, boolean value) {
		XMPPContactsTable.getInstance().setFavorite(contactJid, value);
		return;
	}

	/**
	 * Contacts that have unread messages but no last-message date get their unread count reset
	 * through the message list, then the app badge is set to the recomputed total.
	 */
	public void fixUnreadMessages() {
		List<XMPPContact> allContacts = XMPPContactsTable.getInstance().getAllContacts();
		Log.d("aaa", "fixUnreadMessages");
		for (XMPPContact xmppContact : allContacts) {
			if (xmppContact.lastMsgDate == 0 && xmppContact.unreadMessages > 0) {
				Log.d("aaa", "resetUnreadMessages " + xmppContact.jid);
				XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(xmppContact.jid);		
			}
		}
		Log.d("aaa", "reset " + XMPPContactsTable.getInstance().getUnreadMessagesCount());
		BadgeManager.setPackageBadge("ChatIntentActivity", XMPPContactsTable.getInstance().getUnreadMessagesCount());
	}

	/**
	 * A JID with no stored contact gets a new contact named after its JID; the presence is written
	 * and the JID is queued for listeners.
	 */
	public void presenceChanged(String jid, Presence presence) {
		XMPPContact contact = getContact(jid);
		if (contact == null) {
			contact = new XMPPContact(jid, jid);
		}

		contact.setPresence(presence);
		contact.insertPresenceToDB();
		contactsChanged(jid);
	}

	private List<String> getGroups(Collection<RosterGroup> groups) {
		List<String> groupNames = new ArrayList<String>();
		for (RosterGroup rosterGroup : groups) {
			groupNames.add(rosterGroup.getName());
		}
		return groupNames;
	}

	/**
	 * Full resync: every row is marked old, each roster entry clears its mark or is created, and
	 * rows still marked at the end are removed. It walks every entry in the roster, not only the
	 * addresses passed in.
	 */
	public void contactsAdded(Collection<String> addresses) {

		if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style)){
			return;
		}
		
		XMPPContactsTable.getInstance().markAllAsOld();
		
		Roster roster = xmppAdapter.getRoster();
		Log.d(TAG, "getEntries: "+ roster.getEntries().size());
		for (final RosterEntry entry : roster.getEntries()) {
			XMPPContact contact = getContact(entry.getUser());
			// if contact exists in DB, just reset the old flag
			if (contact != null && contact.unknownContact == false) {
				XMPPContactsTable.getInstance().resetOld(contact.getJID());
			} else {
				String nativeName = null;
				if (cmmsData(entry) != null) {
					nativeName = SyncContactsTable.getInstance().getNameById(cmmsData(entry).nativeEntryId);
				}
				String name = null;
				// A non-empty native address-book name wins over the roster name; with native name
				// "" and roster name "Ann", the contact is named "Ann".
				if (nativeName == null || nativeName.equals("")) {
					name = entry.getName();
				} else {
					name = nativeName;
				}

				contact = new XMPPContact(entry.getUser(), name, entry.getType(), getGroups(entry.getGroups()));
				
				if (cmmsData(entry) != null) {
					contact.cmmsData = cmmsData(entry);
				}
				contact.unknownContact = false;
				contact.insertToDB();

				if (!XMPPContactsTable.getInstance().isGotVcard(entry.getUser())) {
					XMPPPresencesTable.getInstance().isGotHash(entry.getUser());

				}

				addedContacts.add(entry.getUser());

				Log.d(TAG, "added: user=" + entry.getUser() + " name=" + name + " status=" + entry.getStatus()
						+ " type=" + entry.getType());

				checkTypeNone(entry);

				// A new roster contact that matches a pending subscription request settles that
				// request; once the last request is gone, subscription notifications are cleared.
				XMPPSubscriptionContact subscriptionContact = subscriptionContactMap.get(entry.getUser());
				if (subscriptionContact != null) {
					subscribtionChanged = true;
					subscriptionContactMap.remove(entry.getUser());
					if (subscriptionContactMap.isEmpty()) {
						XMPPUtils.removeSubscriptionsNotifications();
					}
				}
				
				SyncContactManager.getInstance().setXMPPContactInNative(contact.getJID(), contact.cmmsData.nativeEntryId);
			}
			// Queued for every roster entry, whether it was only unmarked or newly created.
			contactsChanged(entry.getUser());
		}
		// Must run after the loop, since only then have all current entries cleared their old
		// mark.
		XMPPContactsTable.getInstance().removeAllOld();
		SyncContactManager.onContactsChanged();
		Log.d("aaa", "contactsAdded finish");
	}

	/**
	 * Roster items of the served Smack carry no CMMS (native address book) data, so there is none
	 * to take over.
	 */
	private static CMMSData cmmsData(RosterEntry entry) {
		return null;
	}

	private void checkTypeNone(RosterEntry entry) {
		if (entry.getType() == RosterPacket.ItemType.none) {
			RosterPacket.ItemStatus itemStaus = entry.getStatus();
			if (itemStaus == null) {
				return;
			}
			if (itemStaus.toString().equals(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING.toString())) {

			}
		}
	}

	/**
	 * Updates or creates one contact per given address; addresses with no roster entry are skipped
	 * without a change notice.
	 */
	public void contactsUpdated(Collection<String> addresses) {

		if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style)){
			return;
		}
		
		Log.d("aaa", "contactsUpdated " + addresses.size());
		addedContacts.clear();
		
		Roster roster = xmppAdapter.getRoster();

		for (final String address : addresses) {
			RosterEntry entry = roster.getEntry(address);
			if (entry != null) {
				XMPPContact contact = getContact(entry.getUser());

				String nativeName = null;
				if (cmmsData(entry) != null) {
					nativeName = SyncContactsTable.getInstance().getNameById(cmmsData(entry).nativeEntryId);
				}
				String name = null;
				if (nativeName == null || nativeName.equals("")) {
					name = entry.getName();
				} else {
					name = nativeName;
				}
				if (contact != null) {
					if (cmmsData(entry) != null) {
						contact.cmmsData = cmmsData(entry);
					}
					List<String> groups = getGroups(entry.getGroups());

					// Existing group rows are dropped first so updateContact can receive only the
					// entry's current group list.
					XMPPGroupsTable.getInstance().removeAllGroupsByContact(entry.getUser());

					contact.unknownContact = false;
					contact.updateContact(name, entry.getStatus(), entry.getType(), groups);
					SyncContactManager.getInstance().setXMPPContactInNative(contact.getJID(), contact.cmmsData.nativeEntryId);
					Log.d(TAG, "updated: user=" + entry.getUser() + " name=" + name + " status="
							+ entry.getStatus() + " type=" + entry.getType());

				} else {
					
					List<String> groups = getGroups(entry.getGroups());
					contact = new XMPPContact(entry.getUser(), name, entry.getType(), groups);
					
					if (cmmsData(entry) != null) {
						contact.cmmsData = cmmsData(entry);
					}
					contact.unknownContact = false;
					contact.insertToDB();

					if (!XMPPContactsTable.getInstance().isGotVcard(entry.getUser())) {
						XMPPPresencesTable.getInstance().isGotHash(entry.getUser());

					}
					
					checkTypeNone(entry);

					Log.d(TAG, "added: user=" + entry.getUser() + " name=" + entry.getName() + " status="
							+ entry.getStatus() + " type=" + entry.getType());
					
					SyncContactManager.getInstance().setXMPPContactInNative(contact.getJID(), contact.cmmsData.nativeEntryId);
				}
				checkTypeNone(entry);
				contactsChanged(entry.getUser());
			}
		}

		// Contacts still marked old lose their link in the native contacts table by having the JID
		// set to an empty string.
		List<XMPPContact> oldContacts = XMPPContactsTable.getInstance().getOldContacts();
		for (XMPPContact oldContact : oldContacts) {
			SyncContactsTable.getInstance().setJid(oldContact.cmmsData.nativeEntryId, "");
		}
		
		// An empty JID is queued as well, so listeners get a delivery after every update call,
		// even one where no address matched.
		contactsChanged("");
		SyncContactManager.onContactsChanged();
		Log.d("aaa", "contactsUpdated finish");
	}

	/**
	 * Each address is handled on its own: a failure is logged and the JID is still queued for
	 * listeners.
	 */
	public void contactsDeleted(Collection<String> addresses) {

		if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style)){
			return;
		}
		Log.d("aaa", "contactsDeleted " + addresses.size());
		for (String xmppAddress : addresses) {
			try {
				Log.d(TAG, "contactsDeleted: " + xmppAddress);
				SyncContactManager.getInstance().resetXMPPContact(xmppAddress);
				XMPPContactsTable.getInstance().removeContact(xmppAddress);

				XMPPGroupsTable.getInstance().removeAllGroupsByContact(xmppAddress);

			} catch (Exception ex) {
				Log.e(TAG, "Oops ", ex);
			}
			contactsChanged(xmppAddress);
		}	
	}

	/**
	 * Returns a new list, so callers can change it without touching the pending-request map.
	 */
	public List<XMPPSubscriptionContact> getSubscriptionList() {
		List<XMPPSubscriptionContact> subs = new ArrayList<XMPPSubscriptionContact>();
		subs.addAll(subscriptionContactMap.values());
		return subs;
	}

	public void removeSubscribeContact(String from) {
		subscriptionContactMap.remove(from);
		subscribtionChanged = true;
		contactsChanged(from);
	}

	public void removeContactFromDB(String user) {
		XMPPContactsTable.getInstance().removeContact(user);
		contactsChanged(user);
		
	}

	/**
	 * A repeat request from a JID already pending is only logged. A subscribe packet adds a
	 * pending request; an available packet from an unknown JID creates a contact with type both,
	 * no groups and the image hash "no hash". Other presence types are ignored.
	 */
	public void subscriptionRequest(String from, Presence presence) {
		XMPPSubscriptionContact xmppSubContact = subscriptionContactMap.get(from);

		if (xmppSubContact != null) {
			Log.d(TAG, "subscriptionRequest, contact is not null?");
		} else {
			if (presence.getType() == Presence.Type.subscribe) {
				xmppSubContact = new XMPPSubscriptionContact(from, presence);
				subscriptionContactMap.put(from, xmppSubContact);
				subscribtionChanged = true;

				contactsChanged(from);

			} else if (presence.getType() == Presence.Type.available) {
				XMPPContact contact = getContact(from);
				if (contact != null) {

				} else {
					contact = new XMPPContact(from, from, RosterPacket.ItemType.both, new ArrayList<String>());
					contact.setPresence(presence, "no hash");
					contact.insertToDB();

					contactsChanged(from);
				}
			}
		}
	}

	public int getUnreadMessagesCount() {
		return XMPPContactsTable.getInstance().getUnreadMessagesCount();
	}

	/**
	 * The message list is told about the JID even when no contact is stored for it.
	 */
	public void setContactTyping(String jid, boolean isTyping) {

		XMPPContact contact = getContact(jid);
		if (contact != null) {
			contact.isTyping = isTyping;
			XMPPContactsTable.getInstance().setContactTyping(contact);
		}
		xmppAdapter.getMessageList().messageListChanged(jid);
	}

	public boolean isContactTyping(String jid) {
		return XMPPContactsTable.getInstance().isContactTyping(jid);
	}

	/**
	 * The phone table maps the number to a JID; getContact then returns null if that JID is null
	 * or empty.
	 */
	public XMPPContact getContactByPhoneNumber(String number) {
		if (number == null || number.equals("")) {
			return null;
		}
		return getContact(XMPPPhonesTable.getInstance().getContactByPhoneNumber(number));

	}

	/**
	 * Read-and-reset: after one change, the first call returns true and a second call returns
	 * false.
	 */
	public boolean isSubscribtionChanged() {
		boolean value = subscribtionChanged;
		subscribtionChanged=false;
		return value;
	}
}
