// Stand-in for Google Play services' LocationServices: the "fused" provider is the platform
// LocationManager (GPS and network providers), so fixes the device (or a test) reports there reach
// the app's listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        private final Map<LocationListener, android.location.LocationListener> registered =
                new HashMap<LocationListener, android.location.LocationListener>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            Location best = null;
            // Gives the newest fix, by fix time, among the enabled platform providers, or null. A
            // provider without permission is skipped, where Play services throws a
            // SecurityException.
            for (String provider : lm.getProviders(true)) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                } catch (SecurityException e) {
                    // no permission for this provider
                }
            }
            return best;
        }

        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            LocationManager lm = manager(client);
            android.location.LocationListener old = registered.remove(listener);
            if (old != null) {
                lm.removeUpdates(old);
            }
            android.location.LocationListener platform = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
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
            };
            registered.put(listener, platform);
            for (String provider : lm.getProviders(true)) {
                try {
                    // Only the fastest interval is used, as the minimum time. The interval and
                    // priority are ignored, and each enabled provider reports on its own rather
                    // than as one fused stream.
                    lm.requestLocationUpdates(provider, request.getFastestInterval(), 0, platform, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // no permission for this provider
                }
            }
        }

        private LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    };

    private LocationServices() {
    }
}
