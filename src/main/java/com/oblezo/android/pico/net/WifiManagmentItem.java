/*
 * Keeps one blocked Wi-Fi network with the user's choice and the moment it was recorded, and turns
 * it to and from a single semicolon-separated line. The constructor that takes a network records
 * the current time and starts the item in DEFAULT_DECLINED. The string constructor restores all
 * four fields, so an item survives a round trip through toString(). The age checks compare the
 * stored time with either the configured block duration or a duration the caller passes in.
 */
package com.oblezo.android.pico.net;

import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.Serializable;

/**
 * A Wi-Fi network (hotspot) on which registration failed: its id, SSID, what the user chose for it
 * and when it was blocked. It is stored as "networkId;ssid;state;time".
 */
public class WifiManagmentItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String SEPARATOR = ";";

	public enum State {
		/** The user let the app use the network. */
		ALLOWED,
		/** The user declined it; it stays disabled. */
		DECLINED,
		/** Blocked until the user is asked (the popup was not answered). */
		DEFAULT_DECLINED
	}

	private int networkId;
	private String ssid;
	private State state = State.DEFAULT_DECLINED;
	private long time;

	public WifiManagmentItem(int networkId, String ssid) {
		this.networkId = networkId;
		this.ssid = ssid;
		this.time = System.currentTimeMillis();
	}

	/**
	 * Reads an item written by toString(); the SSID may itself hold the separator.
	 */
	public WifiManagmentItem(String stored) {
		int first = stored.indexOf(SEPARATOR);
		int last = stored.lastIndexOf(SEPARATOR);
		// Searching back from just before the last separator finds the separator between the SSID
		// and the state, so an SSID that holds a separator stays whole. For example,
		// "3;a;b;ALLOWED;100" gives id 3, SSID "a;b", state ALLOWED and time 100.
		int beforeLast = stored.lastIndexOf(SEPARATOR, last - 1);
		networkId = Integer.parseInt(stored.substring(0, first));
		ssid = stored.substring(first + 1, beforeLast);
		state = State.valueOf(stored.substring(beforeLast + 1, last));
		// Malformed input throws here or above: a non-numeric id or time throws
		// NumberFormatException, and an unknown state name throws IllegalArgumentException.
		time = Long.parseLong(stored.substring(last + 1));
	}

	public int getNetworkId() {
		return networkId;
	}

	public String getSsid() {
		return ssid;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * How long, in milliseconds, the network stays blocked: the CMS setting in seconds.
	 */
	public long getDuration() {
		// The setting is read on every call, so a changed value applies to items that are already
		// stored. The 1000L factor makes the product a long, so 3600 seconds gives 3600000 ms.
		return CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WIFI_MANAGMENT_BLOCK_DURATION) * 1000L;
	}

	/**
	 * True once the block has lasted its duration.
	 */
	public boolean isDepricated() {
		return System.currentTimeMillis() - time > getDuration();
	}

	/**
	 * True once a popup about the network is older than the given duration in milliseconds.
	 */
	public boolean isPopupDepricated(long popupDuration) {
		return System.currentTimeMillis() - time > popupDuration;
	}

	@Override
	public String toString() {
		return networkId + SEPARATOR + ssid + SEPARATOR + state.name() + SEPARATOR + time;
	}
}
