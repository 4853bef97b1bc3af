package com.oblezo.android.pico.genericlogin.gvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.AppTestRunner;
import com.oblezo.android.pico.CallSteps;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The GVT build (values-mcc001-mnc02): from the launcher through the tutorial, the token and
 * the strings, the user check with its terms, the portal (whose redirects the test gives, as the
 * portal's pages would), the CMS's check of the user and the activation with the user's number,
 * the contact data form (the strings step brought the CMS's newer language file, whose text the
 * tabs show), then the combined login (whose client token the device proves with the
 * key its activation gave it, having no password) and the push token to the main tabs and the SIP
 * registration.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "mcc001-mnc02")
public class GVTLoginTest {

    @Test
    public void tutorialCheckUserPortalActivationToTabs() throws Exception {
        AppFixture app = AppFixture.start();
        try {
            // a newer English file for the domain the strings step sends (the default), as XmlParser reads it
            String domain = app.app.getString(R.string.default_domain_name);
            app.cms.setLanguageFile(domain, "en", 3, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<file_info domain_id=\"" + domain + "\" language=\"en\" os=\"android\" version=\"3\">\n"
                    + "<id string_name=\"cms\">" + app.cms.httpUrl() + "</id>\n"
                    + "<id string_name=\"token_service\">" + app.cms.httpUrl() + "</id>\n"
                    + "<id string_name=\"tab_recents\">Last calls</id>\n</file_info>\n");
            activatedToTabs(app);
            String screen = app.describe();
            assertTrue(screen, screen.contains("RECENT_CALLS \"Last calls\""));
            assertEquals(FirebaseInstanceId.getInstance().getToken(), app.cms.pushToken(AppFixture.SIP_USER));
        } finally {
            app.stop();
        }
    }

    /**
     * The domain's number manipulation rules (ours): the device's number, the one the login gives
     * (15550001001), is made the international +1 201 555 1001 (stage 0), so the local country
     * is 1 and the local area 201; a national number of that area dialled on the dial pad gets
     * the country code.
     */
    private static final String RULES = String.join("\n",
            "<number_manipulations version=\"1\" setting_visible=\"true\" enabled_by_default=\"true\">",
            "<cnls country_code=\"1\" cnl_position=\"0,3\">",
            "<cnl prefix=\"201\">",
            "<dz name=\"Hackensack\" regex=\"[0-9]{7}\"/>",
            "</cnl>",
            "</cnls>",
            "<manipulation_rules>",
            "<stage_0>",
            "<rule order=\"1\" source_pattern=\"$last\" pattern=\"1555000[0-9]{4}\" source_action=\"$last\" action=\"$del[0,7]$add[0,+1201555]\"/>",
            "</stage_0>",
            "<domestic>",
            "<dialer>",
            "<rule order=\"1\" source_pattern=\"$national\" pattern=\"[0-9]{10}\" source_action=\"$national\" action=\"$add[0,1]\"/>",
            "</dialer>",
            "</domestic>",
            "</manipulation_rules>",
            "</number_manipulations>");

    /**
     * Number manipulation left to the user, on at first (CMS attribute 3): after the combined
     * login the app fetches the domain's rules (NumberManipulationResourceServlet), and a national
     * number dialled on the dial pad goes out to sipp with the country code; with the user's
     * switch off, as dialled.
     */
    @Test
    public void theDomainsRulesRewriteADialledNationalNumber() throws Exception {
        AppFixture app = AppFixture.start("app/calls/peer.xml", "-m", "20");
        try {
            app.cms.setDomainAttribute(CmsCmmsAttribute.NUMBER_MANIPULATION_SETTING.getKey(), "3");
            app.cms.setNumberManipulationFile(1, RULES);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
            AppFixture.attachDatabase();
            activatedToTabs(app);

            CallSteps.callAndHangUp(app, "2015550123");
            assertTrue(app.registrar.log(), app.registrar.log().contains("INVITE sip:12015550123@"));
            // the settings' number manipulation switch off
            Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED, false);
            CallSteps.callAndHangUp(app, "2015550123");
            assertTrue(app.registrar.log(), app.registrar.log().contains("INVITE sip:2015550123@"));
        } finally {
            app.stop();
        }
    }

    /**
     * The area in two zones, the device's number in neither: a number of one zone, then one of
     * the other, both dialled as domestic, with the country code.
     */
    @Test
    public void bothZonesOfTheAreaStayDomestic() throws Exception {
        AppFixture app = AppFixture.start("app/calls/peer.xml", "-m", "20");
        try {
            app.cms.setDomainAttribute(CmsCmmsAttribute.NUMBER_MANIPULATION_SETTING.getKey(), "3");
            app.cms.setNumberManipulationFile(1, RULES.replace("<dz name=\"Hackensack\" regex=\"[0-9]{7}\"/>",
                    "<dz name=\"Hackensack\" regex=\"666[0-9]{4}\"/><dz name=\"Teaneck\" regex=\"777[0-9]{4}\"/>"));
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
            AppFixture.attachDatabase();
            activatedToTabs(app);

            CallSteps.callAndHangUp(app, "2016660123");
            CallSteps.callAndHangUp(app, "2017770123");
            assertTrue(app.registrar.log(), app.registrar.log().contains("INVITE sip:12016660123@")
                    && app.registrar.log().contains("INVITE sip:12017770123@"));
        } finally {
            app.stop();
        }
    }

    /**
     * From the launcher through the tutorial, the user check, the portal, the activation and the
     * contact data form to the registered main tabs.
     */
    private static void activatedToTabs(final AppFixture app) {
        final GVTTutorialActivity tutorial = (GVTTutorialActivity) app.launch();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(GVTTutorialActivity.COMPUTER_PAGE_NUMBER);
        app.idleUntil("the last tutorial page", () -> tutorial.findViewById(R.id.gvt_tutorial_computer_next_btn) != null);
        tutorial.findViewById(R.id.gvt_tutorial_computer_next_btn).performClick();

        // the token and the strings, then the user check
        final GVTLoginActivity login = (GVTLoginActivity) app.follow();
        app.idleUntil("the user check", () -> shadowOf(app.app).peekNextStartedActivity() != null);
        final GVTCheckUserActivity check = (GVTCheckUserActivity) app.follow();
        check.findViewById(R.id.gvt_phone_number_selection_continue_button).performClick();
        ShadowActivity.IntentForResult terms = shadowOf(check).getNextStartedActivityForResult();
        GVTDialogActivity dialog = app.show(GVTDialogActivity.class, terms.intent);
        dialog.findViewById(R.id.gvt_dialog_button_1).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(check).receiveResult(terms.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        // the portal: its authorize page answers with a code, its access page with the token
        final GVTPortalActivity portal = (GVTPortalActivity) app.follow();
        WebView web = (WebView) portal.findViewById(R.id.gvt_portal_webview);
        // the authorize page loaded: its loading dialog goes
        app.idle();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        app.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the redirects that carry the code and the token are not loaded
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, GVTPortalActivity.REDIRECT_URL_AUTHORIZE_VALUE + "?code=4711"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                GVTPortalActivity.REDIRECT_URL_ACCESS_VALUE + "?access_token=" + AppFixture.SIP_USER));
        assertTrue(portal.isFinishing());
        assertEquals(AppFixture.SIP_USER, Prefs.getAccessToken());

        // the CMS checks the user and offers the user's number; activation with it
        app.idleUntil("the number choice", () -> login.findViewById(R.id.gvt_phone_number_selection_listview) != null);
        ListView numbers = (ListView) login.findViewById(R.id.gvt_phone_number_selection_listview);
        assertEquals(1, numbers.getAdapter().getCount());
        login.findViewById(R.id.gvt_phone_number_selection_continue_button).performClick();

        // activated: the device's unique id kept for the combined login, the contact data asked
        app.idleUntil("the contact data form", () -> login.findViewById(R.id.gvt_user_data_email) != null);
        System.out.println("== GVT\n" + app.describe());
        assertEquals(AppFixture.SIP_USER, Prefs.getCustomerId());
        assertTrue(Prefs.isActivated(AppFixture.SIP_USER));
        assertEquals(AppFixture.SIP_USER, Prefs.getSPUuid());
        assertTrue(login.findViewById(R.id.gvt_user_data_collection_continue_button).isShown());

        // the contact data, then the combined login and the push token: the main tabs, registered
        ((EditText) login.findViewById(R.id.gvt_user_data_email)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.gvt_user_data_phone)).setText("11987654321");
        login.findViewById(R.id.gvt_user_data_collection_continue_button).performClick();
        app.awaitTabs();
        app.awaitRegistered(true);
    }
}
