/*
 * Steps shared by the call tests. A test starts a registered app whose sipp peer both registers
 * and answers it, presses digits and the call button, follows the started screens, and idles until
 * a condition holds. Hanging up goes through whichever end button the configuration shows. Screen
 * state is read as text, with list rows flattened into strings. For incoming calls, the app's SIP
 * address is taken from the Contact of its REGISTER in the peer's log so that a sipp caller can
 * target it. The engine shadow records the DTMF codes the engine accepted so tests can check them.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.media.AudioEngineAC;
import com.oblezo.android.engine.MVPhoneCommands;
import com.ixlator.android.media.standin.audio.ShadowAudioEngineAC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the call tests do as the user and as the far end, on top of AppFixture: the app started,
 * logged in and registered at the sipp peer of app/calls/peer.xml (registrar and called party in
 * one), keys pressed on the dial pad, callers started against the app's SIP port.
 */
public final class CallSteps {

    /** The number the tests call and are called from (bob of cms/users.txt). */
    static final String BOB = "15550001002";

    private CallSteps() {
    }

    /** The app logged in as alice and registered at app/calls/peer.xml, which answers its calls. */
    static AppFixture startRegistered() throws Exception {
        return startRegistered(null);
    }

    /** The same with a step of the test's own before the app is launched (CMS attributes, say). */
    static AppFixture startRegistered(ScreensStart.Step beforeLaunch) throws Exception {
        // the device plays the app's tones (ringback, hang-up, busy), each for 100 ms
        return ScreensStart.loggedIn(AppFixture.start("app/calls/peer.xml", "-m", "20"), app -> {
            // The provider answers for every media source with a 100 ms duration and no
            // preparation delay; it is set before the test's own step runs.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
            // A null step is allowed and skipped.
            if (beforeLaunch != null) {
                beforeLaunch.run(app);
            }
        }, null);
    }

    /**
     * Indexed by digit value, so DIGIT_KEYS[c - '0'] maps '0'..'9' to their buttons.
     */
    private static final int[] DIGIT_KEYS = {R.id.dialnumber_0_number_ib, R.id.dialnumber_1_number_ib,
            R.id.dialnumber_2_number_ib, R.id.dialnumber_3_number_ib, R.id.dialnumber_4_number_ib,
            R.id.dialnumber_5_number_ib, R.id.dialnumber_6_number_ib, R.id.dialnumber_7_number_ib,
            R.id.dialnumber_8_number_ib, R.id.dialnumber_9_number_ib};

    /** Presses the keys of the digits on the key pad the screen shows (dial pad or in-call pad). */
    static void press(Activity screen, String digits) {
        for (char c : digits.toCharArray()) {
            // Digits only: a '#' gives index -13 and throws ArrayIndexOutOfBoundsException.
            screen.findViewById(DIGIT_KEYS[c - '0']).performClick();
        }
    }

    /** Presses the dial pad's call button, the one the configuration shows. */
    static void pressCall(Activity tabs) {
        View withText = tabs.findViewById(R.id.dialnumber_call_button_with_text);
        // The labelled button can be in the layout yet detached from it; it is used only when it
        // has a parent, else the plain call button is pressed.
        if (withText != null && withText.getParent() != null) {
            withText.performClick();
        } else {
            tabs.findViewById(R.id.dialnumber_call_button).performClick();
        }
    }

    /** Presses the in-call end button the configuration shows. */
    static void pressEnd(Activity call) {
        // The labelled end button must exist (a missing one throws NullPointerException); when it
        // is not visible, the plain end button is clicked instead.
        View withText = call.findViewById(R.id.call_buttons_end_call_with_text);
        (withText.getVisibility() == View.VISIBLE ? withText : call.findViewById(R.id.call_buttons_end_call)).performClick();
    }

    /**
     * (Added for the number manipulation.) Dials the digits on the main tabs' dial pad, waits for
     * the peer's answer and hangs up.
     */
    public static void callAndHangUp(final AppFixture app, String digits) {
        ((EditText) app.tabs.findViewById(R.id.dialnumber_number_et)).setText("");
        // The number field has just been emptied, so these digits are not appended to a number
        // left over from an earlier call.
        press(app.tabs, digits);
        pressCall(app.tabs);
        // The first follow moves past the calling screen; the one after the answer returns the
        // connected screen that is ended below.
        app.follow();
        app.idleUntil("the answer", () -> started(app, ConnectedActivity.class));
        final Activity call = app.follow();
        pressEnd(call);
        // Waits for both the screen finishing and no session left, so a following call starts from
        // nothing.
        app.idleUntil("the hang up", () -> call.isFinishing() && MVPhoneCommands.getSessions().isEmpty());
    }

    static String text(Activity screen, int id) {
        // The view must be a TextView (EditText and Button are too); any other view throws
        // ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of the rows of a list, each row's texts joined by " | ". */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // A list with no adapter gives an empty string; each row view is built fresh, with no view
        // to reuse.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(texts(row)).append('\n');
        }
        return sb.toString();
    }

    private static String texts(View view) {
        // Hidden or gone TextViews count as empty. A group joins its children's non-empty texts
        // with " | ", recursively: children "A", "" and "00:01" give "A | 00:01".
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = texts(group.getChildAt(i));
                if (t.length() > 0) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }

    /** True when the app has started a screen of that type not shown yet. */
    static boolean started(AppFixture app, Class<? extends Activity> type) {
        // peek leaves the intent queued, so a later follow can still take the screen.
        Intent next = shadowOf(app.app).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
    }

    /**
     * Where the app takes SIP requests: the Contact its REGISTER gave (port 5060 when none). The
     * app listens on the address of this machine's network interface it found (NetworkUtils), so
     * the requests stay on this machine; anything else fails here.
     */
    static String appSipAddress(AppFixture app) throws Exception {
        Matcher m = Pattern.compile("Contact: *<sip:[^@>]*@([0-9.]+)(:([0-9]+))?[;>]").matcher(app.registrar.log());
        assertTrue("no Contact in the REGISTER" + app.registrar.log(), m.find());
        InetAddress address = InetAddress.getByName(m.group(1));
        // getByInetAddress returns null when no local interface has the address.
        assertTrue(address + " is not an address of this machine",
                address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null);
        return m.group(1) + ":" + (m.group(3) != null ? m.group(3) : "5060");
    }

    /** sipp calling the app from bob with one of the app/calls scenarios. */
    static AppFixture.Sipp caller(AppFixture app, String scenario) throws Exception {
        // sipp's -s option sets the user part of the request URI to the app's SIP user.
        return AppFixture.Sipp.client("app/calls/" + scenario, appSipAddress(app), "-s", AppFixture.SIP_USER);
    }

    static int count(String log, String what) {
        int n = 0;
        // Searching again from i + 1 counts overlapping matches: "aaa" holds "aa" twice.
        for (int i = log.indexOf(what); i >= 0; i = log.indexOf(what, i + 1)) {
            n++;
        }
        return n;
    }

    /**
     * The media stand-in (ShadowAudioEngineAC), which also keeps the DTMF events it was asked to
     * send: the stand-in sends no RTP events of its own, so the tests read them here.
     */
    @Implements(value = AudioEngineAC.class, isInAndroidSdk = false)
    public static class ToneRecordingEngine extends ShadowAudioEngineAC {
        /**
         * Static, so tests clear it before use. The copy-on-write list lets tones be added on
         * another thread while the test thread reads it.
         */
        static final List<Integer> tones = new CopyOnWriteArrayList<Integer>();

        @Implementation
        protected static int nSendTone(int audioChannel, int dtmfCode, int duration) {
            int result = ShadowAudioEngineAC.nSendTone(audioChannel, dtmfCode, duration);
            // Only codes the base shadow accepted (result 0) are recorded, in the order they were
            // sent.
            if (result == 0) {
                tones.add(dtmfCode);
            }
            return result;
        }
    }
}
