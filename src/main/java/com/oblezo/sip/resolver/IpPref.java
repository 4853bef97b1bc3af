package com.oblezo.sip.resolver;

/**
 * Helper enumeration for DNS lookup preferences
 */
public enum IpPref
{
	/**
	 * Each constant fixes which address families IpPreferencesOrder.order keeps and which family
	 * comes first.
	 */
	IPv6or4,	// prefer both, IPv6 first
	IPv4or6,	// prefer both, IPv4 first
	IPv6,		// prefer only IPv6
	IPv4;		// prefer only IPv4

}
