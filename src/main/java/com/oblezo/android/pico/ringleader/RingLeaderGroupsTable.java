/*
 * Singleton table definition for ring-leader groups, with four columns that match the keys
 * RingLeaderGroup reads and writes. It builds quoted where clauses for the inherited insert and
 * query calls. Callers can store one group matched by id, store a list, read all groups, or read
 * one group by name. Member accounts are not stored here.
 */
package com.oblezo.android.pico.ringleader;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

public class RingLeaderGroupsTable extends DBBaseTable {
	public static final String TAG = "RingLeaderGroupsTable";
	private static RingLeaderGroupsTable instance = null;

	public static final String NAME = "group_name";
	public static final String EXTENSION = "group_extension";
	public static final String ID = "group_id";
	public static final String SEQUENCE = "group_sequence";

	private RingLeaderGroupsTable() {
	}

	public static RingLeaderGroupsTable getInstance() {
		if (instance == null) {
			instance = new RingLeaderGroupsTable();
			// tableName is assigned on first creation, because the private constructor leaves it
			// unset.
			instance.tableName = TAG;
		}
		return instance;
	}

	@Override
	public String setTableName() {
		return TAG;
	}

	@Override
	public String setTag() {
		return TAG;
	}

	@Override
	public Uri setContentUri() {
		return getUri(TAG);
	}

	@Override
	public String setContentType() {
		return TAG;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(NAME, null, String.class));
		columns.add(new DBColumn(EXTENSION, null, String.class));
		columns.add(new DBColumn(ID, null, String.class));
		columns.add(new DBColumn(SEQUENCE, null, String.class));
		return columns;
	}

	/** Doubles single quotes so the value is safe inside a quoted SQL literal */
	private static String escape(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	public void setGroup(RingLeaderGroup g) {
		StringBuilder where = new StringBuilder();
		where.append(ID).append(" = '").append(escape(g.getId())).append("'");
		insert(g, where);
	}

	public void setGroups(List<RingLeaderGroup> list) {
		insert(list);
	}

	/** Get all groups */
	public List<RingLeaderGroup> getGroups() {
		StringBuilder where = new StringBuilder();
		List<RingLeaderGroup> list = new ArrayList<RingLeaderGroup>();
		query(new RingLeaderGroup(), list, where);
		return list;
	}
	
	/** Get group by name */
	public RingLeaderGroup getGroup(String name) {
		StringBuilder where = new StringBuilder();
		where.append(NAME).append(" = '").append(escape(name)).append("'");
		RingLeaderGroup g = new RingLeaderGroup();
		// A new empty group is handed to query and returned as is, so member accounts are not
		// loaded; call initAccounts to get them.
		query(g, where);
		return g;
	}
}
