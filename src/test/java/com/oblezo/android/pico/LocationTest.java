/*
 * Checks the app's location handling under Robolectric: which device fixes are kept, when the kept
 * fix is sent to the CMMS on a push, and how managed and emergency numbers are routed. Each test
 * logs in first, either the generic way through ScreensStart with CMS attributes set in its
 * lambda, or the CMMS brand way through paltelLoggedIn. Location permissions are granted before
 * the app asks for updates. gpsOn must follow the login, since it waits for the app's own update
 * request before any fix is simulated through the shadowed LocationManager. kept reads the stored
 * fix back from Prefs2, and fix builds every simulated Location.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.oblezo.android.pico.gcm.FCMWrapper;

import com.oblezo.android.pico.location.LocationHolder;
import com.oblezo.android.pico.location.LocationUpdater;
import com.oblezo.android.pico.paltel.CMMSLoginActivity;
import com.oblezo.android.pico.paltel.CMMSLoginTest;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * With the CMS's send-location attribute on, the main screen starts the location
 * updates; fixes the device reports through the platform LocationManager reach the app through
 * the fused-location stand-in and are kept (LocationHolder in the preferences); a less precise
 * fix of the same time or a much older one does not replace the kept one, a newer one does.
 * Sending it: the CMMS brands (Paltel here, values-mcc001-mnc04) have a CMMS account to send it
 * under (the generic login has none); a LOCATION_UPDATE push makes the app send the kept fix to
 * the CMMS stand-in, unless the CMMS's login answer leaves sending the location off. Emergency
 * calls: the CMS's managed numbers go to the phone, an emergency one over SIP with the fix first.
 */
@RunWith(AppTestRunner.class)
public class LocationTest {

    /** The Paltel user: the CMMS names the user by the number without the "+". */
    private static final String PALTEL_USER = CMMSLoginTest.NUMBER.substring(1);

    /**
     * Assigned by each test; stop handles it being null.
     */
    private AppFixture app;
    /**
     * Only the brand tests start a BrandCmms, so it stays null elsewhere.
     */
    private BrandCmms cmms;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
        if (cmms != null) {
            cmms.stop();
        }
    }

    @Test
    public void fixesReachTheKeptLocation() throws Exception {
        // the user lets the app know the location; the CMS's login answer switches sending the
        // location on
        app = ScreensStart.loggedIn(fixture -> {
            allowLocation(fixture);
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.SEND_LOCATION_ENABLED.getKey(), "true");
        });
        // Called after login, since the app only asks for updates once its main screen runs.
        LocationManager lm = gpsOn();

        long now = System.currentTimeMillis();
        // Nothing is kept yet, so this first fix must be stored.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 32.0853, 34.7818, 10f, now));
        app.idleUntil("the kept fix", () -> kept() != null && kept().getLatitude() == 32.0853);
        assertEquals(34.7818, kept().getLongitude(), 0);
        assertEquals(10f, kept().getAccuracy(), 0);

        // a fix of the same time 500 m less precise is not taken; a newer one as precise is (the
        // updates were asked for at most one a second)
        nextSecond();
        // Same time as the kept fix, but accuracy 510 against 10. Advancing 1100 ms first, past
        // the one-second interval, means an unchanged latitude comes from the app refusing the
        // fix, not from throttling.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.0, 35.0, 510f, now));
        app.idle();
        assertEquals(32.0853, kept().getLatitude(), 0);
        nextSecond();
        // One second newer with the same accuracy of 10, so it replaces the kept fix.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 32.1, 34.8, 10f, now + 1000));
        app.idleUntil("the newer fix", () -> kept().getLatitude() == 32.1);
        // a fix three minutes old is not taken, however precise
        nextSecond();
        // Time is now − 180000 ms, so it is refused despite its accuracy of 1.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30.0, 33.0, 1f, now - 3 * 60 * 1000));
        app.idle();
        assertEquals(32.1, kept().getLatitude(), 0);

        // LocationUpdater's own view must agree with what the preferences keep.
        Location location = LocationUpdater.getInstance().getLocation();
        assertNotNull(location);
        assertEquals(32.1, location.getLatitude(), 0);
        assertEquals(34.8, location.getLongitude(), 0);
    }

    @Test
    @Config(qualifiers = "mcc001-mnc04")
    public void aLocationPushSendsTheKeptFixToTheCmms() throws Exception {
        paltelLoggedIn("true");
        LocationManager lm = gpsOn();
        long now = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.9038, 35.2034, 10f, now));
        app.idleUntil("the kept fix", () -> kept() != null);

        locationPush();
        // lastLocation stays null until a location arrives, then gives latitude, longitude and
        // time in that order.
        app.idleUntil("the location at the CMMS", () -> cmms.server.lastLocation(PALTEL_USER) != null);
        double[] sent = cmms.server.lastLocation(PALTEL_USER);
        assertEquals(31.9038, sent[0], 0);
        assertEquals(35.2034, sent[1], 0);
        // The sent time equals the fix's own time in ms, not the time it was sent.
        assertEquals(now, (long) sent[2]);
    }

    @Test
    @Config(qualifiers = "mcc001-mnc04")
    public void withSendingOffALocationPushSendsNothing() throws Exception {
        // "false" makes the login answer turn sending the location off.
        paltelLoggedIn("false");
        // a fix kept from an earlier run is there to send
        Prefs2.setClassJson(Prefs2.PEF.EMERGENCY_CALLS_LAST_LOCATION,
                new LocationHolder(fix(LocationManager.GPS_PROVIDER, 31.9038, 35.2034, 10f, System.currentTimeMillis())));

        locationPush();
        // There is no event to wait for when nothing is sent, so a fixed second of idling gives
        // the app time to send before the check.
        long end = System.currentTimeMillis() + 1000;
        app.idleUntil("a second", () -> System.currentTimeMillis() > end);
        assertNull(cmms.server.lastLocation(PALTEL_USER));
    }

    /**
     * The CMS's managed numbers (its login answer's list), dialled on the dial pad, with the
     * CMMS phone design and the CMS's emergency VoIP on: with no location known yet, a managed
     * number goes to the phone's cellular call and no INVITE is sent; once a fix is known, an
     * emergency one goes out to sipp with the location in the INVITE (PIDF-LO), and when sipp
     * refuses it (app/calls/peer.xml: its busy number), the phone's emergency call follows.
     */
    @Test
    public void managedNumbersGoToThePhoneAndAnEmergencyCallCarriesTheFix() throws Exception {
        // The peer scenario handles the SIP side. One managed number is plain, and the other is
        // CallTest.BUSY behind the "!!!" prefix.
        app = ScreensStart.loggedIn(AppFixture.start("app/calls/peer.xml", "-m", "20"), fixture -> {
            allowLocation(fixture);
            fixture.cms.addManagedNumbers("15550001005", "!!!" + CallTest.BUSY);
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_ENABLED.getKey(), "true");
            ResourceManager.getInstance().setStringValue("cmms_phone_design", "1");
            ResourceManager.getInstance().saveSto();
            // Every media source reports a 100 ms duration and no preparation delay, so sounds the
            // app plays can prepare and finish.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        }, null);
        CallSteps.press(app.tabs, "15550001005");
        CallSteps.pressCall(app.tabs);
        app.idle();
        // No fix is known yet, because GPS is only switched on after this call.
        Intent cellular = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, cellular.getAction());
        assertEquals("tel:15550001005", cellular.getDataString());
        // No INVITE may reach the registrar for the managed number.
        assertFalse(app.registrar.log().contains("INVITE sip:"));

        LocationManager lm = gpsOn();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 32.0853, 34.7818, 10f, System.currentTimeMillis()));
        app.idleUntil("the kept fix", () -> kept() != null);
        ((EditText) app.tabs.findViewById(R.id.dialnumber_number_et)).setText("");
        CallSteps.press(app.tabs, CallTest.BUSY);
        CallSteps.pressCall(app.tabs);
        // Once a fix is known, the emergency number goes out over SIP, which starts
        // CallingActivity.
        assertTrue(app.follow() instanceof CallingActivity);
        // The phone's emergency call is started with the CALL_EMERGENCY action, given here as a
        // plain string, on the same BUSY number.
        app.idleUntil("the phone's emergency call", () -> {
            Intent next = shadowOf(app.app).getNextStartedActivity();
            return next != null && "android.intent.action.CALL_EMERGENCY".equals(next.getAction())
                    && ("tel:" + CallTest.BUSY).equals(next.getDataString());
        });
        String log = app.registrar.log();
        // The INVITE must carry a PIDF-LO body whose position lists latitude then longitude, and
        // the peer must have refused it with 486.
        assertTrue(log, log.contains("INVITE sip:" + CallTest.BUSY + "@") && log.contains("Content-Type: application/pidf+xml")
                && log.contains("<gml:pos>32.0853 34.7818</gml:pos>") && log.contains("SIP/2.0 486"));
    }

    private static void allowLocation(AppFixture fixture) {
        // Both the fine and coarse permissions are granted on the fixture's application before the
        // app checks them.
        shadowOf(fixture.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** GPS on, once the app asked for location updates. */
    private LocationManager gpsOn() {
        LocationManager lm = (LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The shadow only delivers simulated fixes to registered listeners, so this waits until
        // the app has requested GPS updates.
        app.idleUntil("the location updates requested", () -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        return lm;
    }

    /**
     * The Paltel login as CMMSLoginTest goes through it (terms, number validated with the code
     * the CMMS stand-in issues, sign-up) to the main tabs; the CMMS's login answer carries the
     * send-location attribute with that value.
     */
    private void paltelLoggedIn(String sendLocation) throws Exception {
        // The registrar scenario accepts any user, with user set to CMMSLoginTest.SIP_USER.
        app = AppFixture.start("app/brands/registrar-any.xml", "-set", "user", CMMSLoginTest.SIP_USER);
        cmms = BrandCmms.start(app);
        // The attribute is set on the brand's domain before login, so the login answer carries it.
        cmms.server.setDomainAttribute("paltel", CmsCmmsAttribute.SEND_LOCATION_ENABLED.getKey(), sendLocation);
        allowLocation(app);
        final CMMSLoginActivity login = CMMSLoginTest.validate(app, cmms);
        ((EditText) login.findViewById(R.id.signup_et)).setText(cmms.server.lastCode(CMMSLoginTest.NUMBER));
        login.findViewById(R.id.signup_btn).performClick();
        app.awaitTabs();
        // Waits for both the tabs and SIP registration, so a push arriving later finds a fully
        // logged-in app.
        app.awaitRegistered(true);
    }

    /** The CMMS's push asking for the location, as the push service hands it to the app. */
    private static void locationPush() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("messageType", "c.a.n.r.l.u");
        // setupService creates the service through its lifecycle, so onMessageReceived runs on an
        // attached service.
        FCMWrapper service = Robolectric.setupService(FCMWrapper.class);
        service.onMessageReceived(new RemoteMessage("push-sender", data));
    }

    private static void nextSecond() {
        // 1100 ms takes the looper past the one-second update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static Location kept() {
        // Null until a fix has been stored.
        LocationHolder holder = (LocationHolder) Prefs2.getClassJson(Prefs2.PEF.EMERGENCY_CALLS_LAST_LOCATION);
        return holder == null ? null : holder.getLocation();
    }

    private static Location fix(String provider, double lat, double lng, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(time);
        // Elapsed realtime is set to the current clock; the wall-clock time passed in is what the
        // tests vary.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
