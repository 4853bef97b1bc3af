/*
 * Reacts to network connectivity changes queued as background work under job id 1001. Each change
 * reads the connection state from the system ConnectivityManager, resets SIP-related state, may
 * hang up calls and notifies callbacks. On loss it clears the network configuration. On connection
 * it checks the allowed-network policy, then logs out, restarts the app for offline login, or
 * refreshes the account and starts syncs. A static list of DialogCallback listeners, filled
 * through registerCallback and unregisterCallback, is shared by the work handler and the static
 * policy check to show or close connectivity popups.
 */
package com.oblezo.android.pico.intentservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.JobIntentService;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;

/**
 * Service to handle network connectivity changes.
 * A network connectivity change may occur the user switch from wifi to mobile network or vice versa
 * If registered Receiver is set for Intent.ACTION_CONNECTIVITY_CHANGE
 *
 */
public class ConnectivityService extends JobIntentService {

    static final String TAG = "ConnectivityService";

    /**
     * Shared static listener list; registration keeps each callback in it at most once, and the
     * popup helpers walk it in registration order.
     */
    private static ArrayList<DialogCallback> dialogCallbackList = new ArrayList<>();

    static final int JOB_ID = 1001;

    /**
     * Entry point for receivers: hands the intent to JobIntentService under JOB_ID so onHandleWork
     * runs on a background worker thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ConnectivityService.class, JOB_ID, work);
    }


    /**
     * The connectivity between sip server is also depending on what
     * the "user connection policy", this one is stored in cms setting,
     * it has three types: user can control, wifi only, gsm allowed.
     */
    @Override
    public void onHandleWork(Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Computed once and used for the loss/connected branch below, while the policy and popup
        // helpers query the manager again themselves.
        boolean connected = NetworkUtils.isNetworkConnected(cm);

        /*
         * If client is on voip call and hand over to a different network, the call may be lost.
         * To prevent lost call we need to disconnect client from sip. This is done here.
         * Selecting "VoipCallHandoverEnabled " In CMS will disable this behavior.
         */
        if (!CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED)) {
            MVPhoneCommands.hangupAll();
        }

        MVPhoneCommands.isSipAlgNetwork = false;

        Log.d(TAG, "connection changed state: " + connected);
        MVPhoneCommands.loginStateChanged(0, 0);
        WifiManagmentManager.getInstance().startNetworkChangedTimer();
        WifiManagmentManager.getInstance().onDuringCall();
        CallBackHandler.connectivityChange(connected);

        if (!connected) {
            // Runs before the connection type is overwritten with -1, because the popup helper
            // decides from the stored type whether the lost network was wifi.
            showWifiLossPopup(cm);
            Prefs.setConnectionType(-1);
            try {
                // Clearing the network configuration can throw; the error is logged and the loss
                // handling still completes.
                MVPhoneCommands.setNet(null, null, null, null);
                Log.d(TAG, "setNet null");
            } catch (Exception e) {
                Log.e(TAG, "setNet error: e");
            }
        } else {
            LanguageManager.getInstance().updateLanguage();
            boolean allwedConnection = false;
            // A locally enabled policy takes precedence: the user's stored choice is checked and
            // the CMS-based checkConnectionPolicy is not called.
            if (ConnectionManager.isLocalConnectionPolicyEnabled()) {
                if (ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
                    allwedConnection = true;
                }
            } else {
                allwedConnection = checkConnectionPolicy(cm);
            }
            if (!allwedConnection) {
                // The type is stored even when the network is refused, so a later loss can still
                // tell whether wifi was in use.
                Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));
                closeConnection();
                return;
            }
            // In offline login mode the app is marked closed and restarted instead of refreshing
            // the account.
            if (LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN) {
                Prefs.setAppOpen(false);
                PicoUtils.restartApplication();
            } else {
                Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));
                Log.d(TAG, "updateAccount");
                LoginManager.updateAccount();

                // Missed calls are pulled here only when full push delivery is turned off in
                // resources.
                if (!PicoUtils.getStringBoolean(R.string.missed_call_full_push)) {
                    MissedCalls.startSyncMissedCalls(AndroidAdapter.getContext());
                }

                if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
                    // The CMMS contact check runs on its own thread so the job can finish without
                    // waiting for it.
                    new Thread(new Runnable() {
                        public void run() {
                            CMMSAdderessBookRecords.getInstance().CheckSyncedContacts();
                        }
                    }).start();
                }
                Log.d(TAG, "done");
            }
        }
    }

    /**
     * Returns whether the current network type is allowed by the CMS connection policy. Example:
     * on mobile, WIFI_AND_CELLULAR gives true and WIFI_ONLY gives false; on wifi, any policy
     * outside the three listed gives false. No connection, a null policy or any other network type
     * gives true. A policy name that matches no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static boolean checkConnectionPolicy(ConnectivityManager cm) {
        Log.d(TAG, "*** checkConnectionPolicy");
        // showWifiLossPopup returns false on every path, so this call notifies loss listeners and
        // the else branch then closes all connectivity popups.
        if (showWifiLossPopup(cm)) {
            Log.d(TAG, "*** showWifiLossPopup(cm) " + showWifiLossPopup(cm));
        } else {
            Log.d(TAG, "*** closeAllConnectivityPopups");
            closeAllConnectivityPopups();
        }
        if (NetworkUtils.isNetworkConnected(cm) && CmsParamsManager.getConnectionPolicy() != null) {
            DistributionEnums.ConnectionPolicy connectionPolicy;
            connectionPolicy = DistributionEnums.ConnectionPolicy.valueOf(CmsParamsManager.getConnectionPolicy());
            Log.d(TAG, "*** connectionPolicy " + connectionPolicy);
            Log.d(TAG, "*** NetworkUtils.getNetworkTypeAsInt(cm) " + NetworkUtils.getNetworkTypeAsInt(cm));
            switch (NetworkUtils.getNetworkTypeAsInt(cm)) {
                case ConnectivityManager.TYPE_WIFI:
                    // On wifi, WIFI_ONLY, WIFI_AND_CELLULAR and USER_CONTROLLED allow the
                    // connection; any other policy refuses it.
                    if (connectionPolicy == DistributionEnums.ConnectionPolicy.WIFI_ONLY || connectionPolicy == DistributionEnums.ConnectionPolicy.WIFI_AND_CELLULAR || connectionPolicy == DistributionEnums.ConnectionPolicy.USER_CONTROLLED) {
                    	Log.d(TAG, "*** w t" );
                        return true;
                    } else {
                    	Log.d(TAG, "*** w f" );
                        return false;
                    }
                case ConnectivityManager.TYPE_MOBILE:
                    if (connectionPolicy == DistributionEnums.ConnectionPolicy.WIFI_ONLY) {
                    	Log.d(TAG, "*** 3g f" );
                        return false;
                    } else {
                        Log.d(TAG, "*** 3g t" );
                    	return true;
                    }
                default:
                	Log.d(TAG, "*** default true" );
                    return true;
            }
        }
        Log.d(TAG, "*** isNetworkConnected " + NetworkUtils.isNetworkConnected(cm));
        Log.d(TAG, "*** getConnectionPolicy " + CmsParamsManager.getConnectionPolicy());
        Log.d(TAG, "*** return true ");
        return true;
    }

    /**
     * Drops the SIP session when the policy refuses the network: login state reset, registration
     * cleared, then logout.
     */
    private void closeConnection() {
        MVPhoneCommands.loginStateChanged(0, 0);
        MVPhoneCommands.setRegisteredState(false);
        MVPhoneCommands.logout();
    }

    /**
     * Close all registered popups.
     */
    private static void closeAllConnectivityPopups() {
        Log.d(TAG, "Nr of closeDialog dialogs: " + dialogCallbackList.size());
        for (DialogCallback dialogCallback : dialogCallbackList) {
            Log.d(TAG, "closeDialog");
            dialogCallback.closeDialog();
        }
    }

    /**
     * Asks listeners to show a wifi-loss dialog when the feature is enabled in resources, the
     * device is not now on a connected wifi network, and the stored type says wifi was last in
     * use.
     */
    private static boolean showWifiLossPopup(ConnectivityManager cm) {
        Log.d(TAG, "chack for wifi loss");
        // A resource value of "0" turns the popup off before any network state is read.
        if ("0".equals(AndroidAdapter.getContext().getString(R.string.enable_wifi_loss_popup))) {
            Log.d(TAG, "no need to display wifi loss popup");
            return false;
        }

        // The null checks come first so the short-circuit stops before getActiveNetworkInfo is
        // dereferenced.
        if ((cm == null) ||
                (cm.getActiveNetworkInfo() == null) ||
                !NetworkUtils.isNetworkConnected(cm) ||
                (cm.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI)) {
            // The stored type is the last network recorded, so a dialog appears only when wifi has
            // just been lost or replaced.
            if (Prefs.getConnectionType() == ConnectivityManager.TYPE_WIFI) {
                Log.d(TAG, "Nr of createWifiLossDialog dialogs: " + dialogCallbackList.size());
                for (DialogCallback dialogCallback : dialogCallbackList) {
                    dialogCallback.createWifiLossDialog();
                }
            }
        }
        return false;
    }

    public static void registerCallback(DialogCallback cb) {
        // Removing first keeps each callback in the list at most once and moves a re-registered
        // one to the end.
        dialogCallbackList.remove(cb);
        dialogCallbackList.add(cb);
    }

    public static void unregisterCallback(DialogCallback cb) {
        dialogCallbackList.remove(cb);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    /**
     * Implemented by UI screens to show or dismiss connectivity dialogs; createCallBackModeDialog
     * is not called from this class.
     */
    public interface DialogCallback {
        void createWifiLossDialog();

        void closeDialog();

        void createCallBackModeDialog();
    }
}
