/*
 * Stores each contact's phone numbers in a table shared through the getInstance singleton, keeping
 * the raw number beside a parsed form from AddressBookUtils.ParseNumberToE164, plus a numeric
 * type, type label, contact id and sync status. SyncPhone recomputes the parsed form whenever its
 * number is set, so rows written through it carry both values. Lookups are a substring LIKE on the
 * raw number, an exact match on the raw number, or an exact match on the parsed column after
 * parsing the input the same way. A static flag set by doSync makes sync() rewrite the parsed
 * column of every stored row. Deletion bookkeeping mirrors the email table.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;

import java.util.ArrayList;
import java.util.List;

public class SyncPhonesTable extends DBBaseTable {

	private static SyncPhonesTable instance;

	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String TYPE = "TYPE";
	public static final String TYPE_STR = "TYPE_STR";
	public static final String CONTACT_ID = "CONTACT_ID";
	private static final String TABLE_NAME = "SyncPhonesTable";
	private static final String TAG = TABLE_NAME;
	public static final String SYNC_STATUS = "SYNC_STATUS";
	public static final String PHONE_NUMBER_E164 = "PHONE_NUMBER_E164";
	/**
	 * Static, so doSync on any thread of control switches on sync() for the singleton; nothing in
	 * this class sets it back to false.
	 */
	private static boolean sync;

	private SyncPhonesTable() {
	}

	public static SyncPhonesTable getInstance() {
		if (instance == null) {
			instance = new SyncPhonesTable();
			instance.tableName = TABLE_NAME;
		}
		return instance;
	}

	public static void doSync() {
		sync = true;
	}

	/**
	 * Same layout as the email table plus PHONE_NUMBER_E164; the int and long types back the casts
	 * in SyncPhone.setValues.
	 */
	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> l = super.setColumnList();
		l.add(new DBColumn(PHONE_NUMBER, null, String.class));
		l.add(new DBColumn(PHONE_NUMBER_E164, null, String.class));
		l.add(new DBColumn(TYPE, null, int.class));
		l.add(new DBColumn(TYPE_STR, null, String.class));
		l.add(new DBColumn(CONTACT_ID, null, long.class));
		l.add(new DBColumn(SYNC_STATUS, null, String.class));
		return l;
	}

	/**
	 * Scoped by contact id plus raw number, so the write targets this number of this contact.
	 */
	public void setPhone(SyncPhone phone) {
		StringBuilder where = getIdString(phone.id);
		getWhereString(where, true, PHONE_NUMBER, true, phone.getNumber());
		insert(phone, where);
	}

	public void setPhones(List<SyncPhone> phones) {
		insert(phones);
	}

	public List<SyncPhone> getPhones(long id) {
		List<SyncPhone> phones = new ArrayList<SyncPhone>();
		query(new SyncPhone(), phones, getIdString(id));
		return phones;
	}

	/**
	 * Matches the text anywhere in the raw number, so "555" finds both "5551234" and "0155512"; a
	 * contact with several matching numbers contributes one id per matching row, so ids can
	 * repeat.
	 */
	public List<String> getIdsByPhoneNumber(String queryString) {

		// quotes are doubled so the value cannot break out of the SQL literal
		String escaped = queryString == null ? null : queryString.replace("'", "''");
		StringBuilder where = new StringBuilder();
		where.append(PHONE_NUMBER + " LIKE '%" + escaped + "%'");

		Cursor cur = queryCursor(where, null);
		List<String> ids = new ArrayList<String>();
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					// The long CONTACT_ID is returned as its decimal string.
					long id = cur.getLong(cur.getColumnIndex(CONTACT_ID));
					ids.add(String.valueOf(id));
				} while (cur.moveToNext());
			}
			cur.close();
		}

		return ids;
	}

	private long getIdByExactPhoneNumber(String string) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, PHONE_NUMBER, true, string);
		Cursor cur = queryCursor(where, null);
		long objId = -1;
		if (cur != null) {
			if (cur.moveToFirst()) {
				objId = cur.getLong(cur.getColumnIndex(CONTACT_ID));
			}
			cur.close();
		}
		return objId;
	}

	/**
	 * The input is parsed by the same function used when rows are written, so both sides are
	 * normalised alike before the exact match; the first matching row's contact id is returned, or
	 * -1 when none matches.
	 */
	public long getIdByE164Number(String string) {
		String e164phoneNumber = AddressBookUtils.ParseNumberToE164(string);
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, PHONE_NUMBER_E164, true, e164phoneNumber);
		Cursor cur = queryCursor(where, null);
		long objId = -1;
		if (cur != null) {
			if (cur.moveToFirst()) {
				objId = cur.getLong(cur.getColumnIndex(CONTACT_ID));
			}
			cur.close();
		}
		return objId;
	}

	public static class SyncPhone extends DBObject {

		public long id;
		private String number;
		/**
		 * Derived from number by setNumber; it has no setter of its own.
		 */
		private String numberE164;
		private int type;
		private String typeStr;
		private SyncStatus status = SyncStatus.none;

		@Override
		public DBObject createNewObject() {
			return new SyncPhone();
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setTypeStr(String typeStr) {
			this.typeStr = typeStr;
		}

		/**
		 * A stored label wins; otherwise the numeric type is mapped through the platform phone
		 * type array.
		 */
		public String getType() {
			if (typeStr != null) {
				return typeStr;
			}
			return getTypeAsString(type, android.R.array.phoneTypes);
		}

		/**
		 * Type 3 reads index 2; a code of 0 or beyond the array end throws and falls back to the
		 * first label.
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
		 * PHONE_NUMBER goes through setNumber, so numberE164 is recomputed rather than read from
		 * its column; SYNC_STATUS is not read, leaving status at none.
		 */
		@Override
		public void setValues(List<DBColumn> values) {
			for (DBColumn dbColumn : values) {
				if (dbColumn.columnName.equals(PHONE_NUMBER)) {
					setNumber((String) dbColumn.columnValue);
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
			v.put(PHONE_NUMBER, getNumber());
			v.put(TYPE, type);
			v.put(TYPE_STR, typeStr);
			v.put(PHONE_NUMBER_E164, numberE164);
			v.put(SYNC_STATUS, status.toString());
			return v;
		}

		public String getNumber() {
			return number;
		}

		/**
		 * The only writer of number, so number and numberE164 always change together.
		 */
		public void setNumber(String number) {
			setNumberE164(number);
			this.number = number;
		}

		private void setNumberE164(String number2) {
			numberE164 = AddressBookUtils.ParseNumberToE164(number2);
		}
	}

	/**
	 * Does nothing until doSync has run; after that each call rewrites every row's parsed column
	 * from its raw number, one filtered write per row.
	 */
	public void sync() {
		if (sync) {
			List<SyncPhone> phones = getPhones();
			for (SyncPhone phone : phones) {
				setE164Number(phone.id, phone.getNumber(), AddressBookUtils.ParseNumberToE164(phone.getNumber()));
			}
		}
	}

	/**
	 * Only PHONE_NUMBER_E164 is in the values, so the row matched by contact id and raw number
	 * keeps its other columns.
	 */
	public void setE164Number(long id, String phoneNumber, String parseNumberToE164) {
		StringBuilder where = getIdString(id);
		getWhereString(where, true, PHONE_NUMBER, true, phoneNumber);
		ContentValues values = new ContentValues();
		values.put(PHONE_NUMBER_E164, parseNumberToE164);
		insert(values, where);
	}

	/**
	 * Queries with an empty filter builder; sync() walks the result.
	 */
	public List<SyncPhone> getPhones() {
		List<SyncPhone> phones = new ArrayList<SyncPhone>();
		query(new SyncPhone(), phones, new StringBuilder());
		return phones;
	}

	/**
	 * Reads the first matching row's TYPE; with no row typeInt stays -1, index -2 throws, and the
	 * first phone type label is returned. A stored TYPE_STR label is ignored here, unlike
	 * SyncPhone.getType.
	 */
	public String getTypeByPhoneNumber(String normalizedNumber) {
		// SELECT TYPE FROM SyncPhonesTable WHERE PHONE_NUMBER = number;
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, PHONE_NUMBER, true, normalizedNumber);
		Cursor cur = queryCursor(where, null);
		int typeInt = -1;
		if (cur != null) {
			if (cur.moveToFirst()) {
				typeInt = cur.getInt(cur.getColumnIndex(TYPE));
			}
			cur.close();
		}

		String[] resArray = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.phoneTypes);
		String type = "";
		try {
			type = resArray[typeInt - 1];
		} catch (Exception e) {
			type = resArray[0];
		}
		return type;

	}

	/**
	 * Delegates to the parsed-number lookup on the singleton, so callers get -1 when no row
	 * matches.
	 */
	public long getIdByPhoneNumber(String phoneNumber) {
		return getInstance().getIdByE164Number(phoneNumber);
	}

	/**
	 * Only numbers are carried over; each NativePhoneNumber gets 0 as its first argument whatever
	 * the stored type.
	 */
	public List<NativePhoneNumber> getPhonesList(long id) {
		List<SyncPhone> phones = getPhones(id);
		List<NativePhoneNumber> npn = new ArrayList<NativePhoneNumber>();
		for (SyncPhone syncPhone : phones) {
			npn.add(new NativePhoneNumber(0, syncPhone.getNumber()));
		}
		return npn;
	}

	public void remove(long contactId) {
		deleteDBObject(getIdString(contactId));
	}

	/**
	 * Deletes just this number of the contact, matched on the exact raw number.
	 */
	public void remove(SyncPhone phone) {
		StringBuilder contactId = getIdString(phone.id);
		getWhereString(contactId, true, PHONE_NUMBER, true, phone.getNumber());
		deleteDBObject(contactId);
	}

	private StringBuilder getIdString(long id) {
		return getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(id));
	}

	/**
	 * Removes only this contact's rows tagged deleted.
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
	 * Across all contacts: drops rows tagged deleted, then writes none into SYNC_STATUS through a
	 * none-valued filter built with its second flag false.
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
	 * Tags every row of the contact as deleted; removal waits for resetSyncStatus.
	 */
	public void markAsDeleted(long subKey) {
		ContentValues v = new ContentValues();
		v.put(SYNC_STATUS, SyncStatus.deleted.toString());
		insert(v, getIdString(subKey));
	}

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
