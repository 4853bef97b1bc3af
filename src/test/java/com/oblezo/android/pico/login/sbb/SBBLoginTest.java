package com.oblezo.android.pico.login.sbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.AppTestRunner;
import com.oblezo.android.pico.BrandCmms;
import com.oblezo.android.pico.ChooseLanguageActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.resource.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The SBB build (values-mcc001-mnc07): from the launcher through the domain selection, the
 * numbers and pass key, the code the CMMS stand-in issues, the sign-up and the login to the
 * registered main tabs; then another language of the domain chosen in the settings, shown from the
 * next launch.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "mcc001-mnc07")
public class SBBLoginTest {

    static final String NUMBER = "+41791234567";

    @Test
    public void domainNumbersCodeToTheRegisteredTabs() throws Exception {
        // The registrar is started from the registrar-any file, with its user set to NUMBER
        // without the leading plus.
        AppFixture app = AppFixture.start("app/brands/registrar-any.xml", "-set", "user", "41791234567");
        BrandCmms cmms = BrandCmms.start(app);
        try {
            assertTrue(app.launch() instanceof SBBLoginActivity);
            final SBBLoginActivity login = app.front(SBBLoginActivity.class);
            // The domain list arrives asynchronously; its ListView counts as found only once it is
            // shown.
            app.idleUntil("the domain list", () -> !views(login, ListView.class).isEmpty());
            ListView domains = views(login, ListView.class).get(0);
            int sbb = -1;
            for (int i = 0; i < domains.getAdapter().getCount(); i++) {
                if ("sbb".equals(((DomainListObject) domains.getAdapter().getItem(i)).getDomainName())) {
                    sbb = i;
                }
            }
            domains.performItemClick(domains.getAdapter().getView(sbb, null, domains), sbb, sbb);
            // The domain is asserted right after the click, with no wait, so storing it happens
            // within the click itself.
            assertEquals("sbb", Prefs.getDomain());

            // The form is counted as ready once three fields are shown: both numbers and the pass
            // key, in layout order.
            app.idleUntil("the number fields", () -> views(login, EditText.class).size() == 3);
            List<EditText> fields = views(login, EditText.class);
            fields.get(0).setText(NUMBER);
            fields.get(1).setText(NUMBER);
            fields.get(2).setText("4711");
            // The first shown button below the title bar is the form's submit button.
            views(login, Button.class).get(0).performClick();

            app.idleUntil("the code field", () -> views(login, EditText.class).size() == 1);
            assertNotNull(cmms.server.lastCode(NUMBER));
            views(login, EditText.class).get(0).setText(cmms.server.lastCode(NUMBER));
            views(login, Button.class).get(0).performClick();

            PicoStartTab tabs = app.awaitTabs();
            app.awaitRegistered(true);
            System.out.println("== SBB\n" + app.describe());
            assertTrue(login.isFinishing());
            assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
            assertTrue(tabs.findViewById(R.id.sliding_tabs).isShown());

            // settings -> Language lists the domain's languages; German fetches its file, which the
            // next launch shows
            PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
            // follow brings the tabs activity forward on its settings tab.
            app.follow();
            ListView settings = (ListView) tabs.findViewById(R.id.settings_list);
            // Each row is built with getView and matched by a title that starts with the
            // choose-language text, so a title carrying more text after it still matches.
            for (int i = 0; i < settings.getAdapter().getCount(); i++) {
                View row = settings.getAdapter().getView(i, null, settings);
                if (((TextView) row.findViewById(R.id.settings_title)).getText().toString()
                        .startsWith(tabs.getString(R.string.settings_choose_language))) {
                    row.findViewById(R.id.settings_button_layout).performClick();
                }
            }
            ChooseLanguageActivity choose = (ChooseLanguageActivity) app.follow();
            ListView languages = views(choose, ListView.class).get(0);
            assertEquals(2, languages.getAdapter().getCount());
            // The domain offers two languages, with German at position 1, which is the row clicked
            // next.
            assertEquals("de", ((LanguageManager.DomainLanguage) languages.getAdapter().getItem(1)).languageCode);
            languages.performItemClick(languages.getAdapter().getView(1, null, languages), 1, 1);
            // The language file is fetched in the background, so its stored presence is polled.
            app.idleUntil("the German file", () -> ResourceManager.getInstance().isStoExist("de"));
            LogoutManager.closeApplication(true, false);
            // Waiting for unregistration before the relaunch means the next launch starts from a
            // closed app, and only that launch shows the new language.
            app.awaitRegistered(false);
            app.launch();
            app.awaitTabs();
            String screen = app.describe();
            System.out.println("== SBB in German\n" + screen);
            // The screen description is also the failure message, so a missing German label shows
            // what was rendered instead.
            assertTrue(screen, screen.contains("RECENT_CALLS \"Anrufe\""));
        } finally {
            app.stop();
            cmms.stop();
        }
    }

    /** The views of that type the screen shows below its title bar, in layout order. */
    static <T extends View> List<T> views(Activity screen, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The walk starts at the window's decor view; collect skips the toolbar subtree, which is
        // how only views below the title bar are returned.
        collect(screen.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A view is taken only if it is shown, and isShown also needs every ancestor to be
        // visible, so views inside hidden layouts are left out.
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        // Children are visited depth first in child order, which gives layout order. ListView rows
        // and the toolbar are not descended into, so list rows and toolbar actions never count as
        // fields or buttons.
        if (view instanceof ViewGroup && !(view instanceof ListView) && view.getId() != R.id.toolbar) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
