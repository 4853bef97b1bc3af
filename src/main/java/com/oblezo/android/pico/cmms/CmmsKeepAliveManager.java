/*
 * Reacts to each keep-alive response passed in by the intent service. The client message type
 * selects either a configuration reload or a sign-off. Separately, a critical update forces a
 * reload. Otherwise an available update stores its download link and asks UpdateManager to
 * announce it.
 */
package com.oblezo.android.pico.cmms;

import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class CmmsKeepAliveManager {

    private static final String TAG = "CmmsKeepAliveManager";

    public static CmmsKeepAlive.KeepAliveResult keepAliveResult = new CmmsKeepAlive.KeepAliveResult() {

        @Override
        public void onKeepAliveResult(KeepAliveResponse keepAliveResult) {
            // findValue maps the server's message string to a type; any type other than the two
            // handled below does nothing here.
            KeepAliveResponse.ClientMessageType clientMessageType = KeepAliveResponse.ClientMessageType.findValue(keepAliveResult.getClientMessage());
            Log.d(TAG, "ClientMessageType: " + clientMessageType);
            switch (clientMessageType) {
                case RELOAD_CONFIGURATION:
                    reloadConfiguration();
                    break;

                case SIGN_OFF:
                    LoginManager.signOffClient(false);
                    break;

                default:
                    break;
            }

            // version update
            if (keepAliveResult.isCriticalUpdate()) {   //reload configuration;
                Log.d(TAG, "version update: Critical Update");
                reloadConfiguration();

            } else if (keepAliveResult.isVersionUpdateAvailable()) {
                // The link is stored before newUpdateAvailable runs, so it is in place when the
                // update is announced.
                UpdateManager.getInstance().setUpdateVersionLink(keepAliveResult.getDownloadLink());

                UpdateManager.getInstance().newUpdateAvailable(
                        Prefs.getLastUpdateVersionMsg(),
                        false
                );
            }
        }
    };

    /**
     * Returns true only when the new name equals the last stored version message; a null
     * newVersionName throws.
     */
    private static boolean isFirstTimeReceivingVersion(String newVersionName){
        String versionNamePrevReceived = Prefs.getLastUpdateVersionMsg();
        boolean returnValue =  newVersionName.equals(versionNamePrevReceived);
        Log.d(TAG, "newVersionName: " + newVersionName);
        Log.d(TAG, "versionNamePrevReceived: " + versionNamePrevReceived);
        Log.d(TAG, "isFirstTimeReceivingVersion: " + returnValue);
        return returnValue;
    }

    public static void reloadConfiguration() {
        Log.d(TAG, "reloadConfiguration");

        // The phone engine logs out and the app is marked closed before the restart begins.
        MVPhoneCommands.logout();
        Prefs.setAppOpen(false);
        PicoUtils.restartApplication(false, true);
    }
}
