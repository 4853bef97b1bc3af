/*
 * Opens each settings row of a logged-in app and checks what its screen shows or which intent it
 * hands to another app. It then signs up with a CmmsServer and checks the balance and a voucher
 * top-up. start() runs the CmmsServer from a JSON resource and logs in through
 * ScreensStart.loggedIn, whose callback adds a contact and sets two app strings. stop() closes the
 * app before the server. Navigation goes through AppFixture.follow() and idleUntil(); helpers find
 * a settings row by its title and the next intent started for an action.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.cmmsstub.CmmsServer;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * The settings rows open the account (the SIP account the CMS stand-in handed out),
 * support (an e-mail to the support address), invite by e-mail (a share to the chosen contact),
 * about (the CMS's content page) and the web page; the title bar's state opens the info screen;
 * balance and top-up show and recharge the account the CMMS stand-in keeps.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * NUMBER is validated and signed up with the CMMS server; VOUCHER is typed into the top-up
     * screen.
     */
    private static final String NUMBER = "+15550004001";
    private static final String VOUCHER = "1234567890123456";

    private AppFixture app;
    private CmmsServer cmms;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, which getPort() later gives to CmmsApi; the
        // server's data comes from the cms.json resource, read as UTF-8.
        cmms = new CmmsServer(0, new InputStreamReader(getClass().getResourceAsStream("/app/screens/cmms.json"), StandardCharsets.UTF_8));
        cmms.start();
        app = ScreensStart.loggedIn(fixture -> {
            // This contact is the one the invite screen must list, and its address is the one the
            // share goes to.
            ContactsTestProvider.install().add("Dana", "Roe", Arrays.asList("+15550004002"), Arrays.asList("dana@example.test"));
            // the web page the settings offer, as a CMS language file sets it
            ResourceManager.getInstance().setStringValue("web_page_address", fixture.cms.httpUrl() + "/page?u=${uuid}");
            // the device's log goes with a support mail
            ResourceManager.getInstance().setStringValue("support_logs", "1");
            // Follows the setStringValue calls, the same way AppFixture.start stores its own
            // strings.
            ResourceManager.getInstance().saveSto();
        });
    }

    @After
    public void stop() {
        // The finally block stops the CMMS server even if closing the app throws; app is still
        // null when the login in start() failed.
        try {
            if (app != null) {
                app.stop();
            }
        } finally {
            cmms.stop();
        }
    }

    @Test
    public void accountSupportInviteAboutWebInfoBalanceAndTopUp() throws Exception {
        PicoStartTab tabs = app.tabs;
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
        // follow() returns the same object only when it hands the intent to an open screen through
        // onNewIntent, so the open tabs were reused and no new tabs screen was created.
        assertTrue(app.follow() == tabs);
        ListView list = (ListView) tabs.findViewById(R.id.settings_list);

        // the account: the SIP account of the login
        open(list, tabs.getString(R.string.menu_settings_account));
        // The account screen must show the SIP user AppFixture logs in with and the domain of
        // CmsStandIn.
        AccountActivity account = (AccountActivity) app.follow();
        assertEquals(AppFixture.SIP_USER, text(account, R.id.settingsUserNameET));
        assertEquals(com.oblezo.cmsstub.CmsStandIn.DOMAIN, text(account, R.id.settingsDomainET));
        account.finish();

        // support: a wrong address and a too short description are refused; a good one is handed
        // to the mail app with the device's log (logcat's dump on the phone's storage) and the
        // screen closes
        open(list, tabs.getString(R.string.settings_support));
        SupportActivity support = (SupportActivity) app.follow();
        EditText from = (EditText) support.findViewById(R.id.support_email);
        EditText description = (EditText) support.findViewById(R.id.support_description);
        // An address without a domain is refused with the invalid-address toast, even though the
        // description is long enough.
        from.setText("alice@");
        description.setText("calls drop after a minute");
        support.findViewById(R.id.support_send_email).performClick();
        assertEquals(support.getString(R.string.label_support_invalid_email), ShadowToast.getTextOfLatestToast());
        from.setText("alice@example.test");
        // A valid address with a four-letter description is refused with the mandatory-description
        // toast, and the screen stays open.
        description.setText("help");
        support.findViewById(R.id.support_send_email).performClick();
        assertEquals(support.getString(R.string.support_mandatory_description_error), ShadowToast.getTextOfLatestToast());
        assertTrue(!support.isFinishing());
        description.setText("calls drop after a minute");
        support.findViewById(R.id.support_send_email).performClick();
        assertTrue(support.isFinishing());
        Intent mail = started(Intent.ACTION_SEND);
        // The mail body ends with the description that was typed.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("calls drop after a minute"));
        // The log goes out as a gzip file under GenericFileProvider's authority and its download
        // path.
        assertEquals("content://" + GenericFileProvider.AUTHORITY + "/download/mv_log.txt.gz",
                String.valueOf(mail.getParcelableExtra(Intent.EXTRA_STREAM)));

        // invite by e-mail: the contacts with an address, one chosen, shared to it
        open(list, tabs.getString(R.string.invite_friend_email_settings));
        InviteActivity invite = (InviteActivity) app.follow();
        ListView people = (ListView) invite.findViewById(R.id.viral_contact_list_lv);
        // The list is filled later, so the looper runs until its single entry exists: the only
        // contact with an e-mail address.
        app.idleUntil("the contacts to invite", () -> people.getAdapter() != null && people.getAdapter().getCount() == 1);
        View dana = people.getAdapter().getView(0, null, people);
        assertEquals("dana@example.test", ((TextView) dana.findViewById(R.id.viral_mobile_number)).getText().toString());
        ((CheckBox) dana.findViewById(R.id.viral_checkbox)).setChecked(true);
        // Sending finishes the invite screen and shares to the checked address only.
        invite.findViewById(R.id.viral_send_button).performClick();
        assertTrue(invite.isFinishing());
        Intent share = started(Intent.ACTION_SEND);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Collections.singletonList("dana@example.test"), Arrays.asList(share.getStringArrayExtra(Intent.EXTRA_EMAIL)));

        // about: the content page the CMS sent at login
        open(list, tabs.getString(R.string.settings_about));
        AboutContentActivity about = (AboutContentActivity) app.follow();
        // The about page is loaded as data, not as a URL, so the HTML comes from getLastLoadData.
        String page = shadowOf((WebView) about.findViewById(R.id.unique_help_tv)).getLastLoadData().data;
        assertTrue(page, page.contains("ABOUT page of " + com.oblezo.cmsstub.CmsStandIn.DOMAIN));
        about.finish();

        // the web page: the configured address with the user's id
        open(list, tabs.getString(R.string.label_webpage));
        WebPageActivity web = (WebPageActivity) app.follow();
        // The address set in start() is loaded with its ${uuid} replaced by the user id from
        // Prefs.
        assertEquals(app.cms.httpUrl() + "/page?u=" + Prefs.getSPUuid(),
                shadowOf((WebView) web.findViewById(R.id.webpage_wv)).getLastLoadedUrl());
        web.finish();

        // the title bar's state: its explanation
        tabs.findViewById(R.id.title_bar_client_state_iv).performClick();
        InfoActivity info = (InfoActivity) app.follow();
        // Only checks that both texts are non-empty, whatever the current state is.
        assertTrue(text(info, R.id.info_screen_title_tv).length() > 0);
        assertTrue(text(info, R.id.info_screen_message_tv).length() > 0);
        info.finish();

        // balance and top-up of the account at the CMMS stand-in, signed up as the CMMS login does
        TelephonyManager tm = (TelephonyManager) app.app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // The phone-state permission and a device id are set on the shadow before CmmsApi is
        // initialised and signs up.
        shadowOf(tm).setReadPhoneStatePermission(true);
        shadowOf(tm).setDeviceId("356938035643809");
        // CmmsApi is pointed at the /cmms path of the local CmmsServer's port.
        CmmsApi.init(app.app, new String[] {"http://127.0.0.1:" + cmms.getPort() + "/cmms"}, "mobile", "en",
                5, 2, 1, "provider", "vendor", "15", true, "v1", false);
        CmmsApi.setDomainName(com.oblezo.cmsstub.CmsStandIn.DOMAIN);
        CmmsApi.validateMobileNumber(NUMBER, NUMBER, "US", "en", false, "SMS", NUMBER, "", "");
        // The code that the server issued for NUMBER during validation is read back with lastCode
        // and used for the sign-up, followed by a login.
        CmmsApi.signup(cmms.lastCode(NUMBER));
        CmmsApi.login();

        // The balance and top-up screens are opened directly with show(), not through the settings
        // list.
        BalanceActivity balance = app.show(BalanceActivity.class, new Intent(tabs, BalanceActivity.class));
        // The balance text is the first child of the content root.
        TextView balanceText = (TextView) ((android.view.ViewGroup) balance.findViewById(android.R.id.content)).getChildAt(0);
        app.idleUntil("the balance", () -> balanceText.getText().toString().startsWith(balance.getString(R.string.settings_balance)));
        // A new account shows a balance of 0.0 USD.
        assertTrue(balanceText.getText().toString(), balanceText.getText().toString().contains(": 0.0 USD"));
        balance.finish();

        TopUpAccountActivity topUp = app.show(TopUpAccountActivity.class, new Intent(tabs, TopUpAccountActivity.class));
        TextView topUpBalance = (TextView) topUp.findViewById(R.id.balance);
        // On the top-up screen the balance ends in amount, comma and currency; the button must be
        // enabled once the voucher has been typed.
        app.idleUntil("the balance to top up", () -> topUpBalance.getText().toString().endsWith(" 0.0, USD"));
        ((EditText) topUp.findViewById(R.id.et)).setText(VOUCHER);
        assertTrue(topUp.findViewById(R.id.btn).isEnabled());
        topUp.findViewById(R.id.btn).performClick();
        // After the recharge the balance reads 40.0, and the latest dialog's message starts with
        // the same amount.
        app.idleUntil("the recharge", () -> topUpBalance.getText().toString().endsWith(" 40.0, USD"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("40.0 "));
    }

    /**
     * The next screen started for the action; what was started before it (the system's
     * permission prompt, say) is passed over.
     */
    private Intent started(String action) {
        // A one-element array lets the lambda pass its result out, because a local variable it
        // captures must be effectively final.
        final Intent[] found = new Intent[1];
        app.idleUntil("a screen for " + action, () -> {
            Intent next;
            // Started intents of other actions are taken off the queue and dropped, so a later
            // follow() will not see them.
            while (found[0] == null && (next = shadowOf(app.app).getNextStartedActivity()) != null) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void open(ListView list, String title) {
        // Rows are built through the adapter instead of being taken from the list's children, so
        // rows that are off screen are found too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.settings_title)).getText().toString())) {
                row.findViewById(R.id.settings_button_layout).performClick();
                return;
            }
        }
        // A missing row fails with describe() appended, which names the screen that was showing.
        throw new AssertionError("no settings row " + title + "; " + app.describe());
    }

    private static String text(android.app.Activity a, int id) {
        // Throws if the id is missing or its view is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
