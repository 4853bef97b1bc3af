/*
 * Models the Subscription-State header as a state value followed by ';' parameters inherited from
 * SipHeaderWithParam. Reason, expires and retry-after have typed accessors but are stored as
 * parameter strings. Parsing skips the header name, takes the text before the first ';' as the
 * trimmed value, passes the rest to the inherited parameter parser and locks the result; the
 * String constructor then unlocks it for editing.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class SubscriptionState extends SipHeaderWithParam {

	/** subscription-state */
	String value;

	public SubscriptionState() {
		super("Subscription-State");
	}

	public SubscriptionState(String hdr) throws SipException {
		super("Subscription-State");
		parse(this, new ParseState(hdr));
		readOnly = false;
	}

	public static SubscriptionState parse(ParseState hdr) throws SipException {
		return parse(new SubscriptionState(), hdr);
	}

	public static SubscriptionState parse(SipHeader hdr) throws SipException {
		return parse(new ParseState(hdr.getBody()));
	}

	public static SubscriptionState parse(SubscriptionState f, ParseState body)
			throws SipException {
		body.skipHeader("Subscription-State");
		body.skipSpaces();
		// параметры
		int p = body.indexOf(';');
		// Example: for active;expires=3600 the value is active and parameter parsing starts at the
		// ';'. Without any ';', the whole remainder is the value and the position moves to the
		// end.
		f.value = (p == -1 ? body.substring(body.pos)
				: body.substring(body.pos, p)).trim();
		body.pos = p == -1 ? body.length() : p;
		f.parseParameters(body, false);
		f.lock();
		return f;
	}

	public String generateBody() {
		StringBuilder b = new StringBuilder();
		b.append(value);
		writeParameters(b);
		return b.toString();
	}

	public boolean equals(Object o) {
		if (!(o instanceof SubscriptionState)) {
			return false;
		}
		SubscriptionState s = (SubscriptionState) o;
		// The state value compares case-sensitively; parameters are compared by the inherited
		// areParametersEquals.
		if (!value.equals(s.value)) {
			return false;
		}
		if (!areParametersEquals(s)) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		int code = super.hashCode();
		return code * 29 + (value != null ? value.hashCode() : 0);
	}

	//
	// value
	//

	public String getValue() {
		return value;
	}

	public void setValue(String value) throws SipException {
		change();
		this.value = value;
	}

	//
	// reason
	//

	public boolean hasReason() {
		return hasParameter("reason");
	}

	public String getReason() {
		return getParameter("reason");
	}

	public void setReason(String capa) throws SipException {
		setParameter("reason", capa);
	}

	//
	// expires
	//

	public boolean hasExpires() {
		return hasParameter("expires");
	}

	public long getExpires() throws SipException {
		String value = getParameter("expires");
		// Returns -1 when the parameter is absent and turns a non-numeric value into SipException;
		// getRetryAfter follows the same rules.
		if (value == null) {
			return -1;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException ex) {
			throw new SipException("Wrong expires: " + value);
		}
	}

	public void setExpires(long capa) throws SipException {
		setParameter("expires", Long.toString(capa));
	}

	//
	// retry-after
	//

	public boolean hasRetryAfter() {
		return hasParameter("retry-after");
	}

	public long getRetryAfter() throws SipException {
		String value = getParameter("retry-after");
		if (value == null) {
			return -1;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException ex) {
			throw new SipException("Wrong retry-after: " + value);
		}
	}

	public void setRetryAfter(long capa) throws SipException {
		setParameter("retry-after", Long.toString(capa));
	}

}
