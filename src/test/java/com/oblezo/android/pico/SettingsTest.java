package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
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
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ACSwitch;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings job: the settings tab shows each row SettingsManager builds; a switch row changes its
 * preference; the codec, video and network settings screens save what is chosen and show it again
 * when opened anew.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    private AppFixture app;

    @Before
    public void start() throws Exception {
        // the stand-in's login answer names no codecs; a CMS lists the account's codecs, for any
        // network, Wi-Fi and mobile ("cp", "cpWifi", "cp3G")
        app = ScreensStart.loggedIn(null, fixture -> {
            List<BCodec> codecs = new ArrayList<BCodec>();
            String[] names = {"PCMU/8000", "PCMA/8000", "G729/8000"};
            int[] types = {0, 8, 18};
            for (int i = 0; i < names.length; i++) {
                BCodec codec = new BCodec();
                codec.setCdc(names[i]);
                codec.setPt(types[i]);
                codec.setPtm(20);
                codecs.add(codec);
            }
            LoginManager.getClrw().getCc().setCp(codecs);
            LoginManager.getClrw().getCc().setCpWifi(new ArrayList<BCodec>(codecs));
            LoginManager.getClrw().getCc().setCp3G(new ArrayList<BCodec>(codecs));
        });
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

        // every row shows its title; the rows of the screens of this job are there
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

        // codecs: the codec row opens the screen; a codec switched off is saved when leaving and
        // read back in the same order
        row(list, titles.indexOf(tabs.getString(R.string.codec_settings))).findViewById(R.id.settings_button_layout).performClick();
        CodecActivity codecs = (CodecActivity) app.follow();
        ListView codecList = findList(codecs.getWindow().getDecorView());
        assertNotNull(codecList);
        assertTrue(codecList.getAdapter().getCount() > 1);
        List<String> order = codecNames();
        CheckBox first = (CheckBox) row(codecList, 0).findViewById(R.id.codec_cb);
        assertTrue(first.isChecked());
        first.performClick();
        app.screens.get(app.screens.size() - 1).pause().stop().destroy();
        CodecManager.getInstance().codecsDefalut = null;
        assertTrue(CodecManager.getInstance().loadCodecs());
        assertEquals(order, codecNames());
        assertFalse(CodecManager.getInstance().codecsDefalut.get(0).isEnabled());
        assertTrue(CodecManager.getInstance().codecsDefalut.get(1).isEnabled());

        // video: a codec switched off, saved by Done, shown so again; video itself as it was
        // (switching video on or off makes the dial pad lay out its buttons again, which fails
        // there: DialPadFragment.updateFloatingButtons looks up the views it took out before)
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

    /** A tap on the switch of an ACSwitch. */
    private static void tap(ACSwitch sw) {
        sw.findViewById(R.id.myswitch).performClick();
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
