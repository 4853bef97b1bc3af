// Stand-in for the AppsFlyer install/event tracking library (an analytics service not available
// here): a plain stand-in that sends nothing.
package com.appsflyer;

import android.content.Context;

/**
 * Every method does nothing, unlike AppsFlyer's, which report installs and events to its service.
 */
public class AppsFlyerLib {

    public static void sendTracking(Context context) {
    }

    public static void setAppsFlyerKey(String key) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
    }
}
