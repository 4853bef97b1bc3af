/*
 * Implements contact storage for the abstract NativeContactAdapter on top of the Android
 * ContactsContract provider. Each set* hook hands the base class a provider URI, column name or
 * mimetype. Writes build ContentProviderOperation lists and run them through applyBatch under
 * ContactsContract.AUTHORITY. Reads start from a Contacts row, resolve its raw contact id and
 * account, and then load name, XMPP id, phones and emails from the Data table. The name and XMPP
 * lookups key on the rawId filled in earlier in that chain. All provider access goes through the
 * resolver of AndroidAdapter.getContext().
 */
package com.oblezo.android.infra.nativecontacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete provider adapter: the first group of overrides only returns constants, while the rest
 * read and write contacts through ContentResolver calls.
 */
public class NativeContactNewVersion extends NativeContactAdapter {
    private static final String TAG = "NativeContactNewVersion";
    // Content Providers
    private static final Uri CONTACTS_CONTENT_URI = android.provider.ContactsContract.Contacts.CONTENT_URI;
    /**
     * Raw contacts carry the account type and name; one aggregate contact may be built from
     * several raw contacts.
     */
    private static final Uri RAW_CONTACTS_CONTENT_URI = android.provider.ContactsContract.RawContacts.CONTENT_URI;
    private static final Uri DATA_CONTENT_URI = android.provider.ContactsContract.Data.CONTENT_URI;
    private static final Uri PHONE_CONTENT_URI = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private static final Uri EMAIL_CONTENT_URI = android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI;

    // Contacts ID
    private static final String CONTACT_ID = android.provider.ContactsContract.Contacts._ID;
    /**
     * Raw contact row ids are what Data rows point at through DATA_RAW_CONTACT_ID, and what update
     * and setContactAsXMPP select on.
     */
    private static final String RAW_CONTACT_ID = android.provider.ContactsContract.RawContacts._ID;

    // Contacts Account
    private static final String ACCOUNT_NAME = android.provider.ContactsContract.RawContacts.ACCOUNT_NAME;
    /**
     * Written on every new raw contact by both addContact overloads and read back by
     * getRawContactDetails.
     */
    private static final String ACCOUNT_TYPE = android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE;

    // Contacts Display Name
    private static final String DISPLAY_NAME = android.provider.ContactsContract.Contacts.DISPLAY_NAME;

    // Contacts Photo
    private static final String PHOTO_ID = android.provider.ContactsContract.Contacts.PHOTO_ID;

    // Contacts Favorite
    private static final String STARRED = android.provider.ContactsContract.Contacts.STARRED;

    // Contacts Has Phone
    private static final String HAS_PHONE = android.provider.ContactsContract.Contacts.HAS_PHONE_NUMBER;

    // Contacts In Visible Group
    private static final String IN_VISIBLE_GROUP = android.provider.ContactsContract.Contacts.IN_VISIBLE_GROUP;

    // Raw Contacts ID
    private static final String DATA_RAW_CONTACT_ID = android.provider.ContactsContract.Data.RAW_CONTACT_ID;

    // Data ID
    private static final String DATA_PHOTO_ID = android.provider.ContactsContract.Data._ID;

    // Data Mimetype
    private static final String DATA_MIMETYPE = android.provider.ContactsContract.Data.MIMETYPE;

    // Data Intent
    private static final String CONTACT_CONTENT_TYPE = android.provider.ContactsContract.Contacts.CONTENT_TYPE;
    /**
     * Returned only through setContactContentItemType, for the base class to use.
     */
    private static final String CONTACT_CONTENT_ITEM_TYPE = android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE;

    /**
     * This holds the contact_id column name, which the RawContacts table also has.
     * getRawContactDetails and getContactIdByRawId therefore use it to link raw contacts and
     * aggregate contacts in both directions.
     */
    private static final String CONTACT_ID_RAW = android.provider.ContactsContract.Data.CONTACT_ID;

    // Data Details
    private static final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

    // Data Names
    private static final String GIVEN_NAME = android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
    private static final String FAMILY_NAME = android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
    private static final String MIDDLE_NAME = android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME;

    // Phone Details
    private static final String PHONE_CONTENT_ITEM_TYPE = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

    //Xmpp Details
    private static final String XMPP_TYPE = "vnd.android.cursor.item/xmpp";
    /**
     * The XMPP row is a custom mimetype that stores the JID in the generic data1 column;
     * getContactByJid filters on this column by itself.
     */
    private static final String XMPP_DATA = "data1";

    // Phone Names
    private static final String PHONE_NUMBER = android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER;
    private static final String PHONE_TYPE = android.provider.ContactsContract.CommonDataKinds.Phone.TYPE;
    private static final String PHONE_IS_PRIMARY = android.provider.ContactsContract.CommonDataKinds.Phone.IS_PRIMARY;
    /**
     * Phone URI rows expose the owning contact's display name, which is how getNameByPhoneNumber
     * gets a name without a second query.
     */
    private static final String PHONE_DISPLAY_NAME = android.provider.ContactsContract.Contacts.DISPLAY_NAME;
    private static final String PHONE_CONTACT_ID = android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    private static final String PHONE_RAW_CONTACT_ID = android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID;
    /**
     * The Data row _id of one phone entry; editContact selects on it to delete exactly that row
     * before reinserting it.
     */
    private static final String PHONE__ID = android.provider.ContactsContract.CommonDataKinds.Phone._ID;

    // Email Details
    private static final String EMAIL_CONTENT_ITEM_TYPE = android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

    // Email Names
    private static final String EMAIL_NAME = android.provider.ContactsContract.CommonDataKinds.Email.DATA;
    /**
     * Email types are stored as raw numbers; the first addContact overload adds 1 to the caller's
     * value, and the NativeContact paths write typeAsNumber unchanged.
     */
    private static final String EMAIL_TYPE = android.provider.ContactsContract.CommonDataKinds.Email.TYPE;
    private static final String EMAIL_CONTACT_ID = android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    private static final String EMAIL_RAW_CONTACT_ID = android.provider.ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID;
    /**
     * Per-row _id of an email entry, used like PHONE__ID to delete a single row in editContact.
     */
    private static final String EMAIL__ID = android.provider.ContactsContract.CommonDataKinds.Email._ID;

    // Photo Details
    private static final String PHOTO_CONTENT_ITEM_TYPE = android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    // Photo Names
    private static final String PHOTO = android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO;

    /**
     * Returned as a plain string by setSimUri for the base class; together with the three column
     * names below it is not read anywhere else in this class.
     */
    private static final String SIM_URI = "content://icc/adn";

    private static final String SIM_NAME = "name";
    private static final String SIM_NUMBER = "number";
    private static final String SIM_TAG = "tag";

    //Content Providers
    @Override
    protected Uri setContactsContentUri() {
        // Each set* override below returns one constant with no side effects, so changing a
        // constant changes both the base class and the queries here.
        return CONTACTS_CONTENT_URI;
    }

    @Override
    protected Uri setRawContactsContentUri() {
        return RAW_CONTACTS_CONTENT_URI;
    }

    @Override
    protected Uri setEmailContentUri() {
        return EMAIL_CONTENT_URI;
    }

    @Override
    protected Uri setPhoneContentUri() {
        return PHONE_CONTENT_URI;
    }

    @Override
    protected Uri setDataContentUri() {
        return DATA_CONTENT_URI;
    }

    //Contacts Table
    @Override
    protected String setContactId() {
        return CONTACT_ID;
    }

    @Override
    protected String setAccountName() {
        return ACCOUNT_NAME;
    }

    @Override
    protected String setAccountType() {
        return ACCOUNT_TYPE;
    }

    @Override
    protected String setDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    protected String setPhotoId() {
        return PHOTO_ID;
    }

    @Override
    protected String setStarred() {
        return STARRED;
    }

    @Override
    protected String setHasPhone() {
        return HAS_PHONE;
    }

    @Override
    protected String setInVisibleGroup() {
        return IN_VISIBLE_GROUP;
    }

    //RawContacts Table
    @Override
    protected String setRawContactId() {
        return RAW_CONTACT_ID;
    }

    //Data Table
    @Override
    protected String setDataRawContactId() {
        return DATA_RAW_CONTACT_ID;
    }

    @Override
    protected String setDataPhotoId() {
        return DATA_PHOTO_ID;
    }

    @Override
    protected String setDataMimetype() {
        return DATA_MIMETYPE;
    }

    @Override
    protected String setContactIdRaw() {
        return CONTACT_ID_RAW;
    }

    //Data Intent
    @Override
    protected String setContactContentType() {
        return CONTACT_CONTENT_TYPE;
    }

    @Override
    protected String setContactContentItemType() {
        return CONTACT_CONTENT_ITEM_TYPE;
    }

    //Data Details
    @Override
    protected String setStructuredNameContentItemType() {
        return STRUCTURED_NAME_CONTENT_ITEM_TYPE;
    }

    //Data Names
    @Override
    protected String setMiddleName() {
        return MIDDLE_NAME;
    }

    @Override
    protected String setGivenName() {
        return GIVEN_NAME;
    }

    @Override
    protected String setFamilyName() {
        return FAMILY_NAME;
    }

    //Phone Details
    @Override
    protected String setPhoneContentItemType() {
        return PHONE_CONTENT_ITEM_TYPE;
    }

    //Phone Names
    @Override
    protected String setPhoneNumber() {
        return PHONE_NUMBER;
    }

    @Override
    protected String setPhoneType() {
        return PHONE_TYPE;
    }

    /**
     * Returns the primary flag column; the method name is kept as the base class declares it.
     */
    @Override
    protected String setPhoneIsPrimery() {
        return PHONE_IS_PRIMARY;
    }

    @Override
    protected String setPhoneDisplayName() {
        return PHONE_DISPLAY_NAME;
    }

    @Override
    protected String setPhoneContactId() {
        return PHONE_CONTACT_ID;
    }

    @Override
    protected String setPhoneRawContactId() {
        return PHONE_RAW_CONTACT_ID;
    }

    //Email Details
    @Override
    protected String setEmailContentItemType() {
        return EMAIL_CONTENT_ITEM_TYPE;
    }

    //Email Names
    @Override
    protected String setEmailName() {
        return EMAIL_NAME;
    }

    @Override
    protected String setEmailType() {
        return EMAIL_TYPE;
    }

    @Override
    protected String setEmailContactId() {
        return EMAIL_CONTACT_ID;
    }

    @Override
    protected String setEmailRawContactId() {
        return EMAIL_RAW_CONTACT_ID;
    }

    //Photo Details
    @Override
    protected String setPhotoContentItemType() {
        return PHOTO_CONTENT_ITEM_TYPE;
    }

    //Photo Names
    @Override
    protected String setPhoto() {
        return PHOTO;
    }

    @Override
    protected String setSimUri() {
        return SIM_URI;
    }

    @Override
    protected String setSimName() {
        return SIM_NAME;
    }

    @Override
    protected String setSimNumber() {
        return SIM_NUMBER;
    }

    @Override
    protected String setSimTag() {
        return SIM_TAG;
    }

    //Insert\Update\Delete
    @Override
    public synchronized boolean addContact(String firstName, String lastName, String phoneNumber, int phoneType,
                                           String email, int emailType, byte[] pic, String accountName, String accountType) {
        // Both names null means nothing is written and false is returned; if only one is null,
        // that field is stored as null in the name row.
        if ((lastName == null) && (firstName == null)) {
            return false;
        }

        // Operation order matters: index 0 must stay the raw contact insert, because every later
        // insert back-references its result.
        ArrayList<ContentProviderOperation> contentProvider = new ArrayList<ContentProviderOperation>();

        // Creates the raw contact under the caller's account; the provider then links it to an
        // aggregate contact.
        contentProvider.add(ContentProviderOperation.newInsert(RAW_CONTACTS_CONTENT_URI)
                .withValue(ACCOUNT_TYPE, accountType)
                .withValue(ACCOUNT_NAME, accountName)
                .build());
        // withValueBackReference(…, 0) fills the raw contact id from result 0 when the batch runs.
        // A new row id is not needed before applyBatch.
        contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                .withValueBackReference(DATA_RAW_CONTACT_ID, 0)
                .withValue(DATA_MIMETYPE, STRUCTURED_NAME_CONTENT_ITEM_TYPE)
                .withValue(FAMILY_NAME, lastName)
                .withValue(GIVEN_NAME, firstName)
                .build());

        // Null or empty phone numbers are skipped. Otherwise the type is shifted by one, e.g.
        // phoneType 0 is stored as 1, ContactsContract's TYPE_HOME.
        if (phoneNumber != null && !phoneNumber.equals("")) {
            contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                    .withValueBackReference(DATA_RAW_CONTACT_ID, 0)
                    .withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
                    .withValue(PHONE_NUMBER, phoneNumber)
                    .withValue(PHONE_TYPE, phoneType + 1) // +1 because of our enumeration
                    .build());
        }
        // Same rule for email: emailType 1 becomes 2, which is Email.TYPE_WORK in
        // ContactsContract.
        if (email != null && !email.equals("")) {
            contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                    .withValueBackReference(DATA_RAW_CONTACT_ID, 0)
                    .withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE)
                    .withValue(EMAIL_NAME, email)
                    .withValue(EMAIL_TYPE, emailType + 1) // +1 because of our enumeration
                    .build());
        }

        // The photo bytes go straight into the PHOTO blob column of a photo mimetype row.
        if (pic != null) {
            contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                    .withValueBackReference(DATA_RAW_CONTACT_ID, 0)
                    .withValue(DATA_MIMETYPE, PHOTO_CONTENT_ITEM_TYPE)
                    .withValue(PHOTO, pic)
                    .build());
        }

        // Any Throwable from the batch, including provider and remote errors, is logged and
        // reported as false.
        try {
            AndroidAdapter.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProvider);
        } catch (Throwable e) {
            Log.d(TAG, "oops", e);
            return false;
        }
        return true;
    }

    @Override
    public synchronized long addContact(NativeContact contact, byte[] pic, String accountName, String accountType) {
        // -1 is the failure value for this overload: null contact, both names null, or a batch
        // error.
        if (contact == null) {
            return -1;
        }
        String firstName = contact.firstName;
        String lastName = contact.lastName;
        if ((lastName == null) && (firstName == null)) {
            return -1;
        }

        ArrayList<ContentProviderOperation> contentProvider = new ArrayList<ContentProviderOperation>();

        contentProvider.add(ContentProviderOperation.newInsert(RAW_CONTACTS_CONTENT_URI)
                .withValue(ACCOUNT_TYPE, accountType)
                .withValue(ACCOUNT_NAME, accountName)
                .build());
        contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                .withValueBackReference(DATA_RAW_CONTACT_ID, 0)
                .withValue(DATA_MIMETYPE, STRUCTURED_NAME_CONTENT_ITEM_TYPE)
                .withValue(FAMILY_NAME, lastName)
                .withValue(GIVEN_NAME, firstName)
                .build());


        // Only live, non-empty phone entries are written. typeAsNumber is passed as-is, with no +1
        // shift as in the other overload.
        for (PhoneNumber phoneNumber : contact.phones) {
            if (phoneNumber.number == null || phoneNumber.number.equals("") || phoneNumber.deleted) {
                continue;
            }
            String myPhone = phoneNumber.number;
            int myType = phoneNumber.typeAsNumber;
            if (myPhone != null && !myPhone.equals("")) {
                contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                        .withValueBackReference(DATA_RAW_CONTACT_ID, 0)
                        .withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
                        .withValue(PHONE_NUMBER, myPhone)
                        .withValue(PHONE_TYPE, myType)
                        .build());
            }
        }

        // Emails follow the same filter as phones: skipped when null, empty or marked deleted.
        for (Email email : contact.emails) {
            if (email.email == null || email.email.equals("") || email.deleted) {
                continue;
            }
            String myEmail = email.email;
            int myType = email.typeAsNumber;
            if (myEmail != null && !myEmail.equals("")) {
                contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                        .withValueBackReference(DATA_RAW_CONTACT_ID, 0)
                        .withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE)
                        .withValue(EMAIL_NAME, myEmail)
                        .withValue(EMAIL_TYPE, myType)
                        .build());
            }
        }

        if (pic != null) {
            contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                    .withValueBackReference(DATA_RAW_CONTACT_ID, 0)
                    .withValue(DATA_MIMETYPE, PHOTO_CONTENT_ITEM_TYPE)
                    .withValue(PHOTO, pic)
                    .build());
        }

        // Writes the JID as an XMPP data row on the new raw contact when one is set.
        if (contact.xmppJid != null && !contact.xmppJid.equals("")) {
            contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                    .withValueBackReference(DATA_RAW_CONTACT_ID, 0)
                    .withValue(DATA_MIMETYPE, XMPP_TYPE)
                    .withValue(XMPP_DATA, contact.xmppJid)
                    .build());
        }

        // Both ids start at -1 so the return expression can tell whether the aggregate lookup
        // found a row.
        long id = -1;
        long rawId = -1;
        try {
            ContentProviderResult[] res = AndroidAdapter.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProvider);
            // res[0] is the raw contact insert; parseId takes the trailing number of its URI, e.g.
            // …/raw_contacts/57 gives 57.
            rawId = ContentUris.parseId(res[0].uri);
            Log.d(TAG, "addContact rawId: " + rawId);
            // The aggregate contact id is read back in a separate query after the batch has
            // committed.
            id = getContactIdByRawId(rawId);
            Log.d(TAG, "addContact id: " + id);
        } catch (Throwable e) {
            Log.d(TAG, "oops", e);
            return -1;
        }
        // Prefers the aggregate contact id; if the lookup returned -1, the raw id (57 in the
        // example above) is returned, so callers get one of two id kinds.
        return (id != -1 ? id : rawId);
    }

    @Override
    public boolean deleteContact(long id) {
        // Deletes by aggregate id through the RawContacts table, so every raw contact of that
        // contact is deleted.
        ArrayList<ContentProviderOperation> contentProvider = new ArrayList<ContentProviderOperation>();

        contentProvider.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{String.valueOf(id)})
                .build());

        // Returns true when the batch did not throw, even if the selection matched no rows.
        try {
            AndroidAdapter.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProvider);
        } catch (Throwable e) {
            Log.d(TAG, "oops", e);
            return false;
        }
        return true;
    }

    /**
     * Maps a raw contact _id to its aggregate contact_id, or -1 if the cursor is null or has no
     * row.
     */
    private long getContactIdByRawId(long rawId) {
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        // The id is embedded as a quoted literal instead of a selection argument; SQLite compares
        // the quoted number against the integer _id column.
        Cursor cur = cr.query(RAW_CONTACTS_CONTENT_URI, null, RAW_CONTACT_ID + " = '" + rawId + "'", null, null);

        long id = -1;
        if (cur != null) {
            if (cur.moveToFirst()) {
                id = cur.getInt(cur.getColumnIndex(CONTACT_ID_RAW));
            }
            cur.close();
        }
        return id;
    }

    @Override
    public synchronized boolean editContact(long id, String phoneNumber, int phoneType, String email, int emailType) {
        // Loads rawId and account first, then the stored names; getDataDetails keys on the rawId
        // that getRawContactDetails sets, so this order is required.
        NativeContact contact = new NativeContact();
        contact.id = id;
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
        getRawContactDetails(contact, cr);
        getDataDetails(contact, cr);

        // Phones and emails are not loaded from the provider here, so the overload below only
        // processes this one new email and one new phone.
        List<Email> emails = new ArrayList<Email>();
        // The type is shifted by one, like the first addContact overload, e.g. emailType 0 becomes
        // 1.
        emails.add(new Email(emailType + 1, email));
        contact.emails = emails;

        List<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        phones.add(new PhoneNumber(phoneType + 1, phoneNumber));
        contact.phones = phones;

        // Passing null as the photo makes update leave any stored photo unchanged.
        return editContact(contact, null);
    }

    @Override
    public synchronized boolean editContact(NativeContact contact, byte[] pic) {
        if (contact == null) {
            return false;
        }

        // The batch collects deletes and reinserts of existing rows. New rows are inserted right
        // away with direct insert calls outside the batch.
        ArrayList<ContentProviderOperation> contentProvider = new ArrayList<ContentProviderOperation>();

        for (PhoneNumber phoneNumber : contact.phones) {
            // _id == -1 marks an entry not yet stored. If its number is non-empty it is inserted
            // immediately under contact.rawId.
            if (phoneNumber._id == -1 && !phoneNumber.deleted) {
                if (phoneNumber.number != null && !phoneNumber.number.equals("")) {
                    ContentValues values = new ContentValues();
                    values.put(PHONE_RAW_CONTACT_ID, contact.rawId);
                    values.put(PHONE_NUMBER, phoneNumber.number);
                    values.put(PHONE_TYPE, phoneNumber.typeAsNumber);
                    values.put(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE);
                    AndroidAdapter.getContext().getContentResolver().insert(DATA_CONTENT_URI, values);
                }
            } else {
                // An existing entry is edited by deleting its row and, unless it is marked
                // deleted, inserting a fresh row. The row gets a new _id, so ids held elsewhere go
                // stale. A deleted entry with _id -1 also lands here, and its delete matches no
                // row.
                contentProvider.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI)
                        .withSelection(PHONE__ID + "=? ",
                                new String[]{phoneNumber._id + ""}).build());

                if (!phoneNumber.deleted) {
                    contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                            .withValue(PHONE_RAW_CONTACT_ID, contact.rawId)
                            .withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
                            .withValue(PHONE_NUMBER, phoneNumber.number)
                            .withValue(PHONE_TYPE, phoneNumber.typeAsNumber)
                            .build());
                }
            }
        }

        for (Email email : contact.emails) {
            // Emails use the same new, edit and delete split as the phone loop above.
            if (email._id == -1 && !email.deleted) {
                if (email.email != null && !email.email.equals("")) {
                    ContentValues values = new ContentValues();
                    values.put(EMAIL_RAW_CONTACT_ID, contact.rawId);
                    values.put(EMAIL_NAME, email.email);
                    values.put(EMAIL_TYPE, email.typeAsNumber);
                    values.put(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE);
                    AndroidAdapter.getContext().getContentResolver().insert(DATA_CONTENT_URI, values);
                }
            } else {
                contentProvider.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI)
                        .withSelection(EMAIL__ID + "=? ",
                                new String[]{email._id + ""}).build());

                if (!email.deleted) {
                    contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                            .withValue(EMAIL_RAW_CONTACT_ID, contact.rawId)
                            .withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE)
                            .withValue(EMAIL_NAME, email.email)
                            .withValue(EMAIL_TYPE, email.typeAsNumber)
                            .build());
                }
            }
        }

        // If the batch fails, false is returned, but the direct inserts above have already been
        // committed and stay in place.
        try {
            AndroidAdapter.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProvider);
        } catch (Throwable e) {
            Log.d(TAG, "oops", e);
            return false;
        }

        // Names and photo are written last, in a separate step; the result of editContact is the
        // result of update.
        return update(contact, pic);
    }

    /**
     * Looks up aggregation exception rows whose RAW_CONTACT_ID2 equals the given id. Only the
     * first match's RAW_CONTACT_ID1 is read, so the list holds zero or one element.
     */
    private List<Long> getRawIdByContactId(long id) {
        List<Long> emptyRawId = new ArrayList<Long>();
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        Cursor cur = cr.query(ContactsContract.AggregationExceptions.CONTENT_URI, null,
                ContactsContract.AggregationExceptions.RAW_CONTACT_ID2 + " = '" + id + "'", null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                long rawId = cur.getInt(cur.getColumnIndex(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1));
                Log.d(TAG, "getRawIdByContactId id " + rawId);
                emptyRawId.add(rawId);
            }
            cur.close();
        }
        return emptyRawId;
    }

    /**
     * contact.rawId must already be filled in (for example by getRawContactDetails), because both
     * the name update and the photo write select on it.
     */
    public boolean update(NativeContact contact, byte[] pic) {
        long id = contact.id;
        long rawId = contact.rawId;

        Log.d(TAG, "contact.rawId " + contact.rawId);
        Log.d(TAG, "contact.id " + contact.id);

        String firstName = contact.firstName;
        String lastName = contact.lastName;

        // Same guard as the add paths: nothing is changed when both names are null.
        if ((lastName == null) && (firstName == null)) {
            return false;
        }

        ArrayList<ContentProviderOperation> contentProvider = new ArrayList<ContentProviderOperation>();

        // Updates the structured name row of this raw contact in place. If no such row exists,
        // zero rows are updated and the method still returns true.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(DATA_CONTENT_URI);
        builder.withSelection(DATA_RAW_CONTACT_ID + "=? AND " + DATA_MIMETYPE + "=?",
                new String[]{String.valueOf(rawId), STRUCTURED_NAME_CONTENT_ITEM_TYPE});
        builder.withValue(FAMILY_NAME, lastName);
        builder.withValue(GIVEN_NAME, firstName);
        contentProvider.add(builder.build());

        // The photo is written directly before the batch runs, so it is kept even when the name
        // batch later fails.
        if (pic != null) {
            ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
            setContactPhoto(cr, pic, rawId);
        }
        try {
            AndroidAdapter.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProvider);
        } catch (Throwable e) {
            Log.d(TAG, "oops", e);
            return false;
        }
        return true;
    }

    /**
     * Updates the raw contact's existing photo row, or inserts one if none exists, so repeated
     * calls keep a single photo row.
     */
    public static void setContactPhoto(ContentResolver cr, byte[] photo, long rawContactId) {
        // -1 means no existing photo row was found; real Data _ids are not negative, so the >= 0
        // test below picks update or insert.
        int photoRow = -1;

        ContentValues values = new ContentValues();
        String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + DATA_MIMETYPE + "=='" + PHOTO_CONTENT_ITEM_TYPE + "'";
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
        int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
        if (cursor.moveToFirst()) {
            photoRow = cursor.getInt(idIdx);
        }
        cursor.close();

        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        // IS_SUPER_PRIMARY = 1 makes this photo the default for the aggregate contact.
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
        values.put(ContactsContract.Data.MIMETYPE, PHOTO_CONTENT_ITEM_TYPE);

        if (photoRow >= 0) {
            cr.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRow, null);
        } else {
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    @Override
    public boolean setContactAsXMPP(NativeContact contact) {
        ArrayList<ContentProviderOperation> contentProvider = new ArrayList<ContentProviderOperation>();

        // Clears any earlier XMPP rows for the raw contact before the optional insert. Because
        // both steps are in one batch, at most one new row remains.
        String selection = DATA_RAW_CONTACT_ID + " = ? AND " + DATA_MIMETYPE + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(contact.rawId), XMPP_TYPE};
        contentProvider.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI)
                .withSelection(selection, selectionArgs).build());

        // A null or empty JID leaves only the delete, so calling this with no JID removes the XMPP
        // entry.
        if (contact.xmppJid != null && !contact.xmppJid.equals("")) {
            contentProvider.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                    .withValue(DATA_RAW_CONTACT_ID, contact.rawId)
                    .withValue(DATA_MIMETYPE, XMPP_TYPE)
                    .withValue(XMPP_DATA, contact.xmppJid)
                    .build());
        }

        try {
            AndroidAdapter.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProvider);
        } catch (Throwable e) {
            Log.d(TAG, "oops", e);
            return false;
        }
        return true;
    }

    //Get\Got Contact\s
    @Override
    public synchronized NativeContactSimple getSimpleContact(long id) {
        // Returns null when the cursor is null or no contact has this id.
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        Cursor cur = cr.query(CONTACTS_CONTENT_URI, null, CONTACT_ID + " = '" + id + "'", null, null);
        NativeContactSimple simpleContact = null;
        if (cur != null) {
            if (cur.moveToFirst()) {
                simpleContact = new NativeContactSimple();
                setContactSimple(cur, simpleContact);
            }
            cur.close();
        }
        return simpleContact;
    }

    @Override
    public synchronized List<NativeContactSimple> getSimpleContacts(boolean showOnlyContacts) {
        List<NativeContactSimple> simpleContacts = new ArrayList<NativeContactSimple>();
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        // Builds the filter text. For example, with showOnlyContacts true it becomes
        // "has_phone_number >0 AND starred = 1"; otherwise only contacts with a phone are matched.
        StringBuilder selection = new StringBuilder();
        selection.append(HAS_PHONE).append(" >0");
        if (showOnlyContacts) {
            selection.append(" AND ").append(STARRED).append(" = ").append("1");
        }

        // Sorted by display name, unlike getContacts and getCursorContacts, which give no sort
        // order.
        Cursor cur = cr.query(CONTACTS_CONTENT_URI, null, selection.toString(), null, DISPLAY_NAME);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    NativeContactSimple simpleContact = new NativeContactSimple();
                    setContactSimple(cur, simpleContact);
                    simpleContacts.add(simpleContact);
                } while (cur.moveToNext());
            }
            cur.close();
        }
        return simpleContacts;
    }


    @Override
    public List<NativeContact> getContacts(boolean showOnlyContacts) {
        List<NativeContact> contacts = new ArrayList<NativeContact>();
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        StringBuilder selection = new StringBuilder();
        selection.append(HAS_PHONE).append(" >0");
        if (showOnlyContacts) {
            selection.append(" AND ").append(STARRED).append(" = ").append("1");
        }

        // Each matched contact triggers five more queries below, so the cost grows with the
        // contact count.
        Cursor cur = cr.query(CONTACTS_CONTENT_URI, null, selection.toString(), null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    NativeContact contact = new NativeContact();
                    setContactSimple(cur, contact);
                    // getRawContactDetails must run first: getDataDetails and getXMPPDetails
                    // filter on the rawId it sets, while the phone and email loaders use the
                    // aggregate id.
                    getRawContactDetails(contact, cr);
                    getDataDetails(contact, cr);
                    getXMPPDetails(contact, cr);
                    getPhoneDetails(contact, cr);
                    getEmailDetails(contact, cr);
                    contacts.add(contact);
                } while (cur.moveToNext());
            }
            cur.close();
        }
        return contacts;
    }

    @Override
    public Cursor getCursorContacts(boolean showOnlyContacts) {
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        StringBuilder selection = new StringBuilder();
        selection.append(HAS_PHONE).append(" >0");
        if (showOnlyContacts) {
            selection.append(" AND ").append(STARRED).append(" = ").append("1");
        }

        // The caller owns the returned cursor, must close it, and can turn each row into a
        // NativeContact with getContact(Cursor).
        return cr.query(CONTACTS_CONTENT_URI, null, selection.toString(), null, null);
    }

    @Override
    public NativeContact getContact(Cursor cur) {
        // Reads the cursor's current row only; it neither moves nor closes the cursor, so the
        // caller drives iteration.
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        NativeContact contact = new NativeContact();
        setContactSimple(cur, contact);
        getRawContactDetails(contact, cr);
        getDataDetails(contact, cr);
        getXMPPDetails(contact, cr);
        getPhoneDetails(contact, cr);
        getEmailDetails(contact, cr);
        return contact;
    }

    @Override
    public synchronized NativeContact getContactByDisplayName(String displayName) {

        // cleanSQLValue from the base class runs before the name is placed inside the quoted
        // literal below.
        displayName = cleanSQLValue(displayName);
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        Cursor cur = cr.query(CONTACTS_CONTENT_URI, null, DISPLAY_NAME + " = '" + displayName + "'", null, null);
        // Through getSimpleData, a non-null cursor with no match still yields an empty
        // NativeContact instead of null, and the detail loaders then run with its unset id.
        return getContact(cur, cr);
    }

    @Override
    public synchronized NativeContact getContactByPhoneNumber(String phoneNumber) {
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        NativeContact contact = null;
        // Scans every phone row on the device and compares numbers in Java rather than in the
        // query.
        Cursor cur = cr.query(PHONE_CONTENT_URI, null, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    String number = cur.getString(cur.getColumnIndex(PHONE_NUMBER));
                    // Only hyphens are removed before the exact comparison, e.g. "555-0100"
                    // matches "5550100"; spaces, brackets and a leading plus are not removed.
                    number = number.replace("-", "");
                    if (number.equals(phoneNumber)) {
                        long id = cur.getLong(cur.getColumnIndex(PHONE_CONTACT_ID));
                        // The scan keeps going after a match, so the last matching row decides the
                        // result, and each match loads a full contact.
                        contact = getContactById(id);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }

        return contact;
    }

    @Override
    public String getNameByPhoneNumber(String phoneNumber) {
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        String name = null;
        // Same full scan and hyphen-only normalisation as getContactByPhoneNumber; the last
        // matching row's display name wins.
        Cursor cur = cr.query(PHONE_CONTENT_URI, null, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    String number = cur.getString(cur.getColumnIndex(PHONE_NUMBER));
                    number = number.replace("-", "");
                    if (number.equals(phoneNumber)) {
                        name = cur.getString(cur.getColumnIndex(PHONE_DISPLAY_NAME));
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
        return name;
    }

    @Override
    public NativeContact getContactByJid(String jid) {
        // Matches data1 against the JID over all Data rows regardless of mimetype, and takes the
        // first row.
        Cursor cur = AndroidAdapter.getContext().getContentResolver().query(DATA_CONTENT_URI, null, XMPP_DATA + " = ?", new String[]{String.valueOf(jid)}, null);

        NativeContact contact = null;
        if (cur != null) {
            if (cur.moveToFirst()) {
                // Reads the aggregate contact_id column of the matched row, which getContactById
                // expects.
                long rawContactId = cur.getLong(cur.getColumnIndex(PHONE_CONTACT_ID));
                contact = getContactById(rawContactId);
            }
            cur.close();
        }
        return contact;
    }

    @Override
    public synchronized NativeContact getContactById(long id) {
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

        Cursor cur = cr.query(CONTACTS_CONTENT_URI, null, CONTACT_ID + " = '" + id + "'", null, null);
        return getContact(cur, cr);
    }

    /**
     * Loads the contact from the first cursor row and then fills its raw contact, name, XMPP,
     * phone and email details.
     */
    private synchronized NativeContact getContact(Cursor cur, ContentResolver cr) {
        NativeContact contact = getSimpleData(cur);
        if (contact != null) {
            getRawContactDetails(contact, cr);
            getDataDetails(contact, cr);
            getXMPPDetails(contact, cr);
            getPhoneDetails(contact, cr);
            getEmailDetails(contact, cr);
        }
        return contact;
    }

    /**
     * Closes the cursor it is given. Returns null only for a null cursor, and an empty contact
     * when the cursor has no rows.
     */
    private synchronized NativeContact getSimpleData(Cursor cur) {
        NativeContact contact = null;
        if (cur != null) {
            contact = new NativeContact();
            if (cur.moveToFirst()) {
                setContactSimple(cur, contact);
            }
            cur.close();
        }
        return contact;
    }


    /**
     * A null display name becomes a single space, so callers never see null in displayName.
     */
    private void setContactSimple(Cursor cur, NativeContactSimple simpleContact) {
        simpleContact.id = cur.getLong(cur.getColumnIndex(CONTACT_ID));
        String name = cur.getString(cur.getColumnIndex(DISPLAY_NAME));
        if (name != null) {
            simpleContact.displayName = name;
        } else {
            simpleContact.displayName = " ";
        }
        simpleContact.photoId = cur.getLong(cur.getColumnIndex(PHOTO_ID));
        // STARRED is stored as an integer and turned into a boolean by the base class's
        // intToBoolean.
        simpleContact.favorite = intToBoolean(cur.getInt(cur.getColumnIndex(STARRED)));
    }

    /**
     * Only the first raw contact of the aggregate is used. If there is none, rawId and the account
     * fields keep their earlier values.
     */
    private synchronized void getRawContactDetails(NativeContact contact, ContentResolver cr) {
        long id = contact.id;
        Cursor curRawContact = cr.query(RAW_CONTACTS_CONTENT_URI, null, CONTACT_ID_RAW + " = '" + id + "'", null, null);
        if (curRawContact != null) {
            if (curRawContact.moveToFirst()) {
                contact.rawId = curRawContact.getInt(curRawContact.getColumnIndex(RAW_CONTACT_ID));
                contact.accountName = curRawContact.getString(curRawContact.getColumnIndex(ACCOUNT_NAME));
                contact.accountType = curRawContact.getString(curRawContact.getColumnIndex(ACCOUNT_TYPE));
            }
            curRawContact.close();
        }
    }

    /**
     * Reads the first structured name row of the raw contact; with no row, the name fields are
     * left untouched.
     */
    private synchronized void getDataDetails(NativeContact contact, ContentResolver cr) {
        int rawId = contact.rawId;
        Cursor curData = cr.query(DATA_CONTENT_URI, null, DATA_MIMETYPE + " = '" + STRUCTURED_NAME_CONTENT_ITEM_TYPE + "' AND " + DATA_RAW_CONTACT_ID + " = '" + rawId + "'", null, null);
        if (curData != null) {
            if (curData.moveToNext()) {
                contact.firstName = curData.getString(curData.getColumnIndex(GIVEN_NAME));
                contact.middleName = curData.getString(curData.getColumnIndex(MIDDLE_NAME));
                contact.lastName = curData.getString(curData.getColumnIndex(FAMILY_NAME));
                contact.lastName = curData.getString(curData.getColumnIndex(FAMILY_NAME));
            }
            curData.close();
        }
    }

    private synchronized void getXMPPDetails(NativeContact contact, ContentResolver cr) {
        int rawId = contact.rawId;
        // Only the first XMPP row is read, matching the single row setContactAsXMPP keeps.
        Cursor curData = cr.query(DATA_CONTENT_URI, null, DATA_MIMETYPE + " = '" + XMPP_TYPE + "' AND " + DATA_RAW_CONTACT_ID + " = '" + rawId + "'", null, null);
        if (curData != null) {
            if (curData.moveToNext()) {
                contact.xmppJid = curData.getString(curData.getColumnIndex(XMPP_DATA));
            }
            curData.close();
        }
    }


    /**
     * Filters by aggregate contact id, so phones from every raw contact of the contact are
     * gathered. Each phone keeps its Data _id so editContact can delete that exact row later.
     */
    private synchronized void getPhoneDetails(NativeContact contact, ContentResolver cr) {
        long id = contact.id;
        Cursor curPhone = cr.query(PHONE_CONTENT_URI, null,
                PHONE_CONTACT_ID + " = ?",
                new String[]{String.valueOf(id)}, null);

        if (curPhone != null) {
            // moveToNext on a fresh cursor moves to the first row, so here it does the same job as
            // moveToFirst.
            if (curPhone.moveToNext()) {
                do {
                    String phoneNumber = curPhone.getString(curPhone.getColumnIndex(PHONE_NUMBER));
                    int phoneType = curPhone.getInt(curPhone.getColumnIndex(PHONE_TYPE));
                    long phoneId = curPhone.getLong(curPhone.getColumnIndex(PHONE__ID));
                    // Appends to contact.phones instead of replacing it, so calling this twice on
                    // one contact would list every number twice.
                    contact.phones.add(new PhoneNumber(phoneId, phoneType, phoneNumber));
                } while (curPhone.moveToNext());
            }
            curPhone.close();
        }
    }

    /**
     * Same approach as getPhoneDetails: all emails of the aggregate, each stored with its Data
     * _id.
     */
    private synchronized void getEmailDetails(NativeContact contact, ContentResolver cr) {
        long id = contact.id;
        Cursor curEmail = cr.query(EMAIL_CONTENT_URI, null,
                EMAIL_CONTACT_ID + " = ?",
                new String[]{String.valueOf(id)}, null);

        if (curEmail != null) {
            if (curEmail.moveToNext()) {
                do {
                    long emailId = curEmail.getLong(curEmail.getColumnIndex(EMAIL__ID));
                    String emailAddress = curEmail.getString(curEmail.getColumnIndex(EMAIL_NAME));
                    int emailType = curEmail.getInt(curEmail.getColumnIndex(EMAIL_TYPE));
                    contact.emails.add(new Email(emailId, emailType, emailAddress));
                } while (curEmail.moveToNext());
            }
            curEmail.close();
        }
    }

    @Override
    public byte[] getPhotobyId(long photoId) {
        // photoId is a Data row _id, the value kept in the contacts' PHOTO_ID column; the PHOTO
        // blob is returned, or null if no row matches.
        Cursor cur = AndroidAdapter.getContext().getContentResolver().query(DATA_CONTENT_URI, null, DATA_PHOTO_ID + " = '" + photoId + "'", null, null);
        byte[] photo = null;
        if (cur != null) {
            if (cur.moveToFirst()) {
                photo = cur.getBlob(cur.getColumnIndex(PHOTO));
            }
            cur.close();
        }
        return photo;
    }

    @Override
    public void setFavoriteEnabled(long id, boolean favorite) {
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
        // Updates the contacts row through its item URI (CONTENT_URI plus the id), so no selection
        // string is needed.
        ContentValues values = new ContentValues(1);
        values.put(android.provider.ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
        Uri uri = ContentUris.withAppendedId(CONTACTS_CONTENT_URI, id);
        cr.update(uri, values, null, null);
    }

    @Override
    public List<String> getEmailsById(long id) {

        // Unlike getEmailDetails, only the address strings are returned, in the provider's row
        // order.
        List<String> emails = new ArrayList<String>();
        Cursor curEmail = AndroidAdapter.getContext().getContentResolver().query(EMAIL_CONTENT_URI, null,
                EMAIL_CONTACT_ID + " = ?",
                new String[]{String.valueOf(id)}, null);

        if (curEmail != null) {
            if (curEmail.moveToNext()) {
                do {
                    long emailId = curEmail.getLong(curEmail.getColumnIndex(EMAIL__ID));
                    String emailAddress = curEmail.getString(curEmail.getColumnIndex(EMAIL_NAME));
                    int emailType = curEmail.getInt(curEmail.getColumnIndex(EMAIL_TYPE));
                    emails.add(emailAddress);
                } while (curEmail.moveToNext());
            }
            curEmail.close();
        }

        return emails;
    }

}
