/*
 * Stores the app's call history in a table reached through the shared content-provider base class,
 * and copies entries into the Android call log when enabled. addCall screens out duplicates and
 * pushed missed calls, inserts, trims the history, and notifies the UI and the missed-call
 * notification. The other methods build WHERE clauses with getWhereString and run queries, counts,
 * updates and deletes on that table. The static syncE164 flag lets a one-time pass refill the
 * E.164 column for every stored row.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PushCallHandler;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class CallsTable extends DBBaseTable{
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String CONTACT_NAME = "CONTACT_NAME";
    public static final String START_TIME = "START_TIME";
    public static final String END_TIME = "END_TIME";
    public static final String CALL_TYPE = "CALL_TYPE";
    public static final String IS_NEW = "IS_NEW";
    public static final String CALL_ID = "CALL_ID";
    public static final String CALL_REPLACE_ID = "CALL_REPLACE_ID";
    public static final String PHONE_NUMBER_E164 = "PHONE_NUMBER_E164";
    /**
     * The bound passed to queryLimit after each insert made through addCall.
     */
    private static final int MAX_CALLS_HISTORY = 500;

    private static CallsTable instance;
    /**
     * When set, the next syncE164 call rewrites every row's E.164 number and then clears this
     * flag.
     */
    public static boolean syncE164;

    private CallsTable() {}

    /**
     * Created lazily on first use, and the table name is set at that time.
     */
    public static CallsTable getInstance(){
        if (instance == null){
            instance = new CallsTable();
            instance.tableName = "CallsTable";
        }
        return instance;
    }

    @Override
    public List<DBColumn> setColumnList() {
        // Adds this table's columns after those supplied by the base class; the names must match
        // the strings that CallEntry.setValues compares against.
        List<DBColumn> columnList=super.setColumnList();
        columnList.add(new DBColumn(PHONE_NUMBER, null,String.class));
        columnList.add(new DBColumn(CONTACT_NAME, null,String.class));
        columnList.add(new DBColumn(START_TIME, null,long.class));
        columnList.add(new DBColumn(END_TIME, null,long.class));
        columnList.add(new DBColumn(CALL_TYPE, null,String.class));
        columnList.add(new DBColumn(IS_NEW, null,int.class));
        columnList.add(new DBColumn(CALL_ID, null,String.class));
        columnList.add(new DBColumn(CALL_REPLACE_ID, null,String.class));
        columnList.add(new DBColumn(PHONE_NUMBER_E164, null,String.class));
        return columnList;
    }


    public void addCall(final CallEntry call){
        Log.d(TAG, "adding call: " + call.callId);
        //this call already exists in the data base
        if (isCallIdExist(call.callId, call.callReplaceId)){
            Log.d(TAG, "CallI Exist");
            return;
        }

        // Ignore missed calls whose replace id is known to the push call handler
        if (call.callType == CallEntry.CallType.MISSED && PushCallHandler.isContain(call.callReplaceId)) {
            Log.d(TAG, "Ignoring push missed call");
            return;
        }

        // Trimming runs right after each insert with an empty selection, keeping the history
        // within MAX_CALLS_HISTORY.
        insert(call);
        queryLimit(new StringBuilder(), MAX_CALLS_HISTORY);

        // The native call log copy is written only when the resource flag reads as true; its
        // duration is end time minus start time.
        if(PicoUtils.getStringBoolean(R.string.native_call_log_enable)) {
            insertPlaceholderCall(call.getContactName(), call.phoneNumber, call.endTime - call.startTime, call.callType);
        }

        CallBackHandler.callLogChange();

        // The missed-call notification comes after the UI callback, and only for MISSED calls that
        // passed both checks above.
        if (call.callType == CallEntry.CallType.MISSED) {
            NotificationUtils.getInstance().addNotificationMissedCall(call.getContactName(), call.getPhoneNumber());
        }
    }

    private StringBuilder getIdString(String phoneNumber) {
        StringBuilder idString = new StringBuilder();
        idString = getWhereString(idString, false, "PHONE_NUMBER", true, phoneNumber);
        return idString;
    }

    public List<CallEntry> getCalls(int callType){
        List<CallEntry> callEntryList = new ArrayList<CallEntry>();
        StringBuilder sortOrder = new StringBuilder();
        sortOrder.append(END_TIME + " DESC ");
        StringBuilder selection = new StringBuilder();
        CallEntry.CallType callEntryType = CallEntry.CallType.getCallType(callType);
        // For a specific type, the filter is built on that type's name with the flag true; for ALL
        // it is built against ALL with the flag false. Results are grouped by number and sorted by
        // END_TIME, latest first.
        if (callEntryType != CallEntry.CallType.ALL){
            selection = getWhereString(selection, false, CALL_TYPE, true, callEntryType.toString());
        }
        else{
            selection = getWhereString(selection, false, CALL_TYPE, false, CallEntry.CallType.ALL.toString());
        }
        setGroupBy(selection, "PHONE_NUMBER");
        query(new CallEntry(), callEntryList,selection, sortOrder.toString());
        return callEntryList;
    }


    public List<CallEntry> getCallsByPhoneNumber(String phoneNumber) {
        List<CallEntry> list = new ArrayList<CallEntry>();
        StringBuilder idString = new StringBuilder();
        idString = getWhereString(idString, false, PHONE_NUMBER, true, phoneNumber);
        StringBuilder sortOrder = new StringBuilder();
        sortOrder.append(END_TIME + " DESC ");
        this.query(new CallEntry(), list, idString, sortOrder.toString());
        return list;
    }

    public boolean isCallIdExist(String callId, String callReceiptId) {
        // With neither id present there is nothing to match, so the call counts as new.
        if ((callId == null || callId.isEmpty()) && (callReceiptId == null || callReceiptId.isEmpty())){
            return false;
        }
        StringBuilder selection = new StringBuilder();
        // Each id is quote-escaped, so an id such as a'b becomes a''b inside the literal; a null
        // id becomes the text null through String.valueOf.
        selection.append(CALL_ID + "='" + escapeSql(callId) + "' OR " + CALL_REPLACE_ID + "='" + escapeSql(callReceiptId) + "'");
        CallEntry call = new CallEntry();
        // The query fills the probe entry from a matching row, so a non-null number afterwards
        // means a row matched.
        this.query(call, selection);
        return call.getPhoneNumber() != null;
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    public void editContactName(String name, String number){
        StringBuilder idString = new StringBuilder();
        // Rows are matched on the E.164 form of the number rather than on the stored number.
        idString = getWhereString(idString, false, PHONE_NUMBER_E164, true, AddressBookUtils.ParseNumberToE164(number));
        ContentValues values = new ContentValues();
        values.put(CONTACT_NAME, name);
        insert(values, idString);
        CallBackHandler.callLogChange();
    }

    public void removeContactName(String name) {
        StringBuilder where = new StringBuilder();
        // Every row carrying exactly this name has it blanked to an empty string, and listeners
        // are told that the log changed.
        getWhereString(where, false, CONTACT_NAME, true, name);
        ContentValues values = new ContentValues();
        values.put(CONTACT_NAME, "");
        insert(values, where);
        CallBackHandler.callLogChange();
    }

    public void resetReadMissedCalls() {
        StringBuilder where = new StringBuilder();
        ContentValues values = new ContentValues();
        // No filter is added, so the IS_NEW reset is written with an empty selection; unlike the
        // edit methods, no callLogChange callback follows.
        values.put(IS_NEW, false);
        insert(values, where);
    }

    public int getMissedCallsCount() {
        StringBuilder where = new StringBuilder();
        String[] columns = new String[1];
        // Summing IS_NEW counts the rows flagged new, which getValues sets only for missed calls;
        // a null or empty cursor yields 0.
        columns[0] = "sum(" + IS_NEW + ")";
        Cursor cursor = queryCursor(where, null, columns);
        int result = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    public void removeCalls(String phoneNumber, int callTypeInt) {
        StringBuilder where = new StringBuilder();
        boolean needAnd=false;
        // A null number drops the number filter and ALL drops the type filter, so
        // removeCalls(null, 0) passes an empty selection. needAnd joins the type condition to the
        // number condition only when both are present.
        if (phoneNumber != null){
            where = getIdString(phoneNumber);
            needAnd = true;
        }
        CallEntry.CallType callType = CallEntry.CallType.getCallType(callTypeInt);
        if (callType != CallEntry.CallType.ALL){
            where = getWhereString(where, needAnd, CALL_TYPE, true, callType.toString());
        }
        deleteDBObject(where);
    }


    public void removeCall(CallEntry call){
        StringBuilder where = new StringBuilder();
        where = getWhereString(where, false, "_id", true, String.valueOf(call._id));
        deleteDBObject(where);
    }


    public String getLastCallPhoneNumber() {
        StringBuilder where = new StringBuilder();
        getWhereString(where, false, CALL_TYPE, true, CallEntry.CallType.OUTGOING.toString());
        StringBuilder sortOrdre = new StringBuilder();
        sortOrdre.append(START_TIME + " DESC ");
        String[] columns = new String[1];
        columns[0] = PHONE_NUMBER;
        // Takes the PHONE_NUMBER of the first OUTGOING row by START_TIME descending, which is the
        // latest outgoing call; the result is null when no row exists or the cursor is null.
        Cursor cursor = queryCursor(where, sortOrdre.toString(), columns);
        String result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(PHONE_NUMBER));
            }
            cursor.close();
        }
        return result;
    }

    public long getCountByPhoneNumber(String phoneNumber) {
        return queryCount(getIdString(phoneNumber));
    }

    public long getCountByPhoneNumber(String phoneNumber, String callType) {
        StringBuilder idString = getIdString(phoneNumber);
        idString = getWhereString(idString, true, CALL_TYPE, true, callType.toString());
        return queryCount(idString);
    }

    /**
     * Returns the text with every # and * removed, and an empty string for null; for example,
     * *31#555 becomes 31555.
     */
    private String cleanPhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(phone);
        return sb.toString().replace("#", "").replace("*", "");
    }

    @Override
    public Uri setContentUri() {
        return getUri("CallsTable");
    }

    public static void insertPlaceholderCall(final String contactName, final String number, final long duration, final CallEntry.CallType callType) {
        final ContentValues values = new ContentValues();

        values.put(android.provider.CallLog.Calls.NUMBER, number);
        values.put(android.provider.CallLog.Calls.DATE, System.currentTimeMillis());
        // The native log stores seconds, so a duration of 65400 ms becomes 65 by integer division.
        // The entry's date is the insert time, not the call's start time.
        values.put(android.provider.CallLog.Calls.DURATION, duration/1000);
        values.put(android.provider.CallLog.Calls.TYPE, getNativeCallType(callType));
        values.put(android.provider.CallLog.Calls.NEW, 1);
        values.put(android.provider.CallLog.Calls.CACHED_NAME, contactName);
        values.put(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, "");
        AndroidAdapter.getContext().getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, values);
    }

    private static int getNativeCallType(CallEntry.CallType callType){
        switch (callType){
            case INCOMING:
                return CallLog.Calls.INCOMING_TYPE;
            case OUTGOING:
                return CallLog.Calls.OUTGOING_TYPE;
            case MISSED:
                return CallLog.Calls.MISSED_TYPE;
            default:
                // ALL has no native counterpart and maps to -1.
                return -1;
        }
    }

    /**
     * Synchronized, so calls on the shared instance run one at a time. Each stored row's number is
     * parsed again and written to PHONE_NUMBER_E164 on the rows with that number, and then the
     * flag is cleared.
     */
    public synchronized void syncE164(){
        if (!syncE164){
            return;
        }
        List<CallEntry> calls = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        query(new CallEntry(), calls, where);
        Log.d(TAG, "snycE164: " + calls.size());
        for (CallEntry call: calls) {
            where = new StringBuilder();
            where = getWhereString(where, false, PHONE_NUMBER, true, call.phoneNumber);
            ContentValues contentValues = new ContentValues();
            String e164 = AddressBookUtils.ParseNumberToE164(call.phoneNumber);
            Log.d(TAG, "fix E164: " + call.phoneNumber + " = " + e164);
            contentValues.put(PHONE_NUMBER_E164, e164);
            insert(contentValues, where);
        }
        syncE164 = false;
    }

    @Override
    public String setContentType() {
        return "CallsTable";
    }

    @Override
    public String setTableName() {
        return "CallsTable";
    }

    @Override
    public String setTag() {
        return "CallsTable";
    }
}
