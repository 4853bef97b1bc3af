/*
 * Maps contact ids, kept as long values, to JIDs for the current local JID, with lookups in both
 * directions. Like the other tables here it is a lazily created singleton whose methods build a
 * where clause from getLocalJidString plus getWhereString conditions and pass it to the inherited
 * insert, query and delete helpers. Contact ids are turned into text with String.valueOf before
 * they enter a condition, so id 42 becomes "42".
 */
package com.oblezo.android.engine.xmpp.db;

import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.pico.keypad.XMPPNativeJidEntry;

import java.util.ArrayList;
import java.util.List;

public class XMPPNativeJidsTable extends XMPPBaseOldTable {

    public static final String JID = "jid";
    public static final String CONTACT = "contact_id";

    private XMPPNativeJidsTable() {
    }
    private static XMPPNativeJidsTable mInstance;

    /**
     * Creates the single instance on first use and names its table after the simple class name;
     * all callers share that object.
     */
    public static XMPPNativeJidsTable getInstance() {
        if (mInstance == null) {
            mInstance = new XMPPNativeJidsTable();
            mInstance.tableName = XMPPNativeJidsTable.class.getSimpleName();
        }
        return mInstance;
    }

    @Override
    public String setTag() {
        return XMPPNativeJidsTable.class.getSimpleName();
    }

    @Override
    public String setTableName() {
        return XMPPNativeJidsTable.class.getSimpleName();
    }

    @Override
    public String setContentType() {
        return XMPPNativeJidsTable.class.getSimpleName();
    }

    @Override
    public Uri setContentUri() {
        return getUri(XMPPNativeJidsTable.class.getSimpleName());
    }

    @Override
    public List<DBColumn> setColumnList() {
        List<DBColumn> list = super.setColumnList();
        list.add(new DBColumn(JID, null, String.class));
        // CONTACT is declared long, matching the getLong read in getContactByJid.
        list.add(new DBColumn(CONTACT, null, long.class));
        return list;
    }

    /**
     * Both the contact id and the JID go into the filter, so the insert is aimed at the one pair;
     * rows holding the same JID under another contact id lie outside this filter.
     */
    public void setJid(XMPPNativeJidEntry entry) {
        XMPPNativeJidsTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        table.getWhereString(where, true, CONTACT, true, String.valueOf(entry.id));
        table.getWhereString(where, true, JID, true, entry.jid);
        table.insert(entry, where);
    }

    /**
     * The whole list goes to the inherited insert with no where clause, unlike setJid.
     */
    public void setJids(List<XMPPNativeJidEntry> entry) {
        XMPPNativeJidsTable table = getInstance();
        table.insert(entry);
    }

    /**
     * Lists JIDs across all contacts of the local JID.
     */
    public List<String> getJids(){
        XMPPNativeJidsTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        List<String> jids = new ArrayList<String>();
        table.queryStrings(JID, jids, where, JID);
        return   jids;

    }

    public  List<String> getJidsBycontact(long id){
        XMPPNativeJidsTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        table.getWhereString(where, true, CONTACT, true, String.valueOf(id));
        List<String> jids = new ArrayList<String>();
        table.queryStrings(JID, jids, where, JID);
        return   jids;

    }

    /**
     * Returns the CONTACT of the first row the cursor yields, or -1 when the cursor is null or
     * empty; if a JID is stored under several contacts only one id comes back, and a stored id of
     * -1 looks the same as no match.
     */
    public  long getContactByJid(String jid){
        XMPPNativeJidsTable db = getInstance();
        StringBuilder where = db.getLocalJidString();
        db.getWhereString(where, true, JID, true, jid);
        // CONTACT is the requested projection, so getColumnIndex finds it below.
        Cursor cursor = db.queryCursor(where, null, new String[]{CONTACT});
        long contact = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contact = cursor.getLong(cursor
                        .getColumnIndex(CONTACT));
            }
            // The cursor is closed on the non-null path after the read.
            cursor.close();
        }
        return contact;
    }

    /**
     * Deletes just this JID and contact pair; other JIDs of the contact and other contacts of the
     * JID stay.
     */
    public void removeJidByContact(String jid,long contact){
        XMPPNativeJidsTable table = getInstance();
        StringBuilder builder = table.getLocalJidString();
        table.getWhereString(builder, true, JID, true, jid);
        table.getWhereString(builder, true, CONTACT, true, String.valueOf(contact));
        table.deleteDBObject(builder);
    }

    /**
     * Drops every JID mapped to the contact.
     */
    public void removeAllJidsByContact(long contact){
        XMPPNativeJidsTable table = getInstance();
        StringBuilder builder = table.getLocalJidString();
        table.getWhereString(builder, true, CONTACT, true, String.valueOf(contact));
        table.deleteDBObject(builder);
    }

    /**
     * True when any contact of the local JID has this JID.
     */
    public boolean isJidExist(String jid) {
        XMPPNativeJidsTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        table.getWhereString(where, true, JID, true, jid);
        return table.ifExistQuery(where);

    }

}
