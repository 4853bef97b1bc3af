/*
 * Keeps a single SMS table that serves conversation lists, per-number history, read flags, send
 * status and unread counts. Every filter is a where clause built with getWhereString and run
 * through the DBBaseTable helpers. Each change that alters a conversation calls onSmsChanged,
 * which notifies every listener in a static list shared by all callers. Rows are mapped to and
 * from SmsEntry objects, whose setValues and getValues use the column names declared here.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class SmsTable extends DBBaseTable {
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String CONTACT_NAME = "CONTACT_NAME";
	public static final String START_TIME = "START_TIME";
	public static final String OUTCOMING = "OUTCOMING";
	public static final String IS_NEW = "IS_NEW";
	public static final String MESSAGE = "MESSAGE";
	public static final String STATUS = "STATUS";
	/**
	 * Cap passed to queryLimit after each insert in addSMS.
	 */
	private static final int MAX_SMS_HISTORY = 500;
	public static enum SmsStatus {success,fail,sending};
	
	private static SmsTable instance;
	
	/**
	 * Static, so listeners outlive any caller; callers must unregister to drop their reference.
	 */
	private static ArrayList<SmsChangedListener> smsChangedListeners = new ArrayList<SmsTable.SmsChangedListener>();

	private SmsTable() {
	}

	/**
	 * Created on first call, together with its table name; later calls return the same object.
	 */
	public static SmsTable getInstance() {
		if (instance == null) {
			instance = new SmsTable();
			instance.tableName = "SmsTable";
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		// Adds this table's columns after those the base class supplies; OUTCOMING and IS_NEW are
		// int columns that hold booleans as 1 or 0.
		List<DBColumn> list = super.setColumnList();
		list.add(new DBColumn(PHONE_NUMBER, null, String.class));
		list.add(new DBColumn(CONTACT_NAME, null, String.class));
		list.add(new DBColumn(START_TIME, null, long.class));
		list.add(new DBColumn(OUTCOMING, null, int.class));
		list.add(new DBColumn(IS_NEW, null, int.class));
		list.add(new DBColumn(MESSAGE, null, String.class));
		list.add(new DBColumn(STATUS, null, String.class));
		return list;
	}

	public long addSMS(SmsEntry pbx) {
		long id = insert(pbx);
		StringBuilder whereString = new StringBuilder();
		queryLimit(whereString, MAX_SMS_HISTORY);
		onSmsChanged(pbx.phoneNumber);
		return id;
	}

	private StringBuilder getIdString(String phoneNumber) {
		return getWhereString(new StringBuilder(), false, PHONE_NUMBER, true,
				phoneNumber);
	}

	public List<SmsEntry> getSMSs() {
		List<SmsEntry> list = new ArrayList<SmsEntry>();
		// Grouping by PHONE_NUMBER yields one row per conversation, ordered newest first by
		// START_TIME.
		StringBuilder orderString = new StringBuilder(START_TIME).append(" DESC ");
		StringBuilder groupByString = new StringBuilder();
		setGroupBy(groupByString,  PHONE_NUMBER);
		query(new SmsEntry(), list, groupByString, orderString.toString());
		return list;
	}
	
	public List<SmsEntry> getSmsByPhoneNumber(String peerPhone) {
		List<SmsEntry> list = new ArrayList<SmsEntry>();
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SmsTable.PHONE_NUMBER, true, peerPhone);
		// No direction is given, so SQL orders ascending and the oldest message of the
		// conversation comes first.
		StringBuilder orderString = new StringBuilder(START_TIME);
		query(new SmsEntry(), list, where, orderString.toString());
		return list;
	}

	public void editContactName(String contactName, String phone) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, PHONE_NUMBER, true, phone);
		ContentValues cv = new ContentValues();
		cv.put(CONTACT_NAME, contactName);
		insert(cv, where);
	}
	
	public void removeContactName(String contactName) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, CONTACT_NAME, true, contactName);
		ContentValues cv = new ContentValues();
		cv.put(CONTACT_NAME, "");
		insert(cv, where);		
	}

	public void resetReadMissedSms(String phoneNumber) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
		ContentValues cv = new ContentValues();
		// IS_NEW false marks every message from this number as read, which removes them from both
		// getMissedSmsCount sums.
		cv.put(IS_NEW, false);
		insert(cv, where);
		onSmsChanged(phoneNumber);
	}
	
	public void setSmsStatus(String peerPhone, SmsStatus status , long smsId) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, PHONE_NUMBER, true, peerPhone);
		// Passing true combines the _ID condition with the phone clause, so only the message with
		// this id and peer is updated.
		getWhereString(where, true, BaseColumns._ID, true, String.valueOf(smsId));
		ContentValues cv = new ContentValues();
		cv.put(STATUS, status.toString());
		insert(cv, where);
		onSmsChanged(peerPhone);
	}

	public int getMissedSmsCount() {
		// Summing IS_NEW counts unread rows, since each unread row holds 1 and each read row 0;
		// three unread and two read give 3.
		String[] projection = {"sum(" + IS_NEW + ")"};
		Cursor cursor = queryCursor(new StringBuilder(), null, projection);
		int count = 0;
		// A null cursor or no first row leaves the count at 0; the cursor is closed whenever one
		// was returned.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}
	
	/**
	 * Same sum, restricted to one phone number.
	 */
	public int getMissedSmsCount(String phone) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, PHONE_NUMBER, true, phone);
		String[] projection = {"sum(" + IS_NEW + ")"};
		Cursor cursor = queryCursor(where, null, projection);
		int count = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();			
		}
		return count;
	}

	public void removeSms(SmsEntry sms) {
		StringBuilder where = new StringBuilder();
		// Deletes by row id only, so sms._id must have been filled from the _ID column by
		// setValues.
		getWhereString(where, false, BaseColumns._ID, true,
				String.valueOf(sms._id));
		deleteDBObject(where);
		onSmsChanged(sms.phoneNumber);
	}

	public void removeConversation(String phoneNumber) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SmsTable.PHONE_NUMBER, true, phoneNumber);
		deleteDBObject(where);
		onSmsChanged(phoneNumber);
	}
	
	@Override
	public Uri setContentUri() {
		return getUri("SmsTable");
	}

	@Override
	public String setContentType() {
		return "SmsTable";
	}

	@Override
	public String setTag() {
		return "SmsTable";
	}

	@Override
	public String setTableName() {
		return "SmsTable";
	}
	
	public interface SmsChangedListener {
		public void contactsChanged();
	}
	
	public static void registerSmsChangedListener(SmsChangedListener listener) {
		smsChangedListeners.add(listener);
	}

	public static void unregisterSmsChangedListener(SmsChangedListener listener) {
		smsChangedListeners.remove(listener);
	}
	
	public static void onSmsChanged(String peerNumber) {
		// peerNumber is not passed on; each listener only hears that something changed and must
		// reload.
		for (SmsChangedListener listener : smsChangedListeners) {
			listener.contactsChanged();
		}
	}
	
	/**
	 * Maps each status to its localized text from the app context; a null status throws from the
	 * switch.
	 */
	public static String getStatusString(SmsStatus status) {
		Context context = AndroidAdapter.getContext();
		String res = null;
		switch (status) {
		case sending:
			res = context.getString(R.string.sms_status_sending);
			break;
		case fail:
			res = context.getString(R.string.sms_status_failed);
			break;
		case success:
			res = context.getString(R.string.sms_status_success);
			break;
		
		}
		
		return res;
	}		
}
