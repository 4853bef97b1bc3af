/*
 * Delay timestamp extension that reads the stamp attribute of a delay element in the
 * urn:xmpp:delay namespace and parses it as an XEP-0082 date. The static parse also works on raw
 * stamp strings, and a failed parse yields null, which getTime reports as 0.
 */
package com.oblezo.android.engine.xmpp;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

public class XmppTimeStampExtension implements PacketExtension {
	private Date date;

	public XmppTimeStampExtension(XmlPullParser parser) {
		String stamp = parser.getAttributeValue("", "stamp");
		date = parse(stamp);
	}

	/**
	 * Returns epoch milliseconds, or 0 when the stamp was missing or failed to parse.
	 */
	public long getTime() {
		if (date != null) {
			return date.getTime();

		}
		return 0;
	}

	/**
	 * Parse errors are logged and turned into a null return instead of being thrown, so callers
	 * must check for null.
	 */
	public static Date parse(String stamp) {
		try {
			return  XmppDateTime.parseXEP0082Date(stamp);
		} catch (ParseException e) {
			Log.e("XmppTimeStampExtension","error",e);
		}
		return null;
	}

	@Override
	public String getElementName() {
		return "delay";
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:delay";
	}

	@Override
	public CharSequence toXML() {
		return null;
	}

}
