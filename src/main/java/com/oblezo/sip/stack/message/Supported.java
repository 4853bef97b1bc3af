/*
 * Represents one option tag of a Supported header, accepting the full name or the compact form k.
 * Parsing takes only the first token up to a space, tab or comma and leaves the position there, so
 * further tags in the same text remain in the ParseState. The static hasOption helpers look for a
 * tag case-insensitively, either across already parsed headers or across raw header strings parsed
 * one by one.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.ListIterator;

public class Supported extends SipHeader {
	private static final char[] SPACE_TAB_COMA = { ' ', '\t', ',' };

	/** Supported */
	String optionTag;

	public Supported() {
		super("Supported");
	}

	public Supported(String hdr) throws SipException {
		super("Supported");
		parse(this, new ParseState(hdr));
		readOnly = false;
	}

	public String getOptionTag() {
		return optionTag;
	}

	public void setOptionTag(String capa) throws SipException {
		change();
		optionTag = capa;
	}

	public void removeOptionTag() throws SipException {
		change();
		optionTag = null;
	}

	public boolean hasOptionTag() {
		return optionTag != null;
	}

	public static Supported parse(SipHeader hdr) throws SipException {
		return parse(new ParseState(hdr.getBody()));
	}

	public static Supported parse(String body) throws SipException {
		return parse(new ParseState(body));
	}

	public static Supported parse(ParseState body) throws SipException {
		return parse(new Supported(), body);
	}

	public static Supported parse(Supported s, ParseState body)
			throws SipException {
		body.skipHeader("Supported", "k");
		body.skipSpaces();
		// An empty body leaves optionTag null, and generateBody then writes an empty string.
		if (!body.isEOL()) {
			int p = body.indexFirstOf(SPACE_TAB_COMA);
			if (p == -1) {
				s.optionTag = body.substring(body.pos);
				body.pos = body.length();
			} else {
				// Example: 100rel, timer yields tag 100rel with the position at the comma.
				s.optionTag = body.substring(body.pos, p);
				body.pos = p;
			}
		}
		body.skipSpaces();
		s.lock();
		return s;
	}

	public String generateBody() {
		return optionTag != null ? optionTag : "";
	}

	public boolean equals(Object o) {
		if (!(o instanceof Supported)) {
			return false;
		}
		final Supported s = (Supported) o;
		if (optionTag != null) {
			// Unlike hasOption, equality compares tags case-sensitively.
			return optionTag.equals(s.optionTag);
		} else {
			return (s.optionTag == null);
		}
	}

	public int hashCode() {
		return optionTag != null ? optionTag.hashCode() : 0;
	}

	public static boolean hasOption(Supported[] values, String tag) {
		int size = values.length;
		for (int i = 0; i < size; i++) {
			Supported w = values[i];
			if (tag.equalsIgnoreCase(w.getOptionTag())) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasOption(ListIterator<String> supportedIter, String tag)
			throws SipException {
		if (supportedIter != null) {
			while (supportedIter.hasNext()) {
				// Each string is parsed on its own, so only its first token is tested; a parse
				// failure propagates as SipException.
				Supported h = new Supported(supportedIter.next());
				if (tag.equalsIgnoreCase(h.getOptionTag())) {
					return true;
				}
			}
		}
		return false;
	}
}
