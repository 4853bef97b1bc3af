/*
 * Immutable pair of an identity id and its phone number. Only the id has a getter, so this class
 * holds the phone number but does not expose it.
 */
package com.ixlator.android.cmmsclient.api;

/**
 * Class representing additional identity that was linked to the primary one.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiAdditionalIdentity extends BaseCmmsObject {

    private final long id;
    private final String phoneNumber;

    public CmmsApiAdditionalIdentity(long id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public long getId() {
        return id;
    }
}
