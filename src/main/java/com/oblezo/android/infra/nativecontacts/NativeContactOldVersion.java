/*
 * Reads and writes phone contacts through Android's legacy android.provider.Contacts provider,
 * using the People, Phones, ContactMethods and Photos tables. Each lookup gets a ContentResolver
 * from AndroidAdapter's context. getSimpleData takes the id, name and photo id from the first row
 * of a People cursor, then getPhoneDetails and getEmailDetails fill in that contact's phones and
 * emails by querying on its id. The writes are addContact, which inserts a People row and then its
 * phone and photo, editContact, which inserts a phone row, and setFavoriteEnabled, which updates
 * the starred column. The protected overrides at the end hand the class constants to the base
 * adapter, and several public overrides are stubs that return null, false or -1.
 */
package com.oblezo.android.infra.nativecontacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One of NativeContactAdapter implementers. Handles contact actions through the legacy Contacts provider.
 */
@SuppressWarnings("deprecation")
public class NativeContactOldVersion extends NativeContactAdapter {
	/**
	 * Log tag, used only when the phone insert in editContact throws.
	 */
	private static final String TAG = "NativeContactOldVersion";

	/**
	 * Directory and item MIME types of the People table, returned by setContactContentType and
	 * setContactContentItemType.
	 */
	private static final String CONTACT_CONTENT_TYPE = "vnd.android.cursor.dir/person";
	private static final String CONTACT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/person";

        /**
         * Column names and content types for the legacy tables. The constants set to an empty
         * string are only returned by the matching protected overrides and are never used in a
         * query here.
         */
        private static final String ACCOUNT_NAME = "";
        private static final String ACCOUNT_TYPE = "";
        private static final String CONTACT_ID_RAW = "";
        /**
         * Contact rows and phone rows share the column "name": getSimpleContacts sorts by it, and
         * getNameByPhoneNumber reads it from phone rows.
         */
        private static final String DISPLAY_NAME = "name";
        private static final String PHONE_DISPLAY_NAME = "name";
        private static final String STARRED = "starred";
        private static final String HAS_PHONE = "";
        private static final String IN_VISIBLE_GROUP = "";
        /**
         * PHOTO_ID and CONTACT_ID are both "_id", the row id of whichever table the cursor reads,
         * so the same name serves People rows and Photos rows.
         */
        private static final String PHOTO_ID = "_id";
        private static final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = "";
        private static final String EMAIL_CONTENT_ITEM_TYPE = "";
        private static final String PHONE_CONTENT_ITEM_TYPE = "";
        private static final String RAW_CONTACT_ID = "";
        private static final String GIVEN_NAME = "";
        private static final String FAMILY_NAME = "";
        private static final String MIDDLE_NAME = "";
        private static final String CONTACT_ID = "_id";
        private static final String PHONE_NUMBER = "number";
        private static final String PHONE_TYPE = "type";
        private static final String PHONE_IS_PRIMARY = "isprimary";
        /**
         * "person" links phone and contact-method rows to their People row id; getPhotoId uses the
         * same literal for the Photos table.
         */
        private static final String PHONE_CONTACT_ID = "person";
        private static final String PHONE_RAW_CONTACT_ID = "";
        /**
         * Email addresses and photo bytes both live in a column named "data", in the
         * ContactMethods and Photos tables.
         */
        private static final String EMAIL_NAME = "data";
        private static final String EMAIL_TYPE = "type";
        private static final String EMAIL_CONTACT_ID = "person";
        private static final String EMAIL_RAW_CONTACT_ID = "";
        private static final String DATA_MIMETYPE = "";
        private static final String DATA_RAW_CONTACT_ID = "";
        private static final String PHOTO = "data";
        private static final String PHOTO_CONTENT_ITEM_TYPE = "";
        
        /**
         * SIM card provider URI and columns, used here only as return values of the setSim
         * overrides.
         */
        private static final String SIM_URI = "content://icc/adn";
        private static final String SIM_NAME = "name";
        private static final String SIM_NUMBER = "number";
        private static final String SIM_TAG = "tag";
        
        /**
         * The data and raw-contacts URIs are null, and setDataContentUri and
         * setRawContactsContentUri return them unchanged.
         */
        private static final Uri DATA_CONTENT_URI = null;
        private static final Uri CONTACTS_CONTENT_URI = Contacts.People.CONTENT_URI;
        private static final Uri PHOTO_CONTENT_URI = Contacts.Photos.CONTENT_URI;
        private static final Uri PHONE_CONTENT_URI = Contacts.Phones.CONTENT_URI;
        private static final Uri EMAIL_CONTENT_URI = Contacts.ContactMethods.CONTENT_URI;
        private static final Uri RAW_CONTACTS_CONTENT_URI = null;
        
        @Override
        public boolean addContact(String firstName, String lastName, String phoneNum, int phoneType, String email, int emailType, byte[] photo, String dataToSync, String username) {
                // A contact is created when at least one name part is given; a null part is left
                // out, so firstName "Ann" with lastName null is stored as "Ann".
                if (lastName != null || firstName != null) {
                        ContentResolver cResolver = AndroidAdapter.getContext().getContentResolver();
                        ContentValues values = new ContentValues();
                        // Example: firstName "Ann" and lastName "Lee" give "Ann Lee"; with
                        // lastName null the value is "Ann " and trim turns it into "Ann".
                        values.put(DISPLAY_NAME, ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim());
                        // insert returns the URI of the new People row, or null. On null nothing
                        // else is written and the method falls through to return false.
                        Uri newContactUri = cResolver.insert(CONTACTS_CONTENT_URI, values);

                        if (newContactUri != null) {
                                // Phone rows are inserted under the new person's phones
                                // sub-directory, so the row needs no person column of its own.
                                Uri myPersonUri = Uri.withAppendedPath(newContactUri, Contacts.People.Phones.CONTENT_DIRECTORY);

                                // A null or empty number only skips the phone row; the contact
                                // still counts as added.
                                if (phoneNum != null && !phoneNum.equals("")) {
                                        ContentValues values2 = new ContentValues();
                                        values2.put(PHONE_NUMBER, phoneNum);
                                        // The stored type is the caller's value plus one, so
                                        // phoneType 0 is stored as 1. getPhoneDetails reads the
                                        // stored value back without changing it.
                                        values2.put(PHONE_TYPE, phoneType + 1);
                                        cResolver.insert(myPersonUri, values2);
                                }
                                
                                if (photo != null) {
                                        // The photo is written after the People insert because it
                                        // needs the new row's URI.
                                        Contacts.People.setPhotoData(cResolver, newContactUri, photo);
                                }
                                // true depends only on the People insert; the result of the phone
                                // insert is not checked.
                                return true;
                        }
                }
                // Returns false when no contact was inserted; email and emailType
                // are not stored here.
                return false;
        }

        /* (non-Javadoc)
         * @see com.oblezo.android.infra.nativecontacts.NativeContactAdapter#editContact(long, java.lang.String, int, java.lang.String, int)
         */
        @Override
        public boolean editContact(long id, String phoneNum, int phoneType, String email, int emailType) {
                // getContactById returns null for a negative or unknown id, and the edit then
                // fails.
                NativeContact contact = getContactById(id); 
                if (contact == null)
                        return false;
                
                // A new phone row is inserted for the contact and existing phone rows are left as
                // they are, so editing adds numbers rather than replacing them.
                ContentValues values = new ContentValues();
                // The row is linked through the person column to the id read back from the contact
                // found above.
                values.put(PHONE_CONTACT_ID, contact.id);
                values.put(PHONE_NUMBER, phoneNum);
                values.put(PHONE_TYPE, phoneType + 1);
                // Any Throwable from the insert is logged at debug level and turned into a false
                // return.
                try {
                        AndroidAdapter.getContext().getContentResolver().insert(PHONE_CONTENT_URI, values);
                        return true;
                } catch (Throwable e) {
                        Log.d(TAG, "oops", e);
                }
                return false;
        }

        /**
         * For old version: search by Name field.
         */
        @Override
        public NativeContact getContactByDisplayName(String name) {
                // The name goes through the base class's cleanSQLValue and is then quoted straight
                // into the selection.
                name = cleanSQLValue(name);
                ContentResolver cResolver = AndroidAdapter.getContext().getContentResolver();
                // The name must match exactly. If several rows match, getContact uses only the
                // first one.
                Cursor cur = cResolver.query(CONTACTS_CONTENT_URI, null, DISPLAY_NAME + " = '" + name + "'", null, null);
                return getContact(cur, cResolver);
        }

        /* (non-Javadoc)
         * @see com.oblezo.android.infra.nativecontacts.NativeContactAdapter#getContactById(long)
         */
        @Override
        public NativeContact getContactById(long id) {
                // A negative id returns null without any query.
                if (id < 0)
                        return null;
                NativeContact ret = null;
                StringBuilder where = new StringBuilder();
                where.append(CONTACT_ID).append(" = ").append("'").append(id).append("'");
                // The row is addressed by appending the id to the People URI, so id 42 becomes the
                // people/42 item URI and no selection is needed.
                Uri contactUri = ContentUris.withAppendedId(CONTACTS_CONTENT_URI, id);
                ContentResolver cResolver = AndroidAdapter.getContext().getContentResolver();
                // getContact reads the single row and closes the cursor.
                Cursor cur = cResolver.query(contactUri, null, null, null, null);
                ret = getContact(cur, cResolver);
                return ret;
        }
        
        /* (non-Javadoc)
         * @see com.oblezo.android.infra.nativecontacts.NativeContactAdapter#getContactByJid(java.lang.String)
         */
        @Override
        public NativeContact getContactByJid(String jid) {
                // Always returns null; this adapter does not search by jid.
                return null;
        }

        /* (non-Javadoc)
         * @see com.oblezo.android.infra.nativecontacts.NativeContactAdapter#getContactByPhoneNumber(java.lang.String)
         */
        @Override
        public synchronized  NativeContact getContactByPhoneNumber(String phoneNumber) {
                NativeContact ret = null;
                
                ContentResolver cResolver = AndroidAdapter.getContext().getContentResolver();
                // Reads every phone row of every contact with no selection and filters them in
                // Java.
                Cursor cur = cResolver.query(PHONE_CONTENT_URI, null, null, null, null);
                
                if (cur != null) {
                        if (cur.moveToFirst()) {
                                do {
                                        // Hyphens are stripped only from the stored number; the
                                        // argument is compared as given. Stored "555-1234" matches
                                        // "5551234" but not "555-1234".
                                        String name = cur.getString(cur.getColumnIndex(PHONE_NUMBER)).replace("-", "");
                                        if (name.equals(phoneNumber)) {
                                                long personId = cur.getLong(cur.getColumnIndex(PHONE_CONTACT_ID));
                                                // The loop keeps going after a match, so a later
                                                // matching row replaces ret, and each match runs a
                                                // full contact lookup with three or more queries.
                                                ret = getContactById(personId);
                                        }
                                } while (cur.moveToNext());
                        }
                        // The cursor is closed whether or not a match was found; ret stays null
                        // when none was.
                        if (!cur.isClosed())
                                cur.close();
                }
                
                return ret;
        }

		@Override
		public String getNameByPhoneNumber(String phoneNumber) {
			// Scans all phone rows the same way as getContactByPhoneNumber and returns the name of
			// the last matching row, or null when no row matches or the query returns no cursor.
			String ret = null;
	        
	        ContentResolver cResolver = AndroidAdapter.getContext().getContentResolver();
	        Cursor cur = cResolver.query(PHONE_CONTENT_URI, null, null, null, null);
	        
	        if (cur != null) {
	                if (cur.moveToFirst()) {
	                        do {
	                                String number = cur.getString(cur.getColumnIndex(PHONE_NUMBER)).replace("-", "");
	                                if (number.equals(phoneNumber)) {
	                                        // The phone row itself carries the contact name, so
	                                        // the People table is not queried.
	                                        ret = cur.getString(cur.getColumnIndex(PHONE_DISPLAY_NAME));
	                                }
	                        } while (cur.moveToNext());
	                }
	                if (!cur.isClosed())
	                        cur.close();
	        }
	        
	        return ret;
		}

		/**
         * getContacts implementation for old version - uses old contentProvider attributes.
         */
        @Override
        public List<NativeContactSimple> getSimpleContacts(boolean favoritesOnly) {
                // With favoritesOnly true the selection is "starred = 1"; otherwise the builder
                // stays empty and is passed as the selection.
                StringBuilder where = new StringBuilder();
                if (favoritesOnly) {
                        where.append(STARRED).append(" = ").append("1");
                }

                List<NativeContactSimple> contacts = new ArrayList<NativeContactSimple>();
                ContentResolver cResolver = AndroidAdapter.getContext().getContentResolver();
                // Rows are ordered by the name column.
                Cursor cur = cResolver.query(CONTACTS_CONTENT_URI, null, where.toString(), null, DISPLAY_NAME);
                if (cur != null) {
                        if (cur.moveToFirst()) {
                                do {
                                        NativeContactSimple contact = new NativeContactSimple();
                                        contact.id = cur.getLong(cur.getColumnIndex(CONTACT_ID));
                                        contact.displayName = cur.getString(cur.getColumnIndex(DISPLAY_NAME));
                                        // Runs one Photos query per contact, so N contacts cost N
                                        // + 1 queries.
                                        getPhotoId(contact, cResolver);
                                        
                                        contacts.add(contact);
                                } while (cur.moveToNext());
                        }
                        if (!cur.isClosed())
                                cur.close();

                }
                return contacts;
        }
        
        /* (non-Javadoc)
         * @see com.oblezo.android.infra.nativecontacts.NativeContactAdapter#getContacts(boolean)
         */
        @Override
        public List<NativeContact> getContacts(boolean favoritesOnly) {
                StringBuilder where = new StringBuilder();
                if (favoritesOnly) {
                        where.append(STARRED).append(" = ").append("1");
                }

                List<NativeContact> contacts = new ArrayList<NativeContact>();
                ContentResolver cResolver = AndroidAdapter.getContext().getContentResolver();
                // Unlike getSimpleContacts, no sort order is given.
                Cursor cur = cResolver.query(CONTACTS_CONTENT_URI, null, where.toString(), null, null);
                if (cur != null) {
                        if (cur.moveToFirst()) {
                                do {
                                        NativeContact contact = new NativeContact();

                                        contact.id = cur.getLong(cur.getColumnIndex(CONTACT_ID));
                                        contact.displayName = cur.getString(cur.getColumnIndex(DISPLAY_NAME));
                                        // Each row costs three more queries, for the photo, the
                                        // phones and the emails, and these need contact.id to be
                                        // set first.
                                        getPhotoId(contact, cResolver);
                                        
                                        getPhoneDetails(contact, cResolver);
                                        getEmailDetails(contact, cResolver);

                                        contacts.add(contact);
                                } while (cur.moveToNext());
                        }
                        if (!cur.isClosed())
                                cur.close();

                }
                return contacts;       
        }

        
        /**
         * Loads the photo id of the simple contact into it.
         * @param contact
         * @param cResolver
         */
        private void getPhotoId(NativeContactSimple contact, ContentResolver cResolver) {
                // Takes the _id of the first Photos row whose person equals the contact id. With
                // no such row, photoId keeps its previous value, which is 0 for a freshly created
                // contact.
                long contactId = contact.id;
                StringBuilder where = new StringBuilder();
                
                where.append("person").append(" = ").append("'").append(contactId).append("'");
                // The contact id is quoted as a string literal in the selection, so id 7 gives
                // person = '7'.
                Cursor cur = cResolver.query(PHOTO_CONTENT_URI, null, where.toString(), null, null);
                if (cur != null) {
                        if (cur.moveToFirst()) {
                                long photoId = cur.getLong(cur.getColumnIndex(PHOTO_ID));
                                contact.photoId = photoId;
                        }
                        cur.close();
                }
        }
        
        /**
         * Gets a contact instance from cursor.
         */
        private synchronized NativeContact getContact(Cursor cur, ContentResolver cResolver) {
                // getSimpleData must run first because it sets the id that the phone and email
                // queries bind. When it returns null, because the cursor was null or empty, the
                // detail queries are skipped.
                NativeContact ret = getSimpleData(cur, cResolver);
                if (ret != null) {
                        getPhoneDetails(ret, cResolver);
                        getEmailDetails(ret, cResolver);
                }
                return ret;     
        }
        
        /**
         * Gets simple params of contact only.
         * @param cur, cResolver
         * @return instance of NativeContact holding the simple info.
         */
        private synchronized NativeContact getSimpleData(Cursor cur, ContentResolver cResolver) {
                NativeContact ret = null;
                if (cur != null) {
                        // Only the first row is read and any others are ignored. The cursor is
                        // closed here, so callers must not use it afterwards.
                        if (cur.moveToFirst()) {
                            ret = new NativeContact();
                            ret.id = cur.getLong(cur.getColumnIndex(CONTACT_ID));
                            ret.displayName = cur.getString(cur.getColumnIndex(DISPLAY_NAME));
                            // The photo lookup uses ret.id, so it has to follow the id assignment.
                            getPhotoId(ret, cResolver);
                        }
                        if (!cur.isClosed())
                                cur.close();
                }
                return ret;
        }
        
        /**
         * Get the phone numbers of the contact. populate instance of NativeContact.
         * @param NativeContact contact (populated with some params).
         * @param cResolver
         */
        private synchronized void getPhoneDetails(NativeContact contact, ContentResolver cResolver) {
                // The contact id is bound as a string argument to "person = ?" instead of being
                // quoted into the SQL.
                Cursor cur = cResolver.query(PHONE_CONTENT_URI, null, PHONE_CONTACT_ID + " = " + "?",  
                                new String[]{String.valueOf(contact.id)}, null);
                if (cur != null) {
                        // On a new cursor, moveToNext goes to the first row just as moveToFirst
                        // would, and returns false when there are no rows.
                        if (cur.moveToNext()) {
                                do {
                                        String phone = cur.getString(cur.getColumnIndex(PHONE_NUMBER));
                                        int type = cur.getInt(cur.getColumnIndex(PHONE_TYPE));
                                        // Appends to contact.phones, so calling this twice for the
                                        // same object lists each number twice.
                                        contact.phones.add(new NativeContactAdapter.PhoneNumber(type, phone));
                                } while (cur.moveToNext());
                        }
                        if (!cur.isClosed())
                                cur.close();
                }
        }

        /**
         * Get the emails of the contact. populate instance of NativeContact.
         * @param NativeContact contact (populated with some params).
         * @param cResolver
         */
        private synchronized void getEmailDetails(NativeContact contact, ContentResolver cResolver) {
                // The selection filters only on person, so every contact-method row of that person
                // is added as an Email with its stored type.
                Cursor cur = cResolver.query(EMAIL_CONTENT_URI, null,
                                EMAIL_CONTACT_ID + " = " + "?", new String[]{String.valueOf(contact.id)},
                                null);
                if (cur != null) {
                        if (cur.moveToNext()) {
                                do {
                                        String email = cur.getString(cur.getColumnIndex(EMAIL_NAME));
                                        int type = cur.getInt(cur.getColumnIndex(EMAIL_TYPE));
                                        contact.emails.add(new NativeContactAdapter.Email(type, email));
                                } while (cur.moveToNext());
                        }
                        if (!cur.isClosed())
                                cur.close();
                }
        }

        @Override
        public List<String> getEmailsById(long id) {
                // Always returns null.
                return null;
        }
        
        /* (non-Javadoc)
         * @see com.oblezo.android.infra.nativecontacts.NativeContactAdapter#getPhotobyId(long)
         */
        @Override
        public byte[] getPhotobyId(long id) {
                // Takes a Photos row id, the value getPhotoId stored in photoId, and returns the
                // blob from the data column of the first matching row. Returns null when no row
                // matches.
                byte[] ret = null;
                ContentResolver cResolver = AndroidAdapter.getContext().getContentResolver();

                StringBuilder where = new StringBuilder();
                where.append(PHOTO_ID).append(" = ").append("'").append(id).append("'");
                Cursor cur = cResolver.query(PHOTO_CONTENT_URI, null, where.toString(), null, null);
                if (cur != null) {
                        if (cur.moveToFirst()) {
                                ret = cur.getBlob(cur.getColumnIndex(PHOTO));
                        }
                        if (!cur.isClosed())
                                cur.close();
                }
                return ret;
        }
        

        @Override
        public void setFavoriteEnabled(long id, boolean isFavorite) {
                ContentResolver cResolver = AndroidAdapter.getContext().getContentResolver();
                
                // Targets the single People row by id, so id 7 updates the people/7 item and no
                // selection is needed.
                Uri rowUri = ContentUris.withAppendedId(CONTACTS_CONTENT_URI, id);
                
                ContentValues values = new ContentValues(1);
                // isFavorite true stores 1 and false stores 0.
                values.put(Contacts.People.STARRED, isFavorite ? 1 : 0);
                
                // The count of updated rows is discarded, so the caller gets no sign of whether
                // the contact existed.
                cResolver.update(rowUri, values, null, null);
        }

        @Override
        public long addContact(NativeContact contact, byte[] photo, String dataToSync, String username) {
                // Always returns -1 and writes nothing.
                return -1;
        }

        @Override
        public boolean deleteContact(long id) {
                // Always returns false and deletes nothing.
                return false;
        }

        @Override
        public boolean editContact(NativeContact contact, byte[] photo) {
                // Always returns false and writes nothing.
                return false;
        }
        
        @Override
        public NativeContactSimple getSimpleContact(long contactId) {
                // Always returns null.
                return null;
        }

		@Override
		public Cursor getCursorContacts(boolean favoritesOnly) {
			// Always returns null, not a cursor.
			return null;
		}

		@Override
		public NativeContact getContact(Cursor cursor) {
			// Always returns null; this public overload is separate from the private
			// getContact(Cursor, ContentResolver) used above.
			return null;
		}

		/**
		 * This override and those after it return the constants defined above and keep no state;
		 * null or empty values pass through unchanged.
		 */
		@Override
		protected Uri setDataContentUri() {
			return DATA_CONTENT_URI;
		}

		@Override
		protected Uri setContactsContentUri() {
			return CONTACTS_CONTENT_URI;
		}

		@Override
		protected Uri setRawContactsContentUri() {
			return RAW_CONTACTS_CONTENT_URI;
		}

		@Override
		protected Uri setPhoneContentUri() {
			return PHONE_CONTENT_URI;
		}

		@Override
		protected Uri setEmailContentUri() {
			return EMAIL_CONTENT_URI;
		}

		@Override
		protected String setDataMimetype() {
			return DATA_MIMETYPE;
		}

		@Override
		protected String setContactContentType() {
			return CONTACT_CONTENT_TYPE;
		}

		@Override
		protected String setContactContentItemType() {
			return CONTACT_CONTENT_ITEM_TYPE;
		}

		@Override
		protected String setAccountType() {
			return ACCOUNT_TYPE;
		}

		@Override
		protected String setAccountName() {
			return ACCOUNT_NAME;
		}

		@Override
		protected String setContactIdRaw() {
			return CONTACT_ID_RAW;
		}

		@Override
		protected String setDisplayName() {
			return DISPLAY_NAME;
		}

		@Override
		protected String setPhoneDisplayName() {
			return PHONE_DISPLAY_NAME;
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

		@Override
		protected String setPhotoId() {
			return PHOTO_ID;
		}

		/**
		 * Both photo-id overrides return the same "_id" column name.
		 */
		@Override
		protected String setDataPhotoId() {
			return PHOTO_ID;
		}

		@Override
		protected String setStructuredNameContentItemType() {
			return STRUCTURED_NAME_CONTENT_ITEM_TYPE;
		}

		@Override
		protected String setEmailContentItemType() {
			return EMAIL_CONTENT_ITEM_TYPE;
		}

		@Override
		protected String setPhoneContentItemType() {
			return PHONE_CONTENT_ITEM_TYPE;
		}

		@Override
		protected String setRawContactId() {
			return RAW_CONTACT_ID;
		}

		@Override
		protected String setGivenName() {
			return GIVEN_NAME;
		}

		@Override
		protected String setFamilyName() {
			return FAMILY_NAME;
		}

		@Override
		protected String setMiddleName() {
			return MIDDLE_NAME;
		}

		@Override
		protected String setContactId() {
			return CONTACT_ID;
		}

		@Override
		protected String setPhoneNumber() {
			return PHONE_NUMBER;
		}

		@Override
		protected String setPhoneType() {
			return PHONE_TYPE;
		}

		@Override
		protected String setPhoneIsPrimery() {
			return PHONE_IS_PRIMARY;
		}

		@Override
		protected String setPhoneContactId() {
			return PHONE_CONTACT_ID;
		}

		@Override
		protected String setPhoneRawContactId() {
			return PHONE_RAW_CONTACT_ID;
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

		@Override
		protected String setDataRawContactId() {
			return DATA_RAW_CONTACT_ID;
		}

		@Override
		protected String setPhoto() {
			return PHOTO;
		}

		@Override
		protected String setPhotoContentItemType() {
			return PHOTO_CONTENT_ITEM_TYPE;
		}

		@Override
		protected String setEmailName() {
			return EMAIL_NAME;
		}

		@Override
		public boolean setContactAsXMPP(NativeContact contact) {
			// Always returns false.
			return false;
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
}
