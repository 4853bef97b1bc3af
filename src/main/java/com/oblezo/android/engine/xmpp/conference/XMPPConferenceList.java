package com.oblezo.android.engine.xmpp.conference;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMPPConferenceList
{
	/**
	 * Log tag used when adding a conference fails.
	 */
	private final static String TAG = "ConfList";
		
	public static int conferenceDefultNameNumber = 0;

	public static interface GroupChatParticipantChangedListener
	{
		public void participantsChanged();
	}
	
	/**
	 * Static, so listeners are shared by every list instance and stay registered until removed
	 * explicitly.
	 */
	private static List<GroupChatParticipantChangedListener> participantsChangedListeners = new ArrayList<GroupChatParticipantChangedListener>();
	
	private final Map<String, XMPPConference> conferenceList = new HashMap<String, XMPPConference>();
	private XMPPAdapter xmppAdapter;

	public XMPPConferenceList(XMPPAdapter xmppAdapter)
	{
		this.xmppAdapter = xmppAdapter;
	}

	public void registerParticipantsChangeListener(GroupChatParticipantChangedListener listener)
	{
		participantsChangedListeners.add(listener);
	}
	
	public void unregisterParticipantsChangeListener(GroupChatParticipantChangedListener listener)
	{
		participantsChangedListeners.remove(listener);
	}
	
	/**
	 * Listeners are called in registration order on the caller's thread; registering or
	 * unregistering from inside a callback makes the iteration throw.
	 */
	public void participantsChanged()
	{	
		for(GroupChatParticipantChangedListener listener: participantsChangedListeners) {		
			listener.participantsChanged();
		}
	}
	
	/**
	 * Adds a conference to the list of conferences
	 * @param xMPPConference The conference to add to the list
	 * @return Returns true if the conference was successfully added
	 */
	public boolean  addConference(XMPPConference xMPPConference)
	{
		boolean wasAdded=false;
		try
		{
			// Names are already lowercased by the conference, so keys stay case insensitive; an
			// existing entry is never replaced.
			if(conferenceList.containsKey(xMPPConference.getName())==false)
			{
				conferenceList.put(xMPPConference.getName(), xMPPConference);
				wasAdded=true;
			}
		} catch(Exception e) {
			Log.d(TAG, "Cannot add conference");
		}
		return wasAdded;		
	}
	
	/**
	 * Returns if the conference can be added, i.e. it is not in the list yet
	 * @param xMPPConference The conference to check if it current exists or not
	 * @return Returns true if the conference is not in the list yet
	 */
	public boolean checkIfCanBeAdded(XMPPConference xMPPConference) {
		// Gives the same answer addConference would, but a null conference throws here.
		boolean ans = true;
		if (conferenceList.containsKey(xMPPConference
				.getName())) {
			ans = false;
		}
		return ans;
	}
	
	
	/**
	 * Gets a conference from the list of conferences
	 * @param conferenceName The name of the conference to get
	 * @return Returns the conference
	 */
	public XMPPConference getConference(String conferenceName)
	{
		// Lowercased to match the keys stored by the conference constructor; a missing name
		// returns null.
		return conferenceList.get(conferenceName.toLowerCase());
	}
	
	/**
	 * A copy of the conference list 
	 * @return
	 */
	public List<XMPPConference> getConferenceList()
	{	
		// A new list on each call, so callers can change it without touching the map; the
		// conferences themselves are shared.
		List<XMPPConference> currList = new ArrayList<XMPPConference>();
		currList.addAll(conferenceList.values());
		return currList;
	}

}
