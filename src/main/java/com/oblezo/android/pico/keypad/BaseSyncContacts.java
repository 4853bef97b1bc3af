/*
 * Keeps local contact tables (contacts, phones, emails, addresses) in step with the device address
 * book and, when the phone-style resource flag is on, mirrors each phone number as an XMPP jid row
 * and contact. syncContacts picks one of two paths: a first sync that wipes the tables and
 * bulk-inserts everything, or an incremental sync that compares a per-contact hash from makeHash
 * against stored hashes and treats ids left unmatched as deleted. Runs are coordinated by the
 * persisted SYNC_FLAG and FIRST_SYNC_FLAG preferences, the static inFirstSync flag and the
 * syncAgain rerun flag. Listeners registered in the shared static list are told of changes through
 * onContactsChanged, either directly or from a one-shot Timer.
 */
package com.oblezo.android.pico.keypad;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.xmpp.XMPPPhoneUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BaseSyncContacts {
    private static final String TAG = "BaseSyncContacts";
    public static boolean inFirstSync = false;
	/**
	 * Time in ms of the last vocaCallBack notification; with vocaUpdateInterval (5 * 60 * 1000 =
	 * 300000 ms) it allows at most one onChange per five minutes.
	 */
	private long vocaLastTime;
	private long vocaUpdateInterval = 5 * 60 * 1000;
	public static VocaCallBack vocaCallBack;
	/**
	 * Set on an added contact, a changed display name or any deletion, and cleared only when the
	 * callback actually fires, so changes accumulate across syncs until the interval has passed.
	 */
	private boolean vocaChange;
	/**
	 * Set when syncContacts is called while SYNC_FLAG is already set; the running sync then calls
	 * itself once more at its end instead of the second caller syncing in parallel.
	 */
	private boolean syncAgain = false;
	/**
	 * Shared by all instances; every access is synchronized on the list itself.
	 */
	private static ArrayList<SyncContactsChangedListener> contactsChangedListeners = new ArrayList<BaseSyncContacts.SyncContactsChangedListener>();
	/**
	 * During the first pass of a first sync, listeners are notified after every 20 simple entries.
	 */
	private static final int FIRST_SYNC_AMOUNT_REFRESH = 20;
	private static final int SYNC_TIME_REFRESH = 30000;; // 30 seconds
	private Timer updateContactTime;
	/**
	 * True while a refresh timer is pending; it is cleared inside the timer task after the
	 * notification.
	 */
	private boolean isUpdate;
	/**
	 * Read from a resource at the start of each syncContacts call; every XMPP jid helper below
	 * does nothing when it is false.
	 */
	private boolean phoneDesign;

	public static void setVocaCallBack(VocaCallBack vocaCallBack) {
		BaseSyncContacts.vocaCallBack = vocaCallBack;
	}

	private void vocaChange() {
		vocaChange = true;
	}

	/**
	 * Cancels any pending delayed refresh; the incremental sync calls it after its loop because it
	 * sends its own onContactsChanged at the end.
	 */
	private void stopSyncTimer() {
		if (updateContactTime != null) {
			updateContactTime.cancel();
			updateContactTime.purge();
			updateContactTime = null;
		}
	}

	/**
	 * Schedules a single onContactsChanged after time ms on a Timer thread; calls while one is
	 * pending are ignored, so 50 changed contacts in one loop produce one notification 30 seconds
	 * after the first change.
	 */
	private void startSyncTimer(final int time) {
		if (!isUpdate) {
			isUpdate = true;
			updateContactTime = new Timer();
			updateContactTime.schedule(new TimerTask() {
				@Override
				public void run() {
					onContactsChanged();
					isUpdate = false;
				}
			}, time);
		}
	}

	public static interface VocaCallBack {
		void onChange();
	}

	public static enum SyncStatus {
		added, modified, deleted, none
	};

	/**
	 * Receives per-contact results; every method that takes one accepts null and then skips the
	 * callbacks.
	 */
	public interface SyncCallBack {
		void onFirstAdded(SyncContact sync);

		void onAdded(SyncContact sync);

		void onModified(SyncContact sync);

		void onFirstModified(SyncContact sync);

		void onDeleted(SyncContact sync);

		void onFirstDeleted(SyncContact sync);

		void onSyncStart();

		void onSyncDone();
	}

	/**
	 * Runs a sync with no callback, so results reach only the tables and the registered listeners.
	 */
	public void syncContacts() {
		syncContacts(null);
	}

	/**
	 * firstSync the contact list
	 */
	private void firstSync(List<NativeContactObject> list, SyncCallBack back) {
		// Static guard against re-entry; a second caller returns at once and, unlike the
		// incremental path, does not request a rerun.
		if (inFirstSync) {
			return;
		}
		inFirstSync = true;
		BadgeManager.resetAllBadges();
		long startTime = System.currentTimeMillis();
		// SYNC_FLAG stays set for the whole first sync and is cleared together with
		// FIRST_SYNC_FLAG at the end.
		Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, true);
		Log.d(TAG, "firstSync");
		Log.d(TAG, "local jid: " + XMPPAdapter.getInstance().getLocalJid());
		//clearall the relevant DBs before sync
		SyncContactsTable.getInstance().clearAll(); //contacts db
		SyncPhonesTable.getInstance().clearAll();   //phones db
		SyncEmailsTable.getInstance().clearAll();   //emails db
		SyncAddressesTable.getInstance().clearAll();  //address db
		XMPPContactsTable.getInstance().clearAllInit(); 
		XMPPNativeJidsTable.getInstance().clearAll();
		int count = 0;
		// First pass stores only a simple entry per contact so names can be listed early; with 45
		// contacts listeners are notified after 20 and 40, then once more after the loop.
		for (NativeContactObject nco : list) {
			SyncContactsTable.getInstance().setSimpleEntry(nco);
			//set the display name first for all the contacts, in case we decide to show them only by display name
			//and not with all the rest of the details.
			if (++count == FIRST_SYNC_AMOUNT_REFRESH) {
				//refresh all the contacts and show the user that we are doing the 
				//entire sync process and then there going to be changes in the display name between
				//the standard (long way) and simple first sync we do
				onContactsChanged();
				count = 0;
			}
		}
		onContactsChanged();
		Log.d(TAG, "firstSync finish simple");

		List<SyncContact> c = new ArrayList<SyncContact>();
		List<SyncPhonesTable.SyncPhone> phones = new ArrayList<SyncPhonesTable.SyncPhone>();
		List<SyncEmailsTable.SyncEmail> emails = new ArrayList<SyncEmailsTable.SyncEmail>();
		List<SyncAddressesTable.SyncAddress> addresses = new ArrayList<SyncAddressesTable.SyncAddress>();
		ArrayList<XMPPNativeJidEntry> cps = new ArrayList<XMPPNativeJidEntry>();
		ArrayList<XMPPContact> xmppContacts = new ArrayList<XMPPContact>();
		ArrayList<String> e164List = new ArrayList<String>();
		// Second pass collects every row in memory and writes each table in one bulk call after
		// the loop instead of per contact.
		for (NativeContactObject nco : list) {
			SyncContact sc = SyncContactsTable.getInstance().getSyncByNative(nco);
			c.add(sc);
			for (SyncPhonesTable.SyncPhone sp : sc.getPhones()) {
				phones.add(sp);
			}
			for (SyncEmailsTable.SyncEmail se : sc.getEmails()) {
				emails.add(se);
			}
			for (SyncAddressesTable.SyncAddress sa : sc.getAddresses()) {
				addresses.add(sa);
			}
			// The stored hash is what the next incremental sync compares against to detect
			// changes.
			sc.hash = makeHash(nco);
			sc.setSyncStatus(SyncStatus.added);
			if (back != null) {
				back.onAdded(sc);
			}
			// Jid rows for this contact are gathered here; e164List is shared across all contacts
			// so a number is mirrored only once.
			addContactXmppPhoneFirstSync(e164List, cps, xmppContacts, nco);
		}
		Log.d(TAG, "first sync insert DB");
		SyncContactsTable.getInstance().setContacts(c);
		// Runs after setContacts, replacing the placeholder rows written by the first pass.
		SyncContactsTable.getInstance().removeSimpleEntries();
		Log.d(TAG, "first sync insert DB setContacts");
		SyncPhonesTable.getInstance().setPhones(phones);
		Log.d(TAG, "first sync insert DB setPhones");
		SyncEmailsTable.getInstance().setEmails(emails);
		Log.d(TAG, "first sync insert DB setEmails");
		SyncAddressesTable.getInstance().setAddresses(addresses);
		Log.d(TAG, "first sync insert DB setAddresses");
		XMPPContactsTable.getInstance().setContacts(xmppContacts);
		Log.d(TAG, "first sync insert DB setXMPPContacts");
		XMPPNativeJidsTable.getInstance().setJids(cps);
		Log.d(TAG, "first sync insert DB setJids");
		// Runs only after the native jid rows are stored, so the social module sees the new
		// numbers.
		SocialManager.getInstance().fixNumbersE164();
		SocialManager.getInstance().refreshNativeContacts();
		Log.d(TAG, "first sync refresh social contacts");
		onContactsChanged();
		if (back != null) {
			back.onSyncDone();
		}
		long elapsedTimeMillis = System.currentTimeMillis() - startTime;
		Log.d(TAG, "on first sync done: " + (elapsedTimeMillis / 1000)
				+ " seconds");
		String domainId = getDomainId();
		Log.d(TAG, "Saving domainId: " + domainId);
		Prefs2.setString(Prefs2.PF.LAST_DOMAIN_ID, domainId);
		// Clearing FIRST_SYNC_FLAG sends every later call down the incremental path.
		Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, false);
		Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, false);
		inFirstSync = false;
		// XMPP is started only after the first sync has filled the jid tables.
		XMPPAdapter.startXMPP();
		
	}

	/**
	 * sync contact list (the thing that happens the first time coming into the phone book)
	 */
	public void syncContacts(SyncCallBack back) {
		Log.d(TAG, "syncContacts");
		// getContactList receives the inverse of the phone-style flag.
		phoneDesign = PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
		if (Prefs2.getBoolean(Prefs2.PF.FIRST_SYNC_FLAG)) {
			// do first sync
			List<NativeContactObject> contactList = NativeContactUtils.getContactList(!phoneDesign);
			firstSync(contactList, back);
		} else {
			// SYNC_FLAG is a persisted preference; if another run holds it, that run is asked to
			// repeat and this call returns without syncing.
			if (Prefs2.getBoolean(Prefs2.PF.SYNC_FLAG)) {
				Log.d(TAG, "already in sync");
				syncAgain = true;
				return;
			}

			Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, true);
		
			Log.d(TAG, "start sync!!");
			List<NativeContactObject> contactList = NativeContactUtils.getContactList(!phoneDesign);
			//table with a list of hashes
			HashMap<Long, Long> contactsMapFromDB = SyncContactsTable
					.getInstance().getHashList();
			long startTime = System.currentTimeMillis();
			Log.d(TAG, "number of contacts: " + contactList.size());
			int changedContactsCount = 0;
			ArrayList<String> jids = new ArrayList<String>();
			for (NativeContactObject nco : contactList) {
				if (syncContact(nco, back, contactsMapFromDB, jids)) {
					changedContactsCount++;
				}
			}
			stopSyncTimer();
			// Every remaining key is a deletion, so it counts toward the changed total logged
			// below.
			changedContactsCount += contactsMapFromDB.keySet().size();
			checkForDeletedEntires(contactsMapFromDB, back, jids);
			Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, false);
			long elapsedTimeMillis = System.currentTimeMillis() - startTime;
			Log.d(TAG, "on sync done: " + (elapsedTimeMillis / 1000)
					+ " seconds");
			Log.d(TAG, "end sync contacts. number of changed contact: "
					+ changedContactsCount);
			onContactsChanged();
			if (back != null) {
				back.onSyncDone();
			}
			// The callback fires only when something relevant changed and more than five minutes
			// have passed since the previous call.
			if (vocaCallBack != null && vocaChange) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - vocaLastTime > vocaUpdateInterval) {
					vocaChange = false;
					vocaLastTime = currentTime;
					vocaCallBack.onChange();
				}
			}
			CallBackHandler.callLogChange();
			// SYNC_FLAG was cleared above, so the recursive call takes the normal path instead of
			// only setting syncAgain again.
			if (syncAgain) {
				Log.d(TAG, "contacts changed. sync again");
				syncAgain = false;
				syncContacts(back);
			}
		}

		// Runs after both paths, and also after each nested rerun returns.
		SyncPhonesTable.getInstance().sync();
		
		//reset the contact of the native app so we dont send it unnecessarily again and again
		//meaning the hash is not reset but the sync status is reset.
		if (phoneDesign) {
			resetContacts();
		}
		
	}

	/**sync single contact
	 */
	private boolean syncContact(NativeContactObject nco, SyncCallBack back,
			HashMap<Long, Long> contactsMapFromDB, List<String> jids) {
		
		// Besides classifying, this call already writes the new hash and status to the contacts
		// table.
		SyncStatus status = getContactChangeType(contactsMapFromDB, nco);
		//remove the item from the contacts list that came from the DB.
		//anything left in this DB after the sync is for deleted contacts.
		contactsMapFromDB.remove(nco.getContactId());
		// The XMPP jid updates sit inside this branch, so with a null callback no jid rows are
		// written for added or modified contacts.
		if (back != null) {
			switch (status) {
				case added:
					SyncContact added = SyncContactsTable.getInstance().getSyncByNative(nco);
					back.onAdded(added);
					addContactXmppPhone(nco, jids);
					break;
				case modified:
					SyncContact modified = SyncContactsTable.getInstance().getSyncByNative(nco);
					back.onModified(modified);
					modifyContactXmppPhone(nco);
					break;
				case deleted:
					// deleted contacts checked in SyncContacts and not here.
					break;
			}
		}

		// Any change schedules a delayed listener refresh; a pending one absorbs this request.
		if (status != SyncStatus.none) {
			startSyncTimer(SYNC_TIME_REFRESH);
		}

		return status != SyncStatus.none;
	}

	/**
	 * sync a single row
	 * @param contactsMapFromDB table containing a list of syncContacts from DB and their hashes
	 */
	private SyncStatus getContactChangeType(
			HashMap<Long, Long> contactsMapFromDB, NativeContactObject nco) {
		//check if contact exists when having a list of all the current contacts currently in the DB (from last sync)
		Long exsistingNativeId = contactsMapFromDB.get(nco.getContactId());

		// A stored value of -1 is treated the same as no stored row, so the contact is reported as
		// added.
		Long hash = makeHash(nco);
		//if contact's id is not defined in contactId (native) then it is a new contact  
		if (exsistingNativeId == null || exsistingNativeId == -1L) {
			//populate?? contact request since we had a change in the contact list in the native app contacts app.
			vocaChange();
			Log.d(TAG, "added " + nco.getContactId());
			SyncContactsTable.getInstance().setEntry(nco, hash, SyncStatus.added);
			return SyncStatus.added;
		} else if (!exsistingNativeId.equals(hash)) {
			//contact exists. we need to check whether it have been modified or not

			SyncContactsTable.getInstance().setEntry(nco, hash, SyncStatus.modified);
			String oldName = SyncContactsTable.getInstance().getName(nco.getContactId());
			if (!nco.getDisplayName().equals(oldName)) {
				vocaChange();
			}
			Log.d(TAG, "name " + nco.getDisplayName());
			Log.d(TAG, "modified " + nco.getContactId());
			Log.d(TAG, "new hash " + hash);
			Log.d(TAG, "old hash " + exsistingNativeId);
			return SyncStatus.modified;
		}
		return SyncStatus.none;
	}

	/**
	 * check for deleted contacts
	 */
	private void checkForDeletedEntires(HashMap<Long, Long> contactsMapFromDB, SyncCallBack back, List<String> jids) {
		// Keys left after the incremental loop are contact ids with no matching device contact.
		Set<Long> keySet = contactsMapFromDB.keySet();
		if (!keySet.isEmpty()) {
			vocaChange();
		}
		for (Long contactId : keySet) {
			NativeContactObject contactToDelete = getContactToDelete(contactId);
		
			if (back != null) {
				SyncContact sc = SyncContactsTable.getInstance().getSyncByNative(contactToDelete);
				back.onDeleted(sc);
			}
			// Jids are read before deleteContact removes the jid rows, because
			// deleteContactXmppPhone needs the pre-delete list.
			List<String> jidsBeforeDelete = XMPPNativeJidsTable
					.getInstance().getJidsBycontact(
							contactToDelete.getContactId());
			deleteContact(contactId);
			deleteContactXmppPhone(contactToDelete.getContactId(), jidsBeforeDelete, jids);
			Log.d(TAG, "deleted " + contactId);
		}
	}

	/**
	 * Builds an object carrying only the id and the phones from the local phone table; other
	 * fields are left at their defaults.
	 */
	public static NativeContactObject getContactToDelete(long contactId) {
		NativeContactObject contactToDelete = new NativeContactObject();
		contactToDelete.setContactId(contactId);
		List<NativePhoneNumber> contactToDeletePhones = SyncPhonesTable
				.getInstance().getPhonesList(contactId);
		contactToDelete.setPhones(contactToDeletePhones);
		return contactToDelete;
	}

	/**
	 * Removes one contact's rows from all four local tables.
	 */
	protected void removeEntry(long id) {
		SyncContactsTable.getInstance().remove(id);
		SyncPhonesTable.getInstance().remove(id);
		SyncEmailsTable.getInstance().remove(id);
		SyncAddressesTable.getInstance().remove(id);
	}

	/**
	 * Resets the sync status of one contact's rows in all four tables without touching hashes.
	 */
	protected void resetContacts(long id) {
		SyncContactsTable.getInstance().resetSyncStatus(id);
		SyncPhonesTable.getInstance().resetSyncStatus(id);
		SyncEmailsTable.getInstance().resetSyncStatus(id);
		SyncAddressesTable.getInstance().resetSyncStatus(id);
	}

	protected void resetContacts() {
		Log.d(TAG, "resetContacts ");
		SyncContactsTable.getInstance().resetSyncStatus();
		SyncPhonesTable.getInstance().resetSyncStatus();
		SyncEmailsTable.getInstance().resetSyncStatus();
		SyncAddressesTable.getInstance().resetSyncStatus();
	}

	/**
	 * create an ID from a nativeObject
	 */
	public static long makeHash(NativeContactObject nco) {
		long hash = 0;

		hash += getValue(nco.getDisplayName());
		hash += getValue(nco.getNameGiven());
		hash += getValue(nco.getNameMiddle());
		hash += getValue(nco.getNameFamily());

		for (NativePhoneNumber phone : nco.getPhones()) {
			hash += getValue(phone.getNumber());
			hash += getValue(phone.getPhoneTypeStr());
		}
		for (NativeEmail email : nco.getEmails()) {
			hash += getValue(email.getEmail());
			hash += getValue(email.getEmailTypeStr());
		}
		for (NativeAddress address : nco.getAddresses()) {
			hash += getValue(address.getFullAddress());
			hash += getValue(address.getAddressTypeStr());
		}
		hash += getValue(String.valueOf(nco.getFavorite()));
		hash += getValue(String.valueOf(nco.getPhotoId()));
		hash += getValue(String.valueOf(nco.getAccountName()));
		hash += getValue(String.valueOf(nco.getAccountType()));
		hash += getValue(String.valueOf(nco.getCompany()));
		hash += getValue(String.valueOf(nco.getCompanytitle()));
		hash += getValue(String.valueOf(nco.getWeb()));
		return hash;
	}

	/**
	 * calculate some sort of ID for a string
	 */
	public static long getValue(String value) {
		long l = 0;
		if (value != null) {
			for (int i = 0, limit = value.length(); i < limit; ++i)
				l += value.charAt(i) * (i + 1);
		}
		return l;
	}

	/**
	 * Runs on a new background thread, linking each roster contact returned for an empty filter to
	 * its native row, then notifies listeners once after the whole loop.
	 */
	public void syncXMPPContacts() {
		if (PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (XMPPContact xc : XMPPAdapter.getInstance()
							.getContactRoster().getContacts("")) {
						setXMPPContactInNativeByXMPP(xc);
					}
					BaseSyncContacts.onContactsChanged();
				}
			}).start();
		}
	}

	/**
	 * Stores the jid on the native contact row only when XMPP is enabled by resource.
	 */
	public void setXMPPContactInNative(String xmppJid, long contactId) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
			SyncContactsTable.getInstance().setJid(contactId, xmppJid);
		}
	}

	/**
	 * Finds the native row through the contact's nativeEntryId; a missing row is ignored by the
	 * helper below.
	 */
	public void setXMPPContactInNativeByXMPP(XMPPContact xc) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
			SyncContact sc = SyncContactsTable.getInstance().getContactById(
					xc.cmmsData.nativeEntryId);
			setXMPPContactInNative(sc, xc);
		}
	}

	private void setXMPPContactInNative(SyncContact sc, XMPPContact xc) {
		if (sc != null && xc != null) {
			// Writes only when the stored jid is absent or different, so repeated roster passes do
			// not rewrite unchanged rows.
			if (sc.xmppJid == null || !sc.xmppJid.equals(xc.getJID())) {
				SyncContactsTable.getInstance().setJid(sc.id, xc.getJID());
			}
		}
	}


	/**
	 * Unlinks the jid by storing an empty string on the native row it pointed to, then notifies
	 * listeners.
	 */
	public void resetXMPPContact(String xmppJid) {
		XMPPContact xmppContact = XMPPContactsTable.getInstance().getContact(
				xmppJid);
		SyncContactsTable.getInstance().setJid(xmppContact.cmmsData.nativeEntryId, "");
		onContactsChanged();
	}

	public static interface SyncContactsChangedListener {
		public void contactsChanged();
	}

	public static void registerContactsChangedListener(
			SyncContactsChangedListener listener) {
		synchronized (contactsChangedListeners) {
			contactsChangedListeners.add(listener);
		}
	}
	
	public static void unregisterContactsChangedListener(SyncContactsChangedListener listener) {
		synchronized (contactsChangedListeners) {
			contactsChangedListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a listener may register or
	 * unregister during its callback without changing the list being iterated.
	 */
	public static void onContactsChanged() {
		List<SyncContactsChangedListener> listeners;
		synchronized (contactsChangedListeners) {
			listeners = new ArrayList<SyncContactsChangedListener>(contactsChangedListeners);
		}
		for (SyncContactsChangedListener listener : listeners) {
			listener.contactsChanged();
		}
	}

	public void setFavorite(long contactId, boolean favorite) {
		SyncContactsTable.getInstance().setFavorite(contactId, favorite);
		onContactsChanged();
	}

	/**
	 * The name is read first because the rows holding it may be removed below; it is then stripped
	 * from the call and SMS tables.
	 */
	public static void deleteContact(long id) {
		String contactName = SyncContactsTable.getInstance().getName(id);
		// Phone style removes rows outright and, for each linked jid, renames the XMPP contact
		// after another contact with the same number or removes it; otherwise rows are only marked
		// deleted.
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			SyncContactsTable.getInstance().remove(id);
			SyncPhonesTable.getInstance().remove(id);
			SyncEmailsTable.getInstance().remove(id);
			SyncAddressesTable.getInstance().remove(id);
			List<String> jids = XMPPNativeJidsTable.getInstance()
					.getJidsBycontact(id);
			for(String jid : jids) {
				String name = XMPPAdapter.getInstance().getNameFromJid(jid);
				SyncContact c = SyncContactsTable.getInstance().getContactByPhoneNumber(name);
				if (c != null) {
					XMPPContactsTable.getInstance().setName(jid, c.displayName);
				} else {
					XMPPContactsTable.getInstance().removeContact(jid);
				} 
			}
			XMPPNativeJidsTable.getInstance().removeAllJidsByContact(id);
		} else {
			SyncContactsTable.getInstance().markAsDeleted(id);
			SyncPhonesTable.getInstance().markAsDeleted(id);
			SyncEmailsTable.getInstance().markAsDeleted(id);
			SyncAddressesTable.getInstance().markAsDeleted(id);
		}
		CallsTable.getInstance().removeContactName(contactName);
		SmsTable.getInstance().removeContactName(contactName);
		SocialManager.getInstance().updateRemoveNativeContact(id);
		onContactsChanged();
	}

	/**
	 * Deduplicates by E.164 form across the whole first sync: when two numbers parse to the same
	 * E.164 jid, only the first contact's number gets a jid row and XMPP contact.
	 */
	private void addContactXmppPhoneFirstSync(List<String> e164List, List<XMPPNativeJidEntry> cps, List<XMPPContact> xmppContacts, NativeContactObject nco) {
		if (phoneDesign) {
			for (NativePhoneNumber nph : nco.getPhones()) {
				String number = nph.getNumber();
				String jid = getJidForPhoneNumber(number);
				String e164 = jidToE164(jid);
				if (!e164List.contains(e164)) {
					e164List.add(e164);
					XMPPNativeJidEntry cp = new XMPPNativeJidEntry(nco.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid());
					cps.add(cp);
					XMPPContact xc = new XMPPContact(jid, nco.getDisplayName());
					xc.cmmsData.nativeEntryId = nco.getContactId();
					xc.cmmsData.nativePhotoId = nco.getPhotoId();
					xc.jidE164 = e164;
					xmppContacts.add(xc);
				}
			}
		}
	}
	/**
	 * Unlike the first-sync variant there is no deduplication; each number is written at once and
	 * its jid is added to jids so the deletion step will not unlink it.
	 */
	private void addContactXmppPhone(NativeContactObject nco, List<String> jids) {
		if (phoneDesign) {
			for (NativePhoneNumber nph : nco.getPhones()) {
				String number = nph.getNumber();
				String jid = getJidForPhoneNumber(number);
				XMPPNativeJidEntry cp = new XMPPNativeJidEntry(nco.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid());
				XMPPNativeJidsTable.getInstance().setJid(cp);
				jids.add(jid);
				XMPPContact xc = new XMPPContact(jid, nco.getDisplayName());
				xc.cmmsData.nativeEntryId = nco.getContactId();
				xc.cmmsData.nativePhotoId = nco.getPhotoId();
				XMPPContactsTable.getInstance().setContact(xc);
				XMPPPhoneUtils.updateRooms(jid);
			}
		}
	}
	
	private void modifyContactXmppPhone(NativeContactObject nco) {
		if (phoneDesign) {
			List<String> jids = XMPPNativeJidsTable.getInstance()
					.getJidsBycontact(nco.getContactId());
			// A stored jid keeps its link to this contact only if some current number parses to
			// its user part; its XMPP contact row is dropped regardless and rewritten below for
			// the current numbers.
			for (String jid : jids) {
				String name = XMPPAdapter.getInstance().getNameFromJid(jid);
				boolean exist = false;
				for (NativePhoneNumber nph : nco.getPhones()) {
					String number = nph.getNumber();
					String parse = AddressBookUtils.ParseNumberToE164(number);
					if (parse.equals(name)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					XMPPNativeJidsTable.getInstance().removeJidByContact(jid,
							nco.getContactId());
				}
				XMPPContactsTable.getInstance().removeContact(jid);
			}
			for (NativePhoneNumber nph : nco.getPhones()) {
				String number = nph.getNumber();
				String jid = getJidForPhoneNumber(number);
				// A jid row is added only when no row for that jid exists yet.
				if (!XMPPNativeJidsTable.getInstance().isJidExist(jid)) {
					XMPPNativeJidEntry cp = new XMPPNativeJidEntry(
							nco.getContactId(), jid, XMPPAdapter.getInstance()
									.getLocalJid());
					XMPPNativeJidsTable.getInstance().setJid(cp);
				}
				XMPPContact xc = new XMPPContact(jid, nco.getDisplayName());
				xc.cmmsData.nativeEntryId = nco.getContactId();
				xc.cmmsData.nativePhotoId = nco.getPhotoId();
				XMPPContactsTable.getInstance().setContact(xc);
				XMPPAdapter.getInstance().getMessageList()
						.messageListChanged(jid);
				XMPPPhoneUtils.updateRooms(jid);
			}
		}
	}
	
	/**
	 * For each jid the deleted contact had, rooms are refreshed; jids that another contact claimed
	 * during this sync are left alone, the rest are renamed after another contact with the same
	 * number or removed, then unlinked from the deleted id.
	 */
	public void deleteContactXmppPhone(long contactId, List<String> beforeDeleteJids, List<String> syncjids) {
		if (phoneDesign) {
			Log.d("aaa", "deleteContactXmppPhone");
			for (String jid : beforeDeleteJids) {
				XMPPPhoneUtils.updateRooms(jid);
				if (!syncjids.contains(jid)) {
					String name = XMPPAdapter.getInstance().getNameFromJid(jid);
					SyncContact sc = SyncContactsTable.getInstance()
							.getContactByPhoneNumber(name);
					if (sc != null) {
						XMPPContactsTable.getInstance().setName(jid, sc.displayName);
					} else {
						XMPPContactsTable.getInstance().removeContact(jid);
					}
					XMPPNativeJidsTable.getInstance().removeJidByContact(jid,
							contactId);
				}
			}
		}
	}
	


	/**
	 * Input already containing "@" is returned unchanged; otherwise "123" becomes "123@" followed
	 * by the adapter's domain.
	 */
	public static String getJidForPhoneNumber(String number) {
		if (number.contains("@")) {
			return number;
		}
		return number + "@" + XMPPAdapter.getInstance().getDomain();
	}
	
	

	/**
	 * In phone style the jid's user part is parsed to E.164 and rejoined with the domain, giving a
	 * common key for differently written numbers; otherwise the jid is returned as is.
	 */
	public static String jidToE164(String jid) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			return AddressBookUtils.ParseNumberToE164(XMPPAdapter.getInstance()
					.getNameFromJid(jid))
					+ "@" + XMPPAdapter.getInstance().getDomain();
		}
		return jid;
	}
	
	/**
	 * Returns the stored jid whose E.164 form matches, falling back to the input when there is
	 * none or phone style is off.
	 */
	public static String getFixedJid(String jid) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			String e164 = jidToE164(jid);
			String newJid = XMPPContactsTable.getInstance().getJidByE164(e164);
			if (newJid != null) {
				return newJid;
			}
		}
		return jid;
	}

	/**
	 * Prefers the name stored for the matching E.164 jid when it differs from the bare user part
	 * of the jid; otherwise xc.name is returned.
	 */
	public static String getFixedXmppName(XMPPContact xc) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			String e164 = jidToE164(xc.jid);
			String newName = XMPPContactsTable.getInstance().getNameByE164(e164);
			String name = XMPPAdapter.getInstance().getNameFromJid(xc.jid);
			if (newName != null && !newName.equals(name)) {
				return newName;
			}
		}
		return xc.name;
	}
	
	/**
	 * Tries the current resource's domain id, then the resource default, then the SIM country ISO,
	 * accepting the first two only when exactly two characters long; "IL" is used if the value is
	 * still null.
	 */
	private String getDomainId() {
		String domainId = ResourceManager.getInstance().getCurrentSto().getDomainID();
		if (domainId.length() != 2) {
			domainId = AndroidAdapter.getContext().getString(R.string.default_domain_id);
			if (domainId.length() != 2) {
				TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				domainId = tm.getSimCountryIso();
			}
		}
		if (domainId == null) {
			domainId = "IL";
		}
		return domainId;
	}
	
    /**
     * One-time pass guarded by a persisted flag that is set before any work, so it is not repeated
     * even if it stops partway.
     */
    public static void syncNewPeerlessMucDB() {
        if (!PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
            return;
        }
        if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_SYNC_NEW_MUC)) {
            return;
        }
        Prefs2.setBoolean(Prefs2.PF.PEERLESS_SYNC_NEW_MUC, true);
        Log.d("aaa", "syncNewPeerlessMucDB");
        XMPPAdapter.getInstance().setLocalJid();
        List<String> mucs = XMPPMucsTable.getInstance().getMucs();
        Log.d("aaa", "mucs: " + mucs.size());
        for (String muc : mucs) {
            // Each group id is rebuilt from its member list without the "dummy" entry, and only
            // groups whose id changes are renamed in the four tables.
            List<String> contacts = XMPPMucsTable.getInstance().getContactsByMuc(muc);
            contacts.remove("dummy");
            String newMuc = XMPPPhoneUtils.makeGroup(contacts).groupId;
            Log.d("aaa", "old muc: " + muc);
            if (!muc.equals(newMuc)) {
                Log.d("aaa", "new muc: " + newMuc);
                XMPPMucsTable.getInstance().updateNewMuc(muc, newMuc);
                XMPPAttachedMessageTable.getInstance().updateNewMuc(muc, newMuc);
                XMPPContactsTable.getInstance().updateNewMuc(muc, newMuc);
                XMPPMessagesTable.getInstance().updateNewMuc(muc, newMuc);
            }
        }
    }

		
    

}
