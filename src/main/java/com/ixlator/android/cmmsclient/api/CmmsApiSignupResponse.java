package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class representing response from signup operation
 */
@SuppressWarnings("unused")
public class CmmsApiSignupResponse extends BaseCmmsObject {

    /**
     * Null is kept as given; toString prints it as "null".
     */
    private final String signupLoginNotification;
    private final Map<String, String> preferences = new HashMap<>();

    private final String phoneNumber;
    private final String username;
    private final String password;
    private final List<CmmsApiAdditionalIdentity> knownAdditionalIdentities = new ArrayList<>();
    private final List<CmmsApiSocialIdentity> knownSocialIdentities = new ArrayList<>();
    private final CmmsApiLoginResponse loginResponse;

    /**
     * Lists and the preference map are copied into this object's own containers, so the caller
     * changing its collections later has no effect here. A null list or map throws
     * NullPointerException.
     */
    public CmmsApiSignupResponse(String signupLoginNotification,
                                 String phoneNumber, String username, String password,
                                 List<CmmsApiAdditionalIdentity> knownAdditionalIdentities,
                                 List<CmmsApiSocialIdentity> knownSocialIdentities,
                                 CmmsApiLoginResponse loginResponse, Map<String, String> preferences) {

        this.signupLoginNotification = signupLoginNotification;
        this.phoneNumber = phoneNumber;
        this.username = username;
        this.password = password;
        this.knownAdditionalIdentities.addAll(knownAdditionalIdentities);
        this.knownSocialIdentities.addAll(knownSocialIdentities);
        this.loginResponse = loginResponse;
        this.preferences.putAll(preferences);

    }

    public String getSignupLoginNotification() {
        return signupLoginNotification;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns the internal list itself, so callers can change this response's contents, unlike
     * getPreferences.
     */
    public List<CmmsApiAdditionalIdentity> getKnownAdditionalIdentities() {
        return knownAdditionalIdentities;
    }

    public List<CmmsApiSocialIdentity> getKnownSocialIdentities() {
        return knownSocialIdentities;
    }

    public CmmsApiLoginResponse getLoginResponse() {
        return loginResponse;
    }

    /**
     * Gets unmodifiable preference map
     * @return unmodifiable map of key\value
     */
    public Map<String, String> getPreferences() {
        // Wrapped on each call; the view follows later changes to the map but rejects writes.
        return Collections.unmodifiableMap(preferences);
    }

    /**
     * Gets single preference or null if non exist
     * @param key preference key to find
     * @return string with value or null
     */
    public String getPreference(String key) {
        // Null both for a missing key and for a key mapped to null.
        return preferences.get(key);
    }

    @Override
    public String toString() {
        // Includes the password in plain text, so this output carries a credential wherever it is
        // written.
        return "CmmsApiSignupResponse{" +
                "signupLoginNotification='" + signupLoginNotification + '\'' +
                ", preferences=" + preferences +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", knownAdditionalIdentities=" + knownAdditionalIdentities +
                ", knownSocialIdentities=" + knownSocialIdentities +
                ", loginResponse=" + loginResponse +
                '}';
    }
}
