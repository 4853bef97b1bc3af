/*
 * IQ stanza carrying one group's id, subject, icon URI and contact list; addToContacts appends
 * entries in call order without checking for duplicates.
 */
package mv.muc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MVMucIQ extends IQ{
    
	public List<String> contacts = new ArrayList<String>();
    public String subject;
	public String groupId;
	public String iconUri;

	public MVMucIQ()
    {
        super("");
    }

    public void addToContacts(String c)
    {
        contacts.add(c);
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
    		IQ.IQChildElementXmlStringBuilder xml)
    {
        return null;
    }
}
