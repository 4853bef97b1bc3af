/*
 * Stores the postal addresses of synced contacts, one row per contact id and address text, with a
 * SYNC_STATUS column that tracks deletion during a sync pass. Rows are selected by CONTACT_ID
 * alone or by CONTACT_ID plus ADDRESS, both starting from getIdString. markAsDeleted flags rows,
 * and the resetSyncStatus methods later remove flagged rows and return the rest to none.
 * SyncAddress is the row object, filled by setValues and written by getValues.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.List;

public class SyncAddressesTable extends DBBaseTable {
	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String ADDRESS = "ADDRESS";
	public static final String TYPE = "TYPE";
	public static final String TYPE_STR = "TYPE_STR";
	public static final String SYNC_STATUS = "SYNC_STATUS";

	private static SyncAddressesTable instance;

	private SyncAddressesTable() {
	}

	/**
	 * Created on first call, together with its table name; later calls return the same object.
	 */
	public static SyncAddressesTable getInstance() {
		if (instance == null) {
			instance = new SyncAddressesTable();
			instance.tableName = "SyncAddressesTable";
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> list = super.setColumnList();
		list.add(new DBColumn(ADDRESS, null, String.class));
		list.add(new DBColumn(TYPE, null, int.class));
		list.add(new DBColumn(TYPE_STR, null, String.class));
		list.add(new DBColumn(CONTACT_ID, null, long.class));
		list.add(new DBColumn(SYNC_STATUS, null, String.class));		
		return list;
	}

	public void setSyncAddress(SyncAddress address) {
		// The id field of SyncAddress holds the contact id, so this selects the row for that
		// contact and that address text.
		StringBuilder where = getIdString(address.id);
		getWhereString(where, true, ADDRESS, true, address.address);
		insert(address, where);
	}

	public void setAddresses(List<SyncAddress> addresses) {
		insert(addresses);
	}

	public List<SyncAddress> getAddresses(long contactId) {
		List<SyncAddress> res = new ArrayList<SyncAddress>();
		query(new SyncAddress(), res, getIdString(contactId));
		return res;
	}

	public void remove(long contactId) {
		deleteDBObject(getIdString(contactId));
	}

	public void remove(SyncAddress address) {
		StringBuilder where = getIdString(address.id);
		getWhereString(where, true, ADDRESS, true, address.address);
		deleteDBObject(where);
	}
	
	/**
	 * Builds a fresh clause on CONTACT_ID; callers then pass true to getWhereString to add further
	 * conditions to it.
	 */
	private StringBuilder getIdString(long id) {
		return getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(id));
	}

	public void resetSyncStatus(long phoneKey) {
		removeSyncDeleted(phoneKey);
	}	
	
	/**
	 * Removes only this contact's rows marked deleted; its other rows keep their status.
	 */
	private void removeSyncDeleted(long id) {
		StringBuilder where = getIdString(id);
		getWhereString(where, true, SYNC_STATUS, true, BaseSyncContacts.SyncStatus.deleted.toString());
		deleteDBObject(where);
	}

	public void resetSyncStatus() {
		// Deleted rows go first; resetting statuses before this would turn their deleted mark into
		// none and keep them in the table.
		removeSyncDeleted();
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SYNC_STATUS, false, BaseSyncContacts.SyncStatus.none.toString());
		ContentValues cv = new ContentValues();
		cv.put(SYNC_STATUS, BaseSyncContacts.SyncStatus.none.toString());
		insert(cv, where);
	}
	
	private void removeSyncDeleted() {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SYNC_STATUS, true, BaseSyncContacts.SyncStatus.deleted.toString());
		deleteDBObject(where);
	}
	
	/**
	 * Marks every address row of the contact as deleted, whatever its previous status.
	 */
	public void markAsDeleted(long id) {
		ContentValues cv = new ContentValues();
		cv.put(SYNC_STATUS, BaseSyncContacts.SyncStatus.deleted.toString());
		insert(cv, getIdString(id));		
	}

	@Override
	public Uri setContentUri() {
		return getUri("SyncAddressesTable");
	}

	@Override
	public String setContentType() {
		return "SyncAddressesTable";
	}

	@Override
	public String setTag() {
		return "SyncAddressesTable";
	}

	@Override
	public String setTableName() {
		return "SyncAddressesTable";
	}
	

	public static class SyncAddress extends DBObject {
		private int type;

		private String typeStr;

		public long id;

		public String address;

		private BaseSyncContacts.SyncStatus status = BaseSyncContacts.SyncStatus.none;

		public void setType(int type) {
			this.type = type;
		}

		public void setTypeStr(String typeStr) {
			this.typeStr = typeStr;
		}

		/**
		 * An explicit label in typeStr wins; otherwise the numeric type picks an entry from the
		 * platform postal address type list.
		 */
		public String getType() {
			if (typeStr != null)
				return typeStr;
			else
				return getTypeAsString(type, android.R.array.postalAddressTypes);
		}
		
		@Override
		public DBObject createNewObject() {
			return new SyncAddress();
		}

		private String getTypeAsString(int type, int array) {
			String[] stringArray = AndroidAdapter.getContext().getResources()
					.getStringArray(array);
			// Type codes start at 1, so type 1 reads entry 0; type 0 gives index -1, whose
			// ArrayIndexOutOfBoundsException is caught and yields entry 0.
			int index = type - 1;
			try {
				return stringArray[index];
			} catch (Exception e) {
				return stringArray[0];
			}
		}

		public void setSSyncStatus(BaseSyncContacts.SyncStatus status) {
			this.status = status;
		}

		@Override
		public void setValues(List<DBColumn> values) {
			// SYNC_STATUS is not read back, so a loaded address keeps the none status it was
			// created with.
			for (DBColumn col : values) {
				if (col.columnName.equals(ADDRESS)) {
					this.address = (String) col.columnValue;
				} else if (col.columnName.equals(SyncAddressesTable.CONTACT_ID)) {
					this.id = (Long) col.columnValue;
				} else if (col.columnName.equals(SyncAddressesTable.TYPE)) {
					this.type = (Integer) col.columnValue;
				} else if (col.columnName.equals(SyncAddressesTable.TYPE_STR)) {
					this.typeStr = (String) col.columnValue;
				}
			}
		}

		@Override
		public ContentValues getValues() {
			ContentValues values = new ContentValues();
			values.put(CONTACT_ID, id);
			values.put(ADDRESS, address);
			values.put(TYPE, type);
			values.put(TYPE_STR, typeStr);
			values.put(SYNC_STATUS, status.toString());			
			return values;
		}
	}
}
