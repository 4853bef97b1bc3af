/*
 * Pulls a code out of SMS text by matching message bodies against regular expressions from
 * resources. Messages come either live from a broadcast receiver or from the device inbox. Both
 * paths build IncomingSmsMessage lists and pass them to getPatternFromSmsList, which runs two
 * regex steps to get the result. Only one receiver is kept, in a static field, so a later add does
 * nothing until removeSmsBroadcastReceiver has cleared it.
 */
package com.oblezo.android.pico.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.EditText;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReader {

    private static final String TAG = "SmsReader";
    /**
     * Non-null means a receiver is registered. While it is set, later add calls keep the EditText
     * and callback captured by the first one.
     */
    private static BroadcastReceiver smsBroadcastReceiver = null;

    public interface SmsReaderCallBack {
        /**
         * Called after the EditText has been filled, and only when the auto-signup boolean
         * resource is true.
         */
        void onSMS(EditText editText);
    }

    /**
     * Registers at most one receiver. If one already exists, the new context, editText and
     * callback are ignored.
     */
    public static void addSmsBroadcastReceiver(final Context context, final EditText editText, final SmsReaderCallBack callback) {
        if (smsBroadcastReceiver == null) {
            smsBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "addSmsBroadcastReceiver onReceive");
                    // Patterns and the uuid format are reloaded from resources on every broadcast,
                    // through AndroidAdapter's context rather than the receiver's.
                    String[] patternArray = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
                    String uuidFormat = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
                    Bundle bg = intent.getExtras();
                    if (bg != null) {
                    	
                        List<IncomingSmsMessage> messageList = new ArrayList<IncomingSmsMessage>();
                        // The "pdus" extra holds one raw PDU byte array per message part, and each
                        // part becomes its own list entry.
                        Object[] myPdu = (Object[]) bg.get("pdus");
                        for (int i = 0; i < myPdu.length; i++) {
                            SmsMessage msg = SmsMessage.createFromPdu((byte[]) myPdu[i]);
                            messageList.add(new IncomingSmsMessage(msg));
                        }
                        String patternResult = getPatternFromSmsList(patternArray, uuidFormat, messageList);
                        Log.d(TAG, "patternResult found: " + (patternResult != null && !patternResult.equals("")));
                        // A null or empty result leaves the EditText untouched.
                        if (patternResult == null || patternResult.equals("")) {
                            return;
                        }
                        // Failures in setText or in the callback are only logged, so they never
                        // leave onReceive.
                        try {
                            editText.setText(patternResult);
                            if (PicoUtils.getStringBoolean(R.string.cmms_auto_signup_sms)) {
                                if (null != callback) {
                                    callback.onSMS(editText);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "error: " + e);
                        }
                    }
                }
            };
            // The receiver listens for the SMS_RECEIVED action on the caller's context, and
            // unregistering later needs a context that can undo this registration.
            context.registerReceiver(smsBroadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }
    }

    /**
     * Does nothing when no receiver is held. Clearing the field lets the next add register a fresh
     * receiver.
     */
    public static void removeSmsBroadcastReceiver(Context context) {
        if (smsBroadcastReceiver != null) {
            context.unregisterReceiver(smsBroadcastReceiver);
            smsBroadcastReceiver = null;
        }
    }

    public static String getPatternFromNativeSmsList(String[] patternArray, String uuidFormat) {
        // When PermissionManager reports no SMS permission, the method returns null without
        // touching the inbox.
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.SMS)) {
            Log.e(TAG, "sms permission is revoked client cannot init read sms");
            return null;
        }
        return getPatternFromSmsList(patternArray, uuidFormat, getNativeIncomingSmsMessages());
    }

    /**
     * Messages are checked in list order, and the first one with a non-empty pattern match decides
     * the result. The uuidFormat regex is then searched inside that match, and later messages are
     * never tried even if this second step finds nothing. For example, if a pattern matched "code:
     * 4821" and uuidFormat were \d+, the result would be "4821".
     */
    public static String getPatternFromSmsList(String[] patternArray, String uuidFormat, List<IncomingSmsMessage> messageList) {
        for (IncomingSmsMessage message : messageList) {
            String matchedStrByPattern = getSmsPattern(message, patternArray);
            if (matchedStrByPattern != null && !matchedStrByPattern.equals("")) {
                return getStringByPattern(matchedStrByPattern, uuidFormat);
            }
        }
        return null;
    }

    private static List<IncomingSmsMessage> getNativeIncomingSmsMessages() {
        List<IncomingSmsMessage> smsList = new ArrayList<>();
        Uri uri = Uri.parse("content://sms/inbox");
        // Inbox rows come newest first. Only address, body and date are copied into each message.
        Cursor cur = AndroidAdapter.getContext().getContentResolver().query(uri, new String[]{"_id", "address", "date", "body"}, null, null, "date desc");
        if (cur == null) {
            return smsList;
        }
        if (cur.moveToFirst()) {
            do {
                try {
                    IncomingSmsMessage sms = new IncomingSmsMessage();
                    sms.setAddress(cur.getString(cur.getColumnIndex("address")));
                    sms.setBody(cur.getString(cur.getColumnIndex("body")));
                    sms.setDate(cur.getString(cur.getColumnIndex("date")));

                    // age threshold in minutes; "0" accepts every message
                    String getTTLByMin = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_ttl_threshold);
                    // For "10" the cutoff is now minus 600000 ms, and rows whose epoch-millisecond
                    // date is at or after it are kept. A non-numeric threshold or date throws
                    // inside the try, so that row is logged and dropped.
                    if (getTTLByMin.equals("0")) {
                        smsList.add(sms);
                    } else {
                        long ttlTime = new Date().getTime() - (Long.valueOf(getTTLByMin) * 60 * 1000);
                        if (Long.valueOf(sms.getDate()) >= ttlTime) {
                            smsList.add(sms);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error reading sms: " + e);
                }
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        return smsList;
    }

    /**
     * Patterns are tried in array order, and the first non-empty match in the body is returned.
     */
    private static String getSmsPattern(IncomingSmsMessage sms, String[] array) {
        for (String pattern : array) {
            String matchedStrByPattern = getStringByPattern(sms.getBody(), pattern);
            if (matchedStrByPattern != null && !matchedStrByPattern.equals("")) {
                return matchedStrByPattern;
            }
        }
        return null;
    }

    /**
     * The regex is compiled on every call. find() takes the first match anywhere in the text, not
     * a whole-string match, and m.group() returns the full matched text. Null content, a null
     * pattern or no match gives null.
     */
    private static String getStringByPattern(String content, String sPattern) {
        if (content == null || sPattern == null ) {
            return null;
        }
        String result = null;
        Pattern p = Pattern.compile(sPattern);
        Matcher m = p.matcher(content);
        if (m.find()) {
            result = m.group();
        }
        return result;
    }

}
