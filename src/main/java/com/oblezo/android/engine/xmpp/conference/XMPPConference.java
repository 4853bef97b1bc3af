package com.oblezo.android.engine.xmpp.conference;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;

/**
 * Represents an open conference in the application
 * 
 */
public class XMPPConference
{

	private final String conferenceName;
	private final String subject;
	
	private boolean isJoind;
	private boolean isLocked=false;

	private XMPPAdapter xmppAdapter;

	/**
	 * The name is lowercased so lookups match regardless of case; a null name throws here.
	 */
	public XMPPConference(String conferenceName)
	{
		this.conferenceName = conferenceName.toLowerCase();
		this.subject = "";

		xmppAdapter = XMPPAdapter.getInstance();
	}

	public String getName()
	{
		return conferenceName;
	}
	
	/**
	 * Notifies the participant listeners that a participant was added to the conference
	 * 
	 * @param xMPPContact
	 * @param tempArray
	 */
	public void addParticipant(XMPPContact xMPPContact, byte[] tempArray)
	{
		// Only notifies listeners; the contact and the byte array are not stored.
		xmppAdapter.getConferenceList().participantsChanged();
	}

	public String getSubject()
	{
		return subject;
	}

	/**
	 * Notifies the participant listeners that a participant was removed from the conference
	 * 
	 * @param participantName
	 */
	public void removeParticpant(String participantName)
	{
		// Only notifies listeners; the name is not used to remove anything.
		xmppAdapter.getConferenceList().participantsChanged();
	}

	public boolean isJoind()
	{
		return isJoind;
	}

	public void setJoind(boolean isJoind)
	{
		this.isJoind = isJoind;
	}

	public boolean isLocked()
	{
		return isLocked;
	}

	public void setLocked(boolean isLocked)
	{
		this.isLocked = isLocked;
	}
}
