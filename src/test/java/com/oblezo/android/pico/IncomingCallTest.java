/*
 * Drives the app's incoming-call handling end to end under Robolectric, with sipp scenarios
 * calling the app's SIP port. Each test starts a registered app through CallSteps. For every call
 * it starts a sipp caller, waits with idleUntil until the expected activity has started, takes it
 * with follow(), presses its buttons, and checks the scenario's outcome with passed(10000) before
 * stopping sipp in a finally block. The calls run strictly one after another: each must end and
 * its screen close before the next caller starts. Outcomes are read back from the notifications,
 * the recent calls list and CallsTable.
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

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.upc.CallDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Incoming calls: bob calls the app (sipp on 127.0.0.1 sending to the app's SIP port); the
 * incoming call screen, answer, talk, hang up; a second call rejected (486); a third one the
 * caller gives up on, which is a missed call in the recent calls and in the notifications. Then
 * the rule behind them: a second caller while a call rings is turned away busy and logged missed.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = CallSteps.ToneRecordingEngine.class)
public class IncomingCallTest {

    /**
     * Set in start for every test and stopped in stop; stays null if startup threw.
     */
    private AppFixture app;

    /**
     * Gives the running test's name, which start uses to decide whether the remote account
     * settings are needed.
     */
    @Rule
    public TestName test = new TestName();

    @Before
    public void start() throws Exception {
        // Only tests whose names begin with "theRemoteAccount" get the setup lambda; all others
        // pass null. The same BOB address is used as both the client and the server remote
        // account, so the app's MESSAGEs reach the registrar at its port whichever role it takes.
        app = CallSteps.startRegistered(!test.getMethodName().startsWith("theRemoteAccount") ? null : fixture -> {
            // bob's account, reached through the SIP server, is the remote app on either side
            String bob = "sip:" + BOB + "@127.0.0.1:" + fixture.registrar.port;
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_CLIENT.getKey(), bob);
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER.getKey(), bob);
        });
    }

    @After
    public void stop() {
        // Guarded because startRegistered may have thrown before app was assigned.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void answerRejectAndAMissedCall() throws Exception {
        PicoStartTab tabs = app.tabs;

        AppFixture.Sipp bob = CallSteps.caller(app, "caller.xml");
        try {
            // The activity is only taken with follow() once CallSteps.started reports that it
            // exists, so the cast below cannot see a stale screen.
            app.idleUntil("the incoming call screen", () -> CallSteps.started(app, IncomingCallActivity.class));
            IncomingCallActivity incoming = (IncomingCallActivity) app.follow();
            assertEquals(incoming.getString(R.string.call_state_incoming), text(incoming, R.id.call_state_tv));
            // the caller's display name from the From header
            assertEquals("Bob", text(incoming, R.id.contact_name_tv));
            // Answering replaces the incoming screen with ConnectedActivity, which the next
            // follow() returns.
            incoming.findViewById(R.id.incoming_call_answer_btn).performClick();
            final ConnectedActivity call = (ConnectedActivity) app.follow();
            assertEquals(call.getString(R.string.call_state_connected), text(call, R.id.call_state_tv));
            final ListView top = (ListView) call.findViewById(R.id.call_top_lv);
            // Seeing "00:01" in the top list shows the call timer is running, so the call is truly
            // connected before it is ended.
            app.idleUntil("the call's timer at a second", () -> CallSteps.rows(top).contains("00:01"));
            CallSteps.pressEnd(call);
            // Both conditions are needed. A finishing screen alone could leave an engine session
            // open, and the next caller would then meet a call still in progress.
            app.idleUntil("the hang up", () -> call.isFinishing() && MVPhoneCommands.getSessions().isEmpty());
            // passed waits up to 10000 ms for the sipp scenario to finish; the sipp log is added
            // to the failure message.
            assertTrue("bob's call did not end well" + bob.log(), bob.passed(10000));
        } finally {
            // Stopping in finally means a failed assertion never leaves this sipp running into the
            // next call.
            bob.stop();
        }

        AppFixture.Sipp rejected = CallSteps.caller(app, "caller-rejected.xml");
        try {
            app.idleUntil("the second incoming call", () -> CallSteps.started(app, IncomingCallActivity.class));
            final IncomingCallActivity incoming = (IncomingCallActivity) app.follow();
            // Reject makes the app answer 486, which is what caller-rejected.xml expects.
            incoming.findViewById(R.id.incoming_call_reject_btn).performClick();
            assertTrue("no 486 for the rejected call" + rejected.log(), rejected.passed(10000));
            // Checked after the sipp result, since the screen may close only after the response
            // has gone out.
            app.idleUntil("the screen to close", () -> incoming.isFinishing());
        } finally {
            rejected.stop();
        }

        // This scenario cancels before anyone answers, so no button is pressed for it.
        AppFixture.Sipp missed = CallSteps.caller(app, "caller-gives-up.xml");
        try {
            app.idleUntil("the third incoming call", () -> CallSteps.started(app, IncomingCallActivity.class));
            final IncomingCallActivity incoming = (IncomingCallActivity) app.follow();
            assertTrue("the caller did not give up well" + missed.log(), missed.passed(10000));
            // the screen closes once the hang-up tone has played
            app.idleUntil("the screen to close", () -> incoming.isFinishing());
        } finally {
            missed.stop();
        }

        // the missed call: a notification and a row of the recent calls
        NotificationManager notifications = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // If several notifications match, the last one is kept; null means none matched.
        Notification missedNote = null;
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // "Missed call: name", or "n missed calls" once there are more
            String text = String.valueOf(shadowOf(n).getContentText());
            // The single-call text holds the resource string together with the name, and the count
            // form ends with it, hence contains for one and endsWith for the other.
            if (text.contains(app.app.getString(R.string.app_notification_missed_call))
                    || text.endsWith(app.app.getString(R.string.app_notification_missed_calls))) {
                missedNote = n;
            }
        }
        // The message gives the number of notifications found, to help tell an empty list from a
        // wrong text.
        assertNotNull("no missed call notification among " + shadowOf(notifications).getAllNotifications().size(), missedNote);

        // Opens the recent calls tab. follow() must return the same tabs activity, not a new
        // instance.
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.RECENT_CALLS, null);
        assertTrue(app.follow() == tabs);
        final ListView recents = (ListView) tabs.findViewById(R.id.recentcalls_listview);
        // The adapter is filled later, so this waits until it exists and has at least one row.
        app.idleUntil("the calls in recents", () -> recents.getAdapter() != null && recents.getAdapter().getCount() > 0);
        String rows = CallSteps.rows(recents);
        assertTrue(rows, rows.contains(BOB));
        // bob's calls: the answered one with its duration, the rejected and the missed one
        // without (missed)
        shadowOf(recents).performItemClick(0);
        CallDetailsActivity details = (CallDetailsActivity) app.follow();
        // CallSteps.rows joins the rows with newlines, so splitting gives one string per call.
        String[] calls = CallSteps.rows((ListView) details.findViewById(R.id.listView1)).split("\n");
        int missedCalls = 0;
        for (String call : calls) {
            // Only a row containing an hh:mm:ss time, such as 00:00:01, counts as answered and
            // adds 0; any other row adds 1.
            missedCalls += call.matches(".*\\b\\d\\d:\\d\\d:\\d\\d\\b.*") ? 0 : 1;
        }
        // Three calls: answered, rejected and missed.
        assertEquals(java.util.Arrays.toString(calls), 3, calls.length);
        // Both the rejected and the missed call lack a duration, so the count is 2.
        assertEquals(java.util.Arrays.toString(calls), 2, missedCalls);
    }

    /**
     * The remote account: an incoming call is told to the remote app by a MESSAGE, and the
     * remote app's answer (ACCEPT, then REJECT for a second call) answers or refuses it; the
     * remote app's MESSAGE of a call it has opens the remote call pop-up, whose accept answers it.
     */
    @Test
    public void theRemoteAccountIsToldOfCallsAndAnswered() throws Exception {
        AppFixture.Sipp caller = CallSteps.caller(app, "caller.xml");
        try {
            app.idleUntil("the incoming call screen", () -> CallSteps.started(app, IncomingCallActivity.class));
            app.follow();
            // The MESSAGE goes through the registrar, so its log is polled until the request
            // action name shows up.
            app.idleUntil("the MESSAGE to the remote app", () -> app.registrar.log().contains("REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION"));
            String peer = app.registrar.log();
            // (?s) lets .* span lines. The request line must address BOB, the body must carry
            // BOB's number, and the request type must be WITHOUT_VIDEO.
            assertTrue(peer, peer.matches("(?s).*MESSAGE sip:" + BOB + "@[^\\n]*\\n.*REMOTE_SIP_MESSAGE_PHONE_NUMBER: *" + BOB + ".*")
                    && peer.contains("REMOTE_SIP_MESSAGE_REQUEST_TYPE: WITHOUT_VIDEO"));
            // remoteAnswers returns once sipp's answer MESSAGE got its 200; the app must then
            // answer the ringing call without any button press.
            remoteAnswers("ACCEPT");
            app.idleUntil("the connected call screen", () -> CallSteps.started(app, ConnectedActivity.class));
            final ConnectedActivity call = (ConnectedActivity) app.follow();
            CallSteps.pressEnd(call);
            // caller.xml passing means its INVITE was answered and the call was then ended by
            // pressEnd.
            assertTrue("no 200 for the accepted call" + caller.log(), caller.passed(10000));
        } finally {
            caller.stop();
        }

        AppFixture.Sipp rejected = CallSteps.caller(app, "caller-rejected.xml");
        try {
            app.idleUntil("the second incoming call", () -> CallSteps.started(app, IncomingCallActivity.class));
            final IncomingCallActivity incoming = (IncomingCallActivity) app.follow();
            // REJECT from the remote app must both close the incoming screen and refuse the
            // caller; both are checked below.
            remoteAnswers("REJECT");
            app.idleUntil("the screen to close", () -> incoming.isFinishing());
            assertTrue("no refusal of the rejected call" + rejected.log(), rejected.passed(10000));
        } finally {
            rejected.stop();
        }

        // Here sipp plays the remote app, sending a MESSAGE about a call it holds.
        AppFixture.Sipp remote = CallSteps.caller(app, "remote-incoming.xml");
        try {
            app.idleUntil("the remote call pop-up", () -> CallSteps.started(app, PopUpActivity.class));
            PopUpActivity popup = (PopUpActivity) app.follow();
            assertTrue("no 200 for the remote app's MESSAGE" + remote.log(), remote.passed(10000));
            // The pop-up activity shows its buttons in a dialog, taken here as the latest one
            // shown.
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.remote_call_buttons_accept).performClick();
            // Accepting sends a response MESSAGE back through the registrar, so its log is polled
            // for the response action.
            app.idleUntil("the answer to the remote app", () -> app.registrar.log().contains("REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION"));
            assertTrue(app.registrar.log(), app.registrar.log().contains("REMOTE_SIP_MESSAGE_RESPONSE_TYPE: ACCEPT"));
            // After accept, both the pop-up activity and its dialog must be gone.
            assertTrue(popup.isFinishing() && !dialog.isShowing());
        } finally {
            remote.stop();
        }
    }

    /** The remote app's answer MESSAGE to the ringing call, as sipp sends it. */
    private void remoteAnswers(String response) throws Exception {
        // Sends the answer to the app's own SIP address. "-s" sets the request user to SIP_USER,
        // and "-key response" fills the scenario's response field with ACCEPT or REJECT.
        AppFixture.Sipp answer = AppFixture.Sipp.client("app/calls/remote-answer.xml", CallSteps.appSipAddress(app),
                "-s", AppFixture.SIP_USER, "-key", "response", response);
        try {
            assertTrue("no 200 for the remote app's answer" + answer.log(), answer.passed(10000));
        } finally {
            answer.stop();
        }
    }

    @Test
    public void aSecondCallerWhileOneRingsGetsBusyAndIsMissed() throws Exception {
        // The first caller gives up later, so its call keeps ringing while the second one arrives.
        AppFixture.Sipp first = CallSteps.caller(app, "caller-gives-up.xml");
        AppFixture.Sipp second = null;
        try {
            app.idleUntil("the incoming call screen", () -> CallSteps.started(app, IncomingCallActivity.class));
            final IncomingCallActivity incoming = (IncomingCallActivity) app.follow();
            // caller-rejected.xml expects a 486, which here must come from the app by itself, with
            // no button pressed.
            second = CallSteps.caller(app, "caller-rejected.xml");
            assertTrue("no 486 for the second caller" + second.log(), second.passed(10000));
            // After idling, the first call's screen must still be up, and no new activity may have
            // started for the second caller.
            app.idle();
            assertFalse(incoming.isFinishing());
            assertNull(shadowOf(app.app).peekNextStartedActivity());
            // Only now does the first caller give up, ending the ringing call.
            assertTrue("the first caller did not give up well" + first.log(), first.passed(10000));
            app.idleUntil("the screen to close", () -> incoming.isFinishing());
        } finally {
            first.stop();
            if (second != null) {
                second.stop();
            }
        }
        // Both calls came from BOB, so CallsTable must hold two entries for that number. Both are
        // MISSED: the first was never answered, and the second was turned away busy.
        List<CallEntry> calls = CallsTable.getInstance().getCallsByPhoneNumber(BOB);
        assertEquals(2, calls.size());
        for (CallEntry call : calls) {
            assertEquals(CallEntry.CallType.MISSED, call.callType);
        }
    }
}
