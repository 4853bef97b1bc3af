/*
 * Represents one synced contact row and lazily loads its phones, emails, addresses and photo from
 * their own tables or the native contacts adapter, keyed by the contact id. Row fields move
 * through setValues and getValues, which must agree on the literal column names they use. To build
 * a contact in memory, initPhonesAndEmails sets empty lists and the add methods fill them in place
 * of the lazy loaders.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import java.util.ArrayList;
import java.util.List;

public class SyncContact extends DBObject {
	public long id;
	public String displayName;
	public boolean favorite;
	/**
	 * -1 stands for no photo; getValues also turns a 0 into -1 before writing.
	 */
	public long photoId = -1L;
	private byte[] photo;
	public String xmppJid;
	public String accountName;
	public String accountType;
	public String job;
	public String company;
	public long hash = -1;
	private BaseSyncContacts.SyncStatus status = BaseSyncContacts.SyncStatus.none;
	private String nameAsNumber;
	public String web;
	private List<SyncPhonesTable.SyncPhone> phones;
	private List<SyncEmailsTable.SyncEmail> emails;
	private List<SyncAddressesTable.SyncAddress> addresses;
	

	/**
	 * Loaded once from SyncPhonesTable using id, so id must be set first; later calls return the
	 * cached list even if the table changes.
	 */
	public List<SyncPhonesTable.SyncPhone> getPhones() {
		if (phones == null) {			
			phones = SyncPhonesTable.getInstance().getPhones(id);
		}
		return phones;
	}

	public List<SyncEmailsTable.SyncEmail> getEmails() {
		if (emails == null) {
			emails = SyncEmailsTable.getInstance().getemails(id);
		}
		return emails;
	}

	public List<SyncAddressesTable.SyncAddress> getAddresses() {
		if (addresses == null) {
			addresses = SyncAddressesTable.getInstance().getAddresses(id);
		}
		return addresses;
	}

	/**
	 * Replaces any cached lists with empty ones; the add methods need this or a prior getter call,
	 * since on a fresh object the lists are null.
	 */
	public void initPhonesAndEmails() {
		phones = new ArrayList<SyncPhonesTable.SyncPhone>();
		emails = new ArrayList<SyncEmailsTable.SyncEmail>();
		addresses = new ArrayList<SyncAddressesTable.SyncAddress>();		
	}

	public void addPhone(SyncPhonesTable.SyncPhone phone) {
		phones.add(phone);
	}

	public void addEmail(SyncEmailsTable.SyncEmail email) {
		emails.add(email);
	}

	public void addAddress(SyncAddressesTable.SyncAddress address) {
		addresses.add(address);
	}

	/**
	 * Returns the first stored number containing the given text, e.g. 5551234 for 1234; with no
	 * match it returns the first phone, so the contact needs at least one phone.
	 */
	public String getPhoneLikeNumber(String phoneNumber) {
		getPhones();
		for (SyncPhonesTable.SyncPhone phone : phones) {
			if (phone.getNumber().contains(phoneNumber)) {
				return phone.getNumber();
			}
		}
		return phones.get(0).getNumber();
	}

	/**
	 * Fetched from the native contacts adapter by photoId and cached; a null result is not kept,
	 * so the next call fetches again.
	 */
	public byte[] getPhoto() {
		if (photo == null) {
			photo = NativeContactAdapter.getInstance().getPhotobyId(photoId);
		}
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public void setNameAsNumber(String name) {
		// Stores the name converted to its digit form by CharacterConvertor, not the name itself.
		this.nameAsNumber = CharacterConvertor.getInstance().getNumberFromString(name);
	}
	
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public DBObject createNewObject() {
		return new SyncContact();
	}

	public void setSyncStatus(BaseSyncContacts.SyncStatus status) {
		this.status = status;
	}

	@Override
	public void setValues(List<DBColumn> values) {
		for (DBColumn col : values) {
			if (col.columnName.equals("DIAPLAY_NAME")) {
				displayName = (String)col.columnValue;
			} else if (col.columnName.equals("JID")) {
				xmppJid = (String)col.columnValue;
			} else if (col.columnName.equals("FAVORITE")) {
				this.favorite = intToBoolean((Integer)col.columnValue);
			} else if (col.columnName.equals("CONTACT_ID")) {
				id = (Long)col.columnValue;
			} else if (col.columnName.equals("NATIVE_PHOTO_ID")) {
				photoId = (Long)col.columnValue;
			} else if (col.columnName.equals("ACCOUNT_NAME")) {
				accountName = (String) col.columnValue;
			} else if (col.columnName.equals("NAME_AS_NUMBER")) {
				nameAsNumber = (String) col.columnValue;
			} else if (col.columnName.equals("ACCOUNT_TYPE")) {
				accountType = (String) col.columnValue;				
			} else if (col.columnName.equals("JOB")) {
				job = (String) col.columnValue;
			} else if (col.columnName.equals("COMPANY")) {
				company = (String) col.columnValue;
			} else if (col.columnName.equals("WEB")) {
				web = (String) col.columnValue;				
			}
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("DIAPLAY_NAME", DBBaseTable.turnStrToEmpty(displayName));
		values.put("FAVORITE", favorite);
		values.put("CONTACT_ID", id);
		// Rewrites the field itself, so 0 becomes -1 on this object too.
		if (photoId == 0)
			photoId = -1;
		values.put("NATIVE_PHOTO_ID", photoId);
		values.put("HASH", hash);
		values.put("ACCOUNT_NAME", accountName);
		values.put("ACCOUNT_TYPE", accountType);
		values.put("JOB", job);
		values.put("COMPANY",  company);
		values.put("WEB",  web);
		values.put("NAME_AS_NUMBER",  DBBaseTable.turnStrToEmpty(nameAsNumber));
		values.put("SYNC_STATUS", status.toString());
		// SENT_TO_CMMS receives the same sync status text as SYNC_STATUS.
		values.put("SENT_TO_CMMS", status.toString());
		// JID is left out when null or empty, so the values carry no JID column in that case.
		if (xmppJid != null && !xmppJid.equals("")) {
			values.put("JID", xmppJid);
		}
		return values;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SyncContact) {
			SyncContact other = (SyncContact) o;
			// Contacts with the same id are equal; otherwise the result falls back to the base
			// class equals.
			if (other.id == this.id) {
				return true;
			}
		}
		return super.equals(o);
	}

}
