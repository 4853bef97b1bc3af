/*
 * Adds the raw contact id, name parts, account and phone and email lists to NativeContactSimple.
 * The lists start as empty ArrayLists, so items can be added without a null check.
 */
package com.oblezo.android.infra.nativecontacts;

import java.util.ArrayList;
import java.util.List;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter.Email;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter.PhoneNumber;

/**
 * A native contact with its names, raw contact and account, phone numbers and emails.
 */
public class NativeContact extends NativeContactSimple {

        public int rawId;
        public String firstName;
        public String middleName;
        public String lastName;
        public String accountName;
        public String accountType;
        public List<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        public List<Email> emails = new ArrayList<Email>();
}
