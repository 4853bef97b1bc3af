/*
 * Helpers that read values through AndroidAdapter's context: a string resource counts as true only
 * when its text is exactly "1", lookup failures are logged and read as false, and the store page
 * address ends with the package name.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.util.Log;

public class RefUtils {

    private static final String TAG = "RefUtils";

    public static boolean getStringBoolean(int key) {
        try {
            Context context = AndroidAdapter.getContext();
            if ("1".equals(context.getString(key))) {
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "oops " + e);
        }
        return false;
    }

    public static String getAppMarketURL() {
        return "https://market.android.com/details?id=" + AndroidAdapter.getContext().getPackageName();
    }
}
