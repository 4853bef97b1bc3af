/*
 * Stores a list of email rows for each contact (address, numeric type, type label, contact id,
 * sync status) in one table shared through the getInstance singleton. Rows are selected by contact
 * id alone, or by contact id plus exact address. SyncEmail converts each row to and from
 * ContentValues. Sync bookkeeping takes two calls: markAsDeleted tags every row of a contact as
 * deleted, and resetSyncStatus later removes the tagged rows and writes none into the status of
 * the rows its filter matches.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;

import java.util.ArrayList;
import java.util.List;

public class SyncEmailsTable extends DBBaseTable {

	/**
	 * Created on the first getInstance call, which also sets tableName, so every later call
	 * returns the same configured object.
	 */
	private static SyncEmailsTable instance;

	public static final String EMAIL = "EMAIL";
	public static final String TYPE = "TYPE";
	public static final String TYPE_STR = "TYPE_STR";

	public static final String CONTACT_ID = "CONTACT_ID";
	private static final String TABLE_NAME = "SyncEmailsTable";
	private static final String TAG = TABLE_NAME;
	public static final String SYNC_STATUS = "SYNC_STATUS";

	private SyncEmailsTable() {
	}

	public static SyncEmailsTable getInstance() {
		if (instance == null) {
			instance = new SyncEmailsTable();
			instance.tableName = TABLE_NAME;
		}
		return instance;
	}

	/**
	 * Adds this table's columns to the base list; the declared int and long types are what the
	 * Integer and Long casts in SyncEmail.setValues depend on.
	 */
	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> l = super.setColumnList();
		l.add(new DBColumn(EMAIL, null, String.class));
		l.add(new DBColumn(TYPE, null, int.class));
		l.add(new DBColumn(TYPE_STR, null, String.class));
		l.add(new DBColumn(CONTACT_ID, null, long.class));
		l.add(new DBColumn(SYNC_STATUS, null, String.class));

		return l;
	}

	public void setEmail(SyncEmail email) {
		// The filter pairs the contact id with the exact address, so the write is scoped to this
		// one address of this one contact.
		StringBuilder where = getIdString(email.id);
		getWhereString(where, true, EMAIL, true, email.email);
		insert(email, where);
	}

	/**
	 * Hands the whole list to the base insert with no filter, unlike setEmail.
	 */
	public void setEmails(List<SyncEmail> emails) {
		insert(emails);
	}

	/**
	 * Collects every row whose CONTACT_ID equals id; an unknown id yields an empty list, not null.
	 */
	public List<SyncEmail> getemails(long id) {
		List<SyncEmail> emails = new ArrayList<SyncEmail>();
		query(new SyncEmail(), emails, getIdString(id));
		return emails;
	}

	/**
	 * Deletes all email rows of the contact, whatever their status.
	 */
	public void remove(long contactId) {
		deleteDBObject(getIdString(contactId));
	}

	public void remove(SyncEmail email) {
		StringBuilder contactId = getIdString(email.id);
		getWhereString(contactId, true, EMAIL, true, email.email);
		deleteDBObject(contactId);
	}

	/**
	 * The first flag is false here because the builder starts empty; callers that append a second
	 * condition pass true.
	 */
	private StringBuilder getIdString(long id) {
		return getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(id));
	}

	public static class SyncEmail extends DBObject {

		public String email;
		public long id;

		private int type;
		private String typeStr;

		private SyncStatus status = SyncStatus.none;

		@Override
		public DBObject createNewObject() {
			return new SyncEmail();
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setTypeStr(String typeStr) {
			this.typeStr = typeStr;
		}

		/**
		 * A stored label wins; only without one is the numeric type mapped through the platform
		 * email type array.
		 */
		public String getType() {
			if (typeStr != null) {
				return typeStr;
			}
			return getTypeAsString(type, android.R.array.emailAddressTypes);
		}

		/**
		 * Type codes start at 1, so type 2 reads index 1; a code of 0 or one past the array end
		 * throws and falls back to the first entry.
		 */
		private String getTypeAsString(int type2, int resId) {
			String str = "";
			String[] resArray = AndroidAdapter.getContext().getResources().getStringArray(resId);
			try {
				str = resArray[type2 - 1];
			} catch (Exception e) {
				str = resArray[0];
			}
			return str;
		}

		public void setSSyncStatus(SyncStatus status) {
			this.status = status;
		}

		/**
		 * SYNC_STATUS is not read back, so a loaded object keeps its none default status.
		 */
		@Override
		public void setValues(List<DBColumn> values) {
			for (DBColumn dbColumn : values) {
				if (dbColumn.columnName.equals(EMAIL)) {
					email = (String) dbColumn.columnValue;
				} else if (dbColumn.columnName.equals(CONTACT_ID)) {
					id = (Long) dbColumn.columnValue;
				} else if (dbColumn.columnName.equals(TYPE)) {
					type = (Integer) dbColumn.columnValue;
				} else if (dbColumn.columnName.equals(TYPE_STR)) {
					typeStr = (String) dbColumn.columnValue;
				}
			}
		}

		@Override
		public ContentValues getValues() {
			ContentValues v = new ContentValues();
			v.put(CONTACT_ID, id);
			v.put(EMAIL, email);
			v.put(TYPE_STR, typeStr);
			v.put(TYPE, type);
			v.put(SYNC_STATUS, status.toString());
			return v;
		}
	}

	/**
	 * Removes only this contact's rows tagged deleted; untagged rows and other contacts are left
	 * alone.
	 */
	public void resetSyncStatus(long id) {
		removeSyncDeleted(id);
	}

	private void removeSyncDeleted(long id) {
		StringBuilder where = getIdString(id);
		getWhereString(where, true, SYNC_STATUS, true, SyncStatus.deleted.toString());
		deleteDBObject(where);
	}

	/**
	 * Works across all contacts: first drops every row tagged deleted, then writes none into
	 * SYNC_STATUS through a none-valued filter built with its second flag false, the only filter
	 * in this class that passes false there.
	 */
	public void resetSyncStatus() {
		removeSyncDeleted();
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SYNC_STATUS, false, SyncStatus.none.toString());

		ContentValues v = new ContentValues();
		v.put(SYNC_STATUS, SyncStatus.none.toString());
		insert(v, where);
	}

	private void removeSyncDeleted() {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SYNC_STATUS, true, SyncStatus.deleted.toString());
		deleteDBObject(where);
	}

	/**
	 * Tags all rows of the contact as deleted without removing them; they stay until
	 * resetSyncStatus runs.
	 */
	public void markAsDeleted(long id) {
		ContentValues v = new ContentValues();
		v.put(SYNC_STATUS, SyncStatus.deleted.toString());
		insert(v, getIdString(id));
	}

	/**
	 * Content URI, content type, table name and tag all derive from the single TABLE_NAME
	 * constant.
	 */
	@Override
	public Uri setContentUri() {
		return getUri(TABLE_NAME);
	}

	@Override
	public String setContentType() {
		return TABLE_NAME;
	}

	@Override
	public String setTableName() {
		return TABLE_NAME;
	}

	@Override
	public String setTag() {
		return TAG;
	}

}
