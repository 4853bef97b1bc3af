/*
 * Keeps a best-known device location from the Google Play services fused location provider and
 * saves it to preferences, so it outlives the process. createLocationRequest builds and connects a
 * GoogleApiClient on a new thread once, guarded by init. onConnected then requests periodic
 * updates with the subclass's getInterval and getPriority. Each update passes isBetterLocation
 * before it replaces lastLocation and is written as LocationHolder JSON. getLocation tops this up
 * from the client's last known fix and otherwise falls back to the saved copy; isEnabled lets
 * subclasses decide whether any of it starts.
 */
package com.oblezo.android.pico.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

public abstract class BaseLocationUpdater implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private static final String TAG = "BaseLocationUpdater";
	/**
	 * Two minutes in milliseconds (2 × 60 × 1000 = 120000); fixes further apart than this are
	 * judged on time alone.
	 */
	private static final long LOCATION_TIME_UPDATE =  2 * 60 * 1000;
	/**
	 * Best fix held in memory; getLocation also loads it from preferences when it is null.
	 */
	private Location lastLocation;
	private GoogleApiClient mGoogleClient;
	/**
	 * Set before isEnabled is checked, so a first call made while disabled still blocks later
	 * calls until forceStart resets it.
	 */
	private boolean init;

	/**
	 * mGoogleClient is assigned on the worker thread, so getLocation can still see null right
	 * after this returns and fall back to the saved location.
	 */
	public void createLocationRequest() {
		if (!init) {
			Log.d(TAG, "init location");
			init = true;
			if (!isEnabled())
				return;
			Log.d(TAG, "createLocationRequest");

			new Thread(new Runnable() {

				@Override
				public void run() {

					mGoogleClient = buildGoogleApiClient();
					mGoogleClient.connect();
				}
			}).start();
		}
	}

	/**
	 * Registers this object for connection and failure callbacks and adds the location services
	 * API; connecting is left to the caller.
	 */
	private synchronized GoogleApiClient buildGoogleApiClient() {
		return new GoogleApiClient.Builder(AndroidAdapter.getContext())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API)
				.build();
	}

	public abstract boolean isEnabled();

	/**
	 * Clears init so createLocationRequest builds and connects a new client that replaces
	 * mGoogleClient; does nothing while isEnabled is false.
	 */
	public void forceStart() {
		if (isEnabled()) {
			init = false;
			createLocationRequest();
		}
	}

	// callbacks
	/**
	 * Runs when a GoogleApiClient object successfully connects.
	 */
	@Override
	public void onConnected(@Nullable Bundle connectionHint) {
		
		// Without the location permission the connected client requests no updates.
		if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION)){
			Log.d(TAG, "no location permission");
			return;
		}
		
		Log.d(TAG, "onConnected");
		
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(getInterval());
		// The 1000 ms fastest interval lets fixes arrive up to once a second when they are
		// available sooner, while getInterval sets the normal rate.
		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setPriority(getPriority());
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest);
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleClient,
				mLocationRequest, this);
		Log.d(TAG, "Connected");

	}

	public abstract long getInterval();

	public abstract int getPriority();

	/**
	 * Re-requests updates on this same listener with the subclass interval and priority; it needs
	 * mGoogleClient built and connected.
	 */
	public void setNormalMode() {

		if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION)){
			Log.d(TAG, "no location permission");
			return;
		}
		
		Log.d(TAG, "normal mode");

		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(getInterval());
		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setPriority(getPriority());
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest);
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleClient,
				mLocationRequest, this);
	}

	/**
	 * Like setNormalMode, but fixed at a 5000 ms interval with high-accuracy priority.
	 */
	public void setHighMode() {
		
		if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION)){
			Log.d(TAG, "no location permission");
			return;
		}
		
		Log.d(TAG, "high mode");

		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(5000);
		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest);
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleClient,
				mLocationRequest, this);
	}

	/**
	 * Called when the connection to the location client is suspended.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
	}

	@Override
	public void onLocationChanged(Location ml) {
		Log.d(TAG, "location "+ml);
		// Each fix that passes isBetterLocation is kept in memory and written to preferences in
		// the same step, so the saved copy matches lastLocation.
		if (isBetterLocation(ml)) {
			Log.d(TAG, "better location");
			lastLocation = ml;
			Prefs2.setClassJson(Prefs2.PEF.EMERGENCY_CALLS_LAST_LOCATION, new LocationHolder(lastLocation));
		}
	}

	/**
	 * check for better location then the last one
	 */
	private boolean isBetterLocation(Location location) {
		if (lastLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - lastLocation.getTime();
		// Example: a fix 150000 ms newer gives timeDelta 150000 > 120000 and wins outright; one
		// 150000 ms older gives -150000 < -120000 and loses.
		boolean isSignificantlyNewer = timeDelta > LOCATION_TIME_UPDATE;
		boolean isSignificantlyOlder = timeDelta < -LOCATION_TIME_UPDATE;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use
		// the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than two minutes older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - lastLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Example: old accuracy 10 and new 150 give delta 140, which is less accurate but not
		// significantly so, since it is not above 200.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(lastLocation.getProvider(),
				location.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same; a null and a non-null do not.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public Location getLocation() {
		if (mGoogleClient != null){
			Log.d(TAG, "location connected "+mGoogleClient.isConnected());
			// The client's last known fix is consulted only while it is connected, and it replaces
			// lastLocation only if it passes isBetterLocation.
			if (mGoogleClient.isConnected()){
				Location mLastLocation = LocationServices.FusedLocationApi
						.getLastLocation(mGoogleClient);
				Log.d(TAG, "mLastLocation "+mLastLocation);
				if (mLastLocation != null && isBetterLocation(mLastLocation)){
					Log.d(TAG, "device better location");
					lastLocation = mLastLocation;
					Prefs2.setClassJson(Prefs2.PEF.EMERGENCY_CALLS_LAST_LOCATION, new LocationHolder(lastLocation));
				}
			}
		}
		// Preferences are read only when nothing is held in memory. Any failure, such as no saved
		// entry (null then throws on getLocation) or a different stored type, returns null and
		// leaves lastLocation null.
		if (lastLocation == null){
			Log.d(TAG, "get location from prefs");
			try {
				lastLocation = ((LocationHolder)Prefs2.getClassJson(Prefs2.PEF.EMERGENCY_CALLS_LAST_LOCATION)).getLocation();
			} catch (Throwable e) {
				return null;
			}
		}
		return lastLocation;
	}

	public String getProvider() {
		Context mContext = AndroidAdapter.getContext();
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// Reports "GPS" whenever the GPS provider is enabled, otherwise "Cell", whatever provider
		// produced the last fix.
		return isGPSEnabled ? "GPS" : "Cell";

	}

	public boolean isLocationEnabled() {
		
		Context mContext = AndroidAdapter.getContext();
		
		// From KitKat on, any LOCATION_MODE other than off counts as enabled, and a missing
		// setting counts as disabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode = 0;

			try {
				locationMode = Settings.Secure.getInt(
						mContext.getContentResolver(),
						Settings.Secure.LOCATION_MODE);

			} catch (Settings.SettingNotFoundException e) {
				return false;
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;

		} else {
			// Before KitKat, location counts as enabled when the allowed-providers list is
			// non-empty.
			String locationProviders = Settings.Secure.getString(
					mContext.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}

	}

}
