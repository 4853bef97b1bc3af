package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;

import org.jivesoftware.smack.roster.packet.RosterPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per chat partner of the local account: roster contacts, contacts known only from a
 * message or the address book (UNKNOWN_CONTACT) and group rooms (IS_GROUP), with the last message,
 * unread count, typing state, show type and avatar kept for the lists.
 */
public class XMPPContactsTable extends XMPPBaseOldTable {
    static public final String CONTACT_JID = "contactJid";
    static public final String JID_E164 = "JID_E164";
    static public final String CONTACT_NAME = "contactName";
    static public final String TYPE = "type";
    static public final String IS_TYPING = "isTyping";
    static public final String UNREAD_MESSAGES = "UNREAD_MESSAGES";
    static public final String LAST_MESSAGE_TIME = "LAST_MESSAGE_TIME";
    static public final String LAST_MESSAGE_TEXT = "LAST_MESSAGE_TEXT";
    static public final String LAST_MESSAGE_STATUS = "LAST_MESSAGE_STATUS";
    static public final String FAVORITE = "FAVORITE";
    static public final String MUTE = "MUTE";
    static public final String UNKNOWN_CONTACT = "UNKNOWN_CONTACT";
    static public final String NATIVE_ID = "NATIVE_ID";
    static public final String NATIVE_PHOTO_ID = "NATIVE_PHOTO_ID";
    static public final String SIP_USER_NAME = "SIP_USER_NAME";
    static public final String IS_GROUP = "IS_GROUP";
    static public final String SHOW_TYPE = "showType";
    static public final String AVATAR = "AVATAR";
    static public final String VCARD = "VCARD";
    static public final String LAST_SEEN = "LAST_SEEN";

    private XMPPContactsTable(){}
    private static XMPPContactsTable instance;
    public static XMPPContactsTable getInstance(){
        if(instance == null){
            instance = new XMPPContactsTable();
            instance.tableName = "XMPPContactsTable";
        }
        return instance;
    }
    public List<DBColumn> setColumnList(){
        List<DBColumn> dbColumns = super.setColumnList();
        dbColumns.add(new DBColumn(CONTACT_JID, null, String.class));
        dbColumns.add(new DBColumn(JID_E164, null, String.class));
        dbColumns.add(new DBColumn(CONTACT_NAME, null, String.class));
        dbColumns.add(new DBColumn(TYPE, null, String.class));
        dbColumns.add(new DBColumn(IS_TYPING, null, int.class));
        dbColumns.add(new DBColumn(UNREAD_MESSAGES, null, int.class));
        dbColumns.add(new DBColumn(LAST_MESSAGE_TIME, null, long.class));
        dbColumns.add(new DBColumn(LAST_MESSAGE_TEXT, null, String.class));
        dbColumns.add(new DBColumn(LAST_MESSAGE_STATUS, null, int.class));
        dbColumns.add(new DBColumn(FAVORITE, null, int.class));
        dbColumns.add(new DBColumn(MUTE, null, long.class));
        dbColumns.add(new DBColumn(UNKNOWN_CONTACT, null, int.class));
        dbColumns.add(new DBColumn(NATIVE_ID, null, long.class));
        dbColumns.add(new DBColumn(NATIVE_PHOTO_ID, null, long.class));
        dbColumns.add(new DBColumn(SIP_USER_NAME, null, String.class));
        dbColumns.add(new DBColumn(IS_GROUP, null, int.class));
        dbColumns.add(new DBColumn(SHOW_TYPE, null, String.class));
        dbColumns.add(new DBColumn(AVATAR, null, byte[].class));
        dbColumns.add(new DBColumn(VCARD, null, int.class));
        dbColumns.add(new DBColumn(LAST_SEEN, null, long.class));
        return dbColumns;
    }
    public String setTableName(){
        return "XMPPContactsTable";
    }
    public Uri setContentUri(){
        return getUri("XMPPContactsTable");
    }
    @Override
    public String setContentType() {
        return "XMPPContactsTable";
    }
    public String setTag(){
        return "XMPPContactsTable";
    }

    /**
     * The selection's values go into args as parameters, not into the SQL text.
     */
    private StringBuilder getLocalJidString(List<String> args){
        args.add(String.valueOf(localJid));
        return new StringBuilder().append(LOCAL_JID).append(" = ?");
    }
    /**
     * As getWhereString, with the value (lowercased) added to args and a "?" in its place.
     */
    private StringBuilder getWhereString(StringBuilder where, List<String> args, boolean toAnd, String columnName, boolean equal, String value){
        if(value == null){
            return where;
        }
        if(toAnd){
            where.append(" AND ");
        }
        where.append(columnName).append(equal ? " = ?" : " <> ?");
        args.add(value.toLowerCase());
        return where;
    }
    private static String[] toArray(List<String> args){
        return args.toArray(new String[args.size()]);
    }
    private StringBuilder getContactString(String jid, List<String> args){
        StringBuilder query = getLocalJidString(args);
        getWhereString(query, args, true, CONTACT_JID, true, jid);
        return query;
    }
    private void update(String jid, ContentValues cv){
        List<String> args = new ArrayList<String>();
        insert(cv, getContactString(jid, args).toString(), toArray(args), false);
    }

    /**
     * Updates the contact's row, or adds it when there is none. True when a new row was added.
     */
    public boolean setContact(XMPPContact contact){
        List<String> args = new ArrayList<String>();
        return insert(contact, getContactString(contact.getJID(), args).toString(), toArray(args)) >= 0;
    }
    public void setContacts(List<XMPPContact> contacts){
        insert(contacts);
    }
    /**
     * Null when the local account has no row for the jid.
     */
    public XMPPContact getContact(String jid){
        if(jid == null){
            return null;
        }
        XMPPContact contact = new XMPPContact(XMPPAdapter.getInstance());
        List<String> args = new ArrayList<String>();
        query(contact, getContactString(jid, args).toString(), toArray(args), "_id");
        if(contact.jid == null){
            return null;
        }
        return contact;
    }
    public List<XMPPContact> getAllContacts(){
        List<XMPPContact> result = new ArrayList<XMPPContact>();
        List<String> args = new ArrayList<String>();
        query(new XMPPContact(XMPPAdapter.getInstance()), result, getLocalJidString(args).toString(), toArray(args),
                CONTACT_NAME + COLLATE_NOCASE_ASC);
        return result;
    }

    /**
     * The local user's own row is never listed. filter (lower case) is part of the name or jid; accepted keeps the
     * contacts we see (subscription to or both), and without showOffaccepted only those online;
     * byLastMessage keeps contacts with a conversation, newest first (else by name);
     * favoritesOnly keeps favorites; noGroups leaves rooms out; knownOnly leaves out contacts not
     * in the roster.
     */
    public List<XMPPContact> getContacts(String filter, boolean accepted, boolean showOffaccepted, String contactAlphaFilterLetter,
            boolean byLastMessage, boolean favoritesOnly, boolean noGroups, boolean knownOnly){
        List<String> args = new ArrayList<String>();
        StringBuilder query = getLocalJidString(args);
        getWhereString(query, args, true, CONTACT_JID, false, localJid);
        if(accepted){
            query.append(" AND ").append(TYPE).append(" IN (?, ?)");
            args.add(RosterPacket.ItemType.both.toString());
            args.add(RosterPacket.ItemType.to.toString());
            if(!showOffaccepted){
                getWhereString(query, args, true, SHOW_TYPE, false, XMPPUtils.XMPPShowType.OFFLINE.toString());
            }
        }
        if(byLastMessage){
            query.append(" AND ").append(LAST_MESSAGE_TIME).append(" > 0");
        }
        if(favoritesOnly){
            query.append(" AND ").append(FAVORITE).append(" = 1");
        }
        if(noGroups){
            query.append(" AND ").append(IS_GROUP).append(" = 0");
        }
        if(knownOnly){
            query.append(" AND ").append(UNKNOWN_CONTACT).append(" = 0");
        }
        String order = byLastMessage ? LAST_MESSAGE_TIME + DESC : CONTACT_NAME + COLLATE_NOCASE_ASC;
        List<XMPPContact> rows = new ArrayList<XMPPContact>();
        query(new XMPPContact(XMPPAdapter.getInstance()), rows, query.toString(), toArray(args), order);
        // The user's text is matched here rather than in the SQL: SQLite's lower() and LIKE fold
        // only ASCII letters.
        String letter = contactAlphaFilterLetter == null ? "" : contactAlphaFilterLetter.toLowerCase();
        List<XMPPContact> result = new ArrayList<XMPPContact>();
        for(XMPPContact contact : rows){
            String name = contact.name == null ? "" : contact.name.toLowerCase();
            if(filter != null && !filter.equals("") && !name.contains(filter) && !contact.jid.contains(filter)){
                continue;
            }
            if(!name.startsWith(letter)){
                continue;
            }
            result.add(contact);
        }
        return result;
    }

    public void removeContact(String jid){
        List<String> args = new ArrayList<String>();
        deleteDBObject(getContactString(jid, args).toString(), toArray(args));
    }
    /**
     * Social contacts are the unknown rows; a roster contact with the jid is kept. True when a row
     * was removed.
     */
    public boolean removeSocialContact(String jid){
        List<String> args = new ArrayList<String>();
        StringBuilder query = getContactString(jid, args);
        getWhereString(query, args, true, UNKNOWN_CONTACT, true, "1");
        return deleteDBObject(query.toString(), toArray(args));
    }
    public void removeMucs(){
        List<String> args = new ArrayList<String>();
        StringBuilder query = getLocalJidString(args);
        getWhereString(query, args, true, IS_GROUP, true, "1");
        deleteDBObject(query.toString(), toArray(args));
    }
    /**
     * Empties every conversation: last message, its status and time and the unread count.
     */
    public void removeMessages(){
        ContentValues cv = new ContentValues();
        cv.putNull(LAST_MESSAGE_TEXT);
        cv.put(LAST_MESSAGE_STATUS, 0);
        cv.put(LAST_MESSAGE_TIME, 0);
        cv.put(UNREAD_MESSAGES, 0);
        List<String> args = new ArrayList<String>();
        insert(cv, getLocalJidString(args).toString(), toArray(args), false);
    }
    /**
     * Before a first address book sync: every contact row goes except rooms and the local user.
     */
    public void clearAllInit(){
        List<String> args = new ArrayList<String>();
        StringBuilder query = getLocalJidString(args);
        getWhereString(query, args, true, IS_GROUP, true, "0");
        getWhereString(query, args, true, CONTACT_JID, false, localJid);
        deleteDBObject(query.toString(), toArray(args));
    }

    /**
     * Rows left old after a roster resync are roster contacts the server no longer has; rooms,
     * unknown contacts and the local user are not part of the roster and stay.
     */
    private StringBuilder getOldString(List<String> args){
        StringBuilder query = getLocalJidString(args);
        getWhereString(query, args, true, OLD, true, "1");
        getWhereString(query, args, true, IS_GROUP, true, "0");
        getWhereString(query, args, true, UNKNOWN_CONTACT, true, "0");
        getWhereString(query, args, true, CONTACT_JID, false, localJid);
        return query;
    }
    public void resetOld(String jid){
        ContentValues cv = new ContentValues();
        cv.put(OLD, false);
        update(jid, cv);
    }
    public void removeAllOld(){
        List<String> args = new ArrayList<String>();
        deleteDBObject(getOldString(args).toString(), toArray(args));
    }
    public List<XMPPContact> getOldContacts(){
        List<XMPPContact> result = new ArrayList<XMPPContact>();
        List<String> args = new ArrayList<String>();
        query(new XMPPContact(XMPPAdapter.getInstance()), result, getOldString(args).toString(), toArray(args), null);
        return result;
    }

    private String getString(String jid, String column){
        List<String> args = new ArrayList<String>();
        Cursor cursor = queryCursor(getContactString(jid, args).toString(), null, new String[]{column}, toArray(args));
        String result = null;
        if(cursor != null){
            if(cursor.moveToFirst()){
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }
    private String getJidBy(String column, String value){
        List<String> args = new ArrayList<String>();
        StringBuilder query = getLocalJidString(args);
        getWhereString(query, args, true, column, true, value);
        List<String> result = new ArrayList<String>();
        queryStrings(CONTACT_JID, result, query.toString(), toArray(args), null);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * The stored name, or the jid when the contact has no row or no name.
     */
    public String getName(String jid){
        String name = getString(jid, CONTACT_NAME);
        return (name == null || name.equals("")) ? jid : name;
    }
    public void setName(String jid, String name){
        ContentValues cv = new ContentValues();
        cv.put(CONTACT_NAME, name);
        update(jid, cv);
    }
    public void setContactName(String jid, String name){
        setName(jid, name);
    }
    public String getJidByE164(String e164){
        return e164 == null ? null : getJidBy(JID_E164, e164);
    }
    /**
     * Null when no contact has the number.
     */
    public String getNameByE164(String e164){
        String jid = getJidByE164(e164);
        return jid == null ? null : getString(jid, CONTACT_NAME);
    }
    public String getJidBySipUserName(String sipUserName){
        return sipUserName == null ? null : getJidBy(SIP_USER_NAME, sipUserName);
    }
    /**
     * -1 when the contact has no native photo.
     */
    public long getNativePhotoId(String jid){
        String id = getString(jid, NATIVE_PHOTO_ID);
        return (id == null || id.equals("0")) ? -1 : Long.parseLong(id);
    }

    public void setShowType(String jid, XMPPUtils.XMPPShowType showType){
        ContentValues cv = new ContentValues();
        cv.put(SHOW_TYPE, showType.toString());
        update(jid, cv);
    }
    public void setFavorite(String jid, boolean favorite){
        ContentValues cv = new ContentValues();
        cv.put(FAVORITE, favorite);
        update(jid, cv);
    }
    public void setMute(String jid, long muteUntil){
        ContentValues cv = new ContentValues();
        cv.put(MUTE, muteUntil);
        update(jid, cv);
    }
    public void setContactASUnknown(String jid, boolean unknown){
        ContentValues cv = new ContentValues();
        cv.put(UNKNOWN_CONTACT, unknown);
        update(jid, cv);
    }
    public void setContactTyping(XMPPContact contact){
        ContentValues cv = new ContentValues();
        cv.put(IS_TYPING, contact.isTyping);
        update(contact.getJID(), cv);
    }
    public boolean isContactTyping(String jid){
        return "1".equals(getString(jid, IS_TYPING));
    }
    public void setLastSeen(String jid, long time){
        ContentValues cv = new ContentValues();
        cv.put(LAST_SEEN, time);
        update(jid, cv);
    }

    public boolean isGotVcard(String jid){
        return "1".equals(getString(jid, VCARD));
    }
    public void setVcardTrue(String jid){
        ContentValues cv = new ContentValues();
        cv.put(VCARD, true);
        update(jid, cv);
    }
    public void setAvatar(String jid, byte[] avatar){
        ContentValues cv = new ContentValues();
        cv.put(AVATAR, avatar);
        update(jid, cv);
    }
    public byte[] getAvatar(String jid){
        List<String> args = new ArrayList<String>();
        Cursor cursor = queryCursor(getContactString(jid, args).toString(), null, new String[]{AVATAR}, toArray(args));
        byte[] result = null;
        if(cursor != null){
            if(cursor.moveToFirst()){
                result = cursor.getBlob(0);
            }
            cursor.close();
        }
        return result;
    }
    /**
     * Null when no avatar is stored or it does not decode.
     */
    public Bitmap getAvatarBitmap(String jid){
        byte[] avatar = getAvatar(jid);
        return avatar == null ? null : blobToBitmap(avatar);
    }
    /**
     * The avatar column of the rows whose _id is listed, for the photo loader.
     */
    public Cursor getPictures(List<String> ids, String localJid){
        List<String> args = new ArrayList<String>();
        StringBuilder query = new StringBuilder();
        getWhereString(query, args, false, LOCAL_JID, true, localJid);
        query.append(" AND (");
        for(int i = 0; i < ids.size(); i++){
            query.append("_id = ?").append(i < ids.size() - 1 ? " OR " : " ) ");
            args.add(String.valueOf(ids.get(i)));
        }
        return queryCursor(query.toString(), "_id", new String[]{"_id", AVATAR}, toArray(args));
    }

    /**
     * Stores a conversation's new last message. A conversation without a row (a first message
     * from someone not in the roster, or a room) gets one, marked unknown unless it is a room.
     */
    public void addMesssage(String conversationId, boolean countUnread, String body, int status, boolean isGroupChat, long time){
        if(getContact(conversationId) == null){
            XMPPContact contact = new XMPPContact(conversationId, isGroupChat ? conversationId
                    : XMPPAdapter.getInstance().getNameFromJid(conversationId));
            contact.isGroup = isGroupChat;
            contact.unknownContact = !isGroupChat;
            setContact(contact);
        }
        int unread = 0;
        String count = getString(conversationId, UNREAD_MESSAGES);
        if(count != null){
            unread = Integer.parseInt(count);
        }
        ContentValues cv = new ContentValues();
        cv.put(LAST_MESSAGE_TEXT, body);
        cv.put(LAST_MESSAGE_STATUS, status);
        cv.put(LAST_MESSAGE_TIME, time);
        cv.put(UNREAD_MESSAGES, countUnread ? unread + 1 : unread);
        update(conversationId, cv);
    }
    public void addMesssage(String conversationId, boolean countUnread, String body, int status, boolean isGroupChat){
        addMesssage(conversationId, countUnread, body, status, isGroupChat, System.currentTimeMillis());
    }
    public void setLastMesssageText(String conversationId, String body, int status){
        ContentValues cv = new ContentValues();
        cv.put(LAST_MESSAGE_TEXT, body);
        cv.put(LAST_MESSAGE_STATUS, status);
        update(conversationId, cv);
    }
    public void setLastMesssageStatus(String conversationId, int status){
        ContentValues cv = new ContentValues();
        cv.put(LAST_MESSAGE_STATUS, status);
        update(conversationId, cv);
    }
    public void resetUnreadMessages(String conversationId){
        ContentValues cv = new ContentValues();
        cv.put(UNREAD_MESSAGES, 0);
        update(conversationId, cv);
    }
    public int getUnreadMessagesCount(){
        List<String> args = new ArrayList<String>();
        Cursor cursor = queryCursor(getLocalJidString(args).toString(), null, new String[]{"sum(" + UNREAD_MESSAGES + ")"},
                toArray(args));
        int result = 0;
        if(cursor != null){
            if(cursor.moveToFirst()){
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    //UPDATES
    public void updateNewMuc(String roomName, String newRoomName){
        ContentValues cv = new ContentValues();
        cv.put(CONTACT_JID, newRoomName);
        update(roomName, cv);
    }
}
