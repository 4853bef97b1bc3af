/*
 * Runs one keep-alive check on a background worker for each queued alarm intent. It returns early
 * when the local or general connection policy forbids a connection. Otherwise it calls the server,
 * retries once after a wait if no response came, and passes the response to the callback held by
 * the CmmsKeepAlive instance. That instance must already be constructed. An unauthorized HTTP
 * error ends the user password login.
 */
package com.oblezo.android.pico.cmms;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.net.HttpURLConnection;

public class CmmsKeepAliveIntentService extends JobIntentService {

    static final String TAG = "KeepAliveIntentService";
    /**
     * A fixed id, so every alarm queues into the same job.
     */
    static final int JOB_ID = 1431;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, CmmsKeepAliveIntentService.class, JOB_ID, work);
    }

    @Override
	public void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork");
		try {
			// check local connection policy restriction
			if(ConnectionManager.isLocalConnectionPolicyEnabled() &&
					!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())){
				return;	//in fail connection policy state
			}

			// check connection policy restriction
			ConnectivityManager connectivityManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!ConnectivityService.checkConnectionPolicy(connectivityManager)){
				return;
			}

			KeepAliveResponse response = CmmsApi.checkKeepAlive();

			if (response == null) {	//retry the same request
				try {
					// An attribute value of -1 keeps the current interval, and any other value
					// replaces it. An attribute of 10 sleeps 10000 ms, while -1 with the default
					// sleeps 5000 ms.
					CmmsKeepAlive.getInstance().cmmsKeepAliveResubmitInterval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_KEEP_ALIVE_RESUBMIT_INTERVAL) == -1 ? CmmsKeepAlive.getInstance().cmmsKeepAliveResubmitInterval : CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_KEEP_ALIVE_RESUBMIT_INTERVAL);
					Thread.sleep(CmmsKeepAlive.getInstance().cmmsKeepAliveResubmitInterval * 1000);
				} catch (Exception e){
				    e.printStackTrace();
					com.oblezo.mvutil.Log.e(CmmsKeepAlive.TAG, "startTimer run error: " + e);
				}
				// The retry runs even if the wait failed, and its result may still be null.
				response = CmmsApi.checkKeepAlive();
			}
			CmmsKeepAlive.getInstance().keepAliveResult.onKeepAliveResult(response);

		} catch (JsonManagerException e) {
			// Only HTTP 401 is acted on; other request errors end this run without a callback.
			if (e.getHttpCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				Log.d(TAG, "keep alive: password change!");
				SettingsExit.exitUserPasswordLogin();
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

}
