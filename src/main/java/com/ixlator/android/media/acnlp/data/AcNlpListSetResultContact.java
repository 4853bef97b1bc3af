/*
 * Per-contact outcome with an id, a status code and name parts held as int arrays.
 */
package com.ixlator.android.media.acnlp.data;

public class AcNlpListSetResultContact
{
    public int contactId;
    public int contactStatus;
    public int[] firstName;
    public int[] lastName;
    public int[] middleName;
}
