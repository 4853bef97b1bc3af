/*
 * A bean of four strings whose getters and setters do no checks, so any field may be null or
 * empty. The fields are protected, so subclasses read them directly. Gson writes them under their
 * field names, e.g. contactId, unless a naming policy is set.
 */
package com.ixlator.android.media.vreModels;

import com.google.gson.annotations.Expose;

/**
 * The name parts and id of one contact, as they are sent to the recognition engine in a private
 * list. Only the Expose-marked fields take part when Gson is set to require the annotation.
 */
public class VREBaseContactObject
{
    @Expose
    protected String contactId;
    @Expose
    protected String firstName;
    @Expose
    protected String middleName;
    @Expose
    protected String lastName;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
