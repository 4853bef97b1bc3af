package com.oblezo.android.pico.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.util.List;
import java.util.Locale;

/**
 * Where the device is, for the VoIP policy: the MCC of the mobile network it is on (internal), and
 * the MCC that belongs to the country its last location fix lies in (external). A fix counts while
 * it is younger than the expiry given to buildGoogleApiClient; each new fix is told to the
 * callback.
 */
public class ACLocationManager {

	private static final String TAG = "ACLocationManager";
	public static final String NO_COUNTRY_FOUND = "NO_COUNTRY_FOUND";

	private static ACLocationManager instance;

	private Context context;
	private int delay;
	private int expire;
	private int desiredAccuracy;
	private ACLocationManagerWrapper.LocationUpdatedCallback callback;
	private Location lastLocation;

	public static synchronized ACLocationManager getInstance() {
		if (instance == null) {
			instance = new ACLocationManager();
		}
		return instance;
	}

	public synchronized boolean isInitialized() {
		return context != null;
	}

	/**
	 * @param delay           the shortest time between fixes, in milliseconds
	 * @param expire          how long a fix stays valid, in milliseconds
	 * @param desireAccuracy  the accuracy asked for, in meters
	 */
	public synchronized boolean buildGoogleApiClient(Context context, int delay, int expire, int desireAccuracy,
			ACLocationManagerWrapper.LocationUpdatedCallback callback) {
		this.context = context.getApplicationContext();
		this.delay = delay;
		this.expire = expire;
		this.desiredAccuracy = desireAccuracy;
		this.callback = callback;
		return getLocationManager() != null;
	}

	private LocationManager getLocationManager() {
		Context c = context != null ? context : AndroidAdapter.getContext();
		return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isLocationEnabled() {
		LocationManager lm = getLocationManager();
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * Asks each enabled provider for one fix; the fix is kept and told to the callback on the
	 * handler's thread.
	 */
	public void startLocationUpdates(Handler handler) {
		LocationManager lm = getLocationManager();
		if (lm == null) {
			return;
		}
		Looper looper = handler != null ? handler.getLooper() : Looper.getMainLooper();
		for (String provider : lm.getProviders(true)) {
			try {
				lm.requestSingleUpdate(provider, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						onFix(location);
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				}, looper);
			} catch (SecurityException e) {
				Log.e(TAG, "no location permission", e);
			}
		}
	}

	private void onFix(Location location) {
		synchronized (this) {
			if (lastLocation != null && location.getTime() - lastLocation.getTime() < delay
					&& location.getAccuracy() > desiredAccuracy) {
				return;
			}
			lastLocation = location;
		}
		Log.d(TAG, "location fix from " + location.getProvider());
		if (callback != null) {
			callback.locationUpdated();
		}
	}

	public synchronized boolean lastLocationIsValid() {
		return lastLocation != null && System.currentTimeMillis() - lastLocation.getTime() <= expire;
	}

	/**
	 * The MCC of the mobile network the device is registered on, or null when there is none.
	 */
	public String getMccInternal() {
		TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getNetworkOperator();
		if (operator == null || operator.length() < 3) {
			return null;
		}
		return operator.substring(0, 3);
	}

	/**
	 * The MCC of the country of the last valid fix: null without a valid fix, NO_COUNTRY_FOUND
	 * when the place lies in no country (e.g. at sea). The network's MCC stands for its own
	 * country; another country has no MCC here and is given as its ISO code.
	 */
	public String getMccExternal() {
		Location location;
		synchronized (this) {
			if (!lastLocationIsValid()) {
				return null;
			}
			location = lastLocation;
		}
		String countryCode = null;
		try {
			List<Address> addresses = new Geocoder(AndroidAdapter.getContext(), Locale.ENGLISH)
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				countryCode = addresses.get(0).getCountryCode();
			}
		} catch (Exception e) {
			Log.e(TAG, "geocoder failed", e);
			return null;
		}
		if (countryCode == null || countryCode.equals("")) {
			return NO_COUNTRY_FOUND;
		}
		TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && countryCode.equalsIgnoreCase(tm.getNetworkCountryIso())) {
			return getMccInternal();
		}
		return countryCode.toUpperCase(Locale.ENGLISH);
	}
}
