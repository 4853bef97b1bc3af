package com.oblezo.android.infra.nativecontacts;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;

import java.util.List;

public abstract class NativeContactAdapter {

	final private static String TAG = "NativeContactAdapter";

	// ====================
	// === INNER CLASSES ==
	// ====================

	public static class PhoneNumber {

		/**
		 * Minus one marks a number not yet stored in the data table.
		 */
		public long _id = -1l;
		public boolean deleted = false;
		public String type = "";
		public String number = "";

		/** typeAsNumber usually will look like android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME */
		public int typeAsNumber = 0;

		/**
		 * 
		 * @param typeAsNumber
		 *            an integer like: android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME
		 * @param number
		 */
		public PhoneNumber(int typeAsNumber, String number) {
			this.typeAsNumber = typeAsNumber;
			this.type = getTypeAsString(typeAsNumber, android.R.array.phoneTypes);
			// Dashes are stripped so numbers compare equal regardless of formatting; a null number
			// throws here.
			this.number = number.replace("-", "");
		}

		/**
		 * 
		 * @param typeId
		 *            an integer like the _id on the data or phone table
		 * @param typeAsNumber
		 *            an integer like: android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME
		 * @param number
		 *            the phone number
		 */
		public PhoneNumber(long typeId, int typeAsNumber, String number) {
			this._id = typeId;
			this.typeAsNumber = typeAsNumber;
			this.type = getTypeAsString(typeAsNumber, android.R.array.phoneTypes);
			this.number = number.replace("-", "");
		}

		/**
		 * The label is looked up to an index and then mapped back, so an unknown label becomes the
		 * first entry of the type array.
		 */
		public PhoneNumber(String type, String number) {
			// getTypeAsInt returns a zero-based array index, while getTypeAsString subtracts one,
			// so one is added to turn the index into a type constant.
			int typeNumber = getTypeAsInt(type, android.R.array.phoneTypes) + 1;
			this.type = getTypeAsString(typeNumber, android.R.array.phoneTypes);
			this.typeAsNumber = typeNumber;
			this.number = number.replace("-", "");
		}

	}

	public static class Email {

		public final long _id;
		public String type = "";
		public String email = "";
		public int typeAsNumber = 0;

		public boolean deleted = false;

		public Email(int typeAsNumber, String email) {
			// Minus one marks an email not yet stored in the data table.
			this._id = -1l;
			this.type = getTypeAsString(typeAsNumber, android.R.array.emailAddressTypes);
			this.typeAsNumber = typeAsNumber;
			this.email = email;
		}

		public Email(long typeId, int typeAsNumber, String email) {
			this._id = typeId;
			this.type = getTypeAsString(typeAsNumber, android.R.array.emailAddressTypes);
			this.typeAsNumber = typeAsNumber;
			this.email = email;
		}

		public Email(String type, String email) {
			this._id = -1l;
			int typeNumber = getTypeAsInt(type, android.R.array.emailAddressTypes);
			this.type = getTypeAsString(typeNumber, android.R.array.emailAddressTypes);
			this.typeAsNumber = typeNumber;
			this.email = email;
		}

	}

	// ==================
	// === PROPERTIES ===
	// ==================

	private static NativeContactAdapter instance;

	/**
	 * These fields are set from abstract methods while the base constructor runs, before subclass
	 * fields are initialised, so the overrides must return constants and not read subclass state.
	 */
	public final String CONTACT_ID = setContactId();
	public final String PHOTO_ID = setPhotoId();
	public final String DISPLAY_NAME = setDisplayName();
	public final String CONTACT_CONTENT_TYPE = setContactContentType();
	public final String CONTACT_CONTENT_ITEM_TYPE = setContactContentItemType();

	public final String IN_VISIBLE_GROUP = setInVisibleGroup();
	public final String STARRED = setStarred();
	public final String HAS_PHONE = setHasPhone();
	public final Uri CONTACTS_CONTENT_URI = setContactsContentUri();

	public final String RAW_CONTACT_ID = setRawContactId();
	public final String CONTACT_ID_RAW = setContactIdRaw();
	public final String ACCOUNT_NAME = setAccountName();
	public final String ACCOUNT_TYPE = setAccountType();

	public final Uri RAW_CONTACTS_CONTENT_URI = setRawContactsContentUri();

	public final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = setStructuredNameContentItemType();
	public final String PHONE_CONTENT_ITEM_TYPE = setPhoneContentItemType();
	public final String EMAIL_CONTENT_ITEM_TYPE = setEmailContentItemType();
	public final String PHOTO_CONTENT_ITEM_TYPE = setPhotoContentItemType();

	public final String DATA_PHOTO_ID = setDataPhotoId();
	public final String PHOTO = setPhoto();
	public final String DATA_MIMETYPE = setDataMimetype();

	// data table
	public final String GIVEN_NAME = setGivenName();
	public final String MIDDLE_NAME = setMiddleName();
	public final String FAMILY_NAME = setFamilyName();
	public final String DATA_RAW_CONTACT_ID = setDataRawContactId();
	public final Uri DATA_CONTENT_URI = setDataContentUri();

	// phone
	public final String PHONE_CONTACT_ID = setPhoneContactId();
	public final String PHONE_RAW_CONTACT_ID = setPhoneRawContactId();
	public final String PHONE_NUMBER = setPhoneNumber();
	public final String PHONE_TYPE = setPhoneType();
	public final String PHONE_DISPLAY_NAME = setPhoneDisplayName();
	public final String PHONE_IS_PRIMARY = setPhoneIsPrimery();
	public final Uri PHONE_CONTENT_URI = setPhoneContentUri();

	// email
	public final String EMAIL_RAW_CONTACT_ID = setEmailRawContactId();
	public final String EMAIL_CONTACT_ID = setEmailContactId();
	public final String EMAIL_NAME = setEmailName();
	public final String EMAIL_TYPE = setEmailType();
	public final Uri EMAIL_CONTENT_URI = setEmailContentUri();

	// sim
	public final String SIM_NAME = setSimName();
	public final String SIM_NUMBER = setSimNumber();
	public final String SIM_TAG = setSimTag();
	public final String SIM_URI = setSimUri();

	/**
	 * Utilise a singleton to get the native contact model for the phone
	 * 
	 * @return
	 */
	public synchronized static NativeContactAdapter getInstance() {
		// Permission is checked on every call, so a revoked permission switches to the empty
		// implementation at once.
		boolean permissionStatus = PermissionWrapper.getInstance().checkPermission(
		    PermissionManagerType.CONTACTS);
		Log.d(TAG, "isContactsPermissionEnabled: " + permissionStatus);
		if (!permissionStatus) {
			Log.d(TAG, "app doesn't have contacts permission use empty implementation");
			// A new empty instance replaces the cached one; it is swapped for a real implementation
			// once permission is granted.
			instance = new EmptyNativeContactNewVersion();
			return instance;
		} else {
			// The app has contacts permission
			if (instance == null || instance instanceof EmptyNativeContactNewVersion) {

				// Build.VERSION.SDK is the API level as a string; level 5 and above use the new
				// provider columns, lower levels the old ones.
				if (Integer.parseInt(Build.VERSION.SDK) > 4) {
					Log.i(TAG, "release > 4 = " + Integer.parseInt(Build.VERSION.SDK));
					instance = new NativeContactNewVersion();
				} else {
					Log.i(TAG, "release <= 4 = " + Integer.parseInt(Build.VERSION.SDK));
					instance = new NativeContactOldVersion();
				}
			}
		}

		return instance;
	}

	/**
	 * Delete a user from the native contacts list
	 * 
	 * @param android_id
	 */
	public abstract boolean deleteContact(long android_id);

	/**
	 * Search the list native contacts by display name
	 * 
	 * @param name
	 * @return
	 */
	public abstract NativeContact getContactByDisplayName(String name);

	/**
	 * Search the list native contacts by Id
	 * 
	 * @param _id
	 * @return
	 */
	public abstract NativeContact getContactById(long _id);

	/**
	 * Search the native contact list by the phone number
	 * 
	 * @param number
	 * @return
	 */
	public abstract NativeContact getContactByPhoneNumber(String number);

	/**
	 * 
	 * @return Cursor of Contacts
	 */
	public abstract Cursor getCursorContacts(boolean retriveContactsWithPhoneOnly);

	/**
	 * 
	 * @return List of NativeContacts
	 */
	public abstract List<NativeContact> getContacts(boolean retriveContactsWithPhoneOnly); 

	/**
	 * 
	 * @return List of NativeContactSimple
	 */
	public abstract List<NativeContactSimple> getSimpleContacts(boolean includeContactsWithoutPhoneNumber);

	/**
	 * 
	 * @param contactId
	 * @return List of native contact emails
	 */
	public abstract List<String> getEmailsById(long contactId);

	/**
	 * Sets a new contact in the native contact list
	 * 
	 * @param firstName
	 * @param middleName
	 * @param lastName
	 * @param phoneType
	 * @param phone
	 * @param emailType
	 * @param bmp
	 * @param emailForXMPPContact
	 * @param xmppJid
	 * @return
	 */
	public abstract boolean addContact(String firstName, String middleName,
			String lastName, int phoneType, String phone,
			int emailType, byte[] bmp, String emailForXMPPContact, String xmppJid);

	/**
	 * 
	 * @param newContact
	 * @param byteArrayPhoto
	 * @return
	 */
	public abstract boolean editContact(NativeContact newContact, byte[] byteArrayPhoto);

	/**
	 * 
	 * @param contact
	 * @param photo
	 * @param company
	 * @param accoutName
	 * @return
	 */
	public abstract long addContact(NativeContact contact, byte[] photo, String company, String accoutName);

	/**
	 * @param contact_id
	 * @param jid
	 * @param account
	 * @param displayName
	 * @param status
	 * @return
	 */
	public abstract boolean editContact(long contact_id, String jid, int account, String displayName, int status);

	/** Get contact from cursor */
	public abstract NativeContact getContact(Cursor cur);

	/**
	 * @param pJid
	 * @return
	 */
	public abstract NativeContact getContactByJid(String pJid);

	/**
	 * get name by phone number
	 * 
	 * @param pNumber
	 * @return
	 */
	public abstract String getNameByPhoneNumber(String pNumber);

	/**
	 * get contact photo by id
	 * 
	 * @param contactid
	 * @return
	 */
	public abstract byte[] getPhotobyId(long contactid);

	/**
	 * @param newContact
	 * @return
	 */
	public abstract boolean setContactAsXMPP(NativeContact newContact);

	/**
	 * 
	 * @param pContactId
	 * @param pIsChecked
	 */
	public abstract void setFavoriteEnabled(long pContactId, boolean pIsChecked);

	/**
	 * get contact by id
	 * 
	 * @param _id
	 * @return
	 */
	public abstract NativeContactSimple getSimpleContact(long _id);

	// Given by subclass:

	protected abstract Uri setDataContentUri();

	protected abstract String setPhoneNumber();

	protected abstract String setEmailName();

	protected abstract String setEmailType();

	protected abstract String setDataMimetype();

	protected abstract String setDataRawContactId();

	protected abstract String setMiddleName();

	protected abstract String setGivenName();

	protected abstract String setFamilyName();

	protected abstract String setPhotoContentItemType();

	protected abstract String setEmailContentItemType();

	protected abstract String setDisplayName();

	protected abstract String setContactIdRaw();

	protected abstract String setContactId();

	protected abstract String setContactContentItemType();

	protected abstract String setContactContentType();

	protected abstract String setPhotoId();

	protected abstract String setDataPhotoId();

	protected abstract String setPhoto();

	protected abstract Uri setRawContactsContentUri();

	protected abstract String setInVisibleGroup();

	protected abstract String setStructuredNameContentItemType();

	protected abstract Uri setContactsContentUri();

	protected abstract String setRawContactId();

	protected abstract String setAccountName();

	protected abstract String setAccountType();

	protected abstract String setPhoneContentItemType();

	protected abstract String setStarred();

	protected abstract String setHasPhone();

	protected abstract String setPhoneContactId();

	protected abstract String setPhoneRawContactId();

	protected abstract String setPhoneType();

	protected abstract String setPhoneDisplayName();

	protected abstract String setPhoneIsPrimery();

	protected abstract Uri setPhoneContentUri();

	protected abstract String setEmailContactId();

	protected abstract String setEmailRawContactId();

	protected abstract Uri setEmailContentUri();

	protected abstract String setSimName();

	protected abstract String setSimNumber();

	protected abstract String setSimTag();

	protected abstract String setSimUri();

	// --------------------------------------
	// Common Methods to both OS --- START
	// --------------------------------------

	/**
	 * 
	 * @param tag
	 * @param number
	 * @return
	 */
	public synchronized boolean addContactToSim(String tag, String number) {
		// SIM_URI must be non-null; the empty implementation returns null, which makes parsing
		// fail.
		Uri mSimUri = Uri.parse(SIM_URI);
		ContentValues values = new ContentValues();
		values.put(SIM_TAG, tag);
		values.put(SIM_NUMBER, number);
		AndroidAdapter.getContext().getContentResolver()
		    .insert(mSimUri, values);
		// Always true; the insert result is not checked.
		return true;
	}

	/**
	 * 
	 * @param pName
	 * @return
	 */
	public synchronized NativeContact getContactFromSim(String pName) {
		Uri mSimUri = Uri.parse(SIM_URI);
		Cursor c = AndroidAdapter.getContext().getContentResolver()
		    .query(mSimUri, null, null, null, null);
		// A contact is returned even when nothing matches, so an empty contact, not null, means
		// not found.
		NativeContact newContact = new NativeContact();
		if (c != null) {
			while (c.moveToNext()) {
				// Only the first row whose name equals pName exactly (case-sensitive) is used,
				// then the loop stops.
				String name = c.getString(c.getColumnIndex(SIM_NAME));
				if (name != null && name.equals(pName)) {
					newContact.displayName = name;
					newContact.firstName = name;
					// Type 1 is passed as the phone type, which maps to the first entry of the
					// phone type array.
					PhoneNumber number = new PhoneNumber(1, c.getString(c
					    .getColumnIndex(SIM_NUMBER)));

					newContact.phones.add(number);
					break;
				}
			}
		}
		// The cursor is never closed on any path.
		return newContact;
	}

	/**
	 * 
	 * @param initStr
	 * @return
	 */
	protected String cleanSQLValue(String initStr) {
		// Single quotes are doubled so the value can sit inside a quoted SQL literal; a null input
		// throws.
		return initStr.replaceAll("\'", "\'\'");
	}

	/**
	 * 
	 * @param actualType
	 *            (android numbers from android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME for
	 *            example)
	 * @return the string value
	 */
	private static String getTypeAsString(int actualType, int arrayType) {

		Resources res = AndroidAdapter.getContext().getResources();

		String[] phoneTypes = res.getStringArray(arrayType);

		// Type constants start at one while the array starts at zero, so type 1 reads index 0.
		int index = actualType - 1;

		try {
			return phoneTypes[index];
		} catch (Exception e) {
			// Any out-of-range type, including zero or negative, falls back to the first label.
			return phoneTypes[0];
		}
	}

	/**
	 * @param type
	 * @return
	 */
	private static int getTypeAsInt(String type, int arrayType) {

		Resources res = AndroidAdapter.getContext().getResources();

		String[] phoneTypes = res.getStringArray(arrayType);

		try {
			int cnt = 0;
			for (String checkInsensitive : phoneTypes) {
				// Despite the variable name the comparison is case-sensitive; an unmatched or null
				// type returns 0.
				if (checkInsensitive.equals(type)) {
					return cnt;
				}
				cnt++;
			}
			return 0;

		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * @param number
	 * @return
	 */
	public String cleanPhoneNumber(String number) {

		// Only dashes, parentheses and spaces are removed; a plus sign and other characters stay,
		// so "(03) 123-45" becomes "0312345".
		String[] characters = { "-", ")", "(", " " };

		for (String character : characters) {
			number = number.replace(character, "");
		}

		return number;
	}

	/**
	 * 
	 * @param bool
	 * @return
	 */
	public boolean intToBoolean(int bool) {
		// Any non-zero value counts as true, matching how integer flags are stored in provider
		// columns.
		return bool != 0;
	}
	// --------------------------------------
	// Common Methods to both OS --- END
	// --------------------------------------

}
