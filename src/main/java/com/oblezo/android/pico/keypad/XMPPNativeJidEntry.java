/*
 * Row object linking a contact id to a jid and a local jid, converted to and from ContentValues
 * under the columns jid, contact_id and LOCAL_JID.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

public class XMPPNativeJidEntry extends DBObject {
	public String jid;
	public long id;
	public String localJid;

	public XMPPNativeJidEntry(long id, String jid, String localJid) {
		this.jid = jid;
		this.id = id;
		this.localJid = localJid;
	}

	public XMPPNativeJidEntry() {
	}

	@Override
	public DBObject createNewObject() {
		return new XMPPNativeJidEntry();
	}

	/**
	 * Only LOCAL_JID is matched ignoring case; jid and contact_id must match exactly, and any
	 * other column is skipped.
	 */
	@Override
	public void setValues(List<DBColumn> values) {
		for (DBColumn dbColumn : values) {
			if (dbColumn.columnName.equals("jid")) {
				jid = (String) dbColumn.columnValue;
			} else if (dbColumn.columnName.equals("contact_id")) {
				id = (Long) dbColumn.columnValue;
			} else if (dbColumn.columnName.equalsIgnoreCase("LOCAL_JID")) {
				localJid = (String) dbColumn.columnValue;
			}
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues v = new ContentValues();
		v.put("LOCAL_JID", localJid);
		v.put("jid", jid);
		v.put("contact_id", id);

		return v;
	}
}
