/*
 * Writes contacts into the Android contacts provider: addContact creates a new raw contact with
 * all its data rows, and editContact changes an existing one. addContact builds one list of
 * ContentProviderOperations. The first entry inserts the raw contact, and each later entry points
 * back to it by index. The list is applied as one batch, and the new raw id is then mapped to its
 * aggregate contact id. editContact first applies phone, email and address changes, then calls
 * update. update rewrites the structured name and calls setContactOrganization, setContactWeb and
 * setContactPhoto, which each find an existing data row by raw id and mimetype and then update it
 * or insert a new one. Failure is reported as -1 or false, and every call goes through the
 * resolver from AndroidAdapter.getContext().
 */
package com.oblezo.android.dbcontacttest;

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

/**
 * Has only static members and keeps no fields that change, so each call works only from its
 * arguments and from what the provider holds.
 */
public class NativeContactInsertEdit {

    /**
     * Tag passed to every Log.d call here, including the "oops" lines that log a caught throwable.
     */
    private static final String TAG = "NativeContactInsertEdit";
    /**
     * Managed queries. Maps to platform contract.
     */
    private static final String RAW_CONTACT_ID = "_id";
    /**
     * Accounts*
     */
    private static final String ACCOUNT_TYPE = "account_type";
    private static final String ACCOUNT_NAME = "account_name";
    /**
     * ********************** Persons ************************
     */
    // Contacts
    private static final String CONTACT_ID = "_id";
    private static final String DISPLAY_NAME = "display_name";
    private static final String STARRED = "starred";
    private static final String IN_VISIBLE_GROUP = "in_visible_group";
    private static final String HAS_PHONE = "has_phone_number";
    private static final String PHOTO_ID = "photo_id";
    private static final String CONTACT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/contact";
    private static final String CONTACT_CONTENT_TYPE = "vnd.android.cursor.dir/contact";
    // Data - Persons
    private static final String DATA_RAW_CONTACT_ID = "raw_contact_id";
    private static final String DATA_CONTACT_ID = "contact_id";
    private static final String DATA_MIMETYPE = "mimetype";
    private static final String DATA_PHOTO_ID = "_id";
    // PHOTO
    private static final String PHOTO_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/photo";
    /**
     * Taken from the platform constant rather than written as a literal; used both for the photo
     * insert in addContact and for the photo update in setContactPhoto.
     */
    private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.PHOTO;
    // Structured Name
    private static final String FAMILY_NAME = "data3";
    private static final String GIVEN_NAME = "data2";
    private static final String MIDDLE_NAME = "data5";
    private static final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/name";
    // ********************** Contact ************************
    /**
     * Managed queries. Maps to platform contract.
     */
    private static final String CONTACT_ID_RAW = "contact_id";
    private static final String PHONE_RAW_CONTACT_ID = "raw_contact_id";
    private static final String PHONE__ID = "_id";
    /**
     * The phone, email and address constants reuse the same generic columns: data1 holds the
     * value, data2 the numeric type, and data3 the free-text label that goes with a custom type.
     */
    private static final String PHONE_TYPE = "data2";
    private static final String PHONE_LABEL = "data3";
    private static final String PHONE_NUMBER = "data1";
    private static final String PHONE_IS_PRIMARY = "is_primary";
    private static final String PHONE_DISPLAY_NAME = "display_name";
    private static final String PHONE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/phone_v2";

    private static final String PHONE_CONTACT_ID = "contact_id";
    private static final String EMAIL__ID = "_id";
    private static final String EMAIL_RAW_CONTACT_ID = "raw_contact_id";
    private static final String EMAIL_TYPE = "data2";
    private static final String EMAIL_LABEL = "data3";
    private static final String EMAIL_NAME = "data1";
    private static final String EMAIL_CONTACT_ID = "contact_id";
    private static final String EMAIL_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/email_v2";
    /**
     * In a website row, data1 holds the URL.
     */
    private static final String WEB = "data1";
    private static final String ADDRESS__ID = "_id";
    private static final String ADDRESS_RAW_CONTACT_ID = "raw_contact_id";
    private static final String ADDRESS_TYPE = "data2";
    private static final String ADDRESS_LABEL = "data3";
    private static final String ADDRESS_FULL = "data1";
    private static final String ADDRESS_NAME_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/postal-address_v2";

    /**
     * Content URIs. Maps to platform contract.
     */
    private static final Uri CONTACTS_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    /**
     * Used both as the target of the raw contact insert in addContact and as the table queried in
     * getContactIdByRawId.
     */
    private static final Uri RAW_CONTACTS_CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
    private static final Uri DATA_CONTENT_URI = ContactsContract.Data.CONTENT_URI;
    private static final Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private static final Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

    /**
     * Inserts a new raw contact under the given account, with its name, organization, website,
     * addresses, phones, emails and optional photo, in one applyBatch call. Returns the aggregate
     * contact id, or the raw id when that lookup fails. Returns -1 for a null contact, for a
     * contact with neither name part, or when the batch throws.
     */
    public static long addContact(NativeContactObject contact, byte[] photo, String accountName, String accountType) {
        if (contact == null) {
            return -1;
        }
        String nameOnly, lastName;
        nameOnly = contact.getNameGiven();
        lastName = contact.getNameFamily();
        // Only both parts being null is rejected; a single null part still produces a name row
        // with that column null, so given "Ann" and family null stores just the given name.
        if (lastName == null && nameOnly == null) {
            return -1;
        }
        final ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();

        // This insert must stay first in operations. Every later row takes its raw_contact_id by
        // back reference to index idx, and the id is later read from res[0].
        operations.add(ContentProviderOperation
                .newInsert(RAW_CONTACTS_CONTENT_URI)
                .withValue(ACCOUNT_TYPE, accountType)
                .withValue(ACCOUNT_NAME, accountName).build()
        );
        // Zero is the position of the raw contact insert above; putting any operation before it
        // would make every back reference point at the wrong result.
        int idx = 0;
        // Name
        operations.add(ContentProviderOperation
                .newInsert(DATA_CONTENT_URI)
                .withValueBackReference(DATA_RAW_CONTACT_ID, idx)
                .withValue(DATA_MIMETYPE, STRUCTURED_NAME_CONTENT_ITEM_TYPE)
                .withValue(FAMILY_NAME, lastName)
                .withValue(GIVEN_NAME, nameOnly)
                .build());

        //Organization
        if (!(contact.getCompany().equals("")) || !(contact.getCompanytitle().equals("")))
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, idx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getCompany())
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getCompanytitle())
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build());

       /*Webpage*/
        if (!(contact.getWeb().equals("")))
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, idx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, contact.getWeb())
                    .build());


        // Add address.

        for (NativeAddress address : contact.getAddresses()) {

            // Addresses with a null or empty text, or flagged deleted, get no row; the same skip
            // rule is used for phones and emails below.
            if (address.getFullAddress() == null || address.getFullAddress().equals("") || address.deleted)
                continue;
            String addrStr = address.getFullAddress();
            int type = address.getAddressType();
            if (addrStr != null && !addrStr.equals("")) {
                // The whole address is stored as one string in data1, the formatted-address
                // column, with its numeric type and its label text.
                operations.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
                        .withValueBackReference(
                                ADDRESS_RAW_CONTACT_ID, idx)
                        .withValue(DATA_MIMETYPE, ADDRESS_NAME_CONTENT_ITEM_TYPE)
                        .withValue(ADDRESS_FULL, addrStr)
                        .withValue(ADDRESS_TYPE, type)
                        .withValue(ADDRESS_LABEL, address.getTypeStr())
                        .build());
            }
        }

        // Add phone
        for (NativePhoneNumber phone : contact.getPhones()) {
            // A phone is skipped when its number is null or empty or it is flagged deleted, so a
            // new contact never gets a row for a deleted entry.
            if (phone.getNumber() == null || phone.getNumber().equals("") || phone.deleted)
                continue;
            String phoneStr = phone.getNumber();
            int type = phone.getPhoneType();
            if (phoneStr != null && !phoneStr.equals("")) {
                operations.add(ContentProviderOperation.newInsert(
                        DATA_CONTENT_URI)
                        .withValueBackReference(PHONE_RAW_CONTACT_ID, idx)
                        .withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
                        .withValue(PHONE_NUMBER, phoneStr)
                        .withValue(PHONE_TYPE, type)
                        .withValue(PHONE_LABEL, phone.getTypeStr())
                        .build());
            }

        }
        // Add email
        for (NativeEmail email : contact.getEmails()) {
            // Emails follow the same skip rule as phones and addresses.
            if (email.getEmail() == null || email.getEmail().equals("") || email.deleted)
                continue;
            String emailStr = email.getEmail();
            int type = email.getEmailType();
            if (emailStr != null && !emailStr.equals("")) {

                operations.add(ContentProviderOperation.newInsert(
                        DATA_CONTENT_URI)
                        .withValueBackReference(EMAIL_RAW_CONTACT_ID, idx)
                        .withValue(DATA_MIMETYPE,
                                EMAIL_CONTENT_ITEM_TYPE)
                        .withValue(EMAIL_NAME,
                                emailStr)
                        .withValue(EMAIL_TYPE, type)
                        .withValue(EMAIL_LABEL, email.getTypeStr())
                        .build());

            }
        }
        // A photo row is added only when bytes are given; with a null photo the new contact has no
        // photo row at all.
        if (photo != null) {
            operations.add(ContentProviderOperation.newInsert(
                    DATA_CONTENT_URI)
                    .withValueBackReference(DATA_RAW_CONTACT_ID, idx)
                    .withValue(DATA_MIMETYPE, PHOTO_CONTENT_ITEM_TYPE)
                    .withValue(PHOTO, photo)
                    .build());
        }

        // Stays -1 only on the throw path; a successful batch always gives at least the raw id.
        long result = -1;
        try {
            final ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            // Applies the operations on the contacts authority; the provider returns the results
            // in the same order as operations.
            final ContentProviderResult[] res =
                    resolver.applyBatch("com.android.contacts", operations);

            long rawID;
            // parseId reads the trailing number of the inserted row's URI, so a result URI ending
            // in /raw_contacts/42 gives 42.
            rawID = ContentUris.parseId(res[0].uri);
            Log.d(TAG, "addContact rawId: " + rawID);

            // The provider links the new raw contact to an aggregate contact; this reads that
            // contact's id from the raw contact row.
            result = getContactIdByRawId(rawID);
            Log.d(TAG, "addContact id: " + result);
            // Example: raw id 42 linked to contact 17 returns 17; if the lookup gives -1, 42 is
            // returned, and the caller cannot tell which kind of id it received.
            result = result != -1 ? result : rawID;
        } catch (Throwable e) {
            // Any Throwable, whether a provider error or a runtime exception, ends as -1 after
            // logging.
            Log.d(TAG, "oops", e);
            return -1;
        }
        return result;
    }

    /**
     * Synchronized on the class, so two edits never run at once; addContact is not synchronized
     * and can run alongside an edit. Returns false for a null contact, when the list batch throws,
     * or when update returns false.
     */
    public synchronized static boolean editContact(NativeContactObject contact, byte[] photo) {
        if (contact == null) {
            return false;
        }
        /* change every field in database */

        /* At first handle lists (phones, emails, addresses) .. delete them and set new ones */
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Each phone takes one of three paths, chosen by its _id and its edited and deleted flags;
        // an entry that has an id but is neither edited nor deleted produces no operation.
        for (NativePhoneNumber phone : contact.getPhones()) {


            // An _id of -1 marks an entry with no stored row yet. Such an entry is inserted at
            // once through resolver.insert and not through ops, so it is written before the batch
            // and stays even if the batch later fails.
            if (phone._id == -1) {
                // A new entry that is empty or already deleted is never written.
                if (phone.getNumber() == null || phone.getNumber().equals("") || phone.deleted) continue;
            /* No row id */

                ContentValues cv = new ContentValues();
                // The new row is tied to the contact's raw id, not to the aggregate contact id.
                cv.put(PHONE_RAW_CONTACT_ID, contact.getRawId());
                cv.put(PHONE_NUMBER, phone.getNumber());
                cv.put(PHONE_TYPE, phone.getPhoneType());
                cv.put(PHONE_LABEL, phone.getTypeStr());
                cv.put(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE);

                AndroidAdapter.getContext().getContentResolver().insert(DATA_CONTENT_URI,
                        cv);
                // Skips the delete and insert steps below, which need a stored row id.
                continue;
            }

            // An edit is done as a delete of the old row by its data _id followed by a fresh
            // insert. The delete must come before the insert in ops. An entry flagged both edited
            // and deleted is only deleted.
            if (phone.edited || phone.deleted)
                ops.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI).withSelection(ContactsContract.CommonDataKinds.Phone._ID + "=? ", new
                        String[]{phone._id + ""}).build());


            // Reuses the contact's raw id; the new row gets a fresh data _id from the provider, so
            // the entry's old _id no longer names any row once the batch has run.
            if (phone.edited && !phone.deleted)
                ops.add(ContentProviderOperation.newInsert(
                        DATA_CONTENT_URI)
                        .withValue(PHONE_RAW_CONTACT_ID, (int) contact.getRawId())
                        .withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
                        .withValue(PHONE_NUMBER, phone.getNumber())
                        .withValue(PHONE_TYPE, phone.getPhoneType())
                        .withValue(PHONE_LABEL, phone.getTypeStr())
                        .build());

        }


        /* Change emails */
        for (NativeEmail email : contact.getEmails()) {
            // Emails use the same three paths as phones: insert at once when there is no row,
            // otherwise a delete and, if edited, a re-insert in ops.
            if (email._id == -1) {
                if (email.getEmail() == null || email.getEmail().equals("") || email.deleted) continue;
                /* No row id */
                ContentValues cv = new ContentValues();
                cv.put(EMAIL_RAW_CONTACT_ID, contact.getRawId());
                cv.put(EMAIL_NAME, email.getEmail());
                cv.put(EMAIL_TYPE, email.getEmailType());
                cv.put(EMAIL_LABEL, email.getTypeStr());
                cv.put(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE);

                AndroidAdapter.getContext().getContentResolver().insert(DATA_CONTENT_URI,
                        cv);
                continue;
            }

            // Matches the stored email row by its data _id.
            if (email.edited || email.deleted)
                ops.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI).withSelection(ContactsContract.CommonDataKinds.Email._ID + "=? ", new
                        String[]{email._id + ""}).build());


            // Only edited entries that are not deleted are inserted again.
            if (email.edited && !email.deleted)
                ops.add(ContentProviderOperation.newInsert(
                        DATA_CONTENT_URI)
                        .withValue(EMAIL_RAW_CONTACT_ID, (int) contact.getRawId())
                        .withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE)
                        .withValue(EMAIL_NAME, email.getEmail())
                        .withValue(EMAIL_TYPE, email.getEmailType())
                        .withValue(EMAIL_LABEL, email.getTypeStr())
                        .build());

        }
        /* Change addresses */
        for (NativeAddress address : contact.getAddresses()) {
            // Addresses use the same three paths as phones and emails.
            if (address._id == -1) {
                if (address.getFullAddress() == null || address.getFullAddress().equals("") || address.deleted) continue;
                /* No row id */
                ContentValues cv = new ContentValues();
                cv.put(ADDRESS_RAW_CONTACT_ID, contact.getRawId());
                cv.put(ADDRESS_FULL, address.getFullAddress());
                cv.put(ADDRESS_TYPE, address.getAddressType());
                cv.put(ADDRESS_LABEL, address.getTypeStr());
                cv.put(DATA_MIMETYPE, ADDRESS_NAME_CONTENT_ITEM_TYPE);

                AndroidAdapter.getContext().getContentResolver().insert(DATA_CONTENT_URI,
                        cv);
                continue;
            }

            // Matches the stored address row by its data _id.
            if (address.edited || address.deleted)
                ops.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI).withSelection(ContactsContract.CommonDataKinds.StructuredPostal._ID + "=? ", new
                        String[]{address._id + ""}).build());


            // Re-inserts the edited address as one full string, with its type and label.
            if (address.edited && !address.deleted)
                ops.add(ContentProviderOperation.newInsert(
                        DATA_CONTENT_URI)
                        .withValue(ADDRESS_RAW_CONTACT_ID, (int) contact.getRawId())
                        .withValue(DATA_MIMETYPE, ADDRESS_NAME_CONTENT_ITEM_TYPE)
                        .withValue(ADDRESS_FULL, address.getFullAddress())
                        .withValue(ADDRESS_TYPE, address.getAddressType())
                        .withValue(ADDRESS_LABEL, address.getTypeStr())
                        .build());

        }
        try {
            // The operations run in list order, so each delete runs before the insert that
            // replaces it.
            AndroidAdapter.getContext().getContentResolver().applyBatch("com.android.contacts", ops);
        } catch (Throwable e) {
            Log.d(TAG, "oops", e);
            // When the batch throws, update is not called, so the name, organization, website and
            // photo stay as they were; rows inserted at once in the loops above stay in place.
            return false;
        }
        // The edit succeeds only if update also succeeds.
        return update(contact, photo);

    }

    /**
     * Writes the name through a batch, and the organization, website and photo through direct
     * calls. Returns false when both name parts are null or when the name batch throws.
     */
    private static boolean update(NativeContactObject contact, byte[] photo) {

        // The contact id is only logged; every write below is keyed by rawId.
        long id = contact.getContactId();
        long rawId = contact.getRawId();
        Log.d(TAG, "contact.rawId " + rawId);
        Log.d(TAG, "contact.id " + id);


        String nameOnly, lastName;
        nameOnly = contact.getNameGiven();
        lastName = contact.getNameFamily();
        // This check runs after editContact has already written the list changes, so a false here
        // can follow a partly applied edit.
        if (lastName == null && nameOnly == null) {
            return false;
        }

        final ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        Log.d(TAG, "name Edited " + contact.nameEdited);
        // The name row is written only when the contact's nameEdited flag is set.
        if (contact.nameEdited) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(DATA_CONTENT_URI);

            // build query
            builder.withSelection(DATA_RAW_CONTACT_ID + "=? AND " + DATA_MIMETYPE + "=?", new String[]{String.valueOf(rawId), STRUCTURED_NAME_CONTENT_ITEM_TYPE});

            // set values
            builder.withValue(DATA_MIMETYPE, STRUCTURED_NAME_CONTENT_ITEM_TYPE);
            builder.withValue(DATA_RAW_CONTACT_ID, rawId);
            builder.withValue(FAMILY_NAME, lastName);
            builder.withValue(GIVEN_NAME, nameOnly);

            // Middle name, prefix and suffix are blanked, so a stored "Dr. Ann B. Lee Jr." edited
            // to Ann Lee keeps only the given and family parts.
            builder.withValue(MIDDLE_NAME, "");
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, "");
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, "");
            operations.add(builder.build());
        }

        // The organization and website are written on every edit, whatever the flags say. They are
        // written at once, before the name batch below runs, so they stay even if that batch
        // fails.
        setContactOrganization(AndroidAdapter.getContext().getContentResolver(), rawId, contact);
        setContactWeb(AndroidAdapter.getContext().getContentResolver(), rawId, contact);
        // With no new photo and no removal flag, the stored photo is left alone.
        if (photo != null || contact.photoRemoved) {
            Log.d(TAG, "set Contact Photo");
            setContactPhoto(AndroidAdapter.getContext().getContentResolver(), photo, rawId, contact.photoRemoved);
        }

        try {

            final ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            // Holds at most the single name update; when nameEdited is false the list is empty.
            resolver.applyBatch("com.android.contacts", operations);

        } catch (Throwable e) {
            Log.d(TAG, "oops", e);
            return false;
        }
        return true;

    }

    /**
     * Finds this raw contact's organization row, then updates it by _id or inserts a new one.
     * Company and title are written as given, including empty strings, whereas addContact skips
     * the row when both are empty.
     */
    private static void setContactOrganization(ContentResolver resolver, long rawId, NativeContactObject c) {
        ContentValues values = new ContentValues();
        String name;
        Cursor cur = null;
        int idData = -1;

        // The raw id is joined into the selection as a number, and "==" is SQLite equality. Only
        // the first matching row is used.
        name = "raw_contact_id = " + rawId + " AND mimetype=='vnd.android.cursor.item/organization'";

        cur = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                name, null, null);
        // getColumnIndexOrThrow throws IllegalArgumentException if the _id column is missing, so
        // the cursor would be left open.
        int col = cur.getColumnIndexOrThrow(ContactsContract.Data._ID);
        if (cur.moveToFirst())
            idData = cur.getInt(col);
        cur.close();

        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        // IS_SUPER_PRIMARY set to 1 marks this row as the default of its kind for the aggregate
        // contact.
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, c.getCompany());
        values.put(ContactsContract.CommonDataKinds.Organization.TITLE, c.getCompanytitle());
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

        // idData keeps its start value of -1 when no row matched, which sends the call down the
        // insert path.
        if (idData >= 0) {
            resolver.update(ContactsContract.Data.CONTENT_URI,
                    values, ContactsContract.Data._ID + " = " + idData, null);

        } else {
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /**
     * Works the same way as setContactOrganization, for the website row, and writes the URL from
     * getWeb even when that is empty.
     */
    private static void setContactWeb(ContentResolver resolver, long rawId, NativeContactObject c) {
        ContentValues values = new ContentValues();
        String name;
        Cursor cur = null;
        int idData = -1;

        // Matches the website mimetype; only the first matching row is updated.
        name = "raw_contact_id = " + rawId + " AND mimetype=='vnd.android.cursor.item/website'";

        cur = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                name, null, null);
        int col = cur.getColumnIndexOrThrow(ContactsContract.Data._ID);
        if (cur.moveToFirst())
            idData = cur.getInt(col);
        cur.close();

        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.CommonDataKinds.Website.URL, c.getWeb());
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

        // Updates the found row by its _id; when no row was found, a new website row is inserted.
        if (idData >= 0) {
            resolver.update(ContactsContract.Data.CONTENT_URI,
                    values, ContactsContract.Data._ID + " = " + idData, null);

        } else {
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }


    /**
     * Works the same way as setContactOrganization, for the photo row; update calls it only when
     * there is a new photo or the removal flag is set.
     */
    private static void setContactPhoto(ContentResolver resolver, byte[] photo, long rawId, boolean photoRemoved) {
        ContentValues values = new ContentValues();
        String name;
        Cursor cur = null;
        int idData = -1;

        name = "raw_contact_id = " + rawId + " AND mimetype=='vnd.android.cursor.item/photo'";

        cur = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                name, null, null);
        int col = cur.getColumnIndexOrThrow(ContactsContract.Data._ID);
        // The first photo row found is the one updated.
        if (cur.moveToFirst()) idData = cur.getInt(col);
        cur.close();

        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        // A null photo clears the stored one
        values.put(PHOTO, photo);
        values.put(ContactsContract.Data.MIMETYPE, PHOTO_CONTENT_ITEM_TYPE);

        // When no photo row exists, a removal with a null photo inserts a photo row holding null.
        if (idData >= 0) {
            resolver.update(ContactsContract.Data.CONTENT_URI,
                    values, ContactsContract.Data._ID + " = " + idData, null);

        } else {
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /**
     * Looks up the raw contact row whose _id equals pid and reads its contact_id column. Returns
     * -1 when the cursor is null or no row matches.
     */
    private static long getContactIdByRawId(long pid) {
        Cursor c = AndroidAdapter.getContext().getContentResolver().query(RAW_CONTACTS_CONTENT_URI,
                null,
                RAW_CONTACT_ID + " = '" + pid + "'",
                null,
                null);
        long res = -1;
        // A null cursor skips the read and the close, and -1 is returned.
        if (c != null) {
            if (c.moveToFirst()) {
                // Reads the aggregate contact id of the first matching row; since _id is unique
                // there is at most one.
                res = c.getInt(c.getColumnIndex(CONTACT_ID_RAW));
            }
            c.close();
        }
        // addContact treats -1 as a failed lookup and falls back to the raw id.
        return res;
    }

}
