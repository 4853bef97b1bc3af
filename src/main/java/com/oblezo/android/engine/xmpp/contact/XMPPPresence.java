/*
 * Maps one contact's presence, for one resource and one local account, to and from a database row
 * through the DBObject getValues and setValues pair. New objects start offline with priority -128,
 * the lowest XMPP presence priority, and an empty status and hash.
 */
package com.oblezo.android.engine.xmpp.contact;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;

import java.util.List;

public class XMPPPresence extends DBObject{
	public static final String DEFAULT_RESOURCE = "DEFAULT_RESOURCE";
	
	public String localJid;
	public String jid;
	public String statusStr = "";
	
	public XMPPUtils.XMPPShowType showType = XMPPUtils.XMPPShowType.OFFLINE;
	public int priority = -128;
	
	public String imageHash = "";
	/**
	 * The placeholder means no specific resource; when written, it is replaced by the contact's
	 * JID.
	 */
	public String resource = DEFAULT_RESOURCE;
	
	public XMPPPresence() {
		
	}
	
	public XMPPPresence(String localJid, String jid) {
		this.jid = jid;
		this.localJid = localJid;
	}
	
	@Override
	public DBObject createNewObject() {
		return new XMPPPresence();
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("PRIORITY", priority);
		// The write time is stored on every save and is not read back by setValues.
		values.put("TIME", System.currentTimeMillis());
		values.put("statusStr",  DBBaseTable.turnStrToEmpty(statusStr));
		if (showType != null){
			values.put("showType", showType.toString());
		}
		// Both JIDs are stored lowercased, so localJid and jid must be set before saving.
		values.put("LOCAL_JID", localJid.toLowerCase());
		
		values.put("JID", jid.toLowerCase());
		values.put("hash", DBBaseTable.turnStrToEmpty(imageHash));
		// For example jid "Bob@host" with the default resource is stored with RESOURCE "bob@host".
		if (resource.equals(DEFAULT_RESOURCE)){
			values.put("RESOURCE", jid.toLowerCase());
		}else{
			values.put("RESOURCE", resource.toLowerCase());
		}
		return values;
	}

	@Override
	public void setValues(List<DBColumn> columns) {
		// Columns with other names are ignored, and fields whose column is absent keep their
		// current values.
		for (DBColumn col : columns) {
			if (col.columnName.equals("PRIORITY")){
				priority = (Integer)col.columnValue;
			}else if (col.columnName.equals("statusStr")){
				statusStr =  (String)col.columnValue;
			}else if (col.columnName.equals("showType")){
				String showTypeStr = (String)col.columnValue;
				if (showTypeStr != null){
					// valueOf throws IllegalArgumentException for a stored name that is not an
					// XMPPShowType constant.
					showType = XMPPUtils.XMPPShowType.valueOf(showTypeStr);
				}
			}else if (col.columnName.equals("RESOURCE")){
				resource =  (String)col.columnValue;
			}else if (col.columnName.equals("LOCAL_JID")){
				localJid =  (String)col.columnValue;
			}else if (col.columnName.equals("JID")){
				jid =  (String)col.columnValue;
			}else if (col.columnName.equals("hash")){
				imageHash =  (String)col.columnValue;
			}
		}
	}
}
