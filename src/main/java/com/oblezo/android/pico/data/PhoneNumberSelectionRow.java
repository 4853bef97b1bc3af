/*
 * Immutable holder of one number for a selection list; the value is set once and only read.
 */
package com.oblezo.android.pico.data;

/**
 * One row of the list of the user's phone numbers to log in with.
 */
public class PhoneNumberSelectionRow {

    private final String phoneNumber;

    public PhoneNumberSelectionRow(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
