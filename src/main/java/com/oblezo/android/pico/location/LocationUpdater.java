package com.oblezo.android.pico.location;

import android.location.Location;

import com.google.android.gms.location.LocationRequest;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.gcm.FCMMessage;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

/**
 * Keeps the device's location while the CMS enables sending it, and sends it to the CMMS server
 * when a push message asks for it.
 */
public class LocationUpdater extends BaseLocationUpdater {

	private static final String TAG = "LocationUpdater";
	/** Two minutes between fixes. */
	private static final long INTERVAL = 2 * 60 * 1000;

	private static LocationUpdater instance;

	private LocationUpdater() {
	}

	public static synchronized LocationUpdater getInstance() {
		if (instance == null) {
			instance = new LocationUpdater();
		}
		return instance;
	}

	@Override
	public boolean isEnabled() {
		return CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.SEND_LOCATION_ENABLED);
	}

	@Override
	public long getInterval() {
		return INTERVAL;
	}

	@Override
	public int getPriority() {
		return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	}

	public void onStart() {
		if (isEnabled()) {
			createLocationRequest();
		}
	}

	public void onEndCall() {
		if (isEnabled()) {
			setNormalMode();
		}
	}

	/**
	 * A push asking for the location: the best fix known is sent to the server.
	 */
	public void processPush(FCMMessage message) {
		Log.d(TAG, "location requested by push");
		if (!isEnabled()) {
			return;
		}
		forceStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Location location = getLocation();
				if (location == null) {
					Log.d(TAG, "no location to send");
					return;
				}
				try {
					CmmsApi.sendLocation(location.getLatitude(), location.getLongitude(), location.getTime());
				} catch (Exception e) {
					Log.e(TAG, "sendLocation failed", e);
				}
			}
		}, "SendLocation").start();
	}
}
