/*
 * Keeps social contacts as a singleton table reached through XMPPBaseOldTable's content-provider
 * helpers. Writes pass insert a where clause on SOCIAL_ID. Reads build a clause with
 * getWhereString and then either fill a SocialContactDB template or read one column from a cursor,
 * always using the first row. Phone lookups normalize input to E.164 first, so they compare
 * against the E.164 value that SocialContactDB.getValues stores. An "old" column that getValues
 * writes as false lets getOldContacts and removeAllOld select rows holding "1".
 */
package com.oblezo.android.pico.social;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocialContactsTable extends XMPPBaseOldTable {
    public static final String SOCIAL_ID = "SOCIAL_ID";
    public static final String SOCIAL_TYPE = "SOCIAL_TYPE";
    public static final String EMAIL = "EMAIL";
    public static final String USERNAME = "USERNAME";
    public static final String PHOTO_URL = "PHOTO_URL";
    public static final String DIAPLAY_NAME = "DIAPLAY_NAME";
    public static final String USER_ID = "USER_ID";
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String STATUS = "STATUS";
    public static final String BLOCK_CALL = "BLOCK_CALL";
    public static final String BLOCK_CHAT = "BLOCK_CHAT";
    public static final String USER_GRAPH_ID = "USER_GRAPH_ID";
    public static final String XMPP_USERNAME = "XMPP_USERNAME";
    public static final String SIP_USERNAME = "SIP_USERNAME";
    public static final String PHOTO = "PHOTO";

    @Override
    public String setTag() {
        return SocialContactsTable.class.getSimpleName();
    }

    @Override
    public String setTableName() {
        return SocialContactsTable.class.getSimpleName();
    }

    /**
     * The tag, table name and content type are all the class's simple name. The content URI is
     * derived from the content type.
     */
    @Override
    public Uri setContentUri() {
        return getUri(setContentType());
    }

    @Override
    public String setContentType() {
        return SocialContactsTable.class.getSimpleName();
    }

    private static SocialContactsTable instance = null;

    private SocialContactsTable() {
    }

    /**
     * Created on the first call, which also sets tableName directly.
     */
    public static SocialContactsTable getInstance() {
        if (instance == null) {
            instance = new SocialContactsTable();
            instance.tableName = SocialContactsTable.class.getSimpleName();
        }
        return instance;
    }

    @Override
    public List<DBColumn> setColumnList() {
        // This table's columns are added after the inherited ones. The long and int types here
        // must agree with the Long and Integer casts in SocialContactDB.setValues, and PHOTO holds
        // the blob that the photo readers use.
        List<DBColumn> list = super.setColumnList();
        list.add(new DBColumn(DIAPLAY_NAME, null, String.class));
        list.add(new DBColumn(SOCIAL_ID, null, String.class));
        list.add(new DBColumn(SOCIAL_TYPE, null, String.class));
        list.add(new DBColumn(EMAIL, null, String.class));
        list.add(new DBColumn(PHOTO_URL, null, String.class));
        list.add(new DBColumn(PHONE_NUMBER, null, String.class));
        list.add(new DBColumn(STATUS, null, String.class));
        list.add(new DBColumn(USERNAME, null, String.class));
        list.add(new DBColumn(SIP_USERNAME, null, String.class));
        list.add(new DBColumn(XMPP_USERNAME, null, String.class));
        list.add(new DBColumn(USER_ID, null, long.class));
        list.add(new DBColumn(USER_GRAPH_ID, null, long.class));
        list.add(new DBColumn(BLOCK_CALL, null, int.class));
        list.add(new DBColumn(BLOCK_CHAT, null, int.class));
        list.add(new DBColumn(PHOTO, null, byte[].class));
        return list;
    }

    public long setContact(SocialContactDB contact) {
        // The returned long comes from insert. A null socialId goes through getIdString's
        // placeholder.
        return insert(contact, getIdString(contact.socialId));
    }

    public synchronized List<SocialContactDB> getContacts() {
        ArrayList<SocialContactDB> result = new ArrayList<SocialContactDB>();
        // An empty where clause selects every row, sorted by display name in ascending order,
        // ignoring case.
        StringBuilder oderBy = new StringBuilder().append(DIAPLAY_NAME).append(" COLLATE NOCASE ASC ");
        StringBuilder sb = new StringBuilder();
        SocialContactDB commandTemplate = new SocialContactDB();
        query(commandTemplate, result, sb, oderBy.toString());
        return result;
    }

    public synchronized List<SocialContactDB> getOldContacts() {
        ArrayList<SocialContactDB> result = new ArrayList<SocialContactDB>();

        StringBuilder sb = new StringBuilder();
        // Selects only rows whose old column equals "1".
        getWhereString(sb, false, "old", true, "1");
        SocialContactDB commandTemplate = new SocialContactDB();
        query(commandTemplate, result, sb);
        return result;
    }

    public SocialContactDB getContactBysocialId(String socialId) {
        SocialContactDB contact = new SocialContactDB();
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, SOCIAL_ID, true, socialId);
        query(contact, sb);
        // The template's socialId stays null when no row filled it, which is how a missing contact
        // is detected.
        if (contact.socialId == null) {
            return null;
        }
        return contact;
    }

    public SocialContactDB getContactByJid(String jid) {
        SocialContactDB contact = new SocialContactDB();
        StringBuilder sb = new StringBuilder();
        // Same template lookup as by social id, keyed on XMPP_USERNAME.
        getWhereString(sb, false, XMPP_USERNAME, true, jid);
        query(contact, sb);
        if (contact.socialId == null) {
            return null;
        }
        return contact;
    }

    public SocialContactDB getContactByPhoneNumber(String phoneNumber) {
        // The input is normalized so it compares against the E.164 value stored in PHONE_NUMBER.
        String phoneNumberE164 = AddressBookUtils
                .ParseNumberToE164(phoneNumber);
        SocialContactDB commandTemplate = new SocialContactDB();
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, PHONE_NUMBER, true, phoneNumberE164);
        query(commandTemplate, sb);
        if (commandTemplate.socialId == null) {
            return null;
        }
        return commandTemplate;
    }

    public void clear() {
        // An empty where clause passed to deleteDBObject removes every row.
        deleteDBObject(new StringBuilder());
    }

    /**
     * A null id is replaced by a fixed placeholder, so a SOCIAL_ID clause is always built.
     */
    private StringBuilder getIdString(String socialId) {
        if (socialId == null) {
            socialId = "*********";
        }
        return getWhereString(new StringBuilder(), false, SOCIAL_ID, true, socialId);
    }

    /**
     * Writes only PHOTO for the row matched on SOCIAL_ID. Despite its name, userId is treated as a
     * social id.
     */
    public void setPhoto(String userId, byte[] photo) {
        StringBuilder sb = getIdString(userId);
        ContentValues values = new ContentValues();
        values.put(PHOTO, photo);
        insert(values, sb);
    }

    /**
     * Returns the first matching row's PHOTO blob, or null when there is no cursor or no row. The
     * cursor is closed whenever one was returned.
     */
    public byte[] getPhoto(String socialId) {
        StringBuilder sb = getIdString(socialId);
        Cursor cursor = queryCursor(sb, null);
        byte[] result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getBlob(cursor.getColumnIndex(PHOTO));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Same blob read as getPhoto, matched on XMPP_USERNAME and without the null-id placeholder.
     */
    public byte[] getPhotoByJid(String jid) {
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, XMPP_USERNAME, true, jid);
        byte[] result = null;
        Cursor cursor = queryCursor(sb, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getBlob(cursor.getColumnIndex(PHOTO));
            }
            cursor.close();
        }
        return result;
    }

    public String getPhotoUrl(String socialId) {
        StringBuilder sb = getIdString(socialId);
        String[] projection = {PHOTO_URL};
        // The projection limits the query to PHOTO_URL.
        Cursor cursor = queryCursor(sb, null, projection);
        String result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(PHOTO_URL));
            }
            cursor.close();
        }
        return result;
    }

    public Cursor getPictures(ArrayList<String> userIds) {
        // An empty id list returns null without a query. Otherwise queryPictures reads the PHOTO
        // column for the given ids.
        if (userIds.isEmpty()) {
            return null;
        }
        return queryPictures(PHOTO, userIds, null);
    }

    public ArrayList<String> getPhotoIdsByPhoneNumbers(
            List<String> phoneNumbers, HashMap<String, List<String>> numbers) {
        ArrayList<String> idsWithPhoto = new ArrayList<String>();

        if (phoneNumbers.isEmpty())
            return idsWithPhoto;

        StringBuilder sb = new StringBuilder();
        sb.append(" ( ");

        ContentResolver resolver = AndroidAdapter.getContext()
                .getContentResolver();

        // For ["+1","+2"] the clause becomes " ( PHONE_NUMBER = '+1' OR PHONE_NUMBER = '+2' ) ",
        // with each value passed through fixValue before quoting.
        for (int i = 0; i < phoneNumbers.size(); i++) {
            sb.append(PHONE_NUMBER);
            sb.append(" = ");

            sb.append("'");
            sb.append(fixValue(phoneNumbers.get(i)));
            sb.append("'");
            if (i < phoneNumbers.size() - 1) {
                sb.append(" OR ");
            } else {
                sb.append(" ) ");
            }
        }

        Cursor cursor = null;
        // Queries the resolver directly on contentUri, asking only for _id and PHONE_NUMBER.
        cursor = resolver.query(contentUri, new String[]{"_id", PHONE_NUMBER},
                sb.toString(), null, "_id");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    String number = cursor.getString(cursor.getColumnIndex(PHONE_NUMBER));
                    List<String> list = numbers.get(id);
                    if (list == null) {
                        list = new ArrayList<String>();
                        numbers.put(id, list);
                    }
                    list.add(number);
                    idsWithPhoto.add(id);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return idsWithPhoto;
    }

    public void removeAllOld() {
        StringBuilder sb = new StringBuilder();
        // Deletes exactly the rows getOldContacts returns, those with old equal to "1".
        getWhereString(sb, false, "old", true, "1");
        deleteDBObject(sb);
    }

    public String getNameByJid(String jid) {
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, XMPP_USERNAME, true, jid);
        String[] projection = {DIAPLAY_NAME};
        // Reads DIAPLAY_NAME from the first row matching the JID, or null when none matches.
        Cursor cursor = queryCursor(sb, null, projection);
        String result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(DIAPLAY_NAME));
            }
            cursor.close();
        }
        return result;
    }

    public String getNameByPhoneNumber(String phoneNumber) {
        // Normalizes the input to E.164, then reads DIAPLAY_NAME from the first row whose stored
        // number matches.
        String phoneNumberE164 = AddressBookUtils.ParseNumberToE164(phoneNumber);
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, PHONE_NUMBER, true, phoneNumberE164);
        String[] projection = {DIAPLAY_NAME};
        Cursor cursor = queryCursor(sb, null, projection);
        String result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(DIAPLAY_NAME));
            }
            cursor.close();
        }
        return result;
    }

    public String getPhoneNumberByJid(String jid) {
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, XMPP_USERNAME, true, jid);
        // Returns the SIP_USERNAME column, the value getValues also normalizes into PHONE_NUMBER.
        String[] projection = {SIP_USERNAME};
        Cursor cursor = queryCursor(sb, null, projection);
        String result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(SIP_USERNAME));
            }
            cursor.close();
        }
        return result;
    }

    public void setPhoneNumberE164(String userId, String phoneNumber) {
        // Normalizes the number to E.164, then writes only PHONE_NUMBER for the row whose
        // SOCIAL_ID equals userId.
        String phoneNumberE164 = AddressBookUtils
                .ParseNumberToE164(phoneNumber);
        StringBuilder sb = getIdString(userId);
        ContentValues values = new ContentValues();
        values.put(PHONE_NUMBER, phoneNumberE164);
        insert(values, sb);
    }

}
