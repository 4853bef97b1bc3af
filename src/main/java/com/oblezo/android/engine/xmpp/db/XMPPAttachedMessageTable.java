/*
 * Stores attachment data for chat messages in rows keyed by the message record id and the
 * conversation id, with columns for content id, access token, type, uri, a thumbnail blob and
 * extra info. Every method builds a where clause that starts from getLocalJidString() and then
 * passes it to the base table's insert, query, queryCursor or deleteDBObject. Each single-column
 * setter pairs one ContentValues entry with the record-id clause. Callers reach the table through
 * getInstance(), which creates the one shared instance and sets its tableName.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.contentsharing.CSObject;

import java.util.List;

public class XMPPAttachedMessageTable extends DBBaseTable {
    static public final String CONVERSATION_ID = "conversation_id";
    static public final String MESSAGE_ID = "id";
    static public final String ACCESS_TOKEN = "access_token";
    static public final String CONTENT_ID = "content_id";
    static public final String TYPE = "type";
    static public final String URI = "uri";
    static public final String EXTRA_INFO = "extra_info";
    /**
     * The value "thumnail" is the actual column name used by setColumnList and by every
     * ContentValues key, so reads and writes must go through this constant.
     */
    static public final String THUMBNAIL = "thumnail";

    private XMPPAttachedMessageTable(){}
    private static XMPPAttachedMessageTable instance;
    /**
     * Creates the instance lazily on the first call and sets tableName only at that point; every
     * later call returns the same object.
     */
    public static XMPPAttachedMessageTable getInstance(){
        if(instance == null){
            instance = new XMPPAttachedMessageTable();
            instance.tableName = "XMPPAttachedMessageTable";
        }
        return instance;
    }
    /**
     * Adds this table's columns to the base list. MESSAGE_ID is declared long because it holds the
     * message record id that the setters and deleteMessage pass in, not a packet id string.
     */
    public List<DBColumn> setColumnList(){
        List<DBColumn> dbColumns = super.setColumnList();
        dbColumns.add(new DBColumn(CONVERSATION_ID, null, String.class));
        dbColumns.add(new DBColumn(MESSAGE_ID, null, long.class));
        dbColumns.add(new DBColumn(CONTENT_ID, null, String.class));
        dbColumns.add(new DBColumn(ACCESS_TOKEN, null, String.class));
        dbColumns.add(new DBColumn(TYPE, null, String.class));
        dbColumns.add(new DBColumn(URI, null, String.class));
        dbColumns.add(new DBColumn(THUMBNAIL, null, byte[].class));
        dbColumns.add(new DBColumn(EXTRA_INFO, null, String.class));
        return dbColumns;
    }
    public String setTableName(){
        return "XMPPAttachedMessageTable";
    }
    /**
     * Appends an id match to the getLocalJidString() clause, using the record id as a string; for
     * example, 42 is matched as "42".
     */
    private StringBuilder getMessageIdString(long id){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, MESSAGE_ID, true, String.valueOf(id));
        return query;
    }
    private StringBuilder getConversationIdString(String conversationId){
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, CONVERSATION_ID, true, conversationId);
        return query;
    }
    public void setMessage(CSObject attachedMessage){
        insert(attachedMessage);
    }
    public void removeMessages(String conversationId){
        deleteDBObject(getConversationIdString(conversationId));
    }
    /**
     * Builds one parenthesised OR group over the record ids. For recordIds 5 and 9 the clause ends
     * in AND ( id = '5' OR id = '9' ) , and the closing parenthesis is appended only after the
     * last element.
     */
    public void deleteMessage(List<XMPPMessage> messages){
        StringBuilder query = getLocalJidString();
        query.append(" AND ( ");
        for (int i = 0;i<messages.size();i++){
            query.append(MESSAGE_ID);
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
     * Fills a new CSObject from the row that matches recordId, using the base query. The object is
     * returned whether or not a row matched.
     */
    public CSObject getMessages(long recordId){
        CSObject param = new CSObject();
        StringBuilder query = getMessageIdString(recordId);
        query(param, query);
        return param;
    }
    /**
     * Writes only the thumbnail column. It passes the record-id clause to the overload of insert
     * that takes values plus a where clause.
     */
    public void setThumbnail(long recordId, byte[] bytes){
        StringBuilder query = getMessageIdString(recordId);
        ContentValues cv = new ContentValues();
        cv.put(THUMBNAIL, bytes);
        insert(cv, query);
    }
    public void setAccessToken(long recordId, String accessToken){
        StringBuilder query = getMessageIdString(recordId);
        ContentValues cv = new ContentValues();
        cv.put(ACCESS_TOKEN, accessToken);
        insert(cv, query);
    }
    /**
     * uri must be non-null, because toString() is called on it; the column stores that string
     * form.
     */
    public void setContent(long recordId, Uri uri){
        StringBuilder query = getMessageIdString(recordId);
        ContentValues cv = new ContentValues();
        cv.put(URI, uri.toString());
        insert(cv, query);
    }
    /**
     * Returns the blob from the first matching row, or null when the cursor is null or has no
     * rows. The cursor is closed whenever it is non-null.
     */
    public byte[] getThumbnail(long recordId){
        byte[] result = null;
        StringBuilder query = getMessageIdString(recordId);
        Cursor cursor = queryCursor(query, null);
        if(cursor != null){
            if(cursor.moveToFirst()) {
                result = cursor.getBlob(cursor.getColumnIndex(THUMBNAIL));
            }
            cursor.close();
        }
        return result;
    }
    public void setExtrainfo(long recordId, String info){
        StringBuilder query = getMessageIdString(recordId);
        ContentValues cv = new ContentValues();
        cv.put(EXTRA_INFO, info);
        insert(cv, query);
    }
    /**
     * Reads the same way as getThumbnail, but returns the extra_info string, or null when no row
     * is found.
     */
    public String getExtraInfo(long recordId){
        String result = null;
        StringBuilder query = getMessageIdString(recordId);
        Cursor cursor = queryCursor(query, null);
        if(cursor != null){
            if(cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(EXTRA_INFO));
            }
            cursor.close();
        }
        return result;
    }
    //UPDATES
    public void updateNewMuc(String roomName, String newRoomName){
        // Moves every attachment row of a conversation from roomName to newRoomName by rewriting
        // conversation_id; XMPPMessagesTable.updateNewMuc does the same for message rows.
        StringBuilder query = getLocalJidString();
        getWhereString(query, true, CONVERSATION_ID, true, roomName);
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONVERSATION_ID, newRoomName);
        insert(contentValues,query);
    }
    /**
     * This method, setTableName, setContentType and setTag all return the same string that
     * getInstance assigns to tableName.
     */
    public Uri setContentUri(){
        return getUri("XMPPAttachedMessageTable");
    }

    @Override
    public String setContentType() {
        return "XMPPAttachedMessageTable";
    }

    @Override
    public String setTag() {
        return "XMPPAttachedMessageTable";
    }
}
