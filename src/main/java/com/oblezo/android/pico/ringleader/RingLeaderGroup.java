/*
 * Holds one ring-leader group: its name, extension, id, sequence as text, and its list of member
 * accounts. Only the four scalar fields go to the groups table. Accounts live in their own table
 * and are reloaded by group name through initAccounts, while JSON parsing can fill the list
 * directly.
 */
package com.oblezo.android.pico.ringleader;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

public class RingLeaderGroup extends DBObject implements RingLeaderRow {

	private String groupName;
	private String groupExtension;
	private String groupGroupId;
	private String groupSequence;
	private List<RingLeaderAccount> groupExtensions;

	@Override
	public DBObject createNewObject() {
		return new RingLeaderGroup();
	}

	public void initAccounts() {
		// Replaces the list with the accounts whose group column equals this group's name, so
		// groupName must already be set.
		groupExtensions = RingLeaderAccountsTable.getInstance().getAccounts(groupName);
	}

	@Override
	public void setValues(List<DBColumn> cursorColumns) {
		for (DBColumn c : cursorColumns) {
			if (c.columnName.equals(RingLeaderGroupsTable.NAME)) {
				groupName = (String) c.columnValue;
			}
			if (c.columnName.equals(RingLeaderGroupsTable.EXTENSION)) {
				groupExtension = (String) c.columnValue;
				continue;
			}
			if (c.columnName.equals(RingLeaderGroupsTable.ID)) {
				groupGroupId = (String) c.columnValue;
				continue;
			}
			if (c.columnName.equals(RingLeaderGroupsTable.SEQUENCE)) {
				groupSequence = (String) c.columnValue;
			}
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();
		cv.put(RingLeaderGroupsTable.NAME, groupName);
		cv.put(RingLeaderGroupsTable.EXTENSION, groupExtension);
		cv.put(RingLeaderGroupsTable.ID, groupGroupId);
		cv.put(RingLeaderGroupsTable.SEQUENCE, groupSequence);
		return cv;
	}

	@Override
	public String getName() {
		return groupName;
	}

	@Override
	public String getExtension() {
		return groupExtension;
	}

	public String getId() {
		return groupGroupId;
	}

	public RingLeaderSequence getSequence() {
		// The stored text is converted on every call, and text other than the four known names
		// gives null.
		return RingLeaderSequence.getSequence(groupSequence);
	}

	public List<RingLeaderAccount> getAccounts() {
		return groupExtensions;
	}

	@Override
	public boolean isActive() {
		// Groups have no active flag of their own.
		return true;
	}
}
