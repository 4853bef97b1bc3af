package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.message.auth.DigestChallenge;

/**
 * <p/>
 * 不是线程安全的;<br/>
 */
class SavedChallenge {
	
	/**
	 * Whether we are enabled to be updated by a new challenge
	 */
	boolean updateEnabled = false;
	
	/**
	 * True if challenge came from a Proxy
	 */
	boolean isProxy;
	
	/**
	 * Holds the challenge that later credentials answer; cnonce and nc below go with it.
	 */
	DigestChallenge challenge;
	
	/**
	 * 客户端 nonce (cnonce)
	 */
	String cnonce;
	// nonce count
	long nc;

	public void setUpdateEnabled() {
		updateEnabled = true;
	}
	
	public boolean isUpdateEnabled() {
		return updateEnabled;
	}
	
	public DigestChallenge getChallenge() {
		return challenge;
	}
	
	public boolean isProxy() {
		return isProxy;
	}
	
	public SavedChallenge(boolean _IsProxy, DigestChallenge _Challenge, String _CNonce, long _NC) {
		isProxy = _IsProxy;		
		challenge = _Challenge;
		cnonce = _CNonce;
		nc = _NC;
	}
	
	public String getCNonce() {
		return cnonce;
	}
	
	/**
	 * Increments before returning, so a SavedChallenge built with nc 0 yields 1 on its first use,
	 * then 2, and so on.
	 */
	public long getNextNC() {
		return ++nc;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SavedChallenge: updateEnabled=").append(updateEnabled).append(" ");
		if (isProxy) {
			sb.append(" proxy");
		} else {
			sb.append(" not proxy");
		}
		sb.append(" ").append(challenge);
		sb.append("\ncnonce=").append(cnonce);
		sb.append(" nc=").append(nc);
		return sb.toString();
	}
}
