/*
 * Holds the engine-connection settings (current resource, resource file lists, enterprise and
 * private flags, last contacts checksum and list-set result) and can persist them as one Gson JSON
 * string in a private SharedPreferences file. Every setter assigns its field and then calls
 * saveSettings, which serialises the whole object under a single key, but only while the
 * class-wide saveSettingsLocaly flag is on; otherwise changes stay in memory. loadOldSettings
 * reads that string back, and resetSettings restores defaults and clears the stored copy. The
 * SharedPreferences handle is static and comes from AcNlpServiceConnection's app context when the
 * class is first loaded.
 */
package com.ixlator.android.media.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlator.android.media.acnlp.EngineResource;
import com.ixlator.android.media.acnlp.data.AcNlpListSetResult;
import com.google.gson.Gson;

public class AcnlpServiceConnectionSettings {
    private EngineResource currentRecognitionResource;
    private String supportedResourcesFileNames = null;
    private String installedResourcesFilenames = null;
    private String lastPrivateContactsCheckSumMD5;
    private boolean enterpriseEnabled;
    private boolean privateEnabled;
    private boolean cmsEnterpriseSupported;
    private boolean cmsPrivateSupported;
    /**
     * These two default to true, unlike the other flags; Gson builds objects through the
     * no-argument constructor, so JSON that omits these keys leaves them true.
     */
    private boolean userEnterpriseEnabled = true;
    private boolean userPrivateEnabled = true;
    private AcNlpListSetResult lastPrivateListSetResult;
    private static final String ACNLP_SETTINGS_SHARED_NAME = "AcnlpSettings";
    private static final String ACNLP_SETTINGS_KEY = "AcnlpSettingsKey";
    /**
     * Initialised once at class load, so AcNlpServiceConnection must already hold an app context
     * before this class is first used; a null context makes class initialisation throw.
     */
    private static SharedPreferences settingsData = AcNlpServiceConnection.getInstance().getAppContext().
                                                        getSharedPreferences(ACNLP_SETTINGS_SHARED_NAME, Context.MODE_PRIVATE);
    /**
     * Static and false by default, so it governs every instance at once; while false, setters only
     * update memory and saveSettings returns false.
     */
    private static boolean saveSettingsLocaly = false;

    public AcnlpServiceConnectionSettings(){
    }

    /**
     * Parses the JSON into a temporary instance and copies its fields; the string must be non-null
     * JSON, because Gson returns null for null input and the first getter call would then throw.
     */
    public AcnlpServiceConnectionSettings(String initializationString){
        AcnlpServiceConnectionSettings data = new Gson().fromJson(initializationString, AcnlpServiceConnectionSettings.class);
        this.currentRecognitionResource = data.getCurrentRecognitionResource();
        this.supportedResourcesFileNames = data.getSupportedResourcesFileNames();
        this.installedResourcesFilenames = data.getInstalledResourcesFilenames();
        this.lastPrivateContactsCheckSumMD5 = data.getLastPrivateContactsCheckSumMD5();
        this.enterpriseEnabled = data.isEnterpriseEnabled();
        this.privateEnabled = data.isPrivateEnabled();
        this.cmsEnterpriseSupported = data.isCmsEnterpriseSupported();
        this.cmsPrivateSupported = data.isCmsPrivateSupported();
        this.userEnterpriseEnabled = data.isUserEnterpriseEnabled();
        this.userPrivateEnabled = data.isUserPrivateEnabled();
        this.lastPrivateListSetResult = data.getLastPrivateListSetResult();
    }

    /**
     * Shallow copy: the EngineResource and AcNlpListSetResult references are shared with the
     * source object, while strings and booleans are copied as values.
     */
    public AcnlpServiceConnectionSettings(AcnlpServiceConnectionSettings data){
        this.currentRecognitionResource = data.getCurrentRecognitionResource();
        this.supportedResourcesFileNames = data.getSupportedResourcesFileNames();
        this.installedResourcesFilenames = data.getInstalledResourcesFilenames();
        this.lastPrivateContactsCheckSumMD5 = data.getLastPrivateContactsCheckSumMD5();
        this.enterpriseEnabled = data.isEnterpriseEnabled();
        this.privateEnabled = data.isPrivateEnabled();
        this.cmsEnterpriseSupported = data.isCmsEnterpriseSupported();
        this.cmsPrivateSupported = data.isCmsPrivateSupported();
        this.userEnterpriseEnabled = data.isUserEnterpriseEnabled();
        this.userPrivateEnabled = data.isUserPrivateEnabled();
        this.lastPrivateListSetResult = data.getLastPrivateListSetResult();
    }

    public static void setSaveSettingsLocaly(boolean save){
        saveSettingsLocaly = save;
    }

    /**
     * Reads the stored string whatever saveSettingsLocaly says; with nothing stored it returns a
     * fresh instance holding the field defaults, user flags true and the rest false or null.
     */
    public static AcnlpServiceConnectionSettings loadOldSettings(){
        String oldData = settingsData.getString(ACNLP_SETTINGS_KEY, null);
        if(oldData != null){
            return new Gson().fromJson(oldData, AcnlpServiceConnectionSettings.class);
        }else{
            return new AcnlpServiceConnectionSettings();
        }
    }

    /**
     * Gson skips static fields by default, so the JSON holds only the eleven instance fields.
     */
    private String toJson(){
        return new Gson().toJson(this, AcnlpServiceConnectionSettings.class);
    }

    /**
     * Writes the entire object, not just the changed field, so every setter call rewrites the
     * whole stored JSON; commit is synchronous, and the setters ignore its boolean result.
     */
    private boolean saveSettings(){
        if(!saveSettingsLocaly)
            return false;

        String dataToSave = toJson();
        SharedPreferences.Editor editor = settingsData.edit();
        editor.putString(ACNLP_SETTINGS_KEY, dataToSave);
        return editor.commit();
    }

    /**
     * Restores the same defaults as the field initialisers; putting null under the key removes it
     * from SharedPreferences. Returns true even when persistence is off or the commit fails.
     */
    public boolean resetSettings(){
        this.currentRecognitionResource = null;
        this.supportedResourcesFileNames = null;
        this.installedResourcesFilenames = null;
        this.lastPrivateContactsCheckSumMD5 = null;
        this.enterpriseEnabled = false;
        this.privateEnabled = false;
        this.cmsEnterpriseSupported = false;
        this.cmsPrivateSupported = false;
        this.userEnterpriseEnabled = true;
        this.userPrivateEnabled = true;
        this.lastPrivateListSetResult = null;

        if(saveSettingsLocaly) {
            SharedPreferences.Editor editor = settingsData.edit();
            editor.putString(ACNLP_SETTINGS_KEY, null);
            editor.commit();
        }
        return true;
    }

    public EngineResource getCurrentRecognitionResource() {
        return currentRecognitionResource;
    }

    /**
     * Every setter follows this pattern of assign then saveSettings, so updating three fields in a
     * row writes the store three times.
     */
    public void setCurrentRecognitionResource(EngineResource currentRecognitionResource) {
        this.currentRecognitionResource = currentRecognitionResource;
        saveSettings();
    }

    public String getSupportedResourcesFileNames() {
        return supportedResourcesFileNames;
    }

    public void setSupportedResourcesFileNames(String supportedResourcesFileNames) {
        this.supportedResourcesFileNames = supportedResourcesFileNames;
        saveSettings();
    }

    public String getInstalledResourcesFilenames() {
        return installedResourcesFilenames;
    }

    public void setInstalledResourcesFilenames(String installedResourcesFilenames) {
        this.installedResourcesFilenames = installedResourcesFilenames;
        saveSettings();
    }

    public boolean isEnterpriseEnabled() {
        return enterpriseEnabled;
    }

    public void setEnterpriseEnabled(boolean enterpriseEnabled) {
        this.enterpriseEnabled = enterpriseEnabled;
        saveSettings();
    }

    public boolean isCmsEnterpriseSupported() {
        return cmsEnterpriseSupported;
    }

    public void setCmsEnterpriseSupported(boolean cmsEnterpriseSupported) {
        this.cmsEnterpriseSupported = cmsEnterpriseSupported;
        saveSettings();
    }

    public String getLastPrivateContactsCheckSumMD5() {
        return lastPrivateContactsCheckSumMD5;
    }

    public void setLastPrivateContactsCheckSumMD5(String lastPrivateContactsCheckSumMD5) {
        this.lastPrivateContactsCheckSumMD5 = lastPrivateContactsCheckSumMD5;
        saveSettings();
    }

    public boolean isPrivateEnabled() {
        return privateEnabled;
    }

    public void setPrivateEnabled(boolean privateEnabled) {
        this.privateEnabled = privateEnabled;
        saveSettings();
    }

    public boolean isCmsPrivateSupported() {
        return cmsPrivateSupported;
    }

    public void setCmsPrivateSupported(boolean cmsPrivateSupported) {
        this.cmsPrivateSupported = cmsPrivateSupported;
        saveSettings();
    }

    public boolean isUserEnterpriseEnabled() {
        return userEnterpriseEnabled;
    }

    public void setUserEnterpriseEnabled(boolean userEnterpriseEnabled) {
        this.userEnterpriseEnabled = userEnterpriseEnabled;
        saveSettings();
    }

    public boolean isUserPrivateEnabled() {
        return userPrivateEnabled;
    }

    public void setUserPrivateEnabled(boolean userPrivateEnabled) {
        this.userPrivateEnabled = userPrivateEnabled;
        saveSettings();
    }

    public AcNlpListSetResult getLastPrivateListSetResult() {
        return lastPrivateListSetResult;
    }

    public void setLastPrivateListSetResult(AcNlpListSetResult lastPrivateListSetResult) {
        this.lastPrivateListSetResult = lastPrivateListSetResult;
        saveSettings();
    }

    /**
     * Lists every instance field for logging; the nested objects print through their own toString.
     */
    @Override
    public String toString() {
        return "AcnlpServiceConnectionSettings{" +
                "currentRecognitionResource=" + currentRecognitionResource +
                ", supportedResourcesFileNames='" + supportedResourcesFileNames + '\'' +
                ", installedResourcesFilenames='" + installedResourcesFilenames + '\'' +
                ", lastPrivateContactsCheckSumMD5='" + lastPrivateContactsCheckSumMD5 + '\'' +
                ", enterpriseEnabled=" + enterpriseEnabled +
                ", privateEnabled=" + privateEnabled +
                ", cmsEnterpriseSupported=" + cmsEnterpriseSupported +
                ", cmsPrivateSupported=" + cmsPrivateSupported +
                ", userEnterpriseEnabled=" + userEnterpriseEnabled +
                ", userPrivateEnabled=" + userPrivateEnabled +
                ", lastPrivateListSetResult=" + lastPrivateListSetResult +
                '}';
    }
}
