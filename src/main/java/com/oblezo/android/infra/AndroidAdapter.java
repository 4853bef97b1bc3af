/*
 * Holds the application context and the alarm-handling flag for the other infra classes, and wraps
 * Wi-Fi on/off and a single Wi-Fi lock. init must run before any method here that uses getContext,
 * because the context stays null until then.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.Log;

/**
 * static functions perform android related utilities.
 */
public class AndroidAdapter {
    static final String TAG = "MVAdapter";

    private static Context context;
    /**
     * Read by AlarmReceiver.onReceive to choose between AlarmService and running the queue
     * directly.
     */
    private static boolean useIntentService;

    public static Context getContext() {
        return context;
    }

    /**
     * Stores the context and whether alarms are handled by the intent service.
     */
    public static void init(Context pContext, boolean pUseIntentService) {
        context = pContext;
        useIntentService = pUseIntentService;
    }

    public static boolean useIntentService() {
        return useIntentService;
    }

    public static synchronized boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    public static synchronized void enableWifi(boolean enable) {
        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(enable);
    }

    private static WifiManager.WifiLock wifiLock;

    /**
     * The lock is created on first use and acquired only if not already held, so repeated calls do
     * not stack and a single release frees it.
     */
    public static synchronized void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) AndroidAdapter.getContext().getSystemService(
                    Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock("wifilock");
        }
        if (!wifiLock.isHeld()) {
            Log.d(TAG, "acquire Wifi lock");
            wifiLock.acquire();
        }
    }

    public static synchronized void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            Log.d(TAG, "release Wifi lock");
            wifiLock.release();
            // Dropping the lock means the next acquire creates a new one.
            wifiLock = null;
        }
    }

    public static Resources originalResources;
}
