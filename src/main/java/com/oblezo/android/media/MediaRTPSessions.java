package com.oblezo.android.media;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaRTPSessions {

	/**
	 * Guarded by this object's monitor for add, remove and get; the close and reinit loops iterate
	 * without it.
	 */
	private List<RTPSession> mediaRTPSessionsList;

	public MediaRTPSessions() {
		mediaRTPSessionsList = new ArrayList<RTPSession>();
	}

	public synchronized void addRTPSession(RTPSession session) {
		mediaRTPSessionsList.add(session);
	}

	/**
	 * The session is closed as an active call before it leaves the list, so the caller need not
	 * close it.
	 */
	public synchronized void removeRTPSession(RTPSession session) {
		// close the RTP session before removing it
		session.close(false);
		mediaRTPSessionsList.remove(session);
	}

	public synchronized List<RTPSession> getRTPSessionsList() {
		// Returns the live list, so callers iterating it share it with concurrent adds and
		// removes.
		return mediaRTPSessionsList;
	}

	/**
	 * close all sessions and free the media resources
	 * 
	 * @param inactiveCall
	 */
	public void closeAllSessions(boolean inactiveCall) {
		for (Iterator<RTPSession> iterator = mediaRTPSessionsList.iterator(); iterator.hasNext();) {
			RTPSession rtpSession = iterator.next();
			rtpSession.close(inactiveCall);
		}

	}

	/**
	 * constructs a new audio session for every audio session in the list;
	 * the new sessions are not kept
	 */
	public void reinitSessions() {
		RTPSession newSession;
		for (Iterator<RTPSession> iterator = mediaRTPSessionsList.iterator(); iterator.hasNext();) {
			RTPSession rtpSession = iterator.next();
			if (rtpSession.rtpSessionType == RTPSession.RTPSessionType.AUDIO) {
				newSession = new AudioRTPSession();
			}
		}

	}

}
