/*
 * Keeps the app's language state: the domain's languages stored as one JSON object in Prefs2, the
 * STO that ResourceManager treats as current, and listeners told when a new language file arrives.
 * updateLanguage compares the device language from ResourceManager.getLocalLanguage with the last
 * saved local and file languages. When the app is not closed or push is enabled and neither
 * matches, it starts one of two AsyncTasks, chosen by the cmms_enable resource, and then calls
 * setCurrentLanguage at once without waiting. Each task asks the server for a newer file; on
 * success it parses it and notifies listeners, and on failure it puts back the earlier STO and may
 * show a popup. newLanguageNative, context and showErrorMesssage are fields shared between
 * updateLanguage and the tasks.
 */
package com.oblezo.android.pico.resource;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainLanguageEntity;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageManager {

    private static final String TAG = "LanguageManager";

    /**
     * Built lazily by the first getInstance call and then reused, so the context read in the
     * constructor comes from that first call.
     */
    private static LanguageManager instance = null;
    /**
     * Set by updateLanguage to the device language and read by the task it starts; the task clears
     * it to null after choosing a language, and a null value makes a task ask for the current
     * STO's language and version instead.
     */
    private String newLanguageNative;
    /**
     * Refreshed on every updateLanguage call; the tasks use it to start the popup activity.
     */
    private Context context = null;
    /**
     * Starts true; a failed fetch clears it after the popup step, so later failures stay silent
     * until a successful fetch sets it true again.
     */
    private boolean showErrorMesssage = true;

    /**
     * Wrapper that Prefs2.setClassJson stores as one object and getDomainLanguages reads back with
     * a cast.
     */
    public class DomainLanguageList {
        public List<DomainLanguage> domainLanguageList = new ArrayList<>();
    }

    /**
     * One language of the domain; defaultLang marks the entry that getLanguageCode returns in
     * place of its argument.
     */
    public class DomainLanguage {

        public String languageCode;
        public String languageDisplayName;
        public boolean defaultLang;

        private DomainLanguage() {

        }

        /**
         * Sets the fields as given; saveDomainLanguagesEntity fills in a missing display name
         * before calling this.
         */
        private DomainLanguage(String code, String displayName, boolean defaultLang) {
            languageCode = code;
            languageDisplayName = displayName;
            this.defaultLang = defaultLang;
        }
    }

    private LanguageManager() {
        context = AndroidAdapter.getContext();
    }

    /**
     * Besides saving the code, sets the current STO's version to -1, the same value the tasks send
     * when no readable STO exists for a language.
     */
    public void setUserChosenLanguage(String languageChosen) {
        android.util.Log.d(TAG, "Language code = " + languageChosen);
        Prefs2.setString(Prefs2.PF.USER_CHOSEN_LANGUAGE, languageChosen);
        ResourceManager.getInstance().getCurrentSto().setVersion(-1);
    }

    public static LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    /************************************************************************************/
    // DOMAIN LANGUAGES
    /************************************************************************************/

    public void saveDomainLanguagesEntity(List<DomainLanguageEntity> list) {

        // Replaces the whole stored list. A default entry is inserted at index 0 and the others
        // are appended in input order, so with entities A(default), B and C(default) the list goes
        // [A], then [A, B], then [C, A, B]: the last default leads.
        DomainLanguageList domainLanguageList = new DomainLanguageList();

        // list must not be null; an empty list stores an empty wrapper, which getDomainLanguages
        // then returns as an empty list rather than null.
        for (DomainLanguageEntity entity : list) {

            String name = entity.getName();
            String code = entity.getCode();
            boolean defaultLang = entity.getDefaultLang();

            Log.d(TAG, "langName: " + name);
            Log.d(TAG, "langCode: " + code);
            Log.d(TAG, "defaultLang: " + defaultLang);

            // Both a real null and the literal text "null" count as missing, and the name is then
            // derived from the code through Locale.
            if (name == null || name.equals("null")) {
                name = getLocalDisplayLanguageByCountryCode(code);
                Log.d(TAG, "getLocalDisplayLanguageByCountryCode langName: " + name);

            }

            if (defaultLang) {
                domainLanguageList.domainLanguageList.add(0, new DomainLanguage(code, name, defaultLang));
            } else {
                domainLanguageList.domainLanguageList.add(new DomainLanguage(code, name, defaultLang));
            }
        }
        Prefs2.setClassJson(Prefs2.PEF.AVAILABLE_LANGUAGES_OBJECT, domainLanguageList);
    }

    public ArrayList<DomainLanguage> getDomainLanguages() {
        // Null here means nothing has been saved yet; callers such as getLanguageCode and
        // getCurrentLanguageDisplayname check for it.
        DomainLanguageList domainLanguageList = (DomainLanguageList) Prefs2.getClassJson(Prefs2.PEF.AVAILABLE_LANGUAGES_OBJECT);
        if (domainLanguageList == null) {
            return null;
        } else {
            // A new ArrayList, so adding or removing entries in the result leaves the stored
            // wrapper alone; the entries themselves are shared.
            return new ArrayList<>(domainLanguageList.domainLanguageList);
        }
    }

    /**
     * Uses the code as both language and country. getDisplayLanguage names the language in the
     * default locale, and the default is that same locale during the call, so the name comes out
     * in the language itself, for example "de" gives "Deutsch". The earlier default is restored
     * before returning.
     */
    private String getLocalDisplayLanguageByCountryCode(String countryCode) {
        Locale savedLocale = Locale.getDefault();
        Locale userDefineLocale = new Locale(countryCode, countryCode);
        Locale.setDefault(userDefineLocale);
        String displayLanguage = userDefineLocale.getDisplayLanguage();
        Locale.setDefault(savedLocale);
        return displayLanguage;
    }

    /**
     * The argument only survives when no list is saved or no entry is marked default. With a saved
     * list [fr(default), en], getLanguageCode("en") returns "fr".
     */
    public String getLanguageCode(String languageCode) {

        String languageCodeDeafult = languageCode;
        ArrayList<DomainLanguage> arrLanguage = getDomainLanguages();

        // no domain languages saved yet: keep the given code
        if (arrLanguage == null) {
            return languageCodeDeafult;
        }

        // Takes the first default found; saveDomainLanguagesEntity puts a default at the front, so
        // this is normally the first entry.
        for (DomainLanguage domainLanguage : arrLanguage) {
            if (domainLanguage.defaultLang) {
                languageCodeDeafult = domainLanguage.languageCode;
                break;
            }
        }
        return languageCodeDeafult;
    }

    public String getCurrentLanguageID() {

        // Reads the STO saved for the device language, not necessarily the one ResourceManager
        // holds as current.
        String localLangau = ResourceManager.getLocalLanguage();
        StringManagerObject sto = ResourceManager.getInstance().readSto(localLangau);

        Locale savedLocale = Locale.getDefault();
        // The Locale constructor lowercases the language part, so an ID such as "EN" comes back as
        // "en".
        Locale userDefineLocale = new Locale(sto.getLanguageID(), sto.getLanguageID());
        Locale.setDefault(userDefineLocale);
        String langau = userDefineLocale.getLanguage();
        Log.d(TAG, "language id: " + langau);
        Locale.setDefault(savedLocale);

        return langau;

    }

    /**
     * Prefers the domain list's name for the STO's language ID, compared with exact,
     * case-sensitive equals; without a list or a match it falls back to the name stored in the
     * STO.
     */
    public String getCurrentLanguageDisplayname() {

        String localLangau = ResourceManager.getLocalLanguage();
        StringManagerObject sto = ResourceManager.getInstance().readSto(localLangau);
        ArrayList<DomainLanguage> domainLanguages = getDomainLanguages();

        if (domainLanguages != null) {
            for (DomainLanguage domainLanguage : domainLanguages) {
                if (domainLanguage.languageCode.equals(sto.getLanguageID())) {
                    return domainLanguage.languageDisplayName;
                }
            }
        }

        return sto.getLanguageName();
    }

    /************************************************************************************/
    // LANGUAGE TEXT VIEWS
    /************************************************************************************/

    private enum LayoutViewTextType {
        TEXT, HINT, NONE
    }

    /************************************************************************************/
    // LANGUAGE UPDATES
    /************************************************************************************/

    public void updateLanguage() {

        Log.d(TAG, "updateLanguage");
        // Re-read on each call so a popup started by the task uses the latest context.
        context = AndroidAdapter.getContext();
        newLanguageNative = ResourceManager.getLocalLanguage();

        String lastLanguageLocal = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_LOCAL);
        String lastLanguageFile = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);

        Log.d(TAG, "lastLanguageFile: " + lastLanguageFile);
        Log.d(TAG, "lastLanguageNative: " + lastLanguageLocal);
        Log.d(TAG, "newLanguageNative: " + newLanguageNative);

        // The server is only asked when the login state is not CLOSED or push is enabled;
        // setCurrentLanguage below runs in every case.
        if ((LoginManager.getAppState() != LoginManager.AppLoginState.CLOSED) || (Prefs.isPushServiceEnabled())) {

            if (needUpdate(newLanguageNative, lastLanguageLocal, lastLanguageFile)) {
                // Returns at once. The task's onPreExecute runs on this thread inside execute, so
                // the STO it installs is replaced by setCurrentLanguage right after.
                getLanguageFile();
            }
        }
        // Loads a stored STO now; a newer file from the task only takes effect when it is parsed
        // and listeners are notified.
        setCurrentLanguage();
    }

    /**
     * Picks a language the same way setCurrentLanguage does but only checks readability. With
     * device language "fr", no stored fr STO and last file "en", it checks "en"; with no last file
     * saved it checks "fr" anyway.
     */
    public boolean canReadCurrentLanguage() {

        String lastLanguageFile;
        String newLanguageNative = ResourceManager.getLocalLanguage();
        String lastLanguageNative = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);

        if (lastLanguageNative == null) { // for first time, when there is no last language file,
            // we will use new language as last language
            lastLanguageFile = newLanguageNative; // new language 'new' = local
            Log.d(TAG, "using last Language File: " + lastLanguageFile);
        } else {
            lastLanguageFile = lastLanguageNative;
        }

        // A stored STO for the device language always wins over the last language file.
        if (ResourceManager.getInstance().isStoExist(newLanguageNative)) {
            lastLanguageFile = newLanguageNative;
            Log.d(TAG, "sto exist: " + lastLanguageFile);
        } else {
            Log.d(TAG, "sto not exist: " + newLanguageNative);
        }
        Log.d(TAG, "set STO: " + lastLanguageFile);
        return ResourceManager.getInstance().canReadSto(lastLanguageFile);
    }

    /**
     * Chooses the device language if its STO exists, else the last language file, else (on first
     * run) the device language, then reads that STO and makes it current.
     */
    public void setCurrentLanguage() {

        String lastLanguageFile;
        String newLanguageNative = ResourceManager.getLocalLanguage();
        String lastLanguageNative = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);

        if (lastLanguageNative == null) { // for first time, when there is no last language file,
            // we will use new language as last language
            lastLanguageFile = newLanguageNative; // new language 'new' = local
            Log.d(TAG, "using last Language File: " + lastLanguageFile);
        } else {
            lastLanguageFile = lastLanguageNative;
        }

        Log.d(TAG, "newLanguageNative: " + newLanguageNative);
        Log.d(TAG, "lastLanguageFile: " + lastLanguageFile);

        if (ResourceManager.getInstance().isStoExist(newLanguageNative)) {
            lastLanguageFile = newLanguageNative;
            Log.d(TAG, "sto exist: " + lastLanguageFile);
        } else {
            Log.d(TAG, "sto not exist: " + newLanguageNative);
        }
        Log.d(TAG, "set STO: " + lastLanguageFile);
        // When no last file is saved and no STO exists for the device language, this still reads
        // the device language's STO.
        StringManagerObject currentSto = ResourceManager.getInstance().readSto(lastLanguageFile);
        ResourceManager.getInstance().setCurrentSto(currentSto);
        ResourceManager.getInstance().printCurrentVersionInfo();

    }

    /**
     * True only when the new language is non-null and equals neither saved value. With new "fr"
     * and last local and file both "en" it returns true; with new "en" and last file "en" it
     * returns false. A null language never triggers a fetch.
     */
    private boolean needUpdate(String newLanguage, String lastLanguageNative, String lastLanguageFile) {

        boolean needLanguageUpdate = false;

        if (newLanguage == null) {
            Log.d(TAG, "native language is null");
        } else if (newLanguage.equals(lastLanguageNative) || newLanguage.equals(lastLanguageFile)) {
            Log.d(TAG, "language file dose not need an update");
        } else {
            needLanguageUpdate = true;
            Log.d(TAG, "language file need an update");
        }

        return needLanguageUpdate;
    }

    private void getLanguageFile() {
        // The boolean resource cmms_enable selects the CmmsApi task; otherwise the CmsWrapper task
        // runs.
        if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
            // cmms
            Log.d(TAG, "RetrieveStringsTaskFromCMMS");
            new RetrieveStringsTaskFromCMMS().execute();
        } else {
            // hostlynx
            Log.d(TAG, "RetrieveStringsTask");
            new RetrieveStringsTask().execute();
        }

    }

    private class RetrieveStringsTask extends
            AsyncTask<Void, Void, Void> {
        /**
         * The STO that was current before this run, kept so a failed fetch can put it back.
         */
        private StringManagerObject currentSto;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the thread that called execute, before the background step, and switches to
            // the STO stored for the device language.
            currentSto = ResourceManager.getInstance().getCurrentSto();
            ResourceManager.getInstance().setCurrentSto(
                    ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage()));
        }

        /**
         * Written in doInBackground and read in onPostExecute; it stays null when there is no
         * connection or the request throws.
         */
        private com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper clientResult;

        @Override
        protected Void doInBackground(Void... nothing) {

            int version;
            String language;

            // Leaves clientResult null, so onPostExecute handles a missing connection as a
            // failure: it restores the earlier STO and may show the popup.
            if (ConnectionManager.getNetworkType() == ConnectionManager.ConnectionState.NO_CONNECTION) {
                return null;
            }
            try {
                if (newLanguageNative != null) {
                    language = newLanguageNative;
                    // The version of the stored STO is sent; -1 is sent when no readable STO
                    // exists for the language.
                    if (ResourceManager.getInstance().canReadSto(newLanguageNative)) {
                        StringManagerObject sto = ResourceManager.getInstance().readSto(
                                newLanguageNative);
                        ResourceManager.getInstance().setCurrentSto(sto);
                        version = sto.getVersion();
                    } else {
                        version = -1;
                    }
                    // Saved before the request is made, so needUpdate treats this language as
                    // handled next time even if this fetch fails.
                    Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_LOCAL, newLanguageNative);

                } else {
                    version = ResourceManager.getInstance().getVersion(); // take app version !
                    language = ResourceManager.getInstance().getLanguageID(); // take language from app !
                }
                // Cleared so a later run that finds it null asks for the current STO's language
                // and version.
                newLanguageNative = null; // indicate old language in use

                String domain = Prefs.getDomain();
                if (domain == null)
                    domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);
                // The platform is fixed to "Android", the version is sent as text, and the file
                // name comes from XmlParser.xmlfileName.
                clientResult = CmsWrapper.getClientLanguageResource(domain, language, "Android",
                        String.valueOf(version), XmlParser.xmlfileName);

            } catch (Exception e) {
                // Any exception is handled like a failed result in onPostExecute.
                clientResult = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null result or a false operation result both count as failure.
            if (clientResult == null || !clientResult.isOperationResult()) {

                // use an old/current local/ language
                ResourceManager.getInstance().setCurrentSto(currentSto);
                Log.d(TAG, "showErrorMesssage " + showErrorMesssage);
                // The flag is cleared even when enable_language_popup turns the popup off, so the
                // popup appears at most once between successful fetches.
                if (showErrorMesssage) {
                    if (PicoUtils.getStringBoolean(R.string.enable_language_popup)) {
                        Intent languagechaangeCallback = new Intent(context,
                                PopUpActivity.class);
                        // Needed because the context here need not be an Activity, and starting an
                        // activity from a non-Activity context requires a new task.
                        languagechaangeCallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        languagechaangeCallback.putExtra("popup_option",
                                PopUpActivity.PopupType.DIALOG_LANGUAGE_CHANGE);
                        context.startActivity(languagechaangeCallback);
                        }
                    showErrorMesssage = false;
                    }
            } else if (clientResult.getFailureReason()
                    == com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason.NONE) {
                // Reached only when the operation succeeded and the failure reason is NONE; for
                // any other reason neither branch runs, the STO set before stays current and
                // listeners are not told.
                XmlParser xmlParser = new XmlParser();

                Log.d(TAG, "New language file from server, language: "
                        + clientResult.getLanguageCode() + " version: "
                        + clientResult.getLanguageVerion());
                xmlParser.parse(clientResult.getLanguageCode());
                // A success re-arms the popup for the next failure, and listeners are told only
                // after parsing has finished.
                showErrorMesssage = true;
                languageChanged();
            }

        }

    }

    /**
     * Same flow as RetrieveStringsTask but calls the CMMS API; both fall back to the
     * default_domain_name resource when no domain is saved.
     */
    private class RetrieveStringsTaskFromCMMS extends
            AsyncTask<Void, Void, Void> {
        /**
         * The STO that was current before this run, restored if the fetch fails.
         */
        private StringManagerObject currentSto;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            currentSto = ResourceManager.getInstance().getCurrentSto();
            // Runs on the calling thread before doInBackground, as in RetrieveStringsTask.
            ResourceManager.getInstance().setCurrentSto(
                    ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage()));
        }

        /**
         * Result type of the CmmsApi client, distinct from the CmsWrapper result type used in
         * RetrieveStringsTask.
         */
        private ClientLanguageResourceResultWrapper clientResult;

        @Override
        protected Void doInBackground(Void... nothing) {

            int version;
            String language;

            // No request without a connection; the null clientResult leads onPostExecute into the
            // failure branch.
            if (ConnectionManager.getNetworkType() == ConnectionManager.ConnectionState.NO_CONNECTION) {
                return null;
            }
            try {
                if (newLanguageNative != null) {
                    language = newLanguageNative;
                    if (ResourceManager.getInstance().canReadSto(newLanguageNative)) {
                        StringManagerObject sto = ResourceManager.getInstance().readSto(
                                newLanguageNative);
                        ResourceManager.getInstance().setCurrentSto(sto);
                        version = sto.getVersion();
                    } else {
                        version = -1;
                    }
                    // Saved before the request, so this device language does not trigger another
                    // fetch even when this one fails.
                    Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_LOCAL, newLanguageNative);

                } else {
                    version = ResourceManager.getInstance().getVersion(); // take app version !
                    language = ResourceManager.getInstance().getLanguageID(); // take language from app !
                }
                // Later runs that find it null fall back to the current STO's language and
                // version.
                newLanguageNative = null; // indicate old language in use

                String domain = Prefs.getDomain();
                // A null domain from Prefs is replaced here, as in RetrieveStringsTask.
                if (domain == null)
                    domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);
                // Same arguments as the CmsWrapper call, plus a final false flag passed to
                // CmmsApi.
                clientResult = CmmsApi.getClientLanguageResource(domain, language, "Android",
                        String.valueOf(version), XmlParser.xmlfileName, false);

            } catch (Exception e) {
                // Any exception becomes a null result, handled as a failure.
                clientResult = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (clientResult == null || !clientResult.isOperationResult()) {

                // use an old/current local/ language
                ResourceManager.getInstance().setCurrentSto(currentSto);
                Log.d(TAG, "showErrorMesssage " + showErrorMesssage);
                // Shows the popup only once per run of failures; the flag is cleared even when the
                // resource disables the popup.
                if (showErrorMesssage) {
                    if (PicoUtils.getStringBoolean(R.string.enable_language_popup)) {
                        Intent languagechaangeCallback = new Intent(context,
                                PopUpActivity.class);
                        languagechaangeCallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        languagechaangeCallback.putExtra("popup_option",
                                PopUpActivity.PopupType.DIALOG_LANGUAGE_CHANGE);
                        context.startActivity(languagechaangeCallback);
                    }
                    showErrorMesssage = false;
                }
            } else if (clientResult.getFailureReason() == LanguageResourceFailureReason.NONE) {
                // Only a NONE failure reason leads to parsing; other reasons leave the current STO
                // and skip notifying listeners.
                XmlParser xmlParser = new XmlParser();

                Log.d(TAG, "New language file from server, language: "
                        + clientResult.getLanguageCode() + " version: "
                        + clientResult.getLanguageVerion());
                xmlParser.parse(clientResult.getLanguageCode());
                // Re-arms the popup for the next failure before listeners are told of the new
                // language.
                showErrorMesssage = true;
                languageChanged();
            }
        }
    }

    /*****************************************************************************************************************
     * OBSERVERS / CALLBACKS
     *******************************************************************************************************************/

    /***
     * register a new language change callback listener
     *
     * @param languageChangeCallback - the listener to register
     */
    public static void registerLanguageChangeCallback(LanguageChangeCallback languageChangeCallback) {
        // The list is static and allows duplicates, so a listener added twice is called twice per
        // change.
        languageChangeCallbackListeners.add(languageChangeCallback);
    }

    /***
     * unregister a language change callback listener
     *
     * @param languageChangeCallback - the listener to unregister
     */
    public static void unregisterLanguageChangeCallback(LanguageChangeCallback languageChangeCallback) {
        // ArrayList.remove drops only the first matching entry; a listener added twice stays
        // registered once.
        languageChangeCallbackListeners.remove(languageChangeCallback);
    }

    /***
     * notify all listeners of change in Language
     */
    private void languageChanged() {
        // Called from onPostExecute, so listeners run in registration order on that thread;
        // registering or unregistering inside a callback would make this loop throw
        // ConcurrentModificationException.
        for (LanguageChangeCallback languageChangeCallback : languageChangeCallbackListeners) {
            languageChangeCallback.languageChanged();
        }
    }

    /***
     * adds the ability to be notified when the language changes
     */
    public interface LanguageChangeCallback {
        void languageChanged();
    }

    /**
     * Static, so listeners registered before getInstance is first called are kept too.
     */
    private static ArrayList<LanguageChangeCallback> languageChangeCallbackListeners = new ArrayList<LanguageChangeCallback>();

    /*******************************************************************************************************************/
}
