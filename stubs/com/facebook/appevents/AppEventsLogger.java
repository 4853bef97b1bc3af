// Stand-in for Facebook's app events logger (an analytics service not available here): a plain
// stand-in that sends nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    /**
     * Does nothing, unlike Facebook's, which logs an app activation event.
     */
    public static void activateApp(Context context, String applicationId) {
    }
}
