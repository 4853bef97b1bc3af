/*
 * Reacts to CMS keep-alive results. A null result or a plain success is only logged, and an
 * authorization-required failure shows a popup that signs the client off. Otherwise the first
 * client message chooses between reloading the phone configuration, signing off, or a
 * reset-and-login run. Reset-and-login shows a toast and starts a background task that resets the
 * service, logs the phone out, waits on a shared monitor for the logout callback and then does a
 * combined login. The task's outcome picks a success popup, a retry popup (run again with counter
 * 2) or a final failure popup that restarts the app. Every UI step needs a current or previous
 * activity that is a BaseToolbarActivity.
 */
package com.oblezo.android.pico.cms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.List;

public class CmsKeepAliveManager
{
    private static final String TAG = "CmsKeepAliveManager";

    /**
     * Shared callback for keep-alive results; the return value of reloadCmsConfiguration is not
     * used here.
     */
    public static CmsKeepAlive.KeepAliveResult keepAliveResult = new CmsKeepAlive.KeepAliveResult() {
        @Override
        public void onKeepAliveResult(final BKeepAliveResultWrapper ka)
        {
            // A null wrapper means the request itself failed; nothing else is done, so no sign-off
            // or reload happens on a failed request.
            if (ka == null)
            {
                Log.w(TAG, "CMS KeepAlive was unsuccessful");
                return;
            }

            List<BClientMessage> msg = ka.getMsg();
            // This check comes before the NONE check below and returns early, so any messages
            // carried with an authorization failure are never looked at.
            if ( ka.getFr() == OperationFailureReasons.AUTHORIZATION_REQUIRED)
            {
                // Treated as a password change: show the popup that signs the client off
                Log.d(TAG, "CMS KeepAlive second AUTHORIZATION_REQUIRED simulate SIGN_OFF");
                handlePasswordChangedPopup();
                return;
            }

            // Any other failure reason is only logged and processing goes on to the message list,
            // so a failed result can still trigger a reload, sign-off or reset.
            if (ka.getFr() != OperationFailureReasons.NONE) { Log.w(TAG, "CMS KeepAlive OperationFailureReasons: " + ka.getFr().getMessage()); }

            // A null list is the normal healthy case; with no messages there is nothing to act on.
            if (msg == null)
            {
                Log.d(TAG, "CMS KeepAlive 200 OK");
                return;
            }

            // Only the first message decides the action; any later messages in the list are
            // ignored.
            BClientMessage.ClientMessageTypes messageType = msg.get(0).getMessageType();
            switch (messageType)
            {
                case RELOAD_CONFIGURATION:
                {
                    Log.d(TAG, "CMS KeepAlive RELOAD_CONFIGURATION");
                    reloadCmsConfiguration();
                    break;
                }
                case SIGN_OFF:
                {
                    Log.d(TAG, "CMS KeepAlive SIGN_OFF");
                    // Passes false here, while the password-change popup passes true after the
                    // user confirms.
                    LoginManager.signOffClient(false);
                    break;
                }
                case RESET_AND_LOGIN:
                {
                    Log.d(TAG, "CMS KeepAlive RESET_AND_LOGIN");
                    resetAndLogin();
                }
            }
        }
    };

    /**
     * Clears the phone accounts and then restarts the phone thread with the application context,
     * in that order. Returns true if both steps finish, and false after logging if either throws.
     */
    public static boolean reloadCmsConfiguration()
    {
        try
        {
            MVPhoneCommands.clearAccounts();
            PhApp.reinitPhoneThread(AndroidAdapter.getContext());
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.w(TAG, "reloadCmsConfiguration error: " + e);
            return false;
        }
    }

    /**
     * Builds the listener first, and cancels the dialog before signing off with true once OK is
     * pressed. Shows nothing if no activity is available.
     */
    public static void handlePasswordChangedPopup()
    {
        final DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int i)
            {
                dialog.cancel();
                LoginManager.signOffClient(true);
            }
        };
        final Activity activity = CmsKeepAliveManager.getCurrentActivity();
        if (activity == null)
        {
            return;
        }
        // Strings are resolved here, on the calling thread, and captured by the posted runnable.
        // The cast requires the activity to be a BaseToolbarActivity.
        final String title = activity.getString(R.string.keep_alive_password_change_error_popup_title);
        final String text = activity.getString(R.string.keep_alive_password_change_error_popup_msg);
        ((BaseToolbarActivity)activity).handler.post(new Runnable() {
            @Override
            public void run() { GUIUtils.createAlertDialog(activity, title, text, okButton, activity.getString(R.string.keep_alive_password_change_error_popup_ok), null, null, BaseToolbarActivity.getPopUpIcon());}
        });
    }

    /**
     * Posts to the activity's handler so the toast and the AsyncTask start happen on that
     * handler's thread. The task starts with counter 1, which marks a first attempt.
     */
    public static void resetAndLogin()
    {
        final Activity activity = CmsKeepAliveManager.getCurrentActivity();
        if (activity != null) {
            ((BaseToolbarActivity) activity).handler.post(new Runnable() {
                @Override
                public void run() {
                    GUIUtils.createToast(activity, activity.getString(R.string.keep_alive_reset_and_login_toast));
                    new ResetAndLoginTask().execute(1);
                }
            });
        }
    }

    /**
     * Falls back to the previous activity when none is current. The result can still be null, and
     * every caller then returns without showing anything.
     */
    public static Activity getCurrentActivity()
    {
        Activity curActivity =  PhApp.getCurrentActivity();
        if (curActivity == null)
        {
            curActivity = PhApp.getPreviousActivity();
        }
        Log.d(TAG, "getCurrentActivity Activity: " + curActivity);
        return curActivity;
    }

    /**
     * onPreExecute shows a non-cancelable progress dialog, doInBackground does the network and
     * logout work, and onPostExecute dismisses the dialog and shows the matching popup. dsr and
     * clrw carry results from the background thread to onPostExecute; either stays null if its
     * step was never reached.
     */
    private static class ResetAndLoginTask extends AsyncTask<Integer, Void, Void>
    {
        private ProgressDialog pd;
        BCombinedLoginResultWrapper clrw = null;
        ReactivateServiceResultWrapper dsr = null;
        /**
         * Holds the attempt number passed to execute: 1 for the first run, 2 for the retry started
         * from the first-failure popup.
         */
        private int resetCounter;

        @Override
        protected Void doInBackground(Integer... arr)
        {
            try
            {
                // Stored before any network call, so onPostExecute can tell first from second
                // attempts even if a later step throws.
                resetCounter = arr[0];
                CmsWrapper.getToken();

                // Reset Service
                dsr = CmsWrapper.resetService(Prefs.getCustomerId());
                // Stops before logout when the reset fails; onPostExecute then sees a null or
                // failed dsr and goes to the retry or final-failure branch.
                if (dsr == null || dsr.getFailureReason() != OperationFailureReasons.NONE)
                {
                    return null;
                }

                int unregisterTimeout;
                // -1 means the CMS gives no value and the LogoutManager default is used. Any other
                // value, for example 5, is passed on unchanged.
                if (CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_UREGISTER_TIMEOUT) == -1)
                {
                    unregisterTimeout = LogoutManager.sipUnregisterTimeout;
                }
                else
                {
                    unregisterTimeout = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_UREGISTER_TIMEOUT);
                }
                Log.d(TAG, "unregisterTimeout " + unregisterTimeout);

                // The callback is registered before logout() so it is in place when the logout
                // finishes. It wakes the thread waiting on the shared waitFlag monitor.
                MVPhoneCommands.setLogoutCallback(unregisterTimeout, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (waitFlag)
                        {
                            Log.d("BBB", "Notify");
                            waitFlag.notifyAll();
                        }
                    }
                });

                MVPhoneCommands.logout();
                synchronized (waitFlag)
                {
                    Log.d("BBB", "Before Wait");
                    try
                    {
                        // Waits at most 15000 ms. Whether it wakes by notify, by timeout or by
                        // interruption, the combined login below still runs, and its result lands
                        // in clrw.
                        waitFlag.wait(15*1000); // 15 seconds
                    }
                    catch (InterruptedException e)
                    {
                        Log.d("BBB", "Thread interrupted");
                    }
                    Log.d("BBB", "After Wait");

                    // Combined Login
                    clrw = CmsWrapper.combinedLogin();
                }

            }
            catch (Throwable e) { /* Ignore */ }
            // Any Throwable above is swallowed, so failures show up only through dsr and clrw
            // being null or holding a failure reason.
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Activity activity = CmsKeepAliveManager.getCurrentActivity();
            if (activity != null)
            {
                pd = new ProgressDialog(activity);
                pd.setMessage(activity.getResources().getString(R.string.progress_dialog_connection_msg));
                pd.setTitle(activity.getResources().getString(R.string.progress_dialog_connection_title));
                // Non-cancelable, so the user cannot leave the progress view while reset and
                // logout are running. It stays null if there was no activity.
                pd.setCancelable(false);
                pd.show();
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Guarded by null and exceptions because the dialog may never have been created or its
            // window may already be gone.
            if (pd != null) { try { pd.cancel(); } catch (Exception e) { /* Ignore */} }

            // The service reset succeeded, so the outcome now depends on the combined login. A
            // failed reset falls through to the attempt-count check at the end.
            if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE)
            {
                // With no login result, the last CMS error decides which popup is shown. For
                // example, USER_IS_LOCKED gives the popup with true, while a null error or any
                // other reason gives false.
                if (clrw == null)
                {
                    Log.d(TAG, "clrw == null");
                    BCmsError err = CmsWrapper.getLastErrorFromCMS();
                    if (err != null)
                    {
                        Log.d(TAG, "clrw error == " + err.getFailureReason());
                    }
                    else
                    {
                        Log.d(TAG, "clrw error == null");
                    }
                    // Five lock or disabled reasons count as account-level blocks; the same set is
                    // checked again on clrw below.
                    if (err != null && (err.getFailureReason() == OperationFailureReasons.DEVICE_LOCKED ||
                            err.getFailureReason() == OperationFailureReasons.SERVICE_IS_DISABLED ||
                            err.getFailureReason() == OperationFailureReasons.SERVICE_LOCKED ||
                            err.getFailureReason() == OperationFailureReasons.USER_DOES_NOT_EXIST  ||
                            err.getFailureReason() == OperationFailureReasons.USER_IS_LOCKED))
                    {
                        handleResetSecondFailurePopup(true);
                    }
                    else
                    {
                        handleResetSecondFailurePopup(false);
                    }
                    return;
                }
                else if (clrw.getFr() == OperationFailureReasons.DEVICE_LOCKED ||
                        clrw.getFr() == OperationFailureReasons.SERVICE_IS_DISABLED ||
                        clrw.getFr() == OperationFailureReasons.SERVICE_LOCKED ||
                        clrw.getFr() == OperationFailureReasons.USER_DOES_NOT_EXIST  ||
                        clrw.getFr() == OperationFailureReasons.USER_IS_LOCKED)
                {
                    // Same reason set as above, here read from a login result that came back with
                    // a failure.
                    handleResetSecondFailurePopup(true);
                    return;
                }
                else if (clrw.getFr() != OperationFailureReasons.NONE)
                {
                    // Any other failure gives false, which deactivates the customer when the popup
                    // is confirmed.
                    handleResetSecondFailurePopup(false);
                    return;
                }
                else
                {
                    // On success the login result is stored in LoginManager before reset runs with
                    // it. After the popup is shown, the GUI is told that the login state changed.
                    LoginManager.clrw = clrw;
                    LoginManager.reset(clrw);
                    handleResetSuccessPopup();
                    CallBackHandler.loginStateChangedGUI();
                    return;
                }
            }

            // Reached only when the service reset failed. Attempt 1 offers a retry; attempt 2 goes
            // straight to the final popup with true, so at most two resets run per keep-alive
            // message.
            if (resetCounter == 1)
            {
                handleResetFirstFailurePopup();
            }
            else
            {
                handleResetSecondFailurePopup(true);
            }
        }

        /**
         * Called from onPostExecute on the main thread, so no handler post is needed. The Retry
         * button starts a new task with counter 2.
         */
        public void handleResetFirstFailurePopup()
        {
            final DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int i)
                {
                    dialog.cancel();
                    new ResetAndLoginTask().execute(2);
                }
            };
            Activity activity = CmsKeepAliveManager.getCurrentActivity();
            if (activity == null)
            {
                return;
            }
            String title = activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_title);
            String text = activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_msg);
            GUIUtils.createAlertDialog(activity, title, text, okButton, activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_retry), null, null, ((BaseToolbarActivity) activity).getPopUpIcon());
        }

        /**
         * On OK the app is torn down and SplashActivity is started from the captured activity. Any
         * exception during this is only printed.
         */
        public void handleResetSecondFailurePopup(final boolean tryToSignInAutomatically)
        {
            final Activity activity = CmsKeepAliveManager.getCurrentActivity();
            if (activity == null)
            {
                return;
            }

            final DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int i)
                {
                    dialog.cancel();
                    try
                    {
                        // Only the false case marks the current customer as not activated, before
                        // the activities are killed.
                        if (!tryToSignInAutomatically)
                        {
                            Prefs.setActivated(Prefs.getCustomerId(), false);
                        }
                        LogoutManager.killAllActivities();
                        LogoutManager.closeApplication(true, false);
                        activity.startActivity(new Intent(activity, SplashActivity.class));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            String title = activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_title);
            String text = activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_msg);
            GUIUtils.createAlertDialog(activity, title, text, okButton, activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_ok), null, null, ((BaseToolbarActivity) activity).getPopUpIcon());
        }

        /**
         * A plain confirmation popup; OK only closes it, since login state was already updated in
         * onPostExecute.
         */
        public void handleResetSuccessPopup()
        {
            final DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int i)
                {
                    dialog.cancel();
                }
            };
            Activity activity = CmsKeepAliveManager.getCurrentActivity();
            if (activity == null)
            {
                return;
            }
            String title = activity.getString(R.string.reset_success_popup_title);
            String text = activity.getString(R.string.reset_success_popup_msg);
            GUIUtils.createAlertDialog(activity, title, text, okButton, activity.getString(R.string.reset_success_popup_ok), null, null, ((BaseToolbarActivity) activity).getPopUpIcon());
        }
    }

    /**
     * Monitor shared by the logout callback, which notifies, and doInBackground, which waits. It
     * is static, so tasks running at the same time share it.
     */
    private static final Object waitFlag = new Object();
}
