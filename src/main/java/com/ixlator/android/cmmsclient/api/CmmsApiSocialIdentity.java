package com.ixlator.android.cmmsclient.api;

/**
 * Class representing social profile identity that was linked to system.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiSocialIdentity  {

    // Unlike the API classes around it, this one does not extend BaseCmmsObject.
    private final long id;
    private final String type;
    private final String socialId;
    private final String name;
    private final String email;
    private final String imageUrl;

    public CmmsApiSocialIdentity(long id, String type, String socialId, String name,
                                 String email, String imageUrl) {
        this.id = id;
        this.type = type;
        this.socialId = socialId;
        this.name = name;
        this.email = email;
        this.imageUrl = imageUrl;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        // Type is printed without quotes, while the other strings are quoted.
        return "CmmsApiSocialIdentity{" +
                "id=" + id +
                ", type=" + type +
                ", socialId='" + socialId + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }
}
