/*
 * Adds an integer "old" column to the inherited column list; markAllAsOld writes true into it
 * through insert, using the local JID string as the selection.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentValues;

import java.util.List;

public abstract class XMPPBaseOldTable extends DBBaseTable {
	public static final String OLD = "old";

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columnList = super.setColumnList();
		columnList.add(new DBColumn(OLD,null,int.class)); 
		return columnList;
	}
	
	public void markAllAsOld() {
		ContentValues cv = new ContentValues();
		cv.put(OLD, true);
		insert(cv,getLocalJidString());
	}

}
