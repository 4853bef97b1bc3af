/*
 * Receives Firebase Cloud Messaging pushes and keeps the device's push token in preferences. Each
 * incoming message is wrapped in an FCMMessage and handed to PushHandler. updatePushToken starts a
 * background task only when no token is stored and no update is in flight. The task reuses a
 * pending token from FCM_PUSH_TOKEN_NEW or asks Firebase for one, and reports a changed token to
 * CmmsApi; onPostExecute then stores or clears FCM_PUSH_TOKEN. The updating flag is the guard
 * shared between the caller and the task.
 */
package com.oblezo.android.pico.gcm;

import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.oblezo.android.pico.c2dm.PushHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

public class FCMWrapper extends FirebaseMessagingService {

    public final static String TAG = "FCMWrapper";

    /**
     * the singleton instance.
     */
    private static FCMWrapper instance;
    /**
     * Guards against overlapping token updates; it is set before the task starts and cleared when
     * the task finishes or when no task is needed.
     */
    private boolean updating;


    public interface GCMCallback {
        void onFinish();
    }

    /**
     * Gets the singleton instance of the FCMWrapper.
     */
    public static synchronized FCMWrapper getInstance() {
        if (instance == null) {
            instance = new FCMWrapper();
        }
        return instance;
    }


    /**
     * handle the FCM messages. triggered by the OS.
     *
     * @param message the FCM message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived " + message.getFrom());
        PushHandler.start(this, new FCMMessage(message));
    }

    /**
     * called to initialize the FCM service.
     */
    public void init() {
        try {
            Log.d(TAG, "init FCM");
            // enable auto init so the token is created automatically
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        } catch (Throwable t) {
            Log.e(TAG, "init FCM failed", t);
        }
    }

    /**
     * update the push token.
     */
    public void updatePushToken() {
        updatePushToken(null);
    }

    /**
     * update the push token if none is stored yet.
     *
     * @param callback the callback
     */
    public void updatePushToken(GCMCallback callback) {

        // A second call while a task is running returns without queuing work, and its callback is
        // never invoked.
        if (updating) {
            Log.d(TAG, "updating push token");
            return;
        }
        updating = true;
        // check push token
        if (Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN) == null) {
            // Only reached when no token is stored; with a token present the flag is reset at once
            // and the callback is not called.
            new UpdatePushTokenTask(callback).execute();
        } else {
            updating = false;
        }

    }

    /**
     * get the push token
     *
     * @return the push token
     */
    public String getPushToken() {
        return Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN);
    }

    private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {
        private String regid;
        private boolean res;
        private GCMCallback callback;

        /**
         * constructor
         */
        public UpdatePushTokenTask(GCMCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // regid is null only when both the pending preference and Firebase returned null; res
            // is false only when the server update threw JsonManagerException.
            if (regid != null) {
                if (res) {

                    Log.d(TAG, "set push token:" + regid);
                    Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, regid);
                    Prefs.setDeviceRegistrationID(regid);

                } else {
                    Log.d(TAG, "set push token failed");
                    // Clearing the stored token makes the next updatePushToken call start another
                    // task.
                    Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, null);
                }
            } else {
                Log.d(TAG, "failed to connect to FCM");

                // we failed to get push token.
            }
            // Reset here on the UI thread so a new update can start; the callback runs only after
            // the preferences are written.
            updating = false;
            if (callback != null) {
                callback.onFinish();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String oldToken = Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN);
                // A pending token cached by an earlier run is reused, so Firebase is only asked
                // when none is cached.
                regid = Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN_NEW);
                if (regid == null) {
                    Log.d(TAG, "regid null");
                    regid = FirebaseInstanceId.getInstance().getToken();
                    Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN_NEW, regid);
                }

                Log.d(TAG, "regid: " + regid);
                // Example: a pending token equal to the stored one skips the server call, but res
                // still becomes true and onPostExecute writes the same value back.
                if (regid == null || regid.equals(oldToken)) {
                    Log.d(TAG, "no need to update push token");
                    updating = false;
                } else {

                    Log.d(TAG, "push token changed!!!");
                    CmmsApi.updatePushToken(regid);
                }

                res = true;
            } catch (JsonManagerException e) {
                Log.e(TAG, "CmmsApi - updatePushToken", e);
                res = false;
            }

            return null;
        }
    }

}
