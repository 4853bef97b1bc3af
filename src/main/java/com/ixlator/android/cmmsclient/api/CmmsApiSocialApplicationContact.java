package com.ixlator.android.cmmsclient.api;

@SuppressWarnings("unused")
public class CmmsApiSocialApplicationContact extends BaseCmmsObject {

    private final CmmsApiSocialContact socialContact;
    private final long userId;
    private final String primaryPhoneNumber;
    private final boolean blockCall;
    private final boolean blockChat;
    private final String visibilityStatus;

    /**
     * All fields are final and stored as passed; socialContact may be null and is then printed as
     * "null".
     */
    public CmmsApiSocialApplicationContact(CmmsApiSocialContact socialContact, long userId, String primaryPhoneNumber, boolean blockCall, boolean blockChat, String visibilityStatus) {
        this.socialContact = socialContact;
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
        this.visibilityStatus = visibilityStatus;
    }

    public CmmsApiSocialContact getSocialContact() {
        return socialContact;
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    /**
     * Visibility is a free string; no set of allowed values is enforced here.
     */
    public String getVisibilityStatus() {
        return visibilityStatus;
    }

    @Override
    public String toString() {
        return "CmmsApiSocialApplicationContact{" +
                "socialContact=" + socialContact +
                ", userId=" + userId +
                ", primaryPhoneNumber='" + primaryPhoneNumber + '\'' +
                ", blockCall=" + blockCall +
                ", blockChat=" + blockChat +
                ", visibilityStatus='" + visibilityStatus + '\'' +
                '}';
    }
}
