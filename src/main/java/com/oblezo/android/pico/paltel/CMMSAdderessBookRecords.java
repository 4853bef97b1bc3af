/*
 * Pushes the device's contacts to the CMMS server address book and refreshes the XMPP roster
 * afterwards. syncAddressBookRecords runs BaseSyncContacts.syncContacts with a callback that
 * either collects added, modified and deleted contacts into lists or, in phone style, ignores
 * every event. sendToServer sends those lists in batches of up to DEF entries each through
 * CmmsApi.checkAddressBookRecords. The static firstTime and the PALTEL_CLEAR_ADDRESSBOOK
 * preference decide whether a call asks the server to clear its records. The preference is cleared
 * after a successful call and set again when a call fails while firstTime is true.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.ArrayList;
import java.util.List;

public class CMMSAdderessBookRecords extends BaseSyncContacts {
    /**
     * Largest number of entries makeSubList takes from one list for a single server call; for
     * example 450 added entries go out as 200, 200 and 50 over three loop passes.
     */
    private static final int DEF = 200;
    private static final String TAG = "CMMSAdderessBookRecords";
    /**
     * Created by the first getInstance call and reused by every later one.
     */
    private static CMMSAdderessBookRecords instance;
    /**
     * True when the pending server call carries the clear request; sendToServer reloads it from
     * the preference on each call.
     */
    public static boolean firstTime;

    private CMMSAdderessBookRecords() {
    }

    /**
     * On first creation in phone style, the clear preference and firstTime are both forced to
     * false, so no clear request is sent in that mode; otherwise firstTime is taken from the
     * stored preference.
     */
    public static CMMSAdderessBookRecords getInstance() {
        if (instance == null) {
            if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
                firstTime = false;
            } else {
                firstTime = Prefs2.getBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK);
            }
            instance = new CMMSAdderessBookRecords();
        }

        return instance;
    }

    /**
     * Returns without syncing when contacts permission is missing or the address-book preference
     * is off; the three lists are new on each call, so one sync pass never sees another pass's
     * entries.
     */
    public void syncAddressBookRecords() throws JsonManagerException {
        Log.d(TAG, "syncAddressBookRecords");

        boolean premission = PermissionManager.getInstance().checkPermission(PermissionManagerType.CONTACTS);
        if (!premission) {
            Log.e(TAG, "contacts permission is revoked client cannot read contacts");
            return;
        }
        if (!Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK)) {
            return;
        }

        final List<CmmsApiRawAddressBookEntry> addedEntries = new ArrayList<>();
        final List<CmmsApiRawAddressBookEntry> modifiedEntries = new ArrayList<>();
        final List<CmmsApiRawAddressBookEntry> deletedEntries = new ArrayList<>();

        syncContacts(PicoUtils.getStringBoolean(R.string.xmpp_phone_style) ? PaltelPhoneSyncCallBack() : defSyncCallBack(addedEntries, modifiedEntries, deletedEntries));
    }

    // Phone style does not report the address book to the server
    private SyncCallBack PaltelPhoneSyncCallBack() {
        return new SyncCallBack() {
            @Override
            public void onAdded(SyncContact contact) {
            }

            @Override
            public void onDeleted(SyncContact contact) {
            }

            @Override
            public void onFirstAdded(SyncContact contact) {
            }

            @Override
            public void onFirstDeleted(SyncContact contact) {
            }

            @Override
            public void onFirstModified(SyncContact contact) {
            }

            @Override
            public void onModified(SyncContact contact) {
            }

            @Override
            public void onSyncDone() {
            }

            @Override
            public void onSyncStart() {
            }
        };
    }

    /**
     * Batch events fill the shared lists, which are sent together at onSyncDone, while the onFirst
     * events send their single contact at once through addContact, editContact or deleteContact.
     */
    private SyncCallBack defSyncCallBack(final List<CmmsApiRawAddressBookEntry> addedEntries, final List<CmmsApiRawAddressBookEntry> modifiedEntries, final List<CmmsApiRawAddressBookEntry> deletedEntries) {
        return new SyncCallBack() {
            @Override
            public void onSyncStart() {
                // Pushes contacts still marked added, modified or deleted in the sync table before
                // the new pass starts collecting.
                CheckSyncedContacts();
            }

            @Override
            public void onSyncDone() {
                // If the pass produced nothing, CheckSyncedContacts still sends any contacts whose
                // stored status shows them as pending.
                if (isValid(addedEntries, modifiedEntries, deletedEntries)) {
                    sendToServer(addedEntries, modifiedEntries, deletedEntries);
                } else {
                    CheckSyncedContacts();
                }
            }

            @Override
            public void onModified(SyncContact contact) {
                addContactToList(modifiedEntries, contact);
            }

            @Override
            public void onFirstModified(SyncContact contact) {
                editContact(contact);
            }

            @Override
            public void onFirstAdded(SyncContact contact) {
                addContact(contact);
            }

            @Override
            public void onFirstDeleted(SyncContact contact) {
                deleteContact(contact);
            }

            @Override
            public void onDeleted(SyncContact contact) {
                addContactToList(deletedEntries, contact);
            }

            @Override
            public void onAdded(SyncContact contact) {
                addContactToList(addedEntries, contact);
            }
        };
    }

    /**
     * Wraps one contact in a one-entry added list and passes the same empty list for the modified
     * and deleted slots; sendToServer only removes entries, so the empty list stays empty.
     */
    public void addContact(SyncContact contact) {
        if (!Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK)) {
            return;
        }

        List<CmmsApiRawAddressBookEntry> addedEntries = new ArrayList<>();
        addContactToList(addedEntries, contact);
        List<CmmsApiRawAddressBookEntry> dummyEntries = new ArrayList<>();
        sendToServer(addedEntries, dummyEntries, dummyEntries);
    }

    public void editContact(SyncContact contact) {
        if (!Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK)) {
            return;
        }

        List<CmmsApiRawAddressBookEntry> modifiedEntries = new ArrayList<>();
        addContactToList(modifiedEntries, contact);
        List<CmmsApiRawAddressBookEntry> dummyEntries = new ArrayList<>();
        sendToServer(dummyEntries, modifiedEntries, dummyEntries);
    }

    public void deleteContact(SyncContact contact) {
        if (!Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK)) {
            return;
        }

        List<CmmsApiRawAddressBookEntry> deletedEntries = new ArrayList<>();
        addContactToList(deletedEntries, contact);
        List<CmmsApiRawAddressBookEntry> dummyEntries = new ArrayList<>();
        sendToServer(dummyEntries, dummyEntries, deletedEntries);
    }

    /**
     * Builds one server entry per contact: the contact id as text, the display name, two empty
     * strings, then the emails and the phone numbers; a null phone or email list gives an empty
     * list instead of failing.
     */
    private void addContactToList(List<CmmsApiRawAddressBookEntry> entries, SyncContact contact) {
        List<String> listPhone = new ArrayList<>();
        List<SyncPhonesTable.SyncPhone> phones = contact.getPhones();
        if (phones != null) {
            for (SyncPhonesTable.SyncPhone p : phones) {
                listPhone.add(p.getNumber());
            }
        }

        List<String> listMail = new ArrayList<>();
        List<SyncEmailsTable.SyncEmail> emails = contact.getEmails();
        if (emails != null) {
            for (SyncEmailsTable.SyncEmail e : emails) {
                listMail.add(e.email);
            }
        }

        // The id becomes the native entry id, which sendToServer parses back with Long.parseLong
        // for deleted entries, so it must stay a plain number.
        CmmsApiRawAddressBookEntry entry = new CmmsApiRawAddressBookEntry(String.valueOf(contact.id), contact.displayName, "", "", listMail, listPhone);
        entries.add(entry);
    }

    /**
     * Returns null when the address book is not allowed, in phone style, or while
     * BaseSyncContacts.inFirstSync is set. With nothing pending it returns an empty response,
     * which callers can tell apart from null.
     */
    public CmmsApiAddressBookSyncResponse CheckSyncedContacts() {
        if (!Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK) || PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
            Log.d(TAG, "no need to check synced contacts");
            return null;
        }

        if (BaseSyncContacts.inFirstSync) {
            return null;
        }

        Log.d(TAG, "check synced contacts");

        final ArrayList<CmmsApiRawAddressBookEntry> addedEntries = new ArrayList<>();
        final ArrayList<CmmsApiRawAddressBookEntry> modifiedEntries = new ArrayList<>();
        final ArrayList<CmmsApiRawAddressBookEntry> deletedEntries = new ArrayList<>();

        int count = 0;
        // The count covers all three statuses; for example 3 added, 1 modified and 2 deleted
        // contacts log 6.
        for (SyncContact contact : SyncContactsTable.getInstance().getContactsBySyncStatus(SyncStatus.added)) {
            addContactToList(addedEntries, contact);
            count++;
        }

        for (SyncContact contact : SyncContactsTable.getInstance().getContactsBySyncStatus(SyncStatus.modified)) {
            addContactToList(modifiedEntries, contact);
            count++;
        }

        for (SyncContact contact : SyncContactsTable.getInstance().getContactsBySyncStatus(SyncStatus.deleted)) {
            addContactToList(deletedEntries, contact);
            count++;
        }

        Log.d(TAG, "number of synced contacts: " + count);
        if (isValid(addedEntries, modifiedEntries, deletedEntries)) {
            return sendToServer(addedEntries, modifiedEntries, deletedEntries);
        } else {
            return new CmmsApiAddressBookSyncResponse(new ArrayList<>());
        }
    }

    private CmmsApiAddressBookSyncResponse sendToServer(List<CmmsApiRawAddressBookEntry> addedEntries, List<CmmsApiRawAddressBookEntry> modifiedEntries, List<CmmsApiRawAddressBookEntry> deletedEntries) {
        // Phone style never talks to the server and returns null, so none of the later reset or
        // XMPP steps run.
        if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
            firstTime = false;
            return null;
        } else {
            firstTime = Prefs2.getBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK);
        }

        try {
            if (firstTime) {
                Log.d(TAG, "First time adresses book");
            }

            CmmsApiAddressBookSyncResponse ret = null;
            // Deletions alone are enough to require a roster refresh; any non-null response also
            // sets it.
            boolean needRefresh = !deletedEntries.isEmpty();
            // The deleted ids are copied before the loop because makeSubList removes entries from
            // deletedEntries as it batches them.
            List<Long> resetIds = new ArrayList<>();
            for (CmmsApiRawAddressBookEntry entry : deletedEntries) {
                resetIds.add(Long.parseLong(entry.getNativeEntryId()));
            }

            // Each pass takes up to DEF entries from every list. For example, 250 added and 10
            // deleted entries take two passes: 200 added and 10 deleted, then 50 added and none
            // deleted.
            while (isValid(addedEntries, modifiedEntries, deletedEntries)) {
                Log.d(TAG, "addedEntries: " + addedEntries.size() + ", modifiedEntries: " + modifiedEntries.size() + ", deletedEntries: " + deletedEntries.size());
                // The clear flag is read from the preference on every pass, so it is true at most
                // on the first pass that succeeds, because it is set to false after that call.
                ret = CmmsApi.checkAddressBookRecords(Prefs2.getBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK), makeSubList(addedEntries),
                        makeSubList(modifiedEntries), makeSubList(deletedEntries));
                // Once the clear has been sent firstTime is false
                Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
                if (ret != null) {
                    Log.d(TAG, "response - number of Entries: " + ret.getEntries().size());
                    needRefresh = true;
                }
            }

            Log.d(TAG, "deleted Ids size: " + resetIds.size());
            // ret holds only the response of the last pass, so a null there skips the contact
            // resets and the XMPP update even if earlier passes returned data.
            if (ret != null) {
                for (Long id : resetIds) {
                    Log.d(TAG, "reset id: " + id);
                    // Resets each deleted contact by id first, then calls the no-argument
                    // resetContacts for the rest.
                    resetContacts(id);
                }
                // reset others
                resetContacts();

                if (needRefresh) {
                    // The first clearing call starts XMPP instead of reloading the roster, and
                    // clears firstTime so later calls only reload.
                    if (firstTime) {
                        firstTime = false;
                        // Start the proxy
                        Log.d(TAG, "start XMPP");
                        XMPPAdapter.startXMPP();
                    } else {
                        // Update the XMPP proxy roster
                        Log.d(TAG, "refresh XMPP");
                        XMPPAdapter.getInstance().reloadRoster();
                    }
                } else {
                    Log.d(TAG, "no need to refresh XMPP");
                }
            }

            return ret;
        } catch (JsonManagerException jme) {
            // A failed call leaves the clear request pending, so the next sendToServer sends it
            // again; entries already taken from the lists before the failure are not sent again by
            // this call.
            if (firstTime) {
                // First time failed - need to do clear the server records next time
                Log.d(TAG, "First time falild!!!");
                Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);
            }
            Log.e(TAG, "checkAddressBookRecords", jme);
        }

        return null;
    }

    /**
     * Moves up to DEF entries from the front of the given list into a new list, shrinking the
     * caller's list; the while loop in sendToServer ends only because of this removal.
     */
    private List<CmmsApiRawAddressBookEntry> makeSubList(List<CmmsApiRawAddressBookEntry> entry) {
        List<CmmsApiRawAddressBookEntry> subList = new ArrayList<>();
        for (int i = 0; i < DEF; i++) {
            if (entry.isEmpty()) {
                break;
            } else {
                subList.add(entry.get(0));
                entry.remove(0);
            }
        }
        return subList;
    }

    /**
     * True when at least one of the three lists still has entries.
     */
    private boolean isValid(List<CmmsApiRawAddressBookEntry> addedEntries, List<CmmsApiRawAddressBookEntry> modifiedEntries, List<CmmsApiRawAddressBookEntry> deletedEntries) {
        return !(addedEntries.isEmpty() && modifiedEntries.isEmpty() && deletedEntries.isEmpty());
    }
}
