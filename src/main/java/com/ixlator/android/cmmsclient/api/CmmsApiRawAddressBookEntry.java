/*
 * Immutable description of one native address book contact, built by the caller to be sent for
 * sync. It holds the native id, the three name parts, and private copies of the email addresses
 * and phone numbers. A null list becomes an empty list, so those getters never return null.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class representing single native address book contact to be synced.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiRawAddressBookEntry extends BaseCmmsObject {

    // A string here, while CmmsApiApplicationUserAddressBookEntry holds its native entry id as an
    // int.
    private final String nativeEntryId;
    private final String firstName;
    private final String lastName;
    private final String middleName;
    private final List<String> emailAddresses = new ArrayList<>();
    // Numbers are kept as given, in order and with duplicates. No conversion to E.164 happens
    // here.
    private final List<String> phoneNumbers = new ArrayList<>();

    /**
     * The lists are copied; a null list leaves the entry's list empty.
     */
    public CmmsApiRawAddressBookEntry(String nativeEntryId, String firstName, String lastName,
                                      String middleName, List<String> emailAddresses,
                                      List<String> phoneNumbers) {
        this.nativeEntryId = nativeEntryId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        if (emailAddresses != null) {
            this.emailAddresses.addAll(emailAddresses);
        }
        if (phoneNumbers != null) {
            this.phoneNumbers.addAll(phoneNumbers);
        }
    }

    public String getNativeEntryId() {
        return nativeEntryId;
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

    public List<String> getEmailAddresses() {
        return Collections.unmodifiableList(emailAddresses);
    }

    public List<String> getPhoneNumbers() {
        return Collections.unmodifiableList(phoneNumbers);
    }
}
