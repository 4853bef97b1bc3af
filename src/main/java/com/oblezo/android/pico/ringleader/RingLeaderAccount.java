/*
 * Holds one ring-leader account row and converts it both ways between database columns, through
 * setValues and getValues, keyed by the RingLeaderAccountsTable column names. The group field ties
 * an account to its group by group name. The manager fills it before an account is stored, and
 * RingLeaderGroup uses it as the key to load its accounts.
 */
package com.oblezo.android.pico.ringleader;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

public class RingLeaderAccount extends DBObject implements RingLeaderRow {

	private String accountName;
	private String accountExtension;
	private String accountAccountId;
	private int accountOrder;
	private String accountActive;
	private String group;

	@Override
	public DBObject createNewObject() {
		return new RingLeaderAccount();
	}

	@Override
	public void setValues(List<DBColumn> cursorColumns) {
		// Each column is matched by name and columns with other names are ignored, so a partial
		// column list leaves the remaining fields unchanged.
		for (DBColumn c : cursorColumns) {
			if (c.columnName.equals(RingLeaderAccountsTable.NAME)) {
				accountName = (String) c.columnValue;
			}
			if (c.columnName.equals(RingLeaderAccountsTable.EXTENSION)) {
				accountExtension = (String) c.columnValue;
				continue;
			}
			if (c.columnName.equals(RingLeaderAccountsTable.ID)) {
				accountAccountId = (String) c.columnValue;
				continue;
			}
			if (c.columnName.equals(RingLeaderAccountsTable.ORDER)) {
				accountOrder = (Integer) c.columnValue;
				continue;
			}
			if (c.columnName.equals(RingLeaderAccountsTable.ACTIVE)) {
				accountActive = (String) c.columnValue;
				continue;
			}
			if (c.columnName.equals(RingLeaderAccountsTable.GROUP)) {
				group = (String) c.columnValue;
			}
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();
		cv.put(RingLeaderAccountsTable.NAME, accountName);
		cv.put(RingLeaderAccountsTable.EXTENSION, accountExtension);
		cv.put(RingLeaderAccountsTable.ID, accountAccountId);
		cv.put(RingLeaderAccountsTable.ORDER, accountOrder);
		cv.put(RingLeaderAccountsTable.ACTIVE, accountActive);
		cv.put(RingLeaderAccountsTable.GROUP, group);
		return cv;
	}

	@Override
	public String getName() {
		return accountName;
	}

	@Override
	public String getExtension() {
		return accountExtension;
	}

	public String getId() {
		return accountAccountId;
	}
	
	public int getOrder() {
		return accountOrder;
	}

	@Override
	public boolean isActive() {
		// Only the exact text Y counts as active: Y gives true, while y or N give false.
		return accountActive.equals("Y");
	}

	public String getGroup() {
		return group;
	}
	
	public void setGroup(String groupName) {
		this.group = groupName;
	}
}
