/*
 * A recognized contact candidate with name, prompt, confidence and device strings and a list of
 * AcNlpUserOption entries. Confidence is a string, so it must be parsed before any numeric
 * comparison.
 */
package com.ixlator.android.media.acnlp.data;

import java.util.List;

public class AcNlpUserResult
{

    public String	type;
    public String	firstname;
    public String lastname;
    public String	firstnameprompt;
    public String	lastnameprompt;
    public String	confidence;
    public String	device;

    /**
     * Joins first and last name with one space. A null part prints as "null", so firstname "Ann"
     * with a null lastname gives "Ann null".
     */
    public String getFullName()
    {
        return firstname + " " + lastname;
    }

    public List<AcNlpUserOption>	options;

    @Override
    public String toString()
    {
        return "AcNlpUserResult [type=" + type + ", firstname=" + firstname + ", lastname=" + lastname + ", firstnameprompt="
               + firstnameprompt + ", lastnameprompt=" + lastnameprompt + ", confidence=" + confidence + ", device=" + device
               + ", options=" + options + "]";
    }
}
