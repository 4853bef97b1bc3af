/*
 * Stores presence per JID and resource for the local JID, together with an avatar hash column.
 * setPresence writes an incoming presence and then reads the stored row for that JID with the
 * highest PRIORITY, newest TIME breaking ties, back into the same XMPPPresence object. The hash
 * methods filter on JID without resource, so they touch every resource row of a JID at once. The
 * table is a lazily created singleton whose filters all start from getLocalJidString.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contact.XMPPPresence;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;

import java.util.List;

public class XMPPPresencesTable extends DBBaseTable {

    public final static String JID = "JID";
    public final static String RESOURCE = "RESOURCE";
    public final static String STATUS_STR = "statusStr";
    public final static String TIME = "TIME";
    public final static String SHOW_TYPE = "showType";
    public final static String PRIORITY = "PRIORITY";
    public final static String HASH = "hash" ;


    private XMPPPresencesTable() {
    }

    private static XMPPPresencesTable instance;

    /**
     * Creates the single instance on first use and names its table after the simple class name;
     * all callers share it.
     */
    public static XMPPPresencesTable getInstance() {
        if (instance == null) {
            instance = new XMPPPresencesTable();
            instance.tableName = String.valueOf(XMPPPresencesTable.class.getSimpleName());
        }
        return instance;
    }

    @Override
    public List<DBColumn> setColumnList() {
        List<DBColumn> list = super.setColumnList();
        list.add(new DBColumn(JID, null, String.class));
        list.add(new DBColumn(RESOURCE, null, String.class));
        list.add(new DBColumn(STATUS_STR, null, String.class));
        // TIME is stored as long and breaks ties in getPresenceByPriority.
        list.add(new DBColumn(TIME, null, long.class));
        list.add(new DBColumn(SHOW_TYPE, null, String.class));
        list.add(new DBColumn(PRIORITY, null, int.class));
        list.add(new DBColumn(HASH, null, String.class));
        return list;
    }

    @Override
    public String setTag() {
        return XMPPPresencesTable.class.getSimpleName();
    }

    @Override
    public String setTableName() {
        return XMPPPresencesTable.class.getSimpleName();
    }

    @Override
    public String setContentType() {
        return XMPPPresencesTable.class.getSimpleName();
    }

    @Override
    public Uri setContentUri() {
        return getUri(XMPPPresencesTable.class.getSimpleName());
    }

    public void setPresence(XMPPPresence presence) {
        XMPPPresencesTable table = getInstance();
       // The row is written unless the presence is OFFLINE with a resource other than
       // "DEFAULT_RESOURCE"; such an offline presence leaves stored rows untouched. A null
       // resource throws on equals.
       if (presence.showType != XMPPUtils.XMPPShowType.OFFLINE || (presence.resource.equals("DEFAULT_RESOURCE") )) {
           StringBuilder where = table.getLocalJidString();
           table.getWhereString(where, true, JID, true, presence.jid);
           // For "DEFAULT_RESOURCE" the resource condition compares against the JID itself, so the
           // default presence of "a@x" is matched by RESOURCE "a@x".
           if (presence.resource.equals("DEFAULT_RESOURCE")){
               table.getWhereString(where, true, RESOURCE, true, presence.jid);
           }else {

               table.getWhereString(where, true, RESOURCE, true, presence.resource);
           }

           table.insert(presence, where);
       }
        // Runs even when nothing was written, so the passed object is refreshed from the stored
        // rows either way.
        getPresenceByPriority(presence);
    }
    public void getPresenceByPriority(XMPPPresence presence) {

        XMPPPresencesTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        table.getWhereString(where, true, JID, true, presence.jid);
        // Example: rows with priority/time 5/100, 5/200 and 10/50 sort as 10/50, 5/200, 5/100, so
        // the priority-10 row is read; newer time wins only among equal priorities.
        table.query(presence, where, PRIORITY +" DESC " + "," + TIME +" DESC ");
    }

    /**
     * Unlike removeAllMucs and removeAllPhones, this adds a condition on the account's own JID to
     * the local-JID filter.
     */
    public void removeAllPresence() {
        XMPPPresencesTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        table.getWhereString(where, true, JID, false, localJid);
        table.deleteDBObject(where);
    }

    /**
     * Only the resource filters this delete, so rows of any JID with that resource are removed.
     */
    public void removePresenceByResource(String resource) {
        XMPPPresencesTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        table.getWhereString(where, true, RESOURCE, true, resource);
        table.deleteDBObject(where);
    }

    /**
     * The resource is not in the filter, so any resource row of the JID can satisfy the check.
     */
    public boolean isGotHash(String jid){

        XMPPPresencesTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        table.getWhereString(where, true, JID, true, jid);
        table.getWhereString(where, true, HASH, false, "");
     return    table.ifExistQuery(where);
    }

    /**
     * The hash passes through turnStrToEmpty before storage, and with only JID in the filter every
     * resource row of that JID is targeted; the values hold HASH alone, so no other column is
     * written.
     */
    public void setImageHash(String jid,String hash){
        XMPPPresencesTable db = getInstance();
        hash=  turnStrToEmpty(hash);
        StringBuilder where = db.getLocalJidString();
        db.getWhereString(where, true, JID, true, jid);
        ContentValues values = new ContentValues();
        values.put(HASH, hash);
        db.insert(values, where);

    }

    /**
     * Reads HASH from the first row the cursor yields for the JID, or null when the cursor is null
     * or empty; setImageHash targets all rows of the JID with one value.
     */
    public String getImageHash(String jid){
        XMPPPresencesTable db = getInstance();
        StringBuilder where = db.getLocalJidString();
        db.getWhereString(where, true, JID, true, jid);
        Cursor cursor = db.queryCursor(where, null);
        String hash = null;
        if(cursor != null){
            if(cursor.moveToFirst()){
                hash =cursor.getString(cursor.getColumnIndex(HASH));
            }
        cursor.close();
        }
        return hash;
    }

}
