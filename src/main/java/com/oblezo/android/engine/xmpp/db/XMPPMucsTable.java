/*
 * Stores which contacts belong to which multi-user chat for the current local JID, one row per
 * chat and contact pair, in a singleton table. Every method builds its where clause from
 * getLocalJidString and narrows it with getWhereString, so reads and deletes stay within the local
 * JID's rows. setMuc writes a placeholder row with contact DUMMY beside each real contact row.
 * isMucExist, getMucs, removeMuc and updateNewMuc match on the chat name alone, so they include
 * that placeholder, while getContactsByMuc adds a DUMMY condition to its filter.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

public class XMPPMucsTable extends DBBaseTable {
    public final static String DUMMY = "dummy";
    public final static String MUC_NAME = "muc";
    public final static String CONTACT = "contactJID";

    private XMPPMucsTable() {
    }

    private static XMPPMucsTable instance;

    /**
     * Creates the single instance lazily and names its table after the simple class name on the
     * first call; later calls return the same object, so every caller shares its inherited state
     * such as localJid.
     */
    public static XMPPMucsTable getInstance() {
        if (instance == null) {
            instance = new XMPPMucsTable();
            instance.tableName = String.valueOf(XMPPMucsTable.class.getSimpleName());
        }
        return instance;
    }

    @Override
    public List<DBColumn> setColumnList() {
        List<DBColumn> list = super.setColumnList();
        list.add(new DBColumn(MUC_NAME, null, String.class));
        list.add(new DBColumn(CONTACT, null, String.class));
        return list;
    }

    @Override
    public String setTag() {
        return XMPPMucsTable.class.getSimpleName();
    }

    @Override
    public String setTableName() {
        return XMPPMucsTable.class.getSimpleName();
    }

    @Override
    public String setContentType() {
        return XMPPMucsTable.class.getSimpleName();
    }

    @Override
    public Uri setContentUri() {
        return getUri(XMPPMucsTable.class.getSimpleName());
    }

    /**
     * A null contact throws on equals before anything is written.
     */
    public  boolean setMuc(String contact,String name ) {
          String muc=name;
            // every muc also keeps a placeholder row under the dummy contact
            if (!contact.equals(DUMMY) ){
                // For contact "alice" this recursive call runs with DUMMY, skips the branch
                // because its contact now equals DUMMY, and writes the placeholder row; only then
                // does the outer call write the alice row, so recursion stops after one level.
                setMuc(DUMMY,muc);
            }

        XMPPMucsTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        // Both contact and chat name go into the filter, so insertIfNoUpdate is checked against
        // this one pair rather than against every row of the chat.
        table.getWhereString(where, true, CONTACT, true, contact);
        table.getWhereString(where, true, MUC_NAME, true, muc);
        ContentValues values = new ContentValues();
        values.put("LOCAL_JID", localJid);
        values.put(CONTACT, contact);
        values.put(MUC_NAME, muc);
        // The returned boolean reflects only this pair's write; the result of the placeholder
        // write in the recursive call is dropped.
        return table.insertIfNoUpdate(values, where);


    }

    /**
     * Because each chat written through setMuc has a DUMMY row, a chat is still listed after all
     * its real contacts are removed; the names pass through the inherited fixGroupBy before being
     * returned.
     */
    public List<String> getMucs(){
        XMPPMucsTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        List<String> muc = new ArrayList<String>();
        table.queryStrings(MUC_NAME, muc, where, MUC_NAME);
        return fixGroupBy(muc);

    }

    public List<String> getContactsByMuc(String muc) {

        XMPPMucsTable table = getInstance();
        StringBuilder builder = table.getLocalJidString();
        table.getWhereString(builder, true, MUC_NAME, true, muc);
        // The DUMMY condition is added with the match flag false, unlike the chat-name condition
        // above, so the placeholder row written by setMuc is handled differently from a plain
        // match.
        table.getWhereString(builder, true, CONTACT, false, DUMMY);
        List<String> contacts = new ArrayList<String>();
        table.queryStrings(CONTACT, contacts, builder, CONTACT);
        return contacts;

    }

    /**
     * Called with DUMMY, this lists every chat that setMuc has written, since each has a
     * placeholder row under that contact.
     */
    public List<String> getMucByContact(String contact) {

        XMPPMucsTable table = getInstance();
        StringBuilder builder = table.getLocalJidString();
        table.getWhereString(builder, true, CONTACT, true, contact);
        List<String> mucs = new ArrayList<String>();
        table.queryStrings(MUC_NAME, mucs, builder, MUC_NAME);
        return mucs;

    }

    /**
     * Only the local JID filters this delete, so every chat row of the account, placeholders
     * included, goes.
     */
    public void removeAllMucs(){
        XMPPMucsTable table = getInstance();
        StringBuilder builder = table.getLocalJidString();
        table.deleteDBObject(builder);
    }


    /**
     * Matching on the chat name alone means the DUMMY row by itself is enough to return true.
     */
    public boolean isMucExist(String muc){

        XMPPMucsTable table = getInstance();
        StringBuilder builder = table.getLocalJidString();
        table.getWhereString(builder, true, MUC_NAME, true, muc);

        return table.ifExistQuery(builder);
    }
    /**
     * Deletes only the one pair; after the last real contact of a chat is removed its DUMMY row
     * remains, so isMucExist stays true and getMucs still lists the chat until removeMuc runs.
     */
    public void removContactFromMuc(String muc,String contact){

        XMPPMucsTable table = getInstance();
        StringBuilder builder = table.getLocalJidString();
        table.getWhereString(builder, true, MUC_NAME, true, muc);
        table.getWhereString(builder, true, CONTACT, true, contact);
        table.deleteDBObject(builder);
    }
    /**
     * With only the chat name in the filter, the DUMMY row is deleted together with all contact
     * rows.
     */
    public void removeMuc(String muc){
        XMPPMucsTable table = getInstance();
        StringBuilder builder = table.getLocalJidString();
        table.getWhereString(builder, true, MUC_NAME, true, muc);
        table.deleteDBObject(builder);
    }

    /**
     * The values hold only MUC_NAME and the filter matches every row with oldName, DUMMY row
     * included, so the rename is aimed at all contacts of the chat at once.
     */
    public void updateNewMuc(String oldName,String newName){
        XMPPMucsTable table = getInstance();
        StringBuilder builder = table.getLocalJidString();
        table.getWhereString(builder, true, MUC_NAME, true, oldName);
        ContentValues values = new ContentValues();
        values.put(MUC_NAME, newName);
        table.insert(values, builder);
    }

}
