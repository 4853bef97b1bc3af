/*
 * Keeps phone numbers, with label and location, for each contact JID in a singleton table scoped
 * to the local JID. setPhone writes one row per number and contact pair, getPhonesBycontact fills
 * a list of XMPPPhoneNumber objects, and getContactByPhoneNumber finds the owning JID by matching
 * the end of the stored number. Reads and deletes all start from getLocalJidString.
 */
package com.oblezo.android.engine.xmpp.db;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.engine.xmpp.extras.XMPPPhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class XMPPPhonesTable extends XMPPBaseOldTable {

    public static final String PHONE_NUMBER = "phone";
    public static final String LABLE = "lable";
    public static final String LOCATION = "location";
    public static final String CONTACT = "contactJID";


    private XMPPPhonesTable() {
    }

    private static XMPPPhonesTable mInstance;

    /**
     * Creates the single instance on first use and names its table after the simple class name;
     * all callers share it.
     */
    public static XMPPPhonesTable getInstance() {
        if (mInstance == null) {
            mInstance = new XMPPPhonesTable();
            mInstance.tableName = XMPPPhonesTable.class.getSimpleName();
        }
        return mInstance;
    }

    @Override
    public String setTag() {
        return XMPPPhonesTable.class.getSimpleName();
    }

    @Override
    public String setTableName() {
        return XMPPPhonesTable.class.getSimpleName();
    }

    @Override
    public String setContentType() {
        return XMPPPhonesTable.class.getSimpleName();
    }

    @Override
    public Uri setContentUri() {
        return getUri(XMPPPhonesTable.class.getSimpleName());
    }

    @Override
    public List<DBColumn> setColumnList() {
        List<DBColumn> list = super.setColumnList();
        list.add(new DBColumn(CONTACT, null, String.class));
        list.add(new DBColumn(PHONE_NUMBER, null, String.class));
        list.add(new DBColumn(LABLE, null, String.class));
        list.add(new DBColumn(LOCATION, null, String.class));

        return list;
    }
    /**
     * The filter pairs the number with entry.jid, so the same number under two contacts is matched
     * as two separate rows.
     */
    public void setPhone(XMPPPhoneNumber entry) {
        XMPPPhonesTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        table.getWhereString(where, true, PHONE_NUMBER, true, entry.phoneNumber);
        table.getWhereString(where, true, CONTACT, true, entry.jid);
        table.insert(entry, where);
    }

    public List<XMPPPhoneNumber> getPhonesBycontact(String contactJid){
        XMPPPhonesTable table = getInstance();
        StringBuilder where = table.getLocalJidString();
        table.getWhereString(where, true, CONTACT, true, contactJid);
        List<XMPPPhoneNumber> nums = new ArrayList<XMPPPhoneNumber>();
        // An empty XMPPPhoneNumber is handed to query along with the list that receives the
        // matching rows.
        XMPPPhoneNumber clazz=new XMPPPhoneNumber();
        table.query(clazz, nums, where);
        return   nums;

    }

    /**
     * The LIKE clause is built by hand: for "5551234" it ends "phone LIKE '%5551234'", which
     * matches a stored "+15551234" as well as "5551234". Single quotes are doubled, so "12'3"
     * becomes '%12''3' and the SQL literal stays closed.
     */
    public String getContactByPhoneNumber(String phoneNumber){

        // matches numbers ending with the given one
        StringBuilder where = getLocalJidString()
                .append(" AND ")
                .append(PHONE_NUMBER)
                .append(" LIKE '%")
                .append(phoneNumber == null ? null : phoneNumber.replace("'", "''"))
                .append("'");
        // query fills this fresh object from a matching row; when nothing matches, the jid of an
        // unfilled XMPPPhoneNumber is returned.
        XMPPPhoneNumber clazz=new XMPPPhoneNumber();
        query(clazz,where);
        return clazz.jid;
    }
    /**
     * Deletes every number stored for the local JID.
     */
    public void removeAllPhones(){
        StringBuilder where = getLocalJidString();
        deleteDBObject(where);
    }

    public void removePhonesByContact(String contactJid){
        XMPPPhonesTable table = getInstance();
        // getLocalJidString runs on this and the filter on table, which are the same singleton
        // object.
        StringBuilder where = getLocalJidString();
        table.getWhereString(where, true, CONTACT, true, contactJid);
        table.deleteDBObject(where);
    }
}
