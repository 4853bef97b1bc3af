package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.media.VideoCodecList;
import com.oblezo.android.pico.codec.CodecManager;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.ui.ACSwitch;
import com.oblezo.miniphone.Phone;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The settings tab shows each row SettingsManager builds; a switch row changes its
 * preference; the codec, video and network settings screens save what is chosen and show it again
 * when opened anew; the reset row resets the user's service at the CMS and logs in again; the help
 * row opens the help page; the payment screen opens the balance page with the payment server's key.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    private AppFixture app;

    @Rule
    public final TestName test = new TestName();

    @Before
    public void start() throws Exception {
        if (test.getMethodName().startsWith("reset")) {
            // a registrar that takes the registration after the reset too (a new Call-ID: a
            // second call of sipp)
            app = ScreensStart.loggedIn(AppFixture.start("app/registrar.xml", "-m", "2"), null, null);
        } else {
            app = ScreensStart.loggedIn(null);
        }
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void rowsSwitchAndSettingScreensSaveAndReadBack() throws Exception {
        PicoStartTab tabs = app.tabs;
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
        assertTrue(app.follow() == tabs);
        ListView list = (ListView) tabs.findViewById(R.id.settings_list);

        // every row shows its title; the rows of the screens tested here are there
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = (TextView) row(list, i).findViewById(R.id.settings_title);
            assertTrue("row " + i + " has no title", title.getText().length() > 0);
            titles.add(title.getText().toString());
        }
        for (int res : new int[] {R.string.codec_settings, R.string.ringtone_call_tittle, R.string.settings_reset,
                R.string.settings_support, R.string.settings_about, R.string.invite_friend_email_settings, R.string.upc_log_out}) {
            assertTrue(tabs.getString(res) + " not in " + titles, titles.contains(tabs.getString(res)));
        }

        // a switch row: start with the phone
        int startup = titles.indexOf(tabs.getString(R.string.upc_settings_startup));
        assertTrue("no start-up row in " + titles, startup >= 0);
        boolean before = Prefs.isAutoStartupMode();
        ACSwitch sw = (ACSwitch) row(list, startup).findViewById(R.id.settings_ac_switch);
        assertEquals(View.VISIBLE, sw.getVisibility());
        assertEquals(before, sw.isChecked());
        tap(sw);
        assertEquals(!before, Prefs.isAutoStartupMode());
        assertEquals(!before, sw.isChecked());

        // codecs: the codec row opens the screen with the codecs of the CMS's login answer in its
        // order; a codec switched off is saved at once and when leaving, and read back in the same
        // order; the tick hands the CMS's codecs, in their order, to the phone
        row(list, titles.indexOf(tabs.getString(R.string.codec_settings))).findViewById(R.id.settings_button_layout).performClick();
        CodecActivity codecs = (CodecActivity) app.follow();
        ListView codecList = findList(codecs.getWindow().getDecorView());
        assertNotNull(codecList);
        List<String> order = codecNames();
        assertEquals(Arrays.asList("PCMU/8000", "PCMA/8000", "G729/8000", "telephone-event/8000"), order);
        assertEquals(4, codecList.getAdapter().getCount());
        CheckBox first = (CheckBox) row(codecList, 0).findViewById(R.id.codec_cb);
        assertTrue(first.isChecked());
        first.performClick();
        assertEquals(Arrays.asList("PCMU/8000", "PCMA/8000", "G729/8000"), phoneAudioCodecs());
        assertTrue(Prefs2.getString(Prefs2.PF.CODECS).startsWith("PCMU/8000&0&20&null,false#PCMA/8000&8&20&null,true#"));
        app.screens.get(app.screens.size() - 1).pause().stop().destroy();
        CodecManager.getInstance().codecsDefalut = null;
        assertTrue(CodecManager.getInstance().loadCodecs());
        assertEquals(order, codecNames());
        assertFalse(CodecManager.getInstance().codecsDefalut.get(0).isEnabled());
        assertTrue(CodecManager.getInstance().codecsDefalut.get(1).isEnabled());

        // video: a codec switched off, saved by Done, shown so again; video itself as it was
        // (switching video on is DialPadVideoTest's)
        VideoSettingsActivity video = app.show(VideoSettingsActivity.class, new Intent(tabs, VideoSettingsActivity.class));
        boolean videoBefore = ((CheckBox) video.findViewById(R.id.enable_video_cb)).isChecked();
        ListView videoCodecs = (ListView) video.findViewById(R.id.codecs_list);
        assertTrue(videoCodecs.getAdapter().getCount() > 0);
        CheckBox videoCodec = (CheckBox) row(videoCodecs, 0).findViewById(R.id.codec_cb);
        boolean codecBefore = videoCodec.isChecked();
        videoCodec.setChecked(!codecBefore);
        video.findViewById(R.id.save_reorder_button).performClick();
        assertTrue(video.isFinishing());
        VideoSettingsActivity again = app.show(VideoSettingsActivity.class, new Intent(tabs, VideoSettingsActivity.class));
        assertEquals(videoBefore, ((CheckBox) again.findViewById(R.id.enable_video_cb)).isChecked());
        assertEquals(!codecBefore, ((CheckBox) row((ListView) again.findViewById(R.id.codecs_list), 0).findViewById(R.id.codec_cb)).isChecked());
        List<VideoCodec> saved = VideoCodecList.getInstance().getAvailableCodecs();
        assertEquals(!codecBefore, saved.get(0).isEnabled());
        again.finish();

        // network: not automatic, then the mobile network only
        NetworkSettingsActivity network = app.show(NetworkSettingsActivity.class, new Intent(tabs, NetworkSettingsActivity.class));
        ACSwitch automatic = (ACSwitch) network.findViewById(R.id.network_settings_automatic_cb);
        ACSwitch wifi = (ACSwitch) network.findViewById(R.id.network_settings_selection_wifi_cb);
        assertTrue(automatic.isChecked());
        assertFalse(wifi.findViewById(R.id.myswitch).isEnabled());
        tap(automatic);
        assertEquals(ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS, Prefs.getLocalConnectionPolicy());
        tap(wifi);
        assertEquals(ConnectionManager.LocalConnectionPolicy.THIRD_GENARATION_ONLY, Prefs.getLocalConnectionPolicy());
        network.finish();
        NetworkSettingsActivity reopened = app.show(NetworkSettingsActivity.class, new Intent(tabs, NetworkSettingsActivity.class));
        assertFalse(((ACSwitch) reopened.findViewById(R.id.network_settings_automatic_cb)).isChecked());
        assertFalse(((ACSwitch) reopened.findViewById(R.id.network_settings_selection_wifi_cb)).isChecked());
        assertTrue(((ACSwitch) reopened.findViewById(R.id.network_settings_selection_3g_cb)).isChecked());
        reopened.finish();
        app.idle();
    }

    @Test
    public void openingTheNetworkSettingsChangesNoPolicy() throws Exception {
        NetworkSettingsActivity network = app.show(NetworkSettingsActivity.class, new Intent(app.tabs, NetworkSettingsActivity.class));
        assertTrue(((ACSwitch) network.findViewById(R.id.network_settings_automatic_cb)).isChecked());
        assertFalse(Prefs2.getBoolean(Prefs2.PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG));
        network.finish();
    }

    @Test
    public void resetRenewsTheServiceAndLogsInAgain() throws Exception {
        PicoStartTab tabs = app.tabs;
        BCombinedLoginResultWrapper before = LoginManager.getClrw();
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
        assertTrue(app.follow() == tabs);
        ListView list = (ListView) tabs.findViewById(R.id.settings_list);
        View reset = null;
        for (int i = 0; i < list.getAdapter().getCount() && reset == null; i++) {
            View v = row(list, i);
            if (tabs.getString(R.string.settings_reset).equals(((TextView) v.findViewById(R.id.settings_title)).getText().toString())) {
                reset = v;
            }
        }
        assertNotNull("no reset row; " + app.describe(), reset);

        // the reset asked, confirmed: the CMS resets the user's service, the app unregisters,
        // logs in to the CMS again, takes its new answer and registers again
        reset.findViewById(R.id.settings_button_layout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tabs.getString(R.string.reset_confirm_popup_title), shadowOf(confirm).getTitle().toString());
        button(confirm, tabs.getString(R.string.reset_confirm_popup_proceed)).performClick();
        // (SettingsReset waits up to 15 s for the unregister, whose callback here comes before it
        // waits)
        app.idleUntil("the reset's success", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && tabs.getString(R.string.reset_success_popup_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 45000);
        assertEquals(1, app.cms.resetCount(AppFixture.SIP_USER));
        assertTrue(app.cms.isOnline(AppFixture.SIP_USER));
        assertTrue(LoginManager.getClrw() != before);
        app.awaitRegistered(true);
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        PicoStartTab tabs = app.tabs;
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
        assertTrue(app.follow() == tabs);
        ListView list = (ListView) tabs.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (tabs.getString(R.string.settings_help).equals(((TextView) row(list, i).findViewById(R.id.settings_title)).getText().toString())) {
                row(list, i).findViewById(R.id.settings_button_layout).performClick();
            }
        }
        Activity help = app.follow();
        assertEquals(tabs.getString(R.string.url_help_settings), shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void paymentAsksItsKeyOffTheMainThreadThenOpensTheBalancePage() throws Exception {
        // the payment server answers the key once the screen is shown (at the latest after 5 s); a
        // key long enough that its token runs over one Base64 line
        final String key = "key1.0123456789abcdefghijklmnopqrstuvwxyz_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final CountDownLatch shown = new CountDownLatch(1);
        final AtomicBoolean answeredAfterShown = new AtomicBoolean();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/authkey", exchange -> {
            try {
                answeredAfterShown.set(shown.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] answer = key.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            ResourceManager.getInstance().setStringValue("novocom_authKey_url", url + "/authkey");
            ResourceManager.getInstance().setStringValue("novocom_blance_url", url + "/balance");
            Activity payment = app.show(UPCEmbeddedBrowserActivity.class, new Intent(app.tabs, UPCEmbeddedBrowserActivity.class)
                    .putExtra(UPCEmbeddedBrowserActivity.EMBEDDED_TYPE, UPCEmbeddedBrowserActivity.EmbeddedType.PAYMENT_SETTINGS.toString()));
            shown.countDown();
            WebView page = (WebView) payment.findViewById(R.id.webView1);
            app.idleUntil("the balance page", () -> shadowOf(page).getLastLoadedUrl() != null);
            assertTrue(answeredAfterShown.get());
            String loaded = shadowOf(page).getLastLoadedUrl();
            assertTrue(loaded, loaded.startsWith(url + "/balance?userid="));
            // the server reads back the user and the token, the Base64 of user, password and key
            Map<String, String> query = new HashMap<String, String>();
            for (String pair : loaded.substring(loaded.indexOf('?') + 1).split("&")) {
                query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
            String userId = LoginManager.getSipParams().getSipUserId();
            assertEquals(userId, query.get("userid"));
            assertEquals(userId + LoginManager.getSipParams().getSipUserPassword() + key,
                    new String(Base64.getDecoder().decode(query.get("token")), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    private static Button button(AlertDialog dialog, String text) {
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = dialog.getButton(which);
            if (b != null && text.equals(b.getText().toString())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** A tap on the switch of an ACSwitch. */
    private static void tap(ACSwitch sw) {
        sw.findViewById(R.id.myswitch).performClick();
    }

    private static List<String> phoneAudioCodecs() {
        List<String> names = new ArrayList<String>();
        for (SupportedCodec codec : Phone.instance().supportedAudioCodecs) {
            names.add(codec.getFullMimeName());
        }
        return names;
    }

    private static List<String> codecNames() {
        List<String> names = new ArrayList<String>();
        for (CodecManager.CodecRow row : CodecManager.getInstance().codecsDefalut) {
            names.add(row.codec.getCdc());
        }
        return names;
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
