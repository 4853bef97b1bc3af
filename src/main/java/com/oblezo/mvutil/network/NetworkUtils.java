/*
 * Answers connectivity questions through ConnectivityManager, TelephonyManager, WifiManager and
 * the network interface list. It keeps two pieces of static state. One is the connected flag last
 * reported by a broadcast, used only when no ConnectivityManager is available. The other is a
 * single lazily made Wi-Fi lock shared by acquire and release. getNetworkType builds on
 * isNetworkConnected and getNetworkTypeAsInt, and returnNetworkName picks between the SSID and
 * operator helpers.
 */
package com.oblezo.mvutil.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.Log;

import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * State of the device's network connection, its local addresses and the Wi-Fi lock.
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    public enum ConnectionState {
        WIFI_NETWORK, MOBILE_NETWORK, NO_CONNECTION
    }

    /**
     * Created on the first acquire and kept for the process. Both lock methods are synchronized on
     * the class, so creation and the isHeld checks do not interleave.
     */
    private static WifiManager.WifiLock wifiLock;

    /** The connection state the last connectivity broadcast reported. */
    private static boolean connectionStateFromIntent;

    public static boolean isNetworkConnected(ConnectivityManager cm) {
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    /** The ConnectivityManager.TYPE_* of the active network, or -1 when there is none. */
    public static int getNetworkTypeAsInt(ConnectivityManager cm) {
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /** Connected networks other than Wi-Fi and mobile count as NO_CONNECTION. */
    public static ConnectionState getNetworkType(ConnectivityManager cm) {
        if (isNetworkConnected(cm)) {
            switch (getNetworkTypeAsInt(cm)) {
                case ConnectivityManager.TYPE_WIFI:
                    return ConnectionState.WIFI_NETWORK;
                case ConnectivityManager.TYPE_MOBILE:
                    return ConnectionState.MOBILE_NETWORK;
            }
        }
        return ConnectionState.NO_CONNECTION;
    }

    /** Asks the ConnectivityManager; without one, the last broadcast's state answers. */
    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // Stays false until setConnectionStateFromIntent is first called.
            return connectionStateFromIntent;
        }
        return isNetworkConnected(cm);
    }

    public static void setConnectionStateFromIntent(boolean connected) {
        connectionStateFromIntent = connected;
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    /** The SSID of the connected Wi-Fi network, without quotes, or "" when there is none. */
    public static String getWifiSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // Android reports the UNKNOWN_SSID placeholder when no SSID is available, for example when
        // no Wi-Fi is connected.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // The length check keeps a lone quote character from being cut to an invalid range.
        // "\"Home\"" becomes "Home", while an unquoted name is kept as it is.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The name of the Wi-Fi network. */
    public static String returnNetworkName(Context context) {
        return returnNetworkName(context, true);
    }

    /** The Wi-Fi SSID, or the mobile operator's name when wifi is false. */
    public static String returnNetworkName(Context context, boolean wifi) {
        return wifi ? getWifiSsid(context) : getNetworkOperatorName(context);
    }

    /** An Android system property (android.os.SystemProperties), or null when it cannot be read. */
    public static String getSystemProp(String name) {
        try {
            // The class is hidden from the public SDK, so it is reached by reflection. invoke gets
            // null as its target because get is static.
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            Log.e(TAG, "cannot read system property " + name, e);
            return null;
        }
    }

    /**
     * The first global address of the wanted family on an interface that is up: a Wi-Fi one
     * (wlan*) when wifi is true, any other non-loopback one otherwise. Null when there is none.
     */
    public static InetAddress getLocalIPAddress(boolean wifi, boolean ipv6) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The name test is compared with wifi, so true keeps only wlan* interfaces and
                // false keeps all others.
                if (!ni.isUp() || ni.isLoopback() || ni.getName().startsWith("wlan") != wifi) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Loopback and link-local addresses (169.254/16, fe80::/10) are skipped. The
                    // first remaining address of the requested family wins, in enumeration order.
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()
                            || (address instanceof Inet6Address) != ipv6) {
                        continue;
                    }
                    return address;
                }
            }
        } catch (Exception e) {
            // Any failure, including an interface list that cannot be read, ends the search with
            // null.
            Log.e(TAG, "cannot list network interfaces", e);
        }
        return null;
    }

    public static synchronized void acquireWifiLock(Context context) {
        if (wifiLock == null) {
            // The application context is used because the lock stays in a static field beyond the
            // caller's life.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return;
            }
            // High-performance mode keeps the Wi-Fi radio from dropping into power saving while
            // the lock is held.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            // Not reference-counted, so one release undoes any number of acquires. The isHeld
            // checks avoid acquiring twice or releasing an unheld lock.
            wifiLock.setReferenceCounted(false);
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    public static synchronized void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
