/*
 * Holds one SMS record and converts it to and from the columns that SmsTable declares. Rows loaded
 * from the table pass through setValues, and getValues builds the ContentValues written back, so
 * both must use the same column constants and the same inversion between IS_NEW and read.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.List;

public class SmsEntry extends DBObject {
	public long createTime;
	public String phoneNumber;
	
	private String contactName;
	
	public boolean outgoing;
	private boolean read;
	public String message;
	public SmsTable.SmsStatus status;

	public SmsEntry(String num, long time, boolean outComing, boolean read,
			String message) {
		this.phoneNumber = num;
		// The contact name is looked up once, at construction, from the phone number; later
		// address book changes don't reach this field.
		this.contactName = AddressBookUtils.getNameByPhoneNumber(num);
		this.outgoing = outComing;
		this.read = read;
		this.message = message;
		this.createTime = time;
	}
	
	/**
	 * Empty instances are what createNewObject hands out for setValues to fill from a row.
	 */
	public SmsEntry() {
		
	}


	@Override
	public DBObject createNewObject() {
		return new SmsEntry();
	}

	/**
	 * Falls back to the phone number when the name is null or empty, e.g. name "" and number 555
	 * returns 555.
	 */
	public String getContactName() {
		if (contactName != null && !contactName.equals("")) {
			return contactName;
		} else {
			return phoneNumber;
		}
	}

	@Override
	public void setValues(List<DBColumn> values) {
		for (DBColumn col : values) {
			if (col.columnName.equals(SmsTable.PHONE_NUMBER)) {
				this.phoneNumber = (String)col.columnValue;				
				// A stored "anonymous" is shown as "Anonymous"; other numbers are kept as stored,
				// and a null number column throws here.
				if (this.phoneNumber.equals("anonymous"))
					this.phoneNumber = "Anonymous";
			} else if (col.columnName.equals(SmsTable.CONTACT_NAME)) {
				this.contactName = (String) col.columnValue;
			} else if (col.columnName.equals(SmsTable.MESSAGE)) {
				this.message = (String) col.columnValue;
			} else if (col.columnName.equals(SmsTable.START_TIME)) {
				this.createTime = (Long) col.columnValue;
			} else if (col.columnName.equals(SmsTable.OUTCOMING)) {
				this.outgoing = intToBoolean((Integer) col.columnValue);
			} else if (col.columnName.equals(SmsTable.IS_NEW)) {
				// IS_NEW holds 1 for unread, so read is its negation: 1 gives read false, 0 gives
				// read true.
				this.read = !intToBoolean( (Integer)col.columnValue);
			} else if (col.columnName.equals(SmsTable.STATUS)) {
				this.status = SmsTable.SmsStatus.valueOf( (String) col.columnValue);
			} else if (col.columnName.equals(BaseColumns._ID)) {
				this._id =  ((Integer) col.columnValue).intValue();
			}
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(SmsTable.PHONE_NUMBER, phoneNumber);
		values.put(SmsTable.CONTACT_NAME, DBBaseTable.turnStrToEmpty(contactName));
		values.put(SmsTable.MESSAGE, message);
		values.put(SmsTable.START_TIME, createTime);
		values.put(SmsTable.OUTCOMING, outgoing);
		values.put(SmsTable.IS_NEW, !read);
		// New rows get STATUS sending; setSmsStatus can later change it per row.
		values.put(SmsTable.STATUS, SmsTable.SmsStatus.sending.toString());
		return values;
	}
}
