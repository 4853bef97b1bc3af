/*
 * Places outgoing calls through the app against the sipp peer and checks the screens, the SIP
 * traffic and the stored calls. Before each test the recorded DTMF tones are cleared and a
 * registered app is started; only methods named aDialRule… get a CMS dial rule. Tests press
 * dial-pad keys, follow the screens the app starts and idle until the peer's log or the app's
 * state shows the expected step. They then read screen texts, the recent-calls list and
 * CallsTable. The peer's log is the record of every request and response the app exchanged.
 */
package com.oblezo.android.pico;

import static com.oblezo.android.pico.CallSteps.BOB;
import static com.oblezo.android.pico.CallSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.RingManager;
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

import java.util.List;

/**
 * A call from the dial pad through ringing and the answer to the call screen with its
 * timer, DTMF, hold and resume, hang up, and the call in the recent calls and its details. The far
 * end is app/calls/peer.xml. Also the dial pad's empty number, and the rule a call rests on when
 * the far end refuses it: a busy number ends the calling screen and the call is logged.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = CallSteps.ToneRecordingEngine.class)
public class CallTest {

    /** The number the peer answers busy. */
    static final String BUSY = "15550001009";

    private AppFixture app;

    @Rule
    public final TestName test = new TestName();

    @Before
    public void start() throws Exception {
        // Cleared so that the tones counted below are this test's only.
        CallSteps.ToneRecordingEngine.tones.clear();
        // the CMS's dial rule of aDialRule...: a number with a leading 9 is dialled without it
        app = CallSteps.startRegistered(!test.getMethodName().startsWith("aDialRule") ? null
                : fixture -> fixture.cms.setDomainAttribute(CmsCmmsAttribute.RULES_LIST.getKey(), "^9,^9([0-9]*),$1"));
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void dialTalkHoldHangUpAndTheCallInRecents() throws Exception {
        PicoStartTab tabs = app.tabs;
        CallSteps.press(tabs, BOB);
        // The field echoes every pressed key in order.
        assertEquals(BOB, ((EditText) tabs.findViewById(R.id.dialnumber_number_et)).getText().toString());
        CallSteps.pressCall(tabs);

        CallingActivity calling = (CallingActivity) app.follow();
        assertEquals(calling.getString(R.string.call_state_outgoing), text(calling, R.id.call_state_tv));
        assertTrue(text(calling, R.id.contact_name_tv), text(calling, R.id.contact_name_tv).contains(BOB));
        app.idleUntil("the ringback on 180", () -> RingManager.isRinging());

        // The connected screen counts as reached once its start is queued; follow then returns it.
        app.idleUntil("the answer", () -> CallSteps.started(app, ConnectedActivity.class));
        final ConnectedActivity call = (ConnectedActivity) app.follow();
        assertFalse(RingManager.isRinging());
        assertEquals(call.getString(R.string.call_state_connected), text(call, R.id.call_state_tv));
        final ListView top = (ListView) call.findViewById(R.id.call_top_lv);
        // The timer row must reach "00:01" and also carry the number called.
        app.idleUntil("the call's timer at a second", () -> CallSteps.rows(top).contains("00:01"));
        assertTrue(CallSteps.rows(top), CallSteps.rows(top).contains(BOB));

        // DTMF: the in-call key pad, keys 1 and 5
        call.findViewById(R.id.call_buttons_dtmf).performClick();
        CallSteps.press(call, "15");
        // The shadow adds a code only on success, in press order, so two tones read "[1, 5]"; the
        // second click on the DTMF button closes the pad again.
        app.idleUntil("the tones sent", () -> CallSteps.ToneRecordingEngine.tones.size() == 2);
        assertEquals("[1, 5]", CallSteps.ToneRecordingEngine.tones.toString());
        call.findViewById(R.id.call_buttons_dtmf).performClick();

        final String session = MVPhoneCommands.getCurrentSessionID();
        // The hold is done once the session is held, the a=inactive SDP was sent and two ACKs are
        // logged: one for the call's INVITE and one for the hold re-INVITE.
        call.findViewById(R.id.call_buttons_hold).performClick();
        // each re-INVITE's ACK is out before the next request: the app may send that one first
        app.idleUntil("hold", () -> MVPhoneCommands.isIMakeSessionOnHold(session)
                && app.registrar.log().contains("a=inactive")
                && CallSteps.count(app.registrar.log(), "ACK sip:") >= 2);
        assertTrue(call.findViewById(R.id.call_buttons_hold).isSelected());
        call.findViewById(R.id.call_buttons_hold).performClick();
        // Resume is the third INVITE (call, hold, resume), and its ACK the third ACK.
        app.idleUntil("resume", () -> !MVPhoneCommands.isIMakeSessionOnHold(session)
                && CallSteps.count(app.registrar.log(), "INVITE sip:") >= 3
                && CallSteps.count(app.registrar.log(), "ACK sip:") >= 3);
        assertFalse(call.findViewById(R.id.call_buttons_hold).isSelected());

        CallSteps.pressEnd(call);
        app.idleUntil("the hang up", () -> call.isFinishing() && MVPhoneCommands.getSessions().isEmpty()
                && app.registrar.log().contains("BYE sip:"));
        // The peer's log must not contain the word unexpected anywhere.
        assertFalse(app.registrar.log(), app.registrar.log().contains("unexpected"));

        // the recent calls: the call to bob, dialled; its details
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.RECENT_CALLS, null);
        assertTrue(app.follow() == tabs);
        final ListView recents = (ListView) tabs.findViewById(R.id.recentcalls_listview);
        // The list fills asynchronously; exactly one row is expected, since the sandbox starts
        // with no calls.
        app.idleUntil("the call in recents", () -> recents.getAdapter() != null && recents.getAdapter().getCount() == 1);
        String row = CallSteps.rows(recents);
        assertTrue(row, row.contains(BOB) && row.contains(tabs.getString(R.string.recent_view_outgoing_calls)));
        // The first row opens the call's details, whose list must show the number and a duration
        // from 00:00:01 to 00:00:09.
        shadowOf(recents).performItemClick(0);
        CallDetailsActivity details = (CallDetailsActivity) app.follow();
        String detail = CallSteps.rows((ListView) details.findViewById(R.id.listView1));
        assertTrue(detail, detail.contains(BOB) && detail.matches("(?s).*00:00:0[1-9].*"));
    }

    @Test
    public void aBusyNumberEndsTheCallingScreenAndIsLoggedDialled() throws Exception {
        CallSteps.press(app.tabs, BUSY);
        CallSteps.pressCall(app.tabs);
        final CallingActivity calling = (CallingActivity) app.follow();
        // 486: the busy tone plays, then the screen closes
        app.idleUntil("the calling screen to close", () -> calling.isFinishing());
        assertEquals(calling.getString(R.string.call_state_ended), text(calling, R.id.call_state_tv));
        assertTrue(MVPhoneCommands.getSessions().isEmpty());
        assertFalse(CallSteps.started(app, ConnectedActivity.class));
        // A 486 from the peer must leave the ended state, no session, no connected screen and an
        // ACK to BUSY, and one OUTGOING entry for the number in CallsTable.
        assertTrue(app.registrar.log(), app.registrar.log().contains("SIP/2.0 486") && app.registrar.log().contains("ACK sip:" + BUSY));
        List<CallEntry> calls = CallsTable.getInstance().getCallsByPhoneNumber(BUSY);
        assertEquals(1, calls.size());
        assertEquals(CallEntry.CallType.OUTGOING, calls.get(0).callType);
    }

    @Test
    public void aDialRuleReplacesTheNumberWithItsGroups() throws Exception {
        // The rule drops the leading 9, so the INVITE must go to BUSY without it; the test waits
        // only for that INVITE, not for the call's outcome.
        CallSteps.press(app.tabs, "9" + BUSY);
        CallSteps.pressCall(app.tabs);
        assertTrue(app.follow() instanceof CallingActivity);
        app.idleUntil("the INVITE to the number without its 9", () -> app.registrar.log().contains("INVITE sip:" + BUSY + "@"));
    }

    @Test
    public void anEmptyNumberPlacesNoCallButFillsInTheLastNumber() throws Exception {
        PicoStartTab tabs = app.tabs;
        EditText number = (EditText) tabs.findViewById(R.id.dialnumber_number_et);
        // A number of one space counts as empty: startCalling returns false.
        assertFalse(PicoUtils.startCalling(tabs, " "));
        CallSteps.pressCall(tabs);
        app.idle();
        // No screen started and the field stays empty.
        assertNull(shadowOf(app.app).peekNextStartedActivity());
        assertEquals("", number.getText().toString());

        // once a call was made, the empty field takes its number, still without calling
        CallsTable.getInstance().addCall(new CallEntry(BOB, 1000, 2000, 2, null, "c1", null));
        // With one call in the table, the call button on an empty field fills in that call's
        // number instead of calling.
        CallSteps.pressCall(tabs);
        app.idle();
        assertNull(shadowOf(app.app).peekNextStartedActivity());
        assertEquals(BOB, number.getText().toString());
        // No INVITE was sent at any point.
        assertFalse(app.registrar.log().contains("INVITE sip:"));
    }

    @Test
    public void aNumberHandedToTheDialPadIsEditedFromItsEnd() throws Exception {
        PicoStartTab tabs = app.tabs;
        Bundle number = new Bundle();
        number.putString("RemoteUID", BOB);
        // The number handed over under "RemoteUID" shows in the dial pad on the same tabs
        // activity.
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, number);
        assertTrue(app.follow() == tabs);
        EditText field = (EditText) tabs.findViewById(R.id.dialnumber_number_et);
        assertEquals(BOB, field.getText().toString());
        // The back button removes the last digit and 7 is added at the end: 15550001002 becomes
        // 1555000100 and then 15550001007.
        tabs.findViewById(R.id.dialnumber_backbutton_up).performClick();
        CallSteps.press(tabs, "7");
        assertEquals(BOB.substring(0, BOB.length() - 1) + "7", field.getText().toString());
    }
}
