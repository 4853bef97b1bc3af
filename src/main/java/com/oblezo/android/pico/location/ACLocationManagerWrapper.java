/*
 * Wraps one ACLocationManager behind static state and turns its location updates into a VoIP
 * policy result that is pushed to registered listeners. buildGoogleApiClient stores the Handler
 * and gives the manager locationUpdatedCallback, so each later update re-runs the policy check
 * through voipPolicyChangedCallback. The updateRequested flag makes startLocationUpdates do
 * nothing until a round's result reaches the listeners, either directly or after the background
 * client-status task finishes. getInstance must run first, because it is the only place
 * acLocationManager is set; until then every query returns false or null.
 */
package com.oblezo.android.pico.location;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class ACLocationManagerWrapper {

	private static final String TAG = "ACLocationManagerWrapper";
	private static ACLocationManagerWrapper instance;
	private static ACLocationManager acLocationManager;
	private static Handler handler;
	private static String lastMcc;
	/**
	 * Set when startLocationUpdates begins a round and cleared just before listeners get a result;
	 * while it is true, further startLocationUpdates calls return at once.
	 */
	private static boolean updateRequested;

	/**
	 * Given to the manager in buildGoogleApiClient; each call re-runs the policy check with update
	 * requests allowed and reports true.
	 */
	private static LocationUpdatedCallback locationUpdatedCallback = new LocationUpdatedCallback() {
        @Override
        public boolean locationUpdated() {
            Log.d(TAG, "locationUpdated reflection callback");
            getInstance().voipPolicyChangedCallback(true);
            return true;
        }
    };
    public static interface LocationUpdatedCallback {
    	boolean locationUpdated();
    }

    public static interface VoipPolicyChangedCallback {
        void policyChanged(ConnectionManager.VoipPolicyResult result);
    }
    /**
     * Listeners are called in registration order; the list keeps duplicates, and remove drops only
     * the first matching entry.
     */
    public static ArrayList<VoipPolicyChangedCallback> voipPolicyChangedCallbackList = new ArrayList<>();
    public static void registerVoipPolicyChangedCallback(VoipPolicyChangedCallback voipPolicyChangedCallback) {
        voipPolicyChangedCallbackList.add(voipPolicyChangedCallback);
    }
    public static void unregisterVoipPolicyChangedCallback(VoipPolicyChangedCallback voipPolicyChangedCallback) {
        voipPolicyChangedCallbackList.remove(voipPolicyChangedCallback);
    }
    /**
     * Maps the policy result onto the dialpad-button preference and notifies listeners. When the
     * result is NOT_ALLOWED or LOCATION_SERVICE_DISABLED and the stored enabled flag (en) is true,
     * it starts UpdateClientStatusTask2 with status 2 and returns early; that task's onPostExecute
     * then clears updateRequested and notifies listeners with a fresh policy check.
     */
    public void voipPolicyChangedCallback(boolean isUpdatedRequestAllowed) {
        ConnectionManager.VoipPolicyResult result;
        result = ConnectionManager.checkVoipPolicy(isUpdatedRequestAllowed);

        // Read before the switch; it decides whether a denied policy must first send the server
        // the status change.
        boolean en = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
        switch (result) {
            case ALLOWED:
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, true);
                Log.d(TAG, "Voip policy allowed");
                break;
            case NOT_ALLOWED:
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
                if(en) {
                    Log.d(TAG, "Updating client status to: " + " IN_STATUS_FALSE");
                    new UpdateClientStatusTask2().execute(2);
                    return;
                }
                Log.d(TAG, "Voip policy not allowed");
                break;
            case LOCATION_SERVICE_DISABLED:
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
                if(en) {
                    Log.d(TAG, "Updating client status to: " + " IN_STATUS_FALSE");
                    new UpdateClientStatusTask2().execute(2);
                    return;
                }
                Log.d(TAG, "Voip policy disabled");
                break;
        }
        // Because this is cleared before the loop, a listener that calls startLocationUpdates
        // starts a new round instead of being ignored.
        updateRequested = false;

        for(VoipPolicyChangedCallback clb : voipPolicyChangedCallbackList)
            clb.policyChanged(result);
    }

    private ACLocationManagerWrapper() {
	}

	/**
	 * The first call creates the wrapper and fetches the shared manager; later calls return the
	 * same instance and do not touch the manager again.
	 */
	public static ACLocationManagerWrapper getInstance() throws LocationServiceNotIncludeException {
		if (instance == null){
			instance = new ACLocationManagerWrapper();
			acLocationManager = ACLocationManager.getInstance();
		}
		return instance;
	}

	public synchronized boolean isInitialized(){
		boolean res = false;
		if (acLocationManager != null) {
			res = acLocationManager.isInitialized();
			Log.d(TAG, "isInitialized: " + res);
		}
		return res;
	}

	/**
	 * Static, so it can run before getInstance, but it forwards only when acLocationManager is
	 * already set; called earlier it just stores the Handler and returns false.
	 */
	public synchronized static boolean buildGoogleApiClient(Context context, Handler h, int delay, int expire, int desire_accuracy) {
		boolean res = false;
		handler = h;
		if (acLocationManager != null) {
			res = acLocationManager.buildGoogleApiClient(context, delay, expire, desire_accuracy, locationUpdatedCallback);
			Log.d(TAG, "buildGoogleApiClient: " + res);
		}
		return res;
	}

	/**
	 * After the updateRequested guard, a disabled location service gets a policy result at once,
	 * with update requests not allowed, which also ends the round. Otherwise the manager starts
	 * updates on the stored Handler, and the round ends when locationUpdatedCallback fires.
	 */
	public void startLocationUpdates() {
	    if(updateRequested) {
	        Log.d(TAG, "update already on progress");
	        return;
        }
	    updateRequested = true;
        if(!isLocationEnabled()) {
            Log.d(TAG, "No need for location updates");
            voipPolicyChangedCallback(false);
            return;
        }
		if (acLocationManager != null) {
			Log.d(TAG, "startLocationUpdates");
			acLocationManager.startLocationUpdates(handler);
		}
	}

	public boolean isLocationEnabled(){
		boolean res = false;
		if (acLocationManager != null) {
			res = acLocationManager.isLocationEnabled();
			Log.d(TAG, "isLocationEnabled: " + res);
		}
		return res;
	}
	
	public boolean lastLocationIsValid(){
		boolean res = false;
		if (acLocationManager != null) {
			res = acLocationManager.lastLocationIsValid();
			Log.d(TAG, "lastLocationIsValid: " + res);
		}
		return res;
	}
	
	/**
	 * Also stores the result in lastMcc, even when the manager returns null.
	 */
	public String getMccExternal(){
		String res = null;
		if (acLocationManager != null) {
			res = acLocationManager.getMccExternal();
			Log.d(TAG, "getMccExternal: " + res);
			lastMcc = res;
		}
		return res;
	}
	
	public String getMccInternal(){
		String res = null;
		if (acLocationManager != null) {
			res = acLocationManager.getMccInternal();
			Log.d(TAG, "getMccInternal: " + res);
		}
		return res;
	}
	
	private Thread updateLocationThread;
	/**
	 * Runs at most one background thread at a time, and only when lastLocationIsValid is true.
	 * That check also means acLocationManager is non-null inside the thread. The thread restarts
	 * updates and re-checks the policy, discarding the result, then clears the field so a later
	 * call can start another.
	 */
	public void updateLocationCheck(){
		Log.d(TAG, "updateLocationCheck");
		if (updateLocationThread == null && lastLocationIsValid()){
			Log.d(TAG, "updateLocationThread null");
			updateLocationThread = new Thread(new Runnable(){
				@Override
				public void run() {
					acLocationManager.startLocationUpdates(handler);
					ConnectionManager.checkVoipPolicy(true);
					updateLocationThread = null;
				}});
			updateLocationThread.start();
		}
	}

    /**
     * Sends the given status to the server in the background, then on the UI thread stores the
     * outcome and ends the policy round.
     */
    private class UpdateClientStatusTask2 extends AsyncTask<Integer, Integer, Integer> {
        private boolean res;
        private int errorCode = -1;

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            PelephoneLoginGuiListener.PelephoneResultState resultState;
            // res stays false when the call threw, so a failure leaves the enabled preference
            // untouched. On success the preference becomes true only for status 1, so the status 2
            // sent from voipPolicyChangedCallback stores false.
            if (!res) {
                resultState = PelephoneLoginGuiListener.PelephoneResultState.FAILURE;
            } else {
                resultState = PelephoneLoginGuiListener.PelephoneResultState.SUCCESS;

                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED, status.intValue() == 1);
                CallBackHandler.pelephoneInChanged(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
            }

            Log.d(TAG, "UpdateClientStatusTas2: " + resultState);

            ConnectionManager.VoipPolicyResult result;
            // Checked again with updates not allowed, after the preference change; this result,
            // not the one that started the task, goes to the listeners.
            result = ConnectionManager.checkVoipPolicy(false);

            updateRequested = false;
            for(VoipPolicyChangedCallback clb : voipPolicyChangedCallbackList)
                clb.policyChanged(result);
        }
        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                Log.d(TAG, "UpdateClientStatusTask2 with status: " + params[0]);
                res = CmmsApi.updateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), params[0]);
            } catch (JsonManagerException e) {
                errorCode = e.getErrorCode();
                Log.e(TAG, "UpdateClientStatusTask2", e);
                Log.d(TAG, "cause: "+e.getCause());
                Log.d(TAG, "getMessage: "+e.getMessage());
            } catch (Throwable e) {
                Log.e(TAG, "UpdateClientStatusTask21", e);
            }
            // The input status is returned whatever the call's outcome; onPostExecute uses it only
            // when res is true.
            return params[0];
        }
    }
}
