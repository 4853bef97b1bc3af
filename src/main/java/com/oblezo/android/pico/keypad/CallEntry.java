/*
 * Holds one call-log record and converts it to and from CallsTable's column values. Rows read back
 * fill an object made by createNewObject through setValues, and rows written come from getValues,
 * so both must agree on column names and on how the type and number are stored. The contact name
 * is resolved lazily from the address book or the chat layer. Counts for the same number are
 * delegated to CallsTable.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.List;

public class CallEntry extends DBObject {

    public enum   CallType{
        ALL,INCOMING,OUTGOING,MISSED;

        /**
         * Maps the stored codes 0 to 3 onto the enum in declaration order; any other code, such as
         * 7 or -1, falls back to ALL.
         */
        public static CallType getCallType(int callType) {
            switch (callType) {
                case 0:
                    return ALL;
                case 1:
                    return INCOMING;
                case 2:
                    return OUTGOING;
                case 3:
                    return MISSED;
                default:
                    return ALL;
            }
        }
    }
    private String contactName;
    public String phoneNumber;
    public long startTime;
    public long endTime;
    public CallType callType;
    public String callId;
    public String callReplaceId;
    /**
     * Stays false unless set by the constructor that takes it; getValues uses it to keep a missed
     * call from being marked new.
     */
    private boolean notNew;

    public CallEntry(String phoneNumber, long startTime, long endTime, int callType, String contactName, String callId, String callReplaceId) {
        super();
        this.phoneNumber = phoneNumber;
        this.contactName = contactName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.callType = CallType.getCallType(callType);
        this.callId = callId;
        this.callReplaceId = callReplaceId;
    }

    /**
     * Unlike the first constructor, this one looks up the contact name in the address book by
     * number instead of taking it as an argument.
     */
    public CallEntry(String phoneNumber, long startTime, long endTime, int callType, String callId, String callReplaceId) {
        super();
        this.phoneNumber = phoneNumber;
        this.contactName = AddressBookUtils.getNameByPhoneNumber(phoneNumber);
        this.startTime = startTime;
        this.endTime = endTime;
        this.callType = CallType.getCallType(callType);
        this.callId = callId;
        this.callReplaceId = callReplaceId;
    }

    public CallEntry(String phoneNumber, long startTime, long endTime, int callType, boolean notNew, String callId, String callReplaceId) {
        super();
        this.phoneNumber = phoneNumber;
        this.contactName = AddressBookUtils.getNameByPhoneNumber(phoneNumber);
        this.startTime = startTime;
        this.endTime = endTime;
        this.callType = CallType.getCallType(callType);
        this.notNew = notNew;
        this.callId = callId;
        this.callReplaceId = callReplaceId;
    }

    public CallEntry(){super();}

    public String getContactName() {
        // A missing or empty name is filled from the number once and kept in the field, with
        // either spelling of anonymous replaced by the localized label. The final value is then
        // passed through getNameFromJid again before it is returned.
        if (contactName == null || contactName.equals("")) {
            contactName = XMPPAdapter.getInstance().getNameFromJid(phoneNumber);
            if (contactName.equals("anonymous") || contactName.equals("Anonymous")) {
                contactName = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
            }
        }
        return XMPPAdapter.getInstance().getNameFromJid(contactName);
    }

    @Override
    public DBObject createNewObject() {
        return new CallEntry();
    }

    @Override
    public void setValues(List<DBColumn> cursorList) {
        for (DBColumn column : cursorList) {
            if (column.columnName.equals("PHONE_NUMBER")) {
                phoneNumber = (String) column.columnValue;
                // getValues writes numbers in lowercase, so this restores the capitalised form and
                // an anonymous number read from the table compares as Anonymous.
                if (phoneNumber.equals("anonymous")){
                    phoneNumber = "Anonymous";
                }
            } else if (column.columnName.equals("CONTACT_NAME")) {
                this.contactName = (String) column.columnValue;
            } else if (column.columnName.equals("START_TIME")) {
                this.startTime = (Long)column.columnValue;
            } else if (column.columnName.equals("END_TIME")) {
                this.endTime = (Long)column.columnValue;
            } else if (column.columnName.equals("CALL_TYPE")) {
                // Call types are stored as lowercase names, so for example missed is upper-cased
                // to MISSED before valueOf.
                this.callType = CallType.valueOf(((String)column.columnValue).toUpperCase());
            } else if (column.columnName.equals("_id")) {
                this._id = (Integer)column.columnValue;
            } else if (column.columnName.equals("CALL_ID")) {
                this.callId = (String)column.columnValue;
            } else if (column.columnName.equals("CALL_REPLACE_ID")) {
                this.callReplaceId = (String)column.columnValue;
            }
        }
    }

    @Override
    public ContentValues getValues() {
        ContentValues contentValues = new ContentValues();
        // Number and type are lowercased here. CONTACT_NAME comes from getContactName, so writing
        // may trigger the name lookup and cache its result in the field.
        contentValues.put(CallsTable.PHONE_NUMBER, phoneNumber.toLowerCase());
        contentValues.put(CallsTable.CONTACT_NAME, DBBaseTable.turnStrToEmpty(getContactName()));
        contentValues.put(CallsTable.START_TIME, startTime);
        contentValues.put(CallsTable.END_TIME, endTime);
        contentValues.put(CallsTable.CALL_TYPE, callType.toString().toLowerCase());
        // A call is flagged new only when it is MISSED and notNew is false; for example, an
        // INCOMING call is always stored with IS_NEW false.
        contentValues.put(CallsTable.IS_NEW, !notNew && callType== CallEntry.CallType.MISSED);
        contentValues.put(CallsTable.CALL_ID, callId);
        contentValues.put(CallsTable.CALL_REPLACE_ID, callReplaceId);
        contentValues.put(CallsTable.PHONE_NUMBER_E164, AddressBookUtils.ParseNumberToE164(phoneNumber.toLowerCase()));
        return contentValues;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public long getCount() {
        return CallsTable.getInstance().getCountByPhoneNumber(this.phoneNumber);
    }

    public long getCount(String callType) {
        return CallsTable.getInstance().getCountByPhoneNumber(this.phoneNumber, callType);
    }

    public String getPhoneNumber(){
        return phoneNumber;
    }
}
