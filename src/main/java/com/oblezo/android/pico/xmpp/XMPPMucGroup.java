/*
 * Plain holder that pairs a group id with its display name.
 */
package com.oblezo.android.pico.xmpp;

public class XMPPMucGroup
{
	public String groupId;
	public String name;
}
