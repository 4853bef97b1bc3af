/*
 * Represents one chat message and maps it to and from a database row through DBObject. The full
 * constructor lowercases the local JID and the conversation id, and getValues lowercases the
 * message id, so those stored keys are case-normalized. setValues restores the fields, including
 * the row's BaseColumns._ID as recordId. equals compares recordId, and getContent uses it to load
 * an attachment from XMPPAttachedMessageTable. getShortMessage and getTimeAsString produce display
 * text.
 */
package com.oblezo.android.engine.xmpp.messages;

import android.content.ContentValues;
import android.provider.BaseColumns;
import android.provider.Settings;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.mvutil.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XMPPMessage extends DBObject{

  public static final String TAG = "XMPPMessage";
  
  public String localJid;
  public String conversationId;
  public String body;
  public String contact;
  public String contactName;
  public long    createTime;
  public boolean isGroupChat;
  public boolean isAttached;
  public int     isRecived;
  public String id;
  public boolean isOutgoing;
  public boolean isRead;
  public int recordId;
  
  private ContentSharingMessage.ContentSharingMessageDetails cs;
  
  /**
   * localJid and conversationName must be non-null, or toLowerCase throws NullPointerException.
   * recordId stays 0 until setValues loads a row.
   */
  public XMPPMessage(String localJid, String conversationName, String convesationContactName, long createTime, String msg, boolean isOut, String bareName,
      String id, boolean isGroupChat,boolean isRead, boolean isAttached) {
    
    this.localJid = localJid.toLowerCase();
    this.conversationId = conversationName.toLowerCase();
    this.createTime = createTime;
    this.body = msg;
    this.isOutgoing = isOut;
    this.contact = bareName;
    this.isGroupChat = isGroupChat;
    this.isRecived = 0;
    this.id = id;
    this.contactName = convesationContactName;
    this.isAttached = isAttached;
  }

  public XMPPMessage() {
  }

  public String getShortMessage(){
    
    // Bodies longer than 50 characters are cut to the first 50, so an 80-character body keeps
    // characters 0 to 49. A null or shorter body is returned unchanged.
    int firstWhiteSpace = 50;
    String shortBody= body;
    if(body!=null && body.length()>firstWhiteSpace){
      shortBody = body.substring(0, firstWhiteSpace);
    }
    
    return shortBody;
  }
  
  /**
   * Treats createTime as milliseconds since the epoch and formats it as a SHORT time in the
   * default locale, so the 12- or 24-hour style follows that locale.
   */
  public String getTimeAsString() {
    Date date = 
        new Date(this.createTime); 
      
      
    String timeString = DateFormat.getTimeInstance(
              DateFormat.SHORT, Locale.getDefault()).format(date);
      
    String value = Settings.System.getString(AndroidAdapter.getContext().getContentResolver(),
                                             Settings.System.TIME_12_24);
    Log.d(TAG, "value = " + value);
    return timeString;
  }

  @Override
  public DBObject createNewObject() {
    return new XMPPMessage();
  }

  @Override
  public ContentValues getValues() {
    ContentValues values = new ContentValues();
    values.put("conversation_id", conversationId);
    values.put("body", body);
    values.put("contact", contact);
    values.put("contact_name", contactName);
    values.put("create_time", createTime);
    // The flag columns are written as booleans, but setValues reads them back as Integer and
    // converts them with intToBoolean.
    values.put("is_group_chat", isGroupChat);
    values.put("recived", isRecived);
    // id must be set before this call, or toLowerCase throws NullPointerException. For example, an
    // object built with the no-argument constructor and never filled fails here.
    values.put("id", id.toLowerCase());
    values.put("outgoing", isOutgoing);
    values.put("read", isRead);
    values.put("is_attached", this.isAttached);
    values.put("LOCAL_JID", localJid);
    
    return values;
  }

  @Override
  public void setValues(List<DBColumn> columns) {
    // create_time must come back as a Long, and the flag, "recived" and _ID columns as Integer.
    // Any other type throws ClassCastException. Columns with unlisted names are skipped.
    for (DBColumn dbColumn : columns) {
      
      if (dbColumn.columnName.equals("conversation_id"))
        conversationId = (String) dbColumn.columnValue;
      else
        if (dbColumn.columnName.equals("body"))
          body = (String) dbColumn.columnValue;
        else
          if (dbColumn.columnName.equals("contact"))
            contact = (String) dbColumn.columnValue;
          else
            if (dbColumn.columnName.equals("contact_name"))
              contactName = (String) dbColumn.columnValue;
            else
              if (dbColumn.columnName.equals("create_time"))
                createTime = (Long) dbColumn.columnValue;
              else
                if (dbColumn.columnName.equals("is_group_chat"))
                  isGroupChat = intToBoolean((Integer) dbColumn.columnValue);
                else
                  if (dbColumn.columnName.equals("recived"))
                    isRecived = ((Integer) dbColumn.columnValue);
                  else
                    if (dbColumn.columnName.equals("id"))
                      id = (String) dbColumn.columnValue;
                    else
                      if (dbColumn.columnName.equals("outgoing"))
                        isOutgoing = intToBoolean((Integer) dbColumn.columnValue);
                      else
                        if (dbColumn.columnName.equals("LOCAL_JID"))
                          localJid = (String) dbColumn.columnValue;
                        else
                          if (dbColumn.columnName.equals("read"))
                            isRead = intToBoolean((Integer) dbColumn.columnValue);
                          else
                            if (dbColumn.columnName.equals("is_attached"))
                              isAttached = intToBoolean((Integer) dbColumn.columnValue);
                            else
                              if (dbColumn.columnName.equals(BaseColumns._ID))
                                recordId = ((Integer) dbColumn.columnValue);

    }
  }

  /**
   * Two messages are equal whenever their recordId values match. Messages never loaded from the
   * database all have recordId 0, so they compare equal to each other. When the record ids differ,
   * the answer comes from the superclass equals.
   */
  @Override
  public boolean equals(Object o) {
    if(o instanceof XMPPMessage){
      if(((XMPPMessage)o).recordId==this.recordId){
        return true;
      }
    }
    return super.equals(o);
  }

  /**
   * Loads and caches attachment details only for attached messages. A non-attached message returns
   * the cs field, which stays null. If the table has no entry, null is returned without caching,
   * so the next call queries again.
   */
  public ContentSharingMessage.ContentSharingMessageDetails getContent() {
    
    if(this.isAttached){
      if(this.cs==null){
        CSObject messages =  XMPPAttachedMessageTable.getInstance().getMessages(this.recordId);
        if(messages == null){
          return null;
        }else{
          
          // location info is "@"-separated, latitude and longitude at positions 2 and 3
          if(messages.type == ContentType.LOCATION && messages.info!=null){
            String[] split = messages.info.split("@");
            double lat = Double.parseDouble(split[2]);
            double lon = Double.parseDouble(split[3]);
            this.cs = new ContentSharingMessage.ContentSharingMessageDetails(messages.contentId, messages.accessToken, lat+"@"+lon);
          }else if(messages.type == ContentType.VCARD){
            // vCard details get empty strings for the content id and access token and carry the
            // stored info as their third argument.
            this.cs = new ContentSharingMessage.ContentSharingMessageDetails("","",messages.info);
          }else{
            this.cs = new ContentSharingMessage.ContentSharingMessageDetails(messages.contentId, messages.accessToken, messages.type);
          }
          // Stamps the row id onto the cached details so they refer back to this message's record.
          this.cs.recordId = this.recordId;
        }
      }
    }
    return this.cs;
  }

  
}
