/*
 * Collects device and application details from Android services and system properties. These are
 * the version name and its numeric parts, the SDK level, display sizes, kernel and CPU
 * architecture, network type, carrier name and a root check. Every method is static and keeps no
 * state; getNetwork defers to NetworkUtils.
 */
package com.oblezo.mvutil.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.oblezo.mvutil.network.NetworkUtils;

import java.io.File;

/**
 * Facts about the device and the installed application, for user agents, version checks and the
 * support report.
 */
public class DeviceUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty name, which getVersion turns into 0.
            return "";
        }
    }

    /**
     * One number of the application's version name "major.minor.patch": index 0 is major, 1 minor
     * and 2 patch. A part that is missing or not a number gives 0.
     */
    public static int getVersion(Context context, int index) {
        String name = getVersionName(context);
        if (name == null) {
            return 0;
        }
        // Example: "1.12.3-beta" splits into "1", "12" and "3-beta". Index 2 keeps the leading
        // digits and gives 3. An empty part or one that does not start with a digit makes parseInt
        // fail and gives 0.
        String[] parts = name.split("\\.");
        if (index >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index].replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isCurrentVersionLowerOrEqualTo(int sdkVersion) {
        // Compares the running device's API level, not the level the application targets.
        return Build.VERSION.SDK_INT <= sdkVersion;
    }

    /** The display size in pixels, "width x height". */
    public static String getDeviceResolution(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics measures the whole display, including the areas taken by system bars,
        // unlike the resources' metrics used below.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /** The size of the application's window in pixels, with its density. */
    public static String getScreenResolution(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels + " (" + metrics.densityDpi + " dpi)";
    }

    public static String getKernelVersion() {
        // On Android os.version holds the Linux kernel release.
        return System.getProperty("os.version");
    }

    public static String getArchitecture() {
        return System.getProperty("os.arch");
    }

    /** "Wifi", "Mobile" or "None", after the active network. */
    public static String getNetwork(Context context) {
        switch (NetworkUtils.getNetworkType(
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            case WIFI_NETWORK:
                return "Wifi";
            case MOBILE_NETWORK:
                return "Mobile";
            default:
                return "None";
        }
    }

    public static String getCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a telephony service gives an empty name instead of null.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    /** Whether an su binary is found in one of the usual places, or the build is test-signed. */
    public static boolean isDeviceRooted() {
        // Builds signed with test keys count as rooted before any file is checked.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Only the existence of these files is checked; nothing is run.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
