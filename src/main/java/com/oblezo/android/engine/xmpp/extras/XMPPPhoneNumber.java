/*
 * Holds one phone-number entry for a contact and converts it to and from a database row through
 * the DBObject contract. getValues writes the fields under the keys "contactJID", "phone",
 * "location", "lable" and "LOCAL_JID", and setValues reads the same keys back, so the two methods
 * must keep the same column names. createNewObject returns an empty instance of this type.
 */
package com.oblezo.android.engine.xmpp.extras;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

public class XMPPPhoneNumber extends DBObject {

  public String phoneNumber;
  public String lable;
  public String location;
  public String jid;
  public String localJid;

  public XMPPPhoneNumber() {

  }
  public XMPPPhoneNumber(String phoneNumber, String lable, String location, String jid, String localJid) {

    this.phoneNumber = phoneNumber;
    this.lable = lable;
    this.location = location;
    this.jid = jid;
    this.localJid = localJid;

  }

  @Override
  public DBObject createNewObject() {

    return new XMPPPhoneNumber();
  }

  @Override
  public ContentValues getValues() {

    ContentValues values = new ContentValues();
    values.put("contactJID", this.jid);
    values.put("phone", this.phoneNumber);
    values.put("location", this.location);
    values.put("lable", this.lable);
    values.put("LOCAL_JID", this.localJid);
    // The "old" column is always written as false, and setValues has no branch for it, so it is
    // never read back into the object.
    values.put("old", false);
    
    return values;
  }

  @Override
  public void setValues(List<DBColumn> columns) {

    // Column names that match none of these branches are skipped. A matched value is cast to
    // String, so a non-string value in one of these columns throws ClassCastException.
    for (DBColumn dbColumn : columns) {
      if (dbColumn.columnName.equals("contactJID")) {
        jid = (String) dbColumn.columnValue;
      } else
        if (dbColumn.columnName.equals("phone")) {
          phoneNumber = (String) dbColumn.columnValue;
        } else
          if (dbColumn.columnName.equals("location")) {
            location = (String) dbColumn.columnValue;
          } else
            if (dbColumn.columnName.equals("lable")) {
              lable = (String) dbColumn.columnValue;
            } else
              if (dbColumn.columnName.equals("LOCAL_JID")) {
                localJid = (String) dbColumn.columnValue;
              }
    }

  }

}
