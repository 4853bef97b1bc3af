/*
 * Holds one group's id, subject and member roster, and builds an outgoing MVMucMessage for each
 * group action. Every builder copies the current roster into the message, so changes made to the
 * message roster during serialization do not touch the room. invite and subject also update the
 * room itself before anything is sent.
 */
package mv.muc;

import java.util.ArrayList;
import java.util.List;

public class MVMucRoom {
	
	/**
	 * When passed to the three-argument constructor, the caller's list is stored rather than
	 * copied, so the room and the caller share it.
	 */
	public List<String> roster = new ArrayList<String>();
	public final String groupId;
	public String subject;
	
	public MVMucRoom(String groupId)
	{
		this.groupId = groupId;
	}
	
	public MVMucRoom(String groupId, String subject)
	{
		this.groupId = groupId;
		this.subject = subject;
	}
	
	public MVMucRoom(String groupId, String subject, List<String> roster)
	{
		this.groupId = groupId;
		this.subject = subject;
		this.roster = roster;
		
	}
	
	public MVMucMessage invite(List<String> newContacts)
	{
		MVMucMessage msg = new MVMucMessage(groupId, MVMucMessage.INVITE);
		msg.subject = subject;
		msg.roster.addAll(roster);
		// The message keeps the caller's list, while the room copies its entries, so new contacts
		// are in the room roster before the invite is sent.
		msg.newContacts = newContacts;
		roster.addAll(newContacts);
		return msg;
	}
	
	public MVMucMessage leaving()
	{
		MVMucMessage msg = new MVMucMessage(groupId, MVMucMessage.LEAVING);
		msg.subject = subject;
		msg.roster.addAll(roster);
		return msg;
	}

	public MVMucMessage message(String body)
	{
		MVMucMessage msg = new MVMucMessage(groupId, MVMucMessage.MESSAGE);
		msg.subject = subject;
		msg.roster.addAll(roster);
		msg.body = body;
		return msg;
	}
	
	public MVMucMessage oob(String media, String desc, String contentId, String accessToken)
	{
		MVMucMessage msg = new MVMucMessage(groupId, MVMucMessage.OOB);
		msg.subject = subject;
		msg.roster.addAll(roster);
		// The media reference goes into body, not url, so it is written as the body element.
		msg.body = media;
		msg.contentId = contentId;
		msg.accessToken = accessToken;
		msg.desc = desc;
		return msg;
	}
	
	public MVMucMessage icon(String uri)
	{
		MVMucMessage msg = new MVMucMessage(groupId, MVMucMessage.ICON);
		msg.subject = subject;
		msg.roster.addAll(roster);
		msg.url = uri;
		return msg;
	}
	
	public MVMucMessage subject(String subject)
	{
		this.subject = subject;
		MVMucMessage msg = new MVMucMessage(groupId, MVMucMessage.SUBJECT);
		msg.subject = subject;
		msg.roster.addAll(roster);
		return msg;
	}
	
	public void addContactToRoster(String user)
	{
		roster.add(user);
	}
	
	public void removeContactToRoster(String user)
	{
		// Removes only the first equal entry; a member added twice stays in the roster once.
		roster.remove(user);
	}

}
