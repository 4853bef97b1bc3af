/*
 * Immutable instruction that names one peer and the call and chat blocking to apply to it. The
 * peer is identified by a user id and primary phone number, and optionally by a contact type, an
 * alternative identity phone number, or a social id and type. Every value is fixed in the
 * constructor and returned unchanged by its getter.
 */
package com.ixlator.android.cmmsclient.api;

/**
 * A single black list instruction: which peer, and whether its calls and chats are blocked.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiBlackListManipulationInstruction extends BaseCmmsObject {

    private final long userId;
    private final String primaryPhoneNumber;
    // Call and chat blocking are separate flags. One instruction can therefore block calls while
    // allowing chat, or the reverse.
    private final boolean blockCall;
    private final boolean blockChat;
    private final String contactType;
    // The constructor checks nothing, so absent identifiers pass through as null.
    private final String alternativeIdentityPhoneNumber;
    private final String socialId;
    private final String socialType;

    public CmmsApiBlackListManipulationInstruction(long userId, String primaryPhoneNumber, boolean blockCall,
                                                   boolean blockChat, String contactType,
                                                   String alternativeIdentityPhoneNumber, String socialId,
                                                   String socialType) {
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
        this.contactType = contactType;
        this.alternativeIdentityPhoneNumber = alternativeIdentityPhoneNumber;
        this.socialId = socialId;
        this.socialType = socialType;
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

    public String getContactType() {
        return contactType;
    }

    public String getAlternativeIdentityPhoneNumber() {
        return alternativeIdentityPhoneNumber;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }
}
