package com.oblezo.android.pico;

import static com.oblezo.android.pico.CallSteps.BOB;
import static com.oblezo.android.pico.CallSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AudioRTPSession;
import com.oblezo.android.media.MediaRTPSessions;
import com.oblezo.android.media.RTPSession;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.miniphone.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In a call to bob, mute and the loudspeaker through AcAudioManager and the
 * media stand-in; a second call added from the call screen's options, then the first call
 * transferred to the second (REFER with Replaces) from the same menu. The in-call volume set in
 * the audio engine settings goes to the engine in the next call. The far end is
 * app/calls/peer.xml, which takes the calls.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = CallSteps.ToneRecordingEngine.class)
public class CallAudioTest {

    static final String CAROL = "15550001003";

    private AppFixture app;

    @Rule
    public TestName test = new TestName();

    @Before
    public void start() throws Exception {
        app = CallSteps.startRegistered(!test.getMethodName().startsWith("aLossyCall") ? null : fixture -> {
            // quality reports each second; a warning for each poor one (no pause between them)
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.CALL_QUALITY_ENABLED.getKey(), "true");
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.CALL_QUALITY_INTERVAL.getKey(), "1");
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.CALL_QUALITY_TRESHOLD.getKey(), "2");
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.CALL_QUALITY_MSG_INTERVAL.getKey(), "0");
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.CALL_QUALITY_PACKT_LOSS_LEVEL.getKey(), "5,10,20");
        });
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void muteSpeakerASecondCallAndATransfer() throws Exception {
        final ConnectedActivity call = dial(BOB);
        final String first = MVPhoneCommands.getCurrentSessionID();

        // mute: the button, the engine's channel
        call.findViewById(R.id.call_buttons_mute).performClick();
        assertTrue(call.findViewById(R.id.call_buttons_mute).isSelected());
        assertTrue(MVPhoneCommands.muteState);
        assertTrue(engineMuted(MVPhoneCommands.getCurrentSession()));
        call.findViewById(R.id.call_buttons_mute).performClick();
        assertFalse(engineMuted(MVPhoneCommands.getCurrentSession()));

        // the loudspeaker: the engine's route, back in AcAudioManager
        call.findViewById(R.id.call_buttons_speaker).performClick();
        app.idleUntil("the speaker route", () -> AcAudioManager.getInstance().getCurrentAudioRoute() == AcAudioManager.AudioRoute.SPEAKER);
        assertTrue(engineLoudspeaker());
        call.findViewById(R.id.call_buttons_speaker).performClick();
        app.idleUntil("the earpiece route", () -> AcAudioManager.getInstance().getCurrentAudioRoute() == AcAudioManager.AudioRoute.HEADSET);
        assertFalse(engineLoudspeaker());

        // a second call: options, add call, the dial pad
        call.findViewById(R.id.call_buttons_add_call).performClick();
        choose(call.getString(R.string.add_call));
        assertTrue(app.follow() == app.tabs);
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, null);
        app.follow();
        final ConnectedActivity second = dial(CAROL);
        app.idleUntil("two calls, the first on hold", () -> MVPhoneCommands.getSessions().size() == 2
                && MVPhoneCommands.isIMakeSessionOnHold(first));
        String peer = app.registrar.log();
        assertTrue(peer, peer.contains("INVITE sip:" + CAROL) && peer.contains("a=inactive"));

        // transfer: bob (held) is referred to carol's call
        second.findViewById(R.id.call_buttons_add_call).performClick();
        choose(second.getString(R.string.transfer_title));
        app.idleUntil("the transfer and bob's call ended", () -> MVPhoneCommands.getSessions().size() == 1
                && app.registrar.log().contains("REFER sip:"));
        peer = app.registrar.log();
        assertTrue(peer, peer.matches("(?s).*Refer-To: *<?sip:" + CAROL + "[^\\n]*\\?replaces=[^\\n]*to-tag.*"));
        CallSteps.pressEnd(second);
        app.idleUntil("the end of the calls", () -> MVPhoneCommands.getSessions().isEmpty());
    }

    /** The engine's switch to the loudspeaker reaches the listeners of the current route. */
    @Test
    public void theSpeakerRouteReachesTheCurrentRouteListeners() throws Exception {
        final ConnectedActivity call = dial(BOB);
        AtomicBoolean told = new AtomicBoolean();
        AcAudioManager.CurrentAudioRouteChanged listener = () -> told.set(true);
        AcAudioManager.getInstance().registerCurrentAudioRouteChanged(listener);
        call.findViewById(R.id.call_buttons_speaker).performClick();
        app.idleUntil("the current route listener told of the speaker", told::get);
        AcAudioManager.getInstance().unregisterCurrentAudioRouteChanged(listener);
        CallSteps.pressEnd(call);
    }

    /**
     * Call quality: the far end's RTP (sent here to the call's port) loses every other
     * packet: the engine's quality report shows the low-quality pop-up and "poor"; once nothing
     * is lost the quality reads excellent and no warning comes back.
     */
    @Test
    public void aLossyCallWarnsOfPoorQuality() throws Exception {
        final ConnectedActivity call = dial(BOB);
        AddressAC port = new AddressAC();
        assertEquals(0, AudioEngineAC.getLocalAddress(audioChannel(MVPhoneCommands.getCurrentSession()), port));
        AtomicBoolean lossy = new AtomicBoolean(true);
        Thread farEnd = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                byte[] rtp = new byte[172];
                rtp[0] = (byte) 0x80;
                for (int seq = 0; !call.isFinishing(); seq++) {
                    ByteBuffer.wrap(rtp, 2, 6).putShort((short) seq).putInt(seq * 160);
                    if (!lossy.get() || seq % 2 == 0) {
                        socket.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName(port.getIPHost()), port.getRTPPort()));
                    }
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        farEnd.start();
        app.idleUntil("the low quality warning", () -> AppFixture.messageShown() != null);
        assertEquals(call.getString(R.string.low_quality_popup_title), String.valueOf(shadowOf(AppFixture.messageShown()).getTitle()));
        assertTrue(text(call, R.id.call_quality_tv), text(call, R.id.call_quality_tv).endsWith(call.getString(R.string.call_quality_poor)));

        lossy.set(false);
        app.idleUntil("excellent quality", () -> text(call, R.id.call_quality_tv).endsWith(call.getString(R.string.call_quality_excellent)));
        AppFixture.messageShown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long twoReports = System.currentTimeMillis() + 2500;
        app.idleUntil("two more reports", () -> System.currentTimeMillis() > twoReports);
        assertNull(AppFixture.messageShown());
        assertTrue(text(call, R.id.call_quality_tv).endsWith(call.getString(R.string.call_quality_excellent)));
        CallSteps.pressEnd(call);
        farEnd.join(5000);
    }

    @Test
    public void theInCallVolumeOfTheSettingsReachesTheEngineInTheNextCall() throws Exception {
        AudioManager device = (AudioManager) app.app.getSystemService(Context.AUDIO_SERVICE);
        int max = device.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        for (int percent : new int[] {35, 70}) {
            AudioEngineSettingsActivity settings = app.show(AudioEngineSettingsActivity.class, new Intent(app.tabs, AudioEngineSettingsActivity.class));
            ViewGroup screen = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
            ((SeekBar) screen.getChildAt(1)).setProgress(percent);
            settings.finish();

            ConnectedActivity call = dial(BOB);
            // the engine's analog volume: that share of its range 0..max
            assertEquals(Math.round(percent * (max + 1) / 100.0), engineVolume());
            CallSteps.pressEnd(call);
            app.idleUntil("the hang up", () -> MVPhoneCommands.getSessions().isEmpty());
        }
    }

    /** Dials the number on the dial pad of the tabs and follows the call until it is answered. */
    private ConnectedActivity dial(String number) {
        CallSteps.press(app.tabs, number);
        CallSteps.pressCall(app.tabs);
        assertTrue(app.follow() instanceof CallingActivity);
        app.idleUntil("the answer", () -> CallSteps.started(app, ConnectedActivity.class));
        return (ConnectedActivity) app.follow();
    }

    /** Clicks the item of the popup menu the call screen shows. */
    private void choose(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no menu", menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            titles.append(item.getTitle()).append(';');
            if (title.equals(item.getTitle().toString())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                app.idle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu: " + titles);
    }

    private static int audioChannel(Session session) {
        for (RTPSession rtp : ((MediaRTPSessions) session.getMedia()).getRTPSessionsList()) {
            if (rtp instanceof AudioRTPSession) {
                return rtp.getChannel();
            }
        }
        throw new AssertionError("no audio in the call");
    }

    @SuppressWarnings({"deprecation", "removal"})
    private static boolean engineMuted(Session session) {
        Boolean muted = new Boolean(false);
        assertEquals(0, AudioEngineAC.getMuteAudioState(audioChannel(session), muted));
        return muted;
    }

    @SuppressWarnings({"deprecation", "removal"})
    private static int engineVolume() {
        Integer volume = new Integer(-1);
        assertEquals(0, AudioEngineAC.GetAnalogVolumeRX(volume));
        return volume;
    }

    @SuppressWarnings({"deprecation", "removal"})
    private static boolean engineLoudspeaker() {
        Boolean on = new Boolean(false);
        assertEquals(0, AudioEngineAC.getLoudspeakerMode(on));
        return on;
    }
}
