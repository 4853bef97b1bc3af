/*
 * Immutable record that links one native address book entry and number to the application user it
 * belongs to. It carries the number in E.164 form, whether it is that user's primary number, the
 * primary number itself, and the call and chat blocking flags. All values are fixed in the
 * constructor, and only the entry id, E.164 number and user id have getters.
 */
package com.ixlator.android.cmmsclient.api;

/**
 * Class representing single sync address book entry that is related to one of
 * users of same application
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiApplicationUserAddressBookEntry extends BaseCmmsObject {

    private final int nativeEntryId;
    private final String nativePhoneNumber;
    private final String e164PhoneNumber;
    private final boolean isPrimaryNumber;
    private final String primaryPhoneNumber;
    private final long userId;
    // Both blocking flags are stored, but no getter in this class exposes them.
    private final boolean blockCall;
    private final boolean blockChat;

    public CmmsApiApplicationUserAddressBookEntry(int nativeEntryId, String nativePhoneNumber,
                                                  String e164PhoneNumber, boolean isPrimaryNumber,
                                                  String primaryPhoneNumber, long userId,
                                                  boolean blockCall, boolean blockChat) {
        this.nativeEntryId = nativeEntryId;
        this.nativePhoneNumber = nativePhoneNumber;
        this.e164PhoneNumber = e164PhoneNumber;
        this.isPrimaryNumber = isPrimaryNumber;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.userId = userId;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
    }

    public int getNativeEntryId() {
        return nativeEntryId;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public long getUserId() {
        return userId;
    }
}
