/*
 * Starts the app with voice dialing already switched on and a language pack already installed, so
 * the recognizer's engine can initialise as soon as the app is up. The before-launch step gives
 * the bound recognizer service to Robolectric, adds the contacts provider, and writes the pack's
 * folder and settings. The tests then wait on VocanomManager's static flags and the service
 * connection's state before driving the dial pad's voice button and the settings screen. What the
 * recognizer hears is set on ShadowAcNlpApi before a recognition starts.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.EngineResource;
import com.ixlator.android.media.service.AcNlpService;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.ixlator.android.media.standin.acnlp.ShadowAcNlpApi;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.settings.VoiceDialingSettings;
import com.oblezo.android.pico.voca.DirectYourCallActivity;
import com.oblezo.android.pico.voca.VocaFragment;
import com.oblezo.android.vocanom.VocanomManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * With voice dialing on for the domain, the app binds the speech recognizer's
 * service and initialises its engine; a contact added on the phone is pushed to it; the dial pad's
 * voice button opens the voice screen, which starts a recognition on the stand-in recognizer (it
 * hears no speech, so no contact is found); the settings tab shows the voice settings row, whose
 * screen opens with the language in use. A contact's name said (handed to the stand-in) opens the
 * contact's number screen, whose end button closes it and whose number is called.
 *
 * The phone is one that logged in with voice dialing before: the switch is remembered (the audio
 * engine reads it when it starts) and the English language pack it fetched then is installed.
 */
@RunWith(AppTestRunner.class)
public class VoiceDialingTest {

    /**
     * The pack's file name: it is recorded as installed, and it is parsed into the current
     * recognition resource.
     */
    private static final String PACK = "lp_en-US_12.tar.gz";

    private AppFixture app;
    /**
     * Kept from the start step so the tests can add contacts to the phone later.
     */
    private ContactsTestProvider phone;

    @Before
    public void start() throws Exception {
        // Set before login, so the audio engine finds the switch on when it starts.
        Prefs2.setBoolean(Prefs2.PF.VOCA_ENABLED, true);
        app = ScreensStart.loggedIn(fixture -> {
            // The domain attribute that turns voice dialing on, set on the CMS before the login
            // answer is built.
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.VOCA_ENABLED.getKey(), "true");
            shadowOf(fixture.app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.RECORD_AUDIO);
            phone = ContactsTestProvider.install();
            // the recognizer's service (in the app's process) bound as the system binds it
            IBinder recognizer = Robolectric.buildService(AcNlpService.class).create().get()
                    .onBind(new Intent(fixture.app, AcNlpService.class));
            // From here on, bindService for this component is handed the binder above.
            shadowOf(fixture.app).setComponentNameAndServiceForBindService(new ComponentName(fixture.app, AcNlpService.class), recognizer);
            // the language pack installed at the earlier login: its folder and the kept settings
            assertTrue(new File(fixture.app.getFilesDir(), "acnlp").mkdirs());
            JsonObject settings = new JsonObject();
            settings.addProperty("installedResourcesFilenames", PACK);
            // The current resource is the pack's parsed resource, serialised with Gson and
            // embedded as a JSON value, not as a string.
            settings.add("currentRecognitionResource", JsonParser.parseString(
                    new Gson().toJson(EngineConfiguration.parseEngineResource(PACK))));
            // commit writes synchronously, so the settings are stored before the app launches and
            // reads them.
            fixture.app.getSharedPreferences("AcnlpSettings", Context.MODE_PRIVATE).edit()
                    .putString("AcnlpSettingsKey", settings.toString()).commit();
        });
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void engineInitialisedContactsPushedVoiceScreenRecognisesAndSettingsOpen() throws Exception {
        AcNlpServiceConnection recognizer = AcNlpServiceConnection.getInstance();
        // The test waits on VocanomManager's static flag, then checks that the service connection
        // reports the engine both connected and initialised.
        app.idleUntil("the recognizer's engine initialised", () -> VocanomManager.isEngineInitlalized);
        assertTrue(recognizer.isEngineConnected());
        assertTrue(recognizer.isEngineInitialized());

        // a contact added on the phone reaches the recognizer's private list through the app's
        // contacts observer
        phone.add("Dana", "Levi", Arrays.asList("+15550003001"), Collections.<String>emptyList());
        // Waits until all three hold together: a list-set result exists, the list setting has
        // finished, and the engine is still initialised. Any one of them can turn true before the
        // others.
        app.idleUntil("the contact list set in the recognizer", () -> recognizer.getAcnlpSettings().getLastPrivateListSetResult() != null
                && VocanomManager.isListSetFinished && VocanomManager.isEngineInitlalized);
        // One contact was added, so the result's summary reports a total of 1.
        assertEquals(1, recognizer.getAcnlpSettings().getLastPrivateListSetResult().summary.total);
        assertTrue(recognizer.isPABExists());

        // the dial pad's voice button: the voice screen starts listening at once; no speech, no contact
        PicoStartTab tabs = app.tabs;
        View voice = tabs.findViewById(R.id.vocaview);
        assertEquals(View.VISIBLE, voice.getVisibility());
        voice.performClick();
        // The voice screen counts as shown once its main button exists in the tab activity.
        app.idleUntil("the voice screen", () -> tabs.findViewById(R.id.main_button) != null);
        // The recognizer hears nothing, so the screen's answer is the no-contacts toast.
        app.idleUntil("the recognition's answer", () -> tabs.getString(R.string.voca_fragment_no_cotacts).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof VocaFragment);
        assertTrue(tabs.findViewById(R.id.main_button).isEnabled());
        // Waiting for the recognition to end first makes the following check cover the whole
        // recognition.
        app.idleUntil("the recognition ended", () -> !recognizer.isInRecognizeState());
        // No activity was started, so no contact screen opened.
        assertEquals("no contact screen opened", null, shadowOf(app.app).peekNextStartedActivity());

        // the settings tab's voice settings row opens its screen with the language in use
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
        assertTrue(app.follow() == tabs);
        ListView list = (ListView) tabs.findViewById(R.id.settings_list);
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            View r = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) r.findViewById(R.id.settings_title);
            // The row is matched on a literal title, not a string resource. A row with no title
            // view is skipped.
            if (title != null && "Voice Settings".equals(title.getText().toString())) {
                row = r;
            }
        }
        assertTrue("no Voice Settings row", row != null);
        row.findViewById(R.id.settings_button_layout).performClick();
        VoiceDialingSettings settings = (VoiceDialingSettings) app.follow();
        ListView rows = (ListView) settings.findViewById(R.id.settings_voice_list);
        // The voice settings screen is expected to have exactly three rows.
        assertEquals(3, rows.getAdapter().getCount());
        String language = EngineResource.getLanguageAsString("en-US");
        boolean shown = false;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each text view contributes its text plus "|", so a row with views "Language" and
            // "English" gives "Language|English|". Looking for the language followed by "|" finds
            // a view whose text ends with the language name.
            shown |= texts(rows.getAdapter().getView(i, null, rows)).contains(language + "|");
        }
        assertTrue(language + " not shown", shown);
    }

    @Test
    public void aNameSaidOpensTheContactsNumberScreenWhichEndsAndCalls() throws Exception {
        AcNlpServiceConnection recognizer = AcNlpServiceConnection.getInstance();
        phone.add("Dana", "Levi", Arrays.asList("+15550003001"), Collections.<String>emptyList());
        app.idleUntil("the contact list set in the recognizer", () -> recognizer.getAcnlpSettings().getLastPrivateListSetResult() != null
                && VocanomManager.isListSetFinished && VocanomManager.isEngineInitlalized);

        // the user says the name on the voice screen: the contact's number screen
        ShadowAcNlpApi.hear("Dana Levi");
        app.tabs.findViewById(R.id.vocaview).performClick();
        // The contact's number screen is opened as an activity, unlike the voice screen, which is
        // shown inside the tab activity.
        app.idleUntil("the contact's number screen", () -> CallSteps.started(app, DirectYourCallActivity.class));
        DirectYourCallActivity numbers = (DirectYourCallActivity) app.follow();
        // Only the last ten digits are compared, so a leading plus or country code is not part of
        // the check.
        assertTrue(CallSteps.text(numbers, R.id.phone_number).endsWith("5550003001"));
        numbers.findViewById(R.id.btn_end).performClick();
        // The end button's work is only complete after idling, so isFinishing is checked
        // afterwards.
        app.idle();
        assertTrue(numbers.isFinishing());

        // opened again, the number is called: the call screen
        DirectYourCallActivity again = app.show(DirectYourCallActivity.class, numbers.getIntent());
        // The skip area places the call: the call screen starts and this screen closes.
        again.findViewById(R.id.skip_layout).performClick();
        app.idleUntil("the call screen", () -> CallSteps.started(app, CallingActivity.class));
        assertTrue(again.isFinishing());
    }

    /** The texts of a row's text views. */
    private static String texts(View v) {
        // A text view is a leaf: its text followed by "|".
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Child texts are joined in view order with no separator of their own, each ending
                // in its own "|".
                sb.append(texts(g.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
