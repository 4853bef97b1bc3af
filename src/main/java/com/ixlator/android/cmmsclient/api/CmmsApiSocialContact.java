package com.ixlator.android.cmmsclient.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class representing single contact in social sources
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiSocialContact extends BaseCmmsObject  {


    private final String socialId;
    private final String socialType;
    private final String firstName;
    private final String lastName;
    private final String middleName;
    private final String emailAddress;
    private final String imageUrl;

    // Own copy of the attributes, filled once in the constructor and never changed afterwards.
    private final Map<String, String> attributes = new HashMap<>();

    // The attributes map is copied, so later changes by the caller are not seen here; a null map
    // throws NullPointerException.
    public CmmsApiSocialContact(String socialId, String socialType, String firstName, String lastName,
                                String middleName, String emailAddress, String imageUrl,
                                Map<String, String> attributes) {
        this.socialId = socialId;
        this.socialType = socialType;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.emailAddress = emailAddress;
        this.imageUrl = imageUrl;
        this.attributes.putAll(attributes);

    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    // Read-only view over the internal map; writes through it throw UnsupportedOperationException.
    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    // Null both when the key is absent and when it maps to null.
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public String toString() {
        // Prints the email address and every attribute, so the output holds personal data.
        return "CmmsApiSocialContact{" +
                "socialId='" + socialId + '\'' +
                ", socialType='" + socialType + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", emailAddress='" + emailAddress + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", attributes=" + attributes +
                '}';
    }
}
