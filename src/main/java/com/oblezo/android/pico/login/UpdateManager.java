/*
 * Stores the link used to update to a newer app version and passes new-version events to
 * listeners. One lazily created instance reads and writes the link in preferences, while the list
 * of callbacks is static and shared by every caller. newUpdateAvailable resolves the link, adds a
 * notification only for a non-critical update, then passes version, link and critical flag to each
 * registered callback in registration order.
 */
package com.oblezo.android.pico.login;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

/**
 * Class used to notify application about new version. Will send callbacks to wide array of parts of the code which should
 * react to the new version.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    private static UpdateManager instance;
    /**
     * A plain ArrayList with no locking. The same callback can be added twice and is then called
     * twice; remove takes out only its first occurrence.
     */
    private static ArrayList<UpdateAvailableCallback> updateAvailableCallbacks = new ArrayList<>();

    private UpdateManager() {

    }

    /**
     * Save in preferences link for updating to new version.
     */
    public void setUpdateVersionLink(String updateVersionLink) {
        Prefs2.setString(Prefs2.PF.UPDATE_VERSION_LINK, updateVersionLink);
    }

    /**
     * Obtain save link for updating version from preferences, falling back to the app market URL.
     */
    public String getUpdateVersionLink() {
        String updateLink = Prefs2.getString(Prefs2.PF.UPDATE_VERSION_LINK);
        // A null or empty stored link falls back to the app market URL, so callers always receive
        // the market link when nothing has been saved.
        if (updateLink == null || updateLink.equals("")) {
            updateLink = PicoUtils.getAppMarketURL();
        }
        return updateLink;
    }


    /**
     * Register callbacks to be received by the UpdateManager when new version is available.
     */
    public static void registerUpdateAvailableCallback(UpdateAvailableCallback callback) {
        updateAvailableCallbacks.add(callback);
    }

    /**
     * Unregister callbacks to no longer receive new version notifications from the UpdateManager.
     */
    public static void unregisterUpdateAvailableCallback(UpdateAvailableCallback callback) {
        updateAvailableCallbacks.remove(callback);
    }

    /**
     * Synchronized, so concurrent first calls still create exactly one instance.
     */
    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Called when a new version is received from the server. Will trigger the registered callbacks based on what
     * type of update is received.
     */
    public void newUpdateAvailable(String version, boolean critical) {
        // Get the update link
        String updateLink = getUpdateVersionLink();

        // Add a notification to notification center but not for critical update
        if (critical) {
            Log.d(TAG, "Critical updates are not displayed in notification center, callback will need " +
                    "to handle the critical update");
        } else {
            NotificationUtils.getInstance().addNotificationUpdate(version, updateLink);
        }

        // Send callbacks on to anyone that needs to handle a new version
        for (UpdateAvailableCallback callback : updateAvailableCallbacks) {
            callback.updateAvailable(version, updateLink, critical);
        }
    }


    public interface UpdateAvailableCallback {
        void updateAvailable(String version, String link, boolean critical);
    }
}
