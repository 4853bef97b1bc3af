/*
 * Runs four CMMS account calls off the main thread and reports each outcome to an optional GUI
 * listener. Each run method stores the user name in the singleton's fields, and the status update
 * also stores the in-status. It then starts a fresh AsyncTask. The task's doInBackground calls
 * CmmsApi, and its onPostExecute reports the result on the UI thread. A JsonManagerException
 * supplies the error code; otherwise the code stays -1. On success, the two status tasks also save
 * the in-enabled flag in Prefs2 and announce it through CallBackHandler.
 */
package com.oblezo.android.pico.pelephone;

import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener.PelephoneResultState;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class PelephoneLoginHandler {
    private static final String TAG = "PelephoneLoginHandler";

	private static PelephoneLoginHandler instance; 
	/**
	 * Lazily creates the single instance; synchronized so two threads calling at once cannot each
	 * build a handler.
	 */
	public static synchronized PelephoneLoginHandler getInstance() {
        if (instance == null) {
            instance = new PelephoneLoginHandler();
        }
        return instance;
    }
	
	private PelephoneLoginHandler() {
		// Seeds userName from the value saved in Prefs2, so it holds a value before any run method
		// sets one.
		userName = Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME);
	}
	
	/**
	 * Every task reports here from onPostExecute; when it is null the result is only logged or
	 * dropped, though the status tasks still update Prefs2.
	 */
	private PelephoneLoginGuiListener loginGuiListener;
	
	public void setLoginGuiListener(PelephoneLoginGuiListener loginGuiListener) {
		this.loginGuiListener = loginGuiListener;
	}
	
	private String userName;
	
	
	/**
	 * A new task is built per call because an AsyncTask instance can execute only once; the task
	 * reads the userName field when its background work runs.
	 */
	public void runGetPopup(String userNameVal) {
		userName = userNameVal;
		GetPopupTask getPopupTask = new GetPopupTask();
		getPopupTask.execute();
	}
	
	public void runSignPopup(String userNameVal) {
		userName = userNameVal;
		SignPopupTask signPopupTask = new SignPopupTask();
		signPopupTask.execute();
	}
	
	/**
	 * Holds the requested status for UpdateClientStatusTask, which reads it both in the background
	 * call and when saving the flag afterwards.
	 */
	private int inStatus;

	public void runUpdateClientStatus(String userNameVal,int inStatus) {
		userName = userNameVal;
		this.inStatus = inStatus;
		UpdateClientStatusTask updateClientStatusTask = new UpdateClientStatusTask();
		updateClientStatusTask.execute();
	}
	
	public void runGetClientStatus(String userNameVal) {
		userName = userNameVal;
		GetClientStatusTask getClientStatusTask = new GetClientStatusTask();
		getClientStatusTask.execute();
	}
	
    private class GetPopupTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Stays null when the call throws, and that null is what the listener receives.
    	 */
    	CmmsApiGetPopupResponse popupResponse;
    	
    	/**
    	 * Remains -1 unless a JsonManagerException supplies its own code; any other throwable
    	 * leaves it at -1.
    	 */
    	int errorCode = -1;
    	
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PelephoneResultState resultState = 
            		popupResponse == null ? PelephoneResultState.FAILURE : PelephoneResultState.SUCCESS;
            // The listener gets the raw response and error code, not a success state.
            if (loginGuiListener != null) {
            	loginGuiListener.onGetPopupResult(popupResponse,errorCode);
             }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {	            	
                popupResponse = CmmsApi.getPopup(userName);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "GetPopupTask", e);
			} catch (Throwable e) {
			}
            
			return null;
        }

    }
    
    private class SignPopupTask extends AsyncTask<Void, Void, Void> {

    	/**
    	 * Defaults to false, so any exception in the call is reported as FAILURE.
    	 */
    	boolean success;
    	
    	int errorCode = -1;
    	
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PelephoneResultState resultState = 
            		!success ? PelephoneResultState.FAILURE : PelephoneResultState.SUCCESS;
            Log.d(TAG, "SignPopupTask: " + resultState);
            
            if (loginGuiListener != null) {
            	// Example: a JsonManagerException with code 5 arrives as FAILURE with 5; a call
            	// returning false arrives as FAILURE with -1.
            	loginGuiListener.onSignPopupResult(resultState,errorCode);
             }
            
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {	            	
                success = CmmsApi.signPopup(userName);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "SignPopupTask", e);
			} catch (Throwable e) {
			}
            
			return null;
        }

    }
    
    private class UpdateClientStatusTask extends AsyncTask<Void, Void, Void> {
    	boolean success;
    	
    	int errorCode = -1;
    	
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            PelephoneResultState resultState ;
            // The preference and callback are touched only when the server accepted the update; a
            // failure leaves the stored flag unchanged.
            if (!success) {
            	resultState = PelephoneResultState.FAILURE;
            } else {
            	resultState = PelephoneResultState.SUCCESS;
            	
            	// Example: inStatus equal to IN_STATUS_TRUE stores true; any other value stores
            	// false.
            	Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED, inStatus == PelephoneLoginActivity.IN_STATUS_TRUE);
                // Reads the flag back from Prefs2 rather than passing the comparison on, so the
                // callback sees the stored value.
                CallBackHandler.pelephoneInChanged(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
            }
            Log.d(TAG, "UpdateClientStatusTask: " + resultState);
            
            if (loginGuiListener != null) {
            	// Without a listener the result is only logged, but the Prefs2 update above has
            	// already happened.
            	Log.d(TAG, "UpdateClientStatusTask: listener set");
            	
            	loginGuiListener.onUpdateClientStatusResult(resultState,errorCode);
             }
            else {
            	Log.d(TAG, "UpdateClientStatusTask: no listener set ");
            	
            }
            
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {	            
            	Log.d(TAG,"UpdateClientStatusTask with status: " + inStatus);
            	               
                success = CmmsApi.updateClientStatus(userName,inStatus);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "UpdateClientStatusTask", e);
			} catch (Throwable e) {
			}
            
			return null;
        }
    	
    }
    
    private class GetClientStatusTask extends AsyncTask<Void, Void, Void> {
    	    	
    	/**
    	 * -1 marks failure: it stays -1 when the call throws, and a -1 returned by the server is
    	 * also treated as FAILURE.
    	 */
    	int status = -1;
    	
    	int errorCode = -1;
    	
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PelephoneResultState resultState = 
            		status == -1 ? PelephoneResultState.FAILURE : PelephoneResultState.SUCCESS;
            Log.d(TAG, "GetClientStatusTask: " + resultState);
            
            // Only a fetched status is stored and announced; a failed fetch (status -1) leaves the
            // stored flag as it was.
            if (resultState == PelephoneResultState.SUCCESS) {
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED, status == PelephoneLoginActivity.IN_STATUS_TRUE);
                CallBackHandler.pelephoneInChanged(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
            }
            
            if (loginGuiListener != null) {
            	// The listener gets the raw status, so it must treat -1 as a failed fetch itself.
            	loginGuiListener.onGetClientStatusResult(status,errorCode);
             } 
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {               
                // Any status other than -1 counts as success, and only IN_STATUS_TRUE maps to an
                // enabled flag.
                status = CmmsApi.getClientStatus(userName);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "GetClientStatusTask", e);
			} catch (Throwable e) {
			}
            
			return null;
        }
    }
}
