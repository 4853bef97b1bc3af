/*
 * Singleton table definition for ring-leader accounts that names the table and its six columns and
 * builds SQL where clauses for the inherited insert and query calls. Callers get it through
 * getInstance, write accounts with setAccount or setAccounts, and read them all, per group, or by
 * name. Text values go into single-quoted literals after escape doubles any quote inside them.
 */
package com.oblezo.android.pico.ringleader;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

public class RingLeaderAccountsTable extends DBBaseTable {
	public static final String TAG = "RingLeaderAccountsTable";
	private static RingLeaderAccountsTable instance = null;

	public static final String NAME = "account_name";
	public static final String EXTENSION = "account_extension";
	public static final String ID = "account_id";
	public static final String ORDER = "account_order";
	public static final String ACTIVE = "account_active";
	public static final String GROUP = "account_group";

	private RingLeaderAccountsTable() {
	}

	/**
	 * The instance is created on the first call and reused afterwards; tableName is set here
	 * because the private constructor does not set it.
	 */
	public static RingLeaderAccountsTable getInstance() {
		if (instance == null) {
			instance = new RingLeaderAccountsTable();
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
		// Starts from the base class columns and appends this table's own, so the column names
		// match the keys RingLeaderAccount reads and writes.
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(NAME, null, String.class));
		columns.add(new DBColumn(EXTENSION, null, String.class));
		columns.add(new DBColumn(ID, null, String.class));
		columns.add(new DBColumn(ORDER, null, int.class));
		columns.add(new DBColumn(ACTIVE, null, String.class));
		columns.add(new DBColumn(GROUP, null, String.class));
		return columns;
	}

	/** Doubles single quotes so the value is safe inside a quoted SQL literal */
	private static String escape(String value) {
		// For example ab'c becomes ab''c, so the literal stays closed; a null value becomes the
		// text null through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	public void setAccount(RingLeaderAccount a) {
		StringBuilder where = new StringBuilder();
		where.append(ID).append(" = '").append(escape(a.getId())).append("'");
		getWhereString(where, true, GROUP, true, a.getGroup());
		insert(a, where);
	}

	/** Get all accounts */
	public List<RingLeaderAccount> getAccounts() {
		StringBuilder where = new StringBuilder();
		List<RingLeaderAccount> list = new ArrayList<RingLeaderAccount>();
		query(new RingLeaderAccount(), list, where, ORDER);
		return list;
	}

	/** Get accounts from a group */
	public List<RingLeaderAccount> getAccounts(String group) {
		// Only accounts whose group column equals the given group name are returned;
		// RingLeaderGroup.initAccounts relies on this lookup.
		StringBuilder where = new StringBuilder();
		where.append(GROUP).append(" = '").append(escape(group)).append("'");
		List<RingLeaderAccount> list = new ArrayList<RingLeaderAccount>();
		query(new RingLeaderAccount(), list, where, ORDER);
		return list;
	}

	/** Get account by name */
	public RingLeaderAccount getAccount(String name) {
		StringBuilder where = new StringBuilder();
		where.append(NAME).append(" = '").append(escape(name)).append("'");
		RingLeaderAccount a = new RingLeaderAccount();
		query(a, where);
		return a;
	}

	public void setAccounts(List<RingLeaderAccount> list) {
		insert(list);
	}
}
