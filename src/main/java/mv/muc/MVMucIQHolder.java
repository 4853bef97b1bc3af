/*
 * IQ stanza that gathers MVMucIQ group entries into one list; addToList appends each entry in call
 * order.
 */
package mv.muc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MVMucIQHolder extends IQ{
    
	public List<MVMucIQ> mucs = new ArrayList<MVMucIQ>();

	public MVMucIQHolder()
    {
        super("");
    }

	public void addToList(MVMucIQ f)
    {
		mucs.add(f);
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
    		IQ.IQChildElementXmlStringBuilder xml)
    {
        return null;
    }
}
