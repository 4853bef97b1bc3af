/*
 * One contact option attached to a recognized name, holding an id, display name, extension,
 * mobile, home and department strings. Every field is public and may be null. toString prints each
 * field and shows a missing one as "null".
 */
package com.ixlator.android.media.acnlp.data;

public class AcNlpUserOption
{
    public String	contactId;
    public String	displayname;
    public String	extension;
    public String	mobile;
    public String	home;
    public String	department;
    public String	departmentprompt;

    @Override
    public String toString()
    {
        return "AcNlpUserOption [contactId=" + contactId + ", displayname=" + displayname + ", extension=" + extension + ", mobile="
               + mobile + ", home=" + home + ", department=" + department + ", departmentprompt=" + departmentprompt
               + "]";
    }
}
