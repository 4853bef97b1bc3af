/*
 * Keeps the server connection alive with an in-process Timer that runs a keep-alive task every
 * keepAlivePeriod seconds. As in the alarm-based variant, the first constructed object becomes the
 * shared instance, and later constructors update its period and callback. startTimer() does
 * nothing while a timer exists, and stopTimer() cancels and clears it so a later start creates a
 * new one. Each run checks the connection policies, calls the server, retries once after a wait if
 * no result came, and hands the result to the callback.
 */
package com.oblezo.android.pico.cms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.format.DateUtils;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * CmsKeepAlive
 * Use a Timer to keep connection alive towards the server.   
 */
public class CmsKeepAlive {

	private static final String TAG = "CmsKeepAlive";

	private static CmsKeepAlive instance;

	private KeepAliveResult keepAliveResult;
	private Timer keepAliveTimer;
	private int keepAlivePeriod;
	private int cmsKeepAliveResubmitInterval = 5;

	public interface KeepAliveResult {
		// called by startTimer.run()
		void onKeepAliveResult(BKeepAliveResultWrapper result);
	}

	public static synchronized CmsKeepAlive getInstance() {
		return instance;
	}

	/**
	 * Does not register an instance and leaves the period at 0.
	 */
	public CmsKeepAlive(){
	}
	
	public CmsKeepAlive(int keepAlivePeriod, KeepAliveResult keepAliveResult) {
		if (instance == null) {
			instance = this;
		}

		instance.keepAlivePeriod = keepAlivePeriod;
		instance.keepAliveResult = keepAliveResult;
	}
	
	public boolean iskeepAliveActive() {
		if (keepAliveTimer != null) return true;
		return false;
	}

	public void stopTimer() {
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer.purge();
			// Clearing the reference lets iskeepAliveActive() report false and lets startTimer()
			// build a fresh Timer, since a cancelled Timer cannot schedule again.
			keepAliveTimer = null;
		}
	}

	public void startTimer() {

		// The period is in seconds here: 30 gives 30000 ms, used both as the first delay and as
		// the repeat.
		long period = keepAlivePeriod * DateUtils.SECOND_IN_MILLIS;

		// Timer.schedule rejects a period of 0 or less, so keepAlivePeriod must be positive before
		// starting.
		if (keepAliveTimer == null) {
			keepAliveTimer = new Timer();
			keepAliveTimer.schedule(new TimerTask() {
				@Override
				public void run() {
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
						// perform keep alive
						BKeepAliveResultWrapper result = CmsWrapper.keepAlive();

						if (result == null) {	//retry the same request
							try {
								// -1 keeps the current interval, which defaults to 5 seconds.
								cmsKeepAliveResubmitInterval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_KEEP_ALIVE_RESUBMIT_INTERVAL) == -1 ? cmsKeepAliveResubmitInterval : CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_KEEP_ALIVE_RESUBMIT_INTERVAL);
								Thread.sleep(cmsKeepAliveResubmitInterval * 1000);
							} catch (Exception e){
								e.printStackTrace();
							}
							result = CmsWrapper.keepAlive();
						}
						// Runs on the timer thread, and the result is null if both attempts
						// failed.
						keepAliveResult.onKeepAliveResult(result);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, period, period);
		}
	}
}
