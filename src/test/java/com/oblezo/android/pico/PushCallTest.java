/*
 * Tests how the app handles call and message pushes handed to FCMWrapper.onMessageReceived while
 * it runs registered. push builds the call data with BOB as caller, and names the sipp peer's host
 * and port as the push server. Each test sets the ResourceManager flags before pushing, since they
 * decide whether the pushed call is only remembered or fetched with an INVITE carrying Replaces.
 * stop puts those flags back because ResourceManager.getInstance() state carries over between
 * tests.
 */
package com.oblezo.android.pico;

import static com.oblezo.android.pico.CallSteps.BOB;
import static com.oblezo.android.pico.CallSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message for a call from bob, handed to FCMWrapper.onMessageReceived
 * as the push service (the Firebase stand-in) does, while the app runs registered. As configured
 * (enable_foreground_push 0) the app only keeps the pushed call's id and leaves the call to SIP;
 * with foreground push on it fetches the pushed call: an INVITE replacing it goes to the push
 * server named in the message (app/calls/peer.xml), and the answered call shows. An operator's
 * message push shows its title and text, and a tap on it opens its address.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = CallSteps.ToneRecordingEngine.class)
public class PushCallTest {

    private AppFixture app;

    @Before
    public void start() throws Exception {
        // Starts the app already registered to the sipp peer, so each test can push at once.
        app = CallSteps.startRegistered();
    }

    @After
    public void stop() {
        // the settings back as the app has them, for the next test in this class loader
        ResourceManager.getInstance().setStringValue("enable_foreground_push", "0");
        ResourceManager.getInstance().setStringValue("use_out_bound_proxy", "0");
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void aCallPushWhileTheAppRunsOnlyKeepsTheCallId() throws Exception {
        // With the flags as configured, the app must only record this call id.
        push("push-call-1");
        app.idle();
        assertTrue(PushCallHandler.isContain("push-call-1"));
        // No screen, no engine session and no INVITE: the call is left to arrive over SIP.
        assertNull(shadowOf(app.app).peekNextStartedActivity());
        assertTrue(MVPhoneCommands.getSessions().isEmpty());
        assertFalse(app.registrar.log().contains("INVITE sip:"));
    }

    @Test
    public void withForegroundPushTheAppFetchesThePushedCall() throws Exception {
        // the operator's settings, as a CMS language file gives them: foreground push, and the
        // push server as outbound proxy (without one the pushed call goes to the SIP domain,
        // cms.test, which has no DNS entry here)
        ResourceManager.getInstance().setStringValue("enable_foreground_push", "1");
        ResourceManager.getInstance().setStringValue("use_out_bound_proxy", "1");
        // the push token the server sends to, stored once the CMMS took it (no CMMS runs here)
        Prefs.setDeviceRegistrationID("push-token-of-alice");
        // Pushed after the token is stored, so the INVITE can carry it.
        push("push-call-2");

        app.idleUntil("the pushed call answered", () -> CallSteps.started(app, ConnectedActivity.class));
        final ConnectedActivity call = (ConnectedActivity) app.follow();
        String peer = app.registrar.log();
        // The Replaces header must name the pushed call id together with the tags given in the
        // push; the regex accepts either tag order.
        assertTrue(peer, peer.matches("(?s).*INVITE sip:" + BOB + "@.*Replaces: *push-call-2;[^\\n]*-tag=(alice|bob)-tag.*"));
        assertTrue(peer, peer.contains("X-Application-Token: push-token-of-alice"));
        assertEquals(call.getString(R.string.call_state_connected), text(call, R.id.call_state_tv));
        CallSteps.pressEnd(call);
        // Both conditions are needed, so no session stays open once the screen finishes.
        app.idleUntil("the hang up", () -> call.isFinishing() && MVPhoneCommands.getSessions().isEmpty());
    }

    @Test
    public void aPushCallAfterAnEarlierPushRanOutIsFetched() throws Exception {
        ResourceManager.getInstance().setStringValue("enable_foreground_push", "1");
        ResourceManager.getInstance().setStringValue("use_out_bound_proxy", "1");
        // an earlier push call whose parameters ran out a minute ago
        Prefs.setPushModeCallParams("push-call-0", BOB, "alice-tag", "bob-tag", "127.0.0.1",
                String.valueOf(app.registrar.port), "UDP", System.currentTimeMillis() - 60000);
        // Push mode is on, and earlier call parameters expired 60000 ms ago. The new push must
        // still be fetched rather than blocked by them.
        Prefs.setPushMode(true);
        Prefs.setDeviceRegistrationID("push-token-of-alice");
        push("push-call-3");

        app.idleUntil("the pushed call answered", () -> CallSteps.started(app, ConnectedActivity.class));
        final ConnectedActivity call = (ConnectedActivity) app.follow();
        CallSteps.pressEnd(call);
        app.idleUntil("the hang up", () -> call.isFinishing() && MVPhoneCommands.getSessions().isEmpty());
    }

    @Test
    public void anOperatorMessagePushShowsItsTitleAndTextAndATapOpensItsAddress() throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        // Operator message: id, header as the title, body as the text, and url as the address to
        // open.
        data.put("messageType", "c.a.n.c");
        data.put("id", "offer-1");
        data.put("header", "Half price");
        data.put("body", "Calls abroad at half price this week");
        data.put("url", "http://offers.test/half-price");
        Robolectric.setupService(FCMWrapper.class).onMessageReceived(new RemoteMessage("push-sender", data));
        app.idle();

        NotificationManager manager = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // If several notifications have this title, the last one wins.
            shown = "Half price".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) ? n : shown;
        }
        assertNotNull("no notification of the message", shown);
        assertEquals("Calls abroad at half price this week", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // posted on a channel the app made (Android 8 and later drop it otherwise)
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));

        // Sends the content PendingIntent as a tap would.
        shown.contentIntent.send();
        app.idle();
        Intent opened = shadowOf(app.app).getNextStartedActivity();
        // The tap must open the pushed url with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://offers.test/half-price", opened.getDataString());
    }

    /** A push for a call from bob with that call id, the push server being the sipp peer. */
    private void push(String callId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("messageType", "c.a.n.i.c");
        data.put("callId", callId);
        data.put("callerId", BOB);
        data.put("localTag", "alice-tag");
        data.put("remoteTag", "bob-tag");
        // Host and port point at the registrar's sipp peer, so the INVITE that fetches the call
        // reaches it over UDP.
        data.put("MvpnsSipHost", "127.0.0.1");
        data.put("MvpnsSipPort", String.valueOf(app.registrar.port));
        data.put("SswTransportType", "UDP");
        // A fresh service per push, created through its lifecycle before the message is handed to
        // it.
        FCMWrapper service = Robolectric.setupService(FCMWrapper.class);
        service.onMessageReceived(new RemoteMessage("push-sender", data));
    }
}
