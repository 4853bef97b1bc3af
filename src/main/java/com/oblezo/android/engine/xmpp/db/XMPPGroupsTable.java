/*
 * Keeps contact-to-group membership rows, each holding a contact JID, a group name, a LOCAL_JID
 * value and an old flag. Lookups and deletions start from getLocalJidString() and add equality
 * clauses on the group and/or contact columns, then call queryStrings, ifExistQuery or
 * deleteDBObject from XMPPBaseOldTable. setGroup writes the old flag as false, and removeAllOld
 * deletes only rows where it is 1, so rows just written by setGroup are not matched by that sweep.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;

import java.util.ArrayList;
import java.util.List;

public class XMPPGroupsTable extends XMPPBaseOldTable{
    /**
     * These are the stored column names: "groupe" for the group and "contactJID" for the contact.
     */
    static public final String GROUP_NAME = "groupe";
    static public final String CONTACT = "contactJID";


    //Singleton
    private XMPPGroupsTable(){
    };
    private static XMPPGroupsTable instance;
    /**
     * Creates the singleton lazily and sets its tableName once; later calls return the same
     * instance.
     */
    public static XMPPGroupsTable getInstance(){
        if(instance == null){
            instance = new XMPPGroupsTable();
            instance.tableName = "XMPPGroupsTable";
        }
        return instance;
    }
    public Uri setContentUri(){
        return getUri("XMPPGroupsTable");
    }

    public List<DBColumn> setColumnList(){
        List<DBColumn> dbColumns = super.setColumnList();
        dbColumns.add(new DBColumn(GROUP_NAME, null, String.class));
        dbColumns.add(new DBColumn(CONTACT, null, String.class));
        return dbColumns;
    }
    public String setTableName(){
        return "XMPPGroupsTable";
    }
    /**
     * Scopes the write to the exact contact and group pair. It writes the full row, including
     * LOCAL_JID taken from the inherited localJid and old set to false.
     */
    public void setGroup(String contact, String group){
        StringBuilder whereString = getLocalJidString();
        getWhereString(whereString, true,CONTACT, true, contact);
        getWhereString(whereString, true, GROUP_NAME, true, group);
        ContentValues cv = new ContentValues();
        cv.put("LOCAL_JID", localJid);
        cv.put(CONTACT, contact);
        cv.put(GROUP_NAME, group);
        cv.put("old", false);
        insert(cv, whereString);
    }

    /**
     * Collects the group column of every row under the getLocalJidString() clause into a new list.
     * An empty list means no rows matched.
     */
    public List<String> getGroups(){
        StringBuilder whereString = getLocalJidString();
        List<String> result = new ArrayList<String>();
        queryStrings(GROUP_NAME, result, whereString, GROUP_NAME);
        return result;
    }
    /**
     * Does the same as getGroups, with an extra clause on the contact column, so only that
     * contact's groups are returned.
     */
    public List<String> getGroupsBycontact(String contact){
        StringBuilder whereString = getLocalJidString();
        getWhereString(whereString, true,CONTACT, true, contact);
        List<String> result = new ArrayList<String>();
        queryStrings(GROUP_NAME, result, whereString, GROUP_NAME);
        return result;
    }
    /**
     * Reverses the lookup: it matches on the group name and collects the contactJID column
     * instead.
     */
    public List<String> getContactsByGroup(String group){
        StringBuilder whereString = getLocalJidString();
        getWhereString(whereString, true, GROUP_NAME, true, group);
        List<String> result = new ArrayList<String>();
        queryStrings(CONTACT, result, whereString, CONTACT);
        return result;
    }

    public void removeAllGroups(){
        deleteDBObject(getLocalJidString());
    }
    /**
     * Removes a single membership. Both the group name and the contact must match, so the
     * contact's other groups are kept.
     */
    public void removeGroupsByContact(String groupName, String contact){
        StringBuilder whereString = getLocalJidString();
        getWhereString(whereString, true,GROUP_NAME, true, groupName);
        getWhereString(whereString, true,CONTACT, true, contact);
        deleteDBObject(whereString);
    }
    /**
     * Drops every group row of the contact in one delete, whatever the group name.
     */
    public void removeAllGroupsByContact(String contact){
        StringBuilder whereString = getLocalJidString();
        getWhereString(whereString, true,CONTACT, true, contact);
        deleteDBObject(whereString);
    }

    /**
     * Matches roomName against the groupe column only, so any contact's row in that group makes
     * the result true.
     */
    public boolean isGroupExist(String roomName){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, GROUP_NAME, true, roomName);
        return ifExistQuery(query);
    }

    public void removeAllOld(){
        StringBuilder query = getLocalJidString();
        // The flag is compared as the string "1"; setGroup writes false, so rows it has written
        // stay out of this delete.
        getWhereString(query, true, "old", true, "1");
        deleteDBObject(query);
    }

    public String setTag() {
        return "XMPPGroupsTable";
    }

    @Override
    public String setContentType() {
        return "XMPPGroupsTable";
    }
}
