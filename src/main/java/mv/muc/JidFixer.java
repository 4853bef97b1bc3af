/*
 * Single-method hook that maps one JID string to another.
 */
package mv.muc;

public interface JidFixer
{

	String fixJid(String jid);

}
