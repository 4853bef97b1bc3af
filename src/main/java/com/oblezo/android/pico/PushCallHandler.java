/*
 * Keeps a bounded history of call ids in the PUSH_CALL_LIST preference. addCall reads the stored
 * list, appends to it and writes it back. isContain reads the list fresh on each call to test
 * membership. addCall is synchronized, so two concurrent appends cannot both read the same list
 * and drop one entry.
 */
package com.oblezo.android.pico;

import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class PushCallHandler {

    private final static int MAX_SIZE = 50;
    private static final String TAG = "PushCallHandler";

    /**
     * Saves the given call id, keeping at most MAX_SIZE entries.
     */

    public static synchronized void addCall(String callbackFromCallLog) {
        Log.d(TAG, "addCall: "+callbackFromCallLog);
        List<String> pushCallList = Prefs2.getStringList(Prefs2.PF.PUSH_CALL_LIST);

        if (pushCallList == null) {
            pushCallList = new ArrayList<String>();
            pushCallList.add(callbackFromCallLog);
        } else {
            pushCallList.add(callbackFromCallLog);
        }

        // Only one entry is dropped per call, the oldest at index 0: with 50 stored, a 51st add
        // removes the first id and leaves 50.
        if (pushCallList.size() > MAX_SIZE) {
            pushCallList.remove(0);
        }

        Prefs2.setStringList(Prefs2.PF.PUSH_CALL_LIST, pushCallList);
    }

    public static List<String> getCallList() {
        return Prefs2.getStringList(Prefs2.PF.PUSH_CALL_LIST);
    }

    public static boolean isContain(String callReplaceId) {

        // Null or empty ids return false before preferences are read.
        if (callReplaceId == null || callReplaceId.equals("")) {
            return false;
        }

        Log.d(TAG, "callReplaceId: "+callReplaceId);

        List<String> calllist = Prefs2.getStringList(Prefs2.PF.PUSH_CALL_LIST);
        if (calllist == null) {
            return false;
        }
        Log.d(TAG, "contains: "+calllist.contains(callReplaceId));
        return calllist.contains(callReplaceId);
    }

}
