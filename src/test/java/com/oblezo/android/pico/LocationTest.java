package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.oblezo.android.pico.location.LocationHolder;
import com.oblezo.android.pico.location.LocationUpdater;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Location job: with the CMS's send-location attribute on, the main screen starts the location
 * updates; fixes the device reports through the platform LocationManager reach the app through
 * the fused-location stand-in and are kept (LocationHolder in the preferences); a less precise
 * fix of the same time or a much older one does not replace the kept one, a newer one does.
 */
@RunWith(AppTestRunner.class)
public class LocationTest {

    private AppFixture app;

    @Before
    public void start() throws Exception {
        // the user lets the app know the location
        app = ScreensStart.loggedIn(fixture -> shadowOf(fixture.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION), fixture -> {
            // the CMS's answer with sending the location switched on
            BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
            Set<BClientAttribute> da = new HashSet<BClientAttribute>();
            try {
                da.addAll(clrw.getDa());
            } catch (NullPointerException none) {
                // the answer has no attributes
            }
            da.add(new BClientAttribute(CmsCmmsAttribute.SEND_LOCATION_ENABLED.getKey(), "true"));
            clrw.setDa(da);
        });
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void fixesReachTheKeptLocation() throws Exception {
        LocationManager lm = (LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.idleUntil("the location updates requested", () -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        long now = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 32.0853, 34.7818, 10f, now));
        app.idleUntil("the kept fix", () -> kept() != null && kept().getLatitude() == 32.0853);
        assertEquals(34.7818, kept().getLongitude(), 0);
        assertEquals(10f, kept().getAccuracy(), 0);

        // a fix of the same time 500 m less precise is not taken; a newer one as precise is (the
        // updates were asked for at most one a second)
        nextSecond();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.0, 35.0, 510f, now));
        app.idle();
        assertEquals(32.0853, kept().getLatitude(), 0);
        nextSecond();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 32.1, 34.8, 10f, now + 1000));
        app.idleUntil("the newer fix", () -> kept().getLatitude() == 32.1);
        // a fix three minutes old is not taken, however precise
        nextSecond();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30.0, 33.0, 1f, now - 3 * 60 * 1000));
        app.idle();
        assertEquals(32.1, kept().getLatitude(), 0);

        Location location = LocationUpdater.getInstance().getLocation();
        assertNotNull(location);
        assertEquals(32.1, location.getLatitude(), 0);
        assertEquals(34.8, location.getLongitude(), 0);
    }

    private static void nextSecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static Location kept() {
        LocationHolder holder = (LocationHolder) Prefs2.getClassJson(Prefs2.PEF.EMERGENCY_CALLS_LAST_LOCATION);
        return holder == null ? null : holder.getLocation();
    }

    private static Location fix(String provider, double lat, double lng, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
