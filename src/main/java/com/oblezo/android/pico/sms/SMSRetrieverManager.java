package com.oblezo.android.pico.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Use this class to automatically detect an SMS according to the patterns we declare.
 */
public class SMSRetrieverManager {
    /**
     * All state is static, so only one receiver, one field and one callback are active at a time.
     */
    public static final String TAG = "SMSRetrieverManager";
    private static BroadcastReceiver smsBroadcastReceiver;
    private static String patternResult;
    private static EditText editText;
    private static SMSRetrieverManagerCallBack callback;

    /**
     * Must call this method in order to manage the SMS response.
     *
     * @param editText EditText that will be used to set the automatic SMS.
     * @param callback Callback when SMS received.
     */
    public static void setLayout(EditText editText, SMSRetrieverManagerCallBack callback) {
        SMSRetrieverManager.editText = editText;
        // Fills in a code that may already have arrived before the screen was shown.
        SMSRetrieverManager.editText.setText(patternResult);//In case that SMS received faster than render.
        SMSRetrieverManager.callback = callback;
    }

    /**
     * Add SMS broadcast receiver and start listening for the SMS retriever broadcast.
     *
     * @param context The app context
     */
    public static void addSmsBroadcastReceiver(Context context) {
        // Re-registering first drops the previous receiver and clears any stored result.
        if (smsBroadcastReceiver != null) {
            removeSmsBroadcastReceiver(context);
        }
        Log.d(TAG, "start");
        smsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive SMS");

                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                        Bundle extras = intent.getExtras();
                        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                        switch (status.getStatusCode()) {
                            case CommonStatusCodes.SUCCESS:
                                Log.d(TAG, "SMS SUCCESS");

                                // Each configured pattern is tried on the message body. The last
                                // one that matches wins, and the uuid format is then applied to
                                // that match to extract the code.
                                String[] patterns = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
                                String uuidFormat = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
                                String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                                Log.d(TAG, "message received");

                                patternResult = getPatternFromSmsList(patterns, uuidFormat, message);

                                Log.d(TAG, "patternResult found: " + (patternResult != null));
                                // The field is filled only with a non-empty code. The callback
                                // runs only when auto signup is enabled and a callback is set.
                                if (patternResult != null && !patternResult.equals("")) {
                                    try {
                                        if (editText != null) {
                                            editText.setText(patternResult);
                                            if (PicoUtils.getStringBoolean(R.string.cmms_auto_signup_sms) && callback != null)
                                                callback.onSMS(editText);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "error: " + e);
                                    }
                                }
                                break;

                            case CommonStatusCodes.TIMEOUT:
                                // Timed out waiting for the SMS message.
                                Log.d(TAG, "Waiting for SMS timed out (5 minutes)");
                                break;
                        }
                }
            }
        };

        // The send permission restricts delivery to broadcasts from a sender holding the
        // retriever's permission.
        context.registerReceiver(smsBroadcastReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null);

        // Registration happens before the retriever starts, so that a broadcast arriving quickly
        // is not missed.
        startListening(context);
    }

    /**
     * Validate SMS regex.
     *
     * @param patterns  Array of declared patterns for message response.
     * @param smsFormat Declare pattern for access code format.
     * @param message   Message for parser.
     * @return Access code.
     */
    public static String getPatternFromSmsList(String[] patterns, String smsFormat, String message) {
        // The message must be longer than 15 characters, or substring throws. For a 40-character
        // message, characters 4 to 28 are kept.
        int startIndex = 4; // length of "<#> "
        int endIndex = message.length() - 11; // length of the trailing app hash

        String filteredMessage = message.substring(startIndex, endIndex);
        Log.d(TAG, "filtered message length: " + filteredMessage.length());

        String result = null;
        // Later patterns override earlier ones when several match.
        for (String pattern : patterns) {
            String temp = getStringByPattern(filteredMessage, pattern);
            if (temp != null && !temp.equals("")) {
                result = temp;
            }
        }

        String patternRuslt = null;
        if (result != null && !result.equals("")) {
            // The second pass extracts the code in the configured format from within the matched
            // text. It stays null if the format does not match.
            patternRuslt = getStringByPattern(result, smsFormat);
        }

        return patternRuslt;
    }

    /**
     * Validate regex pattern.
     *
     * @param returnStringFrom String that you want to parse.
     * @param patternString    Pattern (regex) for parsing from message.
     * @return Match result, null if not match.
     */
    private static String getStringByPattern(String returnStringFrom, String patternString) {
        if (returnStringFrom == null || patternString == null) {
            return null;
        }

        Log.d(TAG, "patternString: " + patternString);

        // Patterns come from resources and are compiled on each call. An invalid regex throws
        // here.
        Pattern p = Pattern.compile(patternString);
        Matcher matcher = p.matcher(returnStringFrom);
        if (matcher.find()) {
            Log.d(TAG, "match!");
            // Only the first match of the whole pattern is returned; groups are ignored.
            return matcher.group();
        }
        return null;
    }

    private static void startListening(Context context) {
        // Get an instance of SmsRetrieverClient
        SmsRetrieverClient client = SmsRetriever.getClient(context);

        // Starts SmsRetriever; the matching SMS message will be sent via a Broadcast Intent with
        // action SmsRetriever#SMS_RETRIEVED_ACTION.
        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.d(TAG, "Successfully started retriever, expect broadcast intent");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Failed to start retriever", e);
            }
        });
    }

    /**
     * Remove SMS broadcast receiver, must call this method to remove the receiver.
     *
     * @param context the app context
     */
    public static void removeSmsBroadcastReceiver(Context context) {
        if (smsBroadcastReceiver != null) {
            context.unregisterReceiver(smsBroadcastReceiver);
            smsBroadcastReceiver = null;
            // The stored code is reset to empty rather than null, so a later setLayout call sets
            // empty text.
            patternResult = "";
            editText = null;
            callback = null;
        }
    }

    /***************************************************************************
     * For debugging only, prints to log this app's hash token, required in order
     * to make SMS messages that can be detected.
     **********************************************************************/
    public static void printSMSHash() {
        SMSHelper helper = new SMSHelper(AndroidAdapter.getContext());
        helper.printHash();
    }

    public interface SMSRetrieverManagerCallBack {
        void onSMS(EditText editText);
    }
}
