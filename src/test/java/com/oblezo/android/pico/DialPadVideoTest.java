/*
 * Exercises the dial pad after video is switched on from settings, and the country display of a
 * typed prefix. The first test drives the tabs activity's lifecycle by hand through its
 * ActivityController, found by controllerOf among the fixture's screens. This sends the tabs to
 * the background while the video screen shows and brings them back afterwards. It then recreates
 * the activity to check the call row's new layout, reading views from the new instance. The second
 * test enables the flags setting and types through the dial pad keys.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/**
 * The dial pad when video is switched on: from the settings' video screen, back on the dial pad
 * it still works, and the bottom row shows the video call button beside the call button once the
 * dial pad is laid out with video on. Also the country flag and short name of a typed prefix.
 */
@RunWith(AppTestRunner.class)
public class DialPadVideoTest {

    private AppFixture app;

    @Before
    public void start() throws Exception {
        // the user may switch video (user controlled, off at first), so the settings list the
        // video screen
        app = ScreensStart.loggedIn(fixture -> fixture.cms.setDomainAttribute(
                CmsCmmsAttribute.VIDEO_SETTING.getKey(), "2"));
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void videoSwitchedOnFromSettingsKeepsTheDialPadWorking() throws Exception {
        PicoStartTab tabs = app.tabs;
        // The controller drives the pause, stop, restart and recreate steps below, which the
        // activity alone cannot.
        ActivityController<?> tabsScreen = controllerOf(tabs);
        // Before video is on, the dial pad has no video call button at all.
        assertNull(tabs.findViewById(R.id.video_call_btn));

        // settings tab, video settings row; the tabs go to the background while it shows
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
        assertSame(tabs, app.follow());
        ListView list = (ListView) tabs.findViewById(R.id.settings_list);
        // Stays -1 until a row's title equals the video settings string; the loop condition stops
        // at the first match.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++) {
            // Each row's view is built from the adapter, since the test does not lay out the list.
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.settings_title);
            row = title.getText().toString().equals(tabs.getString(R.string.video_settings)) ? i : -1;
        }
        // The failure message lists the rows found, through CallSteps.rows.
        assertTrue("no video settings row: " + CallSteps.rows(list), row >= 0);
        // The click goes to the button layout of a fresh row view built by getView.
        list.getAdapter().getView(row, null, list).findViewById(R.id.settings_button_layout).performClick();
        // Puts the tabs in the background, as a real start of the video screen would.
        tabsScreen.pause().stop();
        VideoSettingsActivity video = (VideoSettingsActivity) app.follow();
        CheckBox enable = (CheckBox) video.findViewById(R.id.enable_video_cb);
        // Video starts off with the domain setting given in start().
        assertFalse(enable.isChecked());
        enable.performClick();
        app.idle();
        video.findViewById(R.id.save_reorder_button).performClick();
        assertTrue(video.isFinishing());
        // Saving stores the extended-boolean video preference as TRUE.
        assertEquals(Enums.BooleanExtended.TRUE, Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN));

        // back on the dial pad: it resumes, keys type, the call button is there to press
        tabsScreen.restart().resume();
        app.idle();
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, null);
        assertSame(tabs, app.follow());
        CallSteps.press(tabs, "123");
        assertEquals("123", ((EditText) tabs.findViewById(R.id.dialnumber_number_et)).getText().toString());
        // The plain call button shows with video on even before the screen is recreated.
        assertTrue(tabs.findViewById(R.id.dialnumber_call_button_with_text).isShown());

        // laid out anew with video on (the screen rebuilt, as on turning the phone): the video
        // call button right of the call button, no placeholder on that side
        tabsScreen.recreate();
        app.idle();
        Activity again = (Activity) tabsScreen.get();
        ViewGroup callRow = (ViewGroup) again.findViewById(R.id.call_layout);
        View videoButton = again.findViewById(R.id.video_call_btn);
        assertTrue(videoButton.isShown());
        // The video button's layout must sit directly after the call buttons' layout within the
        // call row.
        assertEquals(callRow.indexOfChild(again.findViewById(R.id.call_buttons_layout)) + 1,
                callRow.indexOfChild(again.findViewById(R.id.video_call_btn_layout)));
        assertNull(again.findViewById(R.id.empty_right_btn_layout));
    }

    @Test
    public void aCountryPrefixShowsItsFlagAndShortName() throws Exception {
        ResourceManager.getInstance().setStringValue("enable_flags_countries", "1");
        ResourceManager.getInstance().saveSto();
        PicoStartTab tabs = app.tabs;
        View flag = tabs.findViewById(R.id.dialnumber_countrycodes_iv);
        TextView name = (TextView) tabs.findViewById(R.id.dialnumber_countrycodes_tv);
        // + is a long press on 0
        tabs.findViewById(R.id.dialnumber_0_number_ib).performLongClick();
        // After the long press gives "+", the number reads "+49", the prefix for which the flag
        // and the "DEU" short name are expected.
        CallSteps.press(tabs, "49");
        assertTrue(flag.isShown() && flag.getBackground() != null);
        assertTrue(name.isShown());
        assertEquals("DEU", name.getText().toString());

        // back to +, then a prefix of no country of the list
        tabs.findViewById(R.id.dialnumber_backbutton_up).performClick();
        // Two presses of back delete "9" and "4", leaving "+" before a prefix the list has no
        // country for.
        tabs.findViewById(R.id.dialnumber_backbutton_up).performClick();
        CallSteps.press(tabs, "999");
        assertEquals("+999", ((EditText) tabs.findViewById(R.id.dialnumber_number_et)).getText().toString());
        // With no country matched, the flag and the short name are hidden.
        assertFalse(flag.isShown());
        assertFalse(name.isShown());
    }

    /**
     * Finds the controller whose activity is the given one among the fixture's shown screens, and
     * fails the test if the activity was not started through the fixture.
     */
    private ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> screen : app.screens) {
            if (screen.get() == activity) {
                return screen;
            }
        }
        throw new AssertionError(activity + " not shown");
    }
}
