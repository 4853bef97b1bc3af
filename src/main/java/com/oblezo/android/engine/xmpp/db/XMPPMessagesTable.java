/*
 * Persists chat messages per conversation and tracks their delivery, read and resend state. Rows
 * are found by the provider row id "_id" (called record id here), by the packet id held in the id
 * column, or by conversation_id. The id column can also hold the texts of DEFAULT_MESSAGE_ID or
 * CS_TEMP_ID, which the not-sent queries match on. setMessage inserts a row and then calls
 * queryLimit with MAX_MESSAGE_HISTORY for that conversation. Every clause except editContactName
 * starts from getLocalJidString(), and writes go through the base insert with a ContentValues and
 * a where clause.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts;

import java.util.ArrayList;
import java.util.List;

public class XMPPMessagesTable extends DBBaseTable {
    static public final String CREATE_TIME = "create_time";
    static public final String MESSAGE_ID = "id";
    /**
     * CS_TEMP_ID and DEFAULT_MESSAGE_ID are values compared against the id column, not column
     * names.
     */
    static public final String CS_TEMP_ID = "CS_TEMP_ID";
    static public final String CS_FAILED_ID = "CS_FAILED_ID";
    static public final String DEFAULT_MESSAGE_ID = "defaultMessageId";
    static public final String CONVERSATION_ID = "conversation_id";
    static public final String BODY = "body";
    static public final String CONTACT = "contact";
    static public final String CONTACT_NAME = "contact_name";
    static public final String IS_GROUP_CHAT = "is_group_chat";
    static public final String OUTGOING = "outgoing";
    static public final String READ = "read";
    static public final String IS_ATTACHED = "is_attached";
    /**
     * The "recived" column is read by isMessageSent, which counts any value of 1 or more as sent;
     * getResentMessages selects rows where it is 0.
     */
    static public final String IS_RECIVED = "recived";
    static public final String RESEND_TIMES = "RESEND_TIMES";
    /**
     * This cap is passed to queryLimit for the conversation after each insert in setMessage.
     */
    private static final int MAX_MESSAGE_HISTORY = 100;


    private XMPPMessagesTable(){}
    private static XMPPMessagesTable instance;
    public static XMPPMessagesTable getInstance(){
        if(instance == null){
            instance = new XMPPMessagesTable();
            instance.tableName = "XMPPMessagesTable";
        }
        return instance;
    }
    public List<DBColumn> setColumnList(){
        List<DBColumn> dbColumns = super.setColumnList();
        dbColumns.add(new DBColumn(CONVERSATION_ID, null, String.class));
        dbColumns.add(new DBColumn(MESSAGE_ID, null, String.class));
        dbColumns.add(new DBColumn(BODY, null, String.class));
        dbColumns.add(new DBColumn(CONTACT, null, String.class));
        dbColumns.add(new DBColumn(CONTACT_NAME, null, String.class));
        dbColumns.add(new DBColumn(CREATE_TIME, null, long.class));
        dbColumns.add(new DBColumn(IS_RECIVED, null, int.class));
        dbColumns.add(new DBColumn(IS_GROUP_CHAT, null, int.class));
        dbColumns.add(new DBColumn(OUTGOING, null, int.class));
        dbColumns.add(new DBColumn(READ, null, int.class));
        dbColumns.add(new DBColumn(IS_ATTACHED, null, int.class));
        dbColumns.add(new DBColumn(RESEND_TIMES, null, int.class));
        return dbColumns;
    }
    public String setTableName(){
        return "XMPPMessagesTable";
    }
    private StringBuilder getConversationIdString(String conversationId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, CONVERSATION_ID, true, conversationId);
        return query;
    }
    /**
     * Returns the id from the base insert. The limit step uses message.conversationId, so that
     * field should be set before the call.
     */
    public long setMessage(XMPPMessage message){
        long id = insert(message);
        fixMessagesToLimit(message.conversationId);
        return id;
    }
    private void fixMessagesToLimit(String conversationId){
        StringBuilder query = getConversationIdString(conversationId);
        queryLimit(query, MAX_MESSAGE_HISTORY);

    }
    public void removeMessages(String conversationId){
        deleteDBObject(getConversationIdString(conversationId));
    }
    /**
     * Returns every message of the conversation, passing CREATE_TIME as the ordering argument of
     * the base query.
     */
    public List<XMPPMessage> getMessages(String conversationId){
        StringBuilder query = getConversationIdString(conversationId);
        List<XMPPMessage> result = new ArrayList<XMPPMessage>();
        query(new XMPPMessage(), result, query, CREATE_TIME);
        return result;
    }
    /**
     * Looks up by the provider row id "_id", not by the packet id. A fresh XMPPMessage is returned
     * even when no row matches.
     */
    public XMPPMessage getMessage(long recordId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, "_id", true, String.valueOf(recordId));
        XMPPMessage result = new XMPPMessage();
        query(result, query);
        return result;
    }
    /**
     * Treats a null conversationId after the query as "not found" and returns null. A stored row
     * without a conversation_id would therefore also come back as null.
     */
    public XMPPMessage getMessageByPacketId(String packetId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, packetId);
        XMPPMessage result = new XMPPMessage();
        query(result, query);
        if(result.conversationId == null){
            result = null;
        }
        return result;
    }
    /**
     * Writes the given int into recived for the packet id; isMessageSent reads this value later.
     */
    public void markRevicedMessage(String id,int recived){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, id);
        ContentValues cv = new ContentValues();
        cv.put(IS_RECIVED, recived);
        insert(cv, query);
    }
    /**
     * Reads the current counter, then writes that value plus one in a separate step. A missing row
     * reads as 0, so the value written is 1.
     */
    public void incResendMessageCounter(String id){
        int currCounter = getResendMessageCounter(id);
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, id);
        ContentValues cv = new ContentValues();
        cv.put(RESEND_TIMES, currCounter+1);
        insert(cv, query);
    }
    public int getResendMessageCounter(String id){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, id);
        // Limits the projection to RESEND_TIMES; a null cursor or no row leaves the result at 0.
        Cursor cursor = queryCursor(query, null, new String[]{RESEND_TIMES});
        int result = 0;
        if(cursor != null){
            if(cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(RESEND_TIMES));
            }
            cursor.close();
        }
        return result;
    }
    public boolean isMessageSent(String packetId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, packetId);
        Cursor cursor = queryCursor(query, null, new String[]{IS_RECIVED});
        // Starts at -1, so a null cursor or no matching row gives false. For example, recived 0
        // gives false, and 1 or 2 gives true.
        int result = -1;
        if (cursor != null) {
            if(cursor.moveToFirst()){
                result = cursor.getInt(cursor.getColumnIndex(IS_RECIVED));
            }
            cursor.close();
        }
        return result >= 1 ;
    }
    /**
     * Returns the conversation_id of the first row holding the packet id, or null when none is
     * found.
     */
    public String getConversationIdByMessageId(String packetId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, packetId);
        String[] columns = {CONVERSATION_ID};
        String result = null;
        Cursor cursor = queryCursor(query, null, columns);
        if (cursor != null) {
            if(cursor.moveToFirst()){
                result = cursor.getString(cursor.getColumnIndex(CONVERSATION_ID));
            }
            cursor.close();
        }
        return result;
    }
    /**
     * Uses the same OR-group pattern as XMPPAttachedMessageTable, but on "_id", so recordId here
     * is the provider row id. For example, ids 3 and 7 give AND ( _id = '3' OR _id = '7' ) .
     */
    public void deleteMessage(List<XMPPMessage> messages){
        StringBuilder query = getLocalJidString();
        query.append(" AND ( ");
        for (int i = 0;i<messages.size();i++){
            query.append("_id");
            query.append(" = '");
            query.append(messages.get(i).recordId);
            query.append("'");
            if(i < messages.size() - 1){
                query.append(" OR ");
            }
            else{
                query.append(" ) ");
            }
        }
        deleteDBObject(query);
    }
    /**
     * Returns the rows whose id column holds the text of DEFAULT_MESSAGE_ID rather than a packet
     * id.
     */
    public List<XMPPMessage> getNoneSentMessages(){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, DEFAULT_MESSAGE_ID);
        List<XMPPMessage> result = new ArrayList<XMPPMessage>();
        query(new XMPPMessage(), result, query);
        return result;
    }
    public List<XMPPMessage> getResentMessages(int maxResends){
        StringBuilder query = getLocalJidString();
        // Selects rows with recived 0 whose RESEND_TIMES is above 0 and below maxResends. With
        // maxResends 3, counters 1 and 2 match, while 0 and 3 do not. Both bounds are written as
        // quoted literals.
        getWhereString(query, true, IS_RECIVED, true, String.valueOf(0));
        query.append(" AND ");
        query.append(RESEND_TIMES);
        query.append(" < '");
        query.append(maxResends);

        query.append("'");
        query.append(" AND ");
        query.append(RESEND_TIMES);
        query.append(" > '");
        query.append(0);
        query.append("'");
        List<XMPPMessage> result = new ArrayList<XMPPMessage>();
        query(new XMPPMessage(), result, query);
        return result;
    }

    /**
     * Deletes the same DEFAULT_MESSAGE_ID rows that getNoneSentMessages returns.
     */
    public void deleteNonSentMessages(){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, DEFAULT_MESSAGE_ID);
        deleteDBObject(query);
    }

    /**
     * Returns the rows whose id column holds the text of CS_TEMP_ID.
     */
    public List<XMPPMessage> getNoneSentCSMessages(){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, CS_TEMP_ID);
        List<XMPPMessage> result = new ArrayList<XMPPMessage>();
        query(new XMPPMessage(), result, query);
        return result;
    }
    /**
     * The first update sets the id column of the row whose _id is recordId to the lowercased
     * newMessageId. The second update targets rows whose id column equals the digits of recordId
     * and writes the same value. newMessageId must be non-null, because toLowerCase() is called on
     * it.
     */
    public void fixNonSentCSMessages(long recordId, String newMessageId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, "_id", true, String.valueOf(recordId));
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_ID, newMessageId.toLowerCase());
        insert(cv, query);

        query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, String.valueOf(recordId));
        cv = new ContentValues();
        cv.put(MESSAGE_ID, newMessageId.toLowerCase());
        insert(cv, query);
    }


    /**
     * Matches READ stored as 0 within one conversation. markReadMessage writes true, which SQLite
     * stores as 1, so that row drops out of this query.
     */
    public List<XMPPMessage> getNoneReadMessages(String conversationId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, READ, true, "0");
        getWhereString(query, true, CONVERSATION_ID, true, conversationId);
        List<XMPPMessage> result = new ArrayList<XMPPMessage>();
        query(new XMPPMessage(), result, query);
        return result;
    }
    public void markReadMessage(String packetId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, packetId);
        ContentValues cv = new ContentValues();
        cv.put(READ, true);
        insert(cv, query);
    }
    /**
     * Derives conversation_id from the phone number through BaseSyncContacts and sets contact_name
     * on every message of that conversation. The clause starts from an empty builder, with false
     * as the first flag, instead of from getLocalJidString(), so it is not narrowed the way the
     * other clauses are.
     */
    public void editContactName(String name, String phoneNumber){
        String conversation_id = BaseSyncContacts.jidToE164(BaseSyncContacts.getJidForPhoneNumber(phoneNumber));
        StringBuilder query = new StringBuilder();
        getWhereString(query, false, CONVERSATION_ID, true, conversation_id);
        ContentValues cv = new ContentValues();
        cv.put(CONTACT_NAME, name);
        insert(cv, query);
    }
    /**
     * Stamps the row's create_time with the current time in epoch milliseconds, which moves it
     * within the CREATE_TIME ordering used by getMessages.
     */
    public void setMessageToCurrentTime(long recordId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, "_id", true, String.valueOf(recordId));
        ContentValues cv = new ContentValues();
        cv.put(CREATE_TIME, System.currentTimeMillis());
        insert(cv, query);
    }
    public int getLastMessageId(String conversationId){
        StringBuilder query = getConversationIdString(conversationId);
        // Putting LIMIT into the sort order is why this method calls the ContentResolver directly.
        // The query returns only the highest _id in the conversation, or -1 when the cursor is
        // null or empty.
        String order = "_id DESC LIMIT 1";
        String[] columns = {"_id"};
        Cursor cursor = AndroidAdapter.getContext().getContentResolver().query(this.contentUri, columns, query.toString(), null, order);
        int result = -1;
        if(cursor != null){
            if(cursor.moveToFirst()){
                result = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        return result;
    }
    public XMPPMessage getLastMessage(String conversationId){
        // When the conversation has no rows, getLastMessageId gives -1, and that -1 is passed
        // unchanged to getMessage as the _id to look up.
        return getMessage(getLastMessageId(conversationId));
    }
    /**
     * Deletes one row by the provider row id; the list overload deletes several in one statement.
     */
    public void deleteMessage(long recordId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, "_id", true, String.valueOf(recordId));
        deleteDBObject(query);
    }

    //UPDATES
    public void updateNewMuc(String roomName, String newRoomName){
        // Moves every message of a conversation from roomName to newRoomName by rewriting
        // conversation_id, matching XMPPAttachedMessageTable.updateNewMuc.
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, CONVERSATION_ID, true, roomName);
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONVERSATION_ID, newRoomName);
        insert(contentValues,query);
    }
    public Uri setContentUri(){
        return getUri("XMPPMessagesTable");
    }

    @Override
    public String setContentType() {
        return "XMPPMessagesTable";
    }
    public String setTag(){
        return "XMPPMessagesTable";
    }
}
