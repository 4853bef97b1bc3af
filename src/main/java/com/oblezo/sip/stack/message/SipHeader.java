/*
 * Keeps SIP header names in canonical form and turns raw header text into typed header objects.
 * Names given long or compact, in any letter case, are mapped to fixed spellings by
 * getNormalizedNameOrNull, and setHeaderName stores that spelling when a header is built. A raw
 * header holds its value as text in body. convert takes a stored entry, either one header or an
 * ArrayList of them, and replaces raw SipHeader instances with typed ones: parse picks the typed
 * parser by canonical name and splits comma-separated values. Once a body is cached by getBody the
 * header is read-only, and change() then throws.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SimpleTimeZone;

/**
 * Cloneable so that clone() can use Object.clone for a shallow field copy; clone() then makes the
 * copy writable again.
 */
public class SipHeader implements Cloneable
{
	// Standard SIP headers.
	
	public static final String ACCEPT = "Accept";
	public static final String ACCEPT_CONTACT = "Accept-Contact";
	public static final String ACCEPT_ENCODING = "Accept-Encoding";
	public static final String ACCEPT_LANGUAGE = "Accept-Language";
	public static final String ALERT_INFO = "Alert-Info";
	public static final String ALLOW = "Allow";
	public static final String ALLOW_EVENTS = "Allow-Events";
	public static final String AUTHORIZATION = "Authorization";
	public static final String CALL_ID = "Call-ID";
	public static final String CALL_INFO = "Call-Info";
	public static final String CONTACT = "Contact";
	public static final String CONTENT_DISPOSITION = "Content-Disposition";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	public static final String CONTENT_LANGUAGE = "Content-Language";
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CSEQ = "CSeq";
	public static final String DATE = "Date";
	public static final String DIVERSION = "Diversion";
	public static final String ENCRYPTION = "Encryption";
	public static final String ERROR_INFO = "Error-Info";
	public static final String EVENT = "Event";
	public static final String EXPIRES = "Expires";
	public static final String FROM = "From";
	public static final String HISTORY_INFO = "History-Info";
	public static final String IN_REPLY_TO = "In-Reply-To";
	public static final String MAX_FORWARDS = "Max-Forwards";
	public static final String MIME_VERSION = "MIME-Version";
	public static final String MIN_EXPIRES = "Min-Expires";
	public static final String MIN_SESSION_EXPIRES = "Min-SE";
	public static final String ORGANIZATION = "Organization";
	public static final String PATH = "Path";
	public static final String PRIORITY = "Priority";
	public static final String PRIVACY = "Privacy";
	public static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";
	public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
	public static final String PROXY_REQUIRE = "Proxy-Require";
	public static final String P_ASSERTED_IDENTITY = "P-Asserted-Identity";
	public static final String P_PREFERRED_IDENTITY = "P-Preferred-Identity";
	public static final String RACK = "RAck";
	public static final String REASON = "Reason";
	public static final String RECORD_ROUTE = "Record-Route";
	public static final String REFERRED_BY = "Referred-By";
	public static final String REFER_TO = "Refer-To";
	public static final String REJECT_CONTACT = "Reject-Contact";
	public static final String REPLACES = "Replaces";
	public static final String REQUEST_DISPOSITION = "Request-Disposition";
	public static final String REQUIRE = "Require";
	public static final String RESPONSE_KEY = "Response-Key";
	public static final String RETRY_AFTER = "Retry-After";
	public static final String ROUTE = "Route";
	public static final String RSEQ = "RSeq";
	public static final String SERVER = "Server";
	public static final String SERVICE_ROUTE = "Service-Route";
	public static final String SESSION_EXPIRES = "Session-Expires";
	public static final String SUBJECT = "Subject";
	public static final String SUBSCRIPTION_STATE = "Subscription-State";
	public static final String SUPPORTED = "Supported";
	public static final String TIMESTAMP = "Timestamp";
	public static final String TO = "To";
	public static final String UNSUPPORTED = "Unsupported";
	public static final String USER_AGENT = "User-Agent";
	public static final String VIA = "Via";
	public static final String WARNING = "Warning";
	public static final String WWW_AUTHENTICATE = "WWW-Authenticate";

	/**
	 * Shared character sets for tokenizing header values. This one includes '=' so a scan can stop
	 * at the end of a parameter name; DELIMITERS drops '=', and DELIMITERS2 keeps only the ';' and
	 * ',' separators.
	 */
	static final char[] PARAMETER_DELIMITERS = { '=', ';', ' ', '\t', ',' };
	static final char[] DELIMITERS = { ';', ' ', '\t', ',' };
	static final char[] DELIMITERS2 = { ';', ',' };

	/**
	 * Shared zero-length typed arrays handed out by getEmptyArray. A zero-length array has no
	 * elements that could change, so one instance per type is enough for every caller.
	 */
	static final AcceptEncoding[] emptyAcceptEncoding = new AcceptEncoding[0];
	static final AcceptLanguage[] emptyAcceptLanguage = new AcceptLanguage[0];
	static final Allow[] emptyAllow = new Allow[0];
	static final AllowEvents[] emptyAllowEvents = new AllowEvents[0];
	static final AlertInfo[] emptyAlertInfo = new AlertInfo[0];
	static final ErrorInfo[] emptyErrorInfo = new ErrorInfo[0];
	static final CallInfo[] emptyCallInfo = new CallInfo[0];
	static final ContentEncoding[] emptyContentEncoding = new ContentEncoding[0];
	static final ContentLanguage[] emptyContentLanguage = new ContentLanguage[0];
	static final InReplyTo[] emptyInReplyTo = new InReplyTo[0];
	static final Warning[] emptyWarning = new Warning[0];
	static final Contact[] emptyContact = new Contact[0];
	static final Diversion[] emptyDiversion = new Diversion[0];

	static final Accept[] emptyAccept = new Accept[0];
	static final ContentDisposition[] emptyContentDisposition = new ContentDisposition[0];
	static final Via[] emptyVia = new Via[0];
	static final Route[] emptyRoute = new Route[0];
	static final RecordRoute[] emptyRecordRoute = new RecordRoute[0];
	static final Authorization[] emptyAuthorization = new Authorization[0];
	static final ProxyAuthorization[] emptyProxyAuthorization = new ProxyAuthorization[0];
	static final Require[] emptyRequire = new Require[0];
	static final ProxyRequire[] emptyProxyRequire = new ProxyRequire[0];
	static final WWWAuthenticate[] emptyWwwAuthenticate = new WWWAuthenticate[0];
	static final ProxyAuthenticate[] emptyProxyAuthenticate = new ProxyAuthenticate[0];
	static final Unsupported[] emptyUnsupported = new Unsupported[0];
	static final Supported[] emptySupported = new Supported[0];
	static final ReferTo[] emptyReferTo = new ReferTo[0];
	static final Event[] emptyEvent = new Event[0];
	static final Reason[] emptyReason = new Reason[0];
	static final CSeq[] emptyCSeq = new CSeq[0];
	static final ContentType[] emptyContentType = new ContentType[0];
	static final SipDate[] emptySipDate = new SipDate[0];
	static final Expires[] emptyExpires = new Expires[0];
	static final From[] emptyFrom = new From[0];
	static final To[] emptyTo = new To[0];
	static final MaxForwards[] emptyMaxForwards = new MaxForwards[0];
	static final MinExpires[] emptyMinExpires = new MinExpires[0];
	static final MinSE[] emptyMinSE = new MinSE[0];
	static final RetryAfter[] emptyRetryAfter = new RetryAfter[0];
	static final RSeq[] emptyRSeq = new RSeq[0];
	static final RAck[] emptyRAck = new RAck[0];
	static final ReferredBy[] emptyReferredBy = new ReferredBy[0];
	static final Replaces[] emptyReplaces = new Replaces[0];
	static final SubscriptionState[] emptySubscriptionState = new SubscriptionState[0];
	static final SessionExpires[] emptySessionExpires = new SessionExpires[0];
	static final ServiceRoute[] emptyServiceRoute = new ServiceRoute[0];
	static final TimeStamp[] emptyTimeStamp = new TimeStamp[0];
	static final AcceptContact[] emptyAcceptContact = new AcceptContact[0];
	static final RejectContact[] emptyRejectContact = new RejectContact[0];
	static final RequestDisposition[] emptyRequestDisposition = new RequestDisposition[0];
	static final PPreferredIdentity[] emptyPPreferredIdentity = new PPreferredIdentity[0];
	static final PAssertedIdentity[] emptyPAssertedIdentity = new PAssertedIdentity[0];
	static final Privacy[] emptyPrivacy = new Privacy[0];
	static final Path[] emptyPath = new Path[0];
	static final HistoryInfo[] emptyHistoryInfo = new HistoryInfo[0];

	/**
	 * Header value as text. For a raw header it is the received value; for other headers it is
	 * filled by getBody from generateBody. Null means it has not been produced yet.
	 */
	String body;

	/**
	 * Canonical spelling such as "Call-ID" when the name is in the known table, otherwise exactly
	 * the spelling given to setHeaderName.
	 */
	String headerName; 

	/**
	 * Set by lock(), by the two-argument constructor and by the first getBody() that fills body.
	 * change() throws while this is true, and clone() resets it on the copy.
	 */
	boolean readOnly;

	/**
	 * True when headerName came from the canonical table; getNormalizedName() then returns it
	 * without lower-casing.
	 */
	boolean normalizedName;

	/**
	 * Returns the canonical spelling for a known name, otherwise the name in lower case. For
	 * example "CONTACT" gives "Contact" and "X-Foo" gives "x-foo". A null name skips the table and
	 * reaches toLowerCase, so the caller must pass a non-null name.
	 */
	public static String getNormalizedName(String name) 
	{
		String res = getNormalizedNameOrNull(name);
		
		if (res != null)
			return res;
		else			
			return name.toLowerCase();
	}

	/**
	 * Maps a long header name, in any case, to its one-letter compact form, or returns null. Only
	 * the fifteen names checked below have a compact form. A name that is already compact, such as
	 * "m", returns null because it matches no long name. The length tests only skip a call, since
	 * equals compares lengths too. For example, "Content-Length" starts with 'C' and has length
	 * 14, so it gives "l".
	 */
	public static String getCompactNameOrNull(String name) 
	{
		if (name == null || name.length() == 0)
			return null;

		// Both cases of the first letter go to the same branch, so the first character selects
		// only a small group of candidates to compare.
		switch (name.charAt(0))
		{
		case 'a':
		case 'A':
			if (name.length() == 12)
			{
				if (equals(name, "allow-events", "ALLOW-EVENTS"))
					return "u";
			}
			if (name.length() == 14)
			{
				if (equals(name, "accept-contact", "ACCEPT-CONTACT"))
					return "a";
			}
			break;

		case 'c':
		case 'C':
			if (name.length() == 7 && equals(name, "call-id", "CALL-ID"))
					return "i";
			if (equals(name, "contact", "CONTACT"))
				return "m";
			if (name.length() == 12 && equals(name, "content-type", "CONTENT-TYPE"))
				return "c";
			if (name.length() == 14 && equals(name, "content-length", "CONTENT-LENGTH"))
				return "l";
			if (name.length() == 16 && equals(name, "content-encoding", "CONTENT-ENCODING"))
				return "e";
			break;
	
		case 'e':
		case 'E':
			if (equals(name, "event", "EVENT"))
				return "o";
			break;

		case 'f':
		case 'F':
			if (equals(name, "from", "FROM"))
				return "f";
			break;
			
		case 'r':
		case 'R':
			if (name.length() == 14 && equals(name, "reject-contact", "REJECT-CONTACT"))
				return "j";
			if (name.length() == 19 && equals(name, "request-disposition", "REQUEST-DISPOSITION"))
				return "d";
			if (name.length() == 11 && equals(name, "referred-by", "REFERRED-BY"))
				return "b";
			if (name.length() == 8 && equals(name, "refer-to", "REFER-TO"))
				return "r";
			break;

		case 's':
		case 'S':
			if (name.length() == 15 && equals(name, "session-expires", "SESSION-EXPIRES"))
				return "x";
			if (equals(name, "subject", "SUBJECT"))
				return "s";
			if (name.length() == 9 && equals(name, "supported", "SUPPORTED"))
				return "k";
			break;

		case 't':
		case 'T':
			if (equals(name, "to", "TO"))
				return "t";
			break;
			
		case 'v':
		case 'V':
			if (equals(name, "via", "VIA")) 
				return "v";
			break;
			
		}
		
		return null;
	}
	
	/**
	 * Maps a long or one-letter compact name, in any letter case, to its canonical constant. It
	 * returns null for null, empty or unknown names. The switch on the first letter, then on the
	 * length, narrows each lookup to one or two character comparisons. For example "v" has length
	 * 1 under 'v' and gives VIA, and "max-FORWARDS" matches letter by letter under 'm' and gives
	 * MAX_FORWARDS.
	 */
	public static String getNormalizedNameOrNull(String name) 
	{
		if (name == null || name.length() == 0)
			return null;

		switch (name.charAt(0))
		{
		case 'a':
		case 'A':
			switch (name.length())
			{
			// A single "a" is the compact form of Accept-Contact; longer 'a' names are told apart
			// by their length.
			case 1:
				return ACCEPT_CONTACT;
			case 5:
				if (equals(name, "allow", "ALLOW"))
					return ALLOW;
				break;
			case 6:
				if (equals(name, "accept", "ACCEPT"))
					return ACCEPT;
				break;
			case 10:
				if (equals(name, "alert-info", "ALERT-INFO"))
					return ALERT_INFO;
				break;
			case 12:
				if (equals(name, "allow-events", "ALLOW-EVENTS"))
					return ALLOW_EVENTS;
				break;
			case 13:
				if (equals(name, "authorization", "AUTHORIZATION"))
					return AUTHORIZATION;
				break;
			case 14:
				if (equals(name, "accept-contact", "ACCEPT-CONTACT"))
					return ACCEPT_CONTACT;
				break;
			case 15:
				if (equals(name, "accept-encoding", "ACCEPT-ENCODING"))
					return ACCEPT_ENCODING;
				if (equals(name, "accept-language", "ACCEPT-LANGUAGE"))
					return ACCEPT_LANGUAGE;
				break;
			
			}
			break;
			
		case 'b':
		case 'B':
			// Each one-letter test below, such as "b", "c", "d" and "e", maps a compact form to
			// its long name before the long names are checked.
			if (name.length() == 1)
				return REFERRED_BY;
			break;
			
		case 'c':
		case 'C':
			// "c" alone is compact for Content-Type, not for Contact or Call-ID.
			if (name.length() == 1)
				return CONTENT_TYPE;
			switch (name.length())
			{
			case 4:
				if (equals(name, "cseq", "CSEQ"))
					return CSEQ;
				break;
			case 7:
				if (equals(name, "call-id", "CALL-ID"))
					return CALL_ID;
				if (equals(name, "contact", "CONTACT"))
					return CONTACT;
				break;
			case 9:
				if (equals(name, "call-info", "CALL-INFO"))
					return CALL_INFO;
				break;
			case 12:
				if (equals(name, "content-type", "CONTENT-TYPE"))
					return CONTENT_TYPE;
				break;				
			case 14:
				if (equals(name, "content-length", "CONTENT-LENGTH"))
					return CONTENT_LENGTH;
				break;
			case 16:
				if (equals(name, "content-encoding", "CONTENT-ENCODING"))
					return CONTENT_ENCODING;
				if (equals(name, "content-language", "CONTENT-LANGUAGE"))
					return CONTENT_LANGUAGE;
				break;				
			case 19:
				if (equals(name, "content-disposition", "CONTENT-DISPOSITION"))
					return CONTENT_DISPOSITION;
				break;				
			}
			break;

		case 'd':
		case 'D':
			if (name.length() == 1)
				return REQUEST_DISPOSITION;
			switch (name.length())
			{
			case 4:
				if (equals(name, "date", "DATE"))
					return DATE;
				break;
			case 9:
				if (equals(name, "diversion", "DIVERSION"))
					return DIVERSION;
				break;
			}
			break;

		case 'e':
		case 'E':
			if (name.length() == 1)
				return CONTENT_ENCODING;
			switch (name.length())
			{
			case 5:
				if (equals(name, "event", "EVENT"))
					return EVENT;
				break;
			case 7:
				if (equals(name, "expires", "EXPIRES"))
					return EXPIRES;
				break;
			case 10:
				if (equals(name, "encryption", "ENCRYPTION"))
					return ENCRYPTION;
				if (equals(name, "error-info", "ERROR-INFO"))
					return ERROR_INFO;
				break;
			}
			break;

		case 'f':
		case 'F':
			// Both "f" and "from" give From; the length-1 test comes first so the compact letter
			// needs no string compare.
			if (name.length() == 1 || equals(name, "from", "FROM"))
					return FROM;
			break;

		case 'h':
		case 'H':
			// 'h' has no compact letter, so a lone "h" falls through and returns null.
			if (equals(name, "history-info", "HISTORY-INFO")) 
				return HISTORY_INFO;
			break;


		case 'i':
		case 'I':
			// "i" is compact for Call-ID; "In-Reply-To" has no compact form.
			if (name.length() == 1)
				return CALL_ID;
			if (equals(name, "in-reply-to", "IN-REPLY-TO"))
				return IN_REPLY_TO;
			break;

		case 'j':
		case 'J':
			if (name.length() == 1)
				return REJECT_CONTACT;
			break;

		case 'k':
		case 'K':
			if (name.length() == 1)
				return SUPPORTED;
			break;

		case 'l':
		case 'L':
			if (name.length() == 1)
				return CONTENT_LENGTH;
			break;

		case 'm':
		case 'M':
			// "m" is compact for Contact. The long 'm' names have different lengths, and equals
			// rejects a wrong length at once.
			if (name.length() == 1)
				return CONTACT;
			if (equals(name, "max-forwards", "MAX-FORWARDS"))
				return MAX_FORWARDS;
			if (equals(name, "mime-version", "MIME-VERSION"))
				return MIME_VERSION;
			if (equals(name, "min-expires", "MIN-EXPIRES"))
				return MIN_EXPIRES;
			if (equals(name, "min-se", "MIN-SE"))
				return MIN_SESSION_EXPIRES;
			break;

		case 'o':
		case 'O':
			// "o" is compact for Event.
			if (name.length() == 1)
				return EVENT;
			if (equals(name, "organization", "ORGANIZATION"))
				return ORGANIZATION;
			break;

		case 'p':
		case 'P':
			// 'p' has no compact letter, so only full names are matched here, grouped by length.
			switch (name.length())
			{
			case 4:
				if (equals(name, "path", "PATH"))
					return PATH;
				break;
			case 7:
				if (equals(name, "privacy", "PRIVACY")) 
					return PRIVACY;
				break;
			case 8:
				if (equals(name, "priority", "PRIORITY")) 
					return PRIORITY;
				break;
			case 13:
				if (equals(name, "proxy-require", "PROXY-REQUIRE")) 
					return PROXY_REQUIRE;
				break;
			case 18:
				if (equals(name, "proxy-authenticate", "PROXY-AUTHENTICATE")) 
					return PROXY_AUTHENTICATE;
				break;
			case 19:
				if (equals(name, "proxy-authorization", "PROXY-AUTHORIZATION")) 
					return PROXY_AUTHORIZATION;
				if (equals(name, "p-asserted-identity", "P-ASSERTED-IDENTITY"))
					return P_ASSERTED_IDENTITY;
				break;
			case 20:
				if (equals(name, "p-preferred-identity", "P-PREFERRED-IDENTITY")) 
					return P_PREFERRED_IDENTITY;
				break;
			}
			break;

		case 'r':
		case 'R':
			// "r" is compact for Refer-To.
			if (name.length() == 1)
				return REFER_TO;
			switch (name.length())
			{
			case 4:
				if (equals(name, "rack", "RACK")) 
					return RACK;
				if (equals(name, "rseq", "RSEQ")) 
					return RSEQ;
				break;
			case 5:
				if (equals(name, "route", "ROUTE")) 
					return ROUTE;
				break;
			case 6:
				if (equals(name, "reason", "REASON")) 
					return REASON;
				break;
			case 7:
				if (equals(name, "require", "REQUIRE")) 
					return REQUIRE;
				break;
			case 8:
				if (equals(name, "replaces", "REPLACES")) 
					return REPLACES;
				if (equals(name, "refer-to", "REFER-TO")) 
					return REFER_TO;
				break;
			case 11:
				if (equals(name, "retry-after", "RETRY-AFTER")) 
					return RETRY_AFTER;
				if (equals(name, "referred-by", "REFERRED-BY")) 
					return REFERRED_BY;
				break;
			case 12:
				if (equals(name, "record-route", "RECORD-ROUTE")) 
					return RECORD_ROUTE;
				if (equals(name, "response-key", "RESPONSE-KEY")) 
					return RESPONSE_KEY;
				break;
			case 14:
				if (equals(name, "reject-contact", "REJECT-CONTACT")) 
					return REJECT_CONTACT;
				break;
			case 19:
				if (equals(name, "request-disposition", "REQUEST-DISPOSITION")) 
					return REQUEST_DISPOSITION;
				break;
				
			}
			break;

		case 's':
		case 'S':
			// "s" is compact for Subject.
			if (name.length() == 1)
				return SUBJECT;
			switch (name.length())
			{
			case 6:
				if (equals(name, "server", "SERVER")) 
					return SERVER;
				break;
			case 7:
				if (equals(name, "subject", "SUBJECT")) 
					return SUBJECT;
				break;
			case 9:
				if (equals(name, "supported", "SUPPORTED")) 
					return SUPPORTED;
				break;
			case 13:
				if (equals(name, "service-route", "SERVICE-ROUTE")) 
					return SERVICE_ROUTE;
				break;
			case 15:
				if (equals(name, "session-expires", "SESSION-EXPIRES")) 
					return SESSION_EXPIRES;
				break;
			case 18:
				if (equals(name, "subscription-state", "SUBSCRIPTION-STATE")) 
					return SUBSCRIPTION_STATE;
				break;
			}
			break;

		case 't':
		case 'T':
			if (name.length() == 1 || equals(name, "to", "TO")) 
				return TO;
			if (equals(name, "timestamp", "TIMESTAMP")) 
				return TIMESTAMP;
			break;

		case 'u':
		case 'U':
			// "u" is compact for Allow-Events, although the long name starts with 'a'.
			if (name.length() == 1)
				return ALLOW_EVENTS;
			if (equals(name, "unsupported", "UNSUPPORTED"))
				return UNSUPPORTED;
			if (equals(name, "user-agent", "USER-AGENT"))
				return USER_AGENT;
			break;

		case 'v':
		case 'V':
			if (name.length() == 1 || equals(name, "via", "VIA"))
				return VIA;
			break;

		case 'w':
		case 'W':
			if (equals(name, "warning", "WARNING")) 
				return WARNING;
			if (equals(name, "www-authenticate", "WWW-AUTHENTICATE")) 
				return WWW_AUTHENTICATE;
			break;

		case 'x':
		case 'X':
			// "x" is compact for Session-Expires.
			if (name.length() == 1)
				return SESSION_EXPIRES;
			break;

		}
		
		return null;
	}
		
	/**
	 * Case-insensitive match against a known name given in both all-lowercase and all-uppercase
	 * forms. At each index the character must equal one of the two forms, so mixed case such as
	 * "cAll-Id" matches "call-id"/"CALL-ID". Characters like '-' are the same in both forms. The
	 * scan runs from the end and stops at the first mismatch.
	 */
	private static boolean equals(String name, String lower, String upper)
	{
		int n = name.length();

		if (n != lower.length()) // Need same length.
			return false;
		
		while (--n >= 0)
		{
			char c = name.charAt(n);
			
			if (c != lower.charAt(n) && c != upper.charAt(n)) // Match any case.
				return false;
		}

		return true;
	}
	
	/**
	 * Canonical spelling for known names, otherwise the spelling the header was created with.
	 */
	public String getName()
	{
		return headerName;
	}
	
	/**
	 * Compact letter for names that have one, otherwise the stored name. A header created as "l"
	 * is stored as "Content-Length", so it gives back "l".
	 */
	public String getCompactName()
	{
		String tempName = getCompactNameOrNull(headerName);
		
		return tempName != null ? tempName : headerName;
	}
	
	/**
	 * Uses the stored flag so a canonical name is returned as is, while an unknown name is
	 * lower-cased each time.
	 */
	String getNormalizedName()
	{
		return normalizedName ? headerName : headerName.toLowerCase();
	}

	public void lock() 
	{
		readOnly = true;
	}
	
	/**
	 * Guard for code that changes header content. It throws SipException once the header is
	 * locked, so a body cached by getBody cannot drift from the fields it was built from.
	 */
	protected void change() throws SipException 
	{
		if (readOnly) 
		{
			throw new SipException("This header is read only");
		}
	}
	
	/**
	 * Leaves body null so the body can be produced later through generateBody.
	 */
	protected SipHeader(String headerName)  
	{
		setHeaderName(headerName);
	}
	
	/**
	 * Builds a raw header holding the given text and locks it at once, so change() throws on it
	 * from the start. convert looks for headers of exactly this class and replaces them with typed
	 * ones.
	 */
	public SipHeader(String headerName, String value)  
	{
		this(headerName);
		this.body = value;
		lock();
	}
	
	/**
	 * Stores the canonical spelling when one exists. For example "i" becomes "Call-ID" with
	 * normalizedName true, while "X-Custom" is kept as given with the flag false.
	 */
	protected void setHeaderName(String headerName)  
	{
		String tempName = getNormalizedNameOrNull(headerName);
		
		if (tempName != null)
		{
			this.headerName = tempName;
			
			normalizedName = true;
		}
		else
		{
			this.headerName = headerName;
			
			normalizedName = false;
		}
	}
	
	/**
	 * Computes the body once through generateBody, caches it and locks the header, so later calls
	 * return the same text. If generateBody returns null, body stays null and the next call tries
	 * again.
	 */
	public final String getBody()
	{
		if (body == null)
		{
			body = generateBody();
			// Locking here ties the cached text to the current content; after this, changes
			// guarded by change() throw instead of leaving a stale body.
			readOnly = true;
		}
		
		return body;
	}
	
	
	/**
	 * Return the header as formatted text, i.e. the header name followed by
	 * ": " and the generated body.
	 * 
	 * @return the formatted header string.
	 */
	public String toString()
	{
		// Uses generateBody rather than getBody, so printing neither caches the body nor locks the
		// header. For a raw header with a null value it prints the text "null".
		return headerName + ": " + generateBody();
	}
	
	/**
	 * Overridable source of the body text; the base version returns the stored text unchanged.
	 */
	public String generateBody()
	{
		return body;
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof SipHeader))	
			return false;

		if (this == obj)
			return true;

		SipHeader h = (SipHeader) obj;

		// Names are compared exactly. Known names are already canonical, so "via" and "Via" agree,
		// but unknown names differ by letter case.
		if (!headerName.equals(h.headerName)) 
			return false;

		// Distinct headers whose body is still uncached (null) never compare equal;
		// getBody() is only reached once both bodies are set.
		if (body != null && h.body != null)
		{
			if (!getBody().equals(h.getBody()))
				return false;
		}
		else
			return false;
		
		return true;
	}
	
	public int hashCode() 
	{
		// Consistent with equals, since equal headers share name and cached body. A null body adds
		// 0, so uncached headers hash by name alone.
		return 29 * headerName.hashCode() + (body != null ? body.hashCode() : 0);
	}
	
	/**
	 * Shallow copy that is writable again even if the source was locked.
	 */
	public Object clone() 
	{
		try 
		{
			SipHeader o = (SipHeader) super.clone();
			
			// Without this reset a copy of a locked header would reject every change through
			// change().
			o.readOnly = false;
			
			// For subclasses the cached text is dropped so the next getBody rebuilds it from the
			// copy's fields. A plain SipHeader keeps it, because the text is its only content.
			if (getClass() != SipHeader.class)
				o.body = null; // Recalculate from content.
			return o;
			}	
	    catch (CloneNotSupportedException e) 
		{
	    	// this shouldn't happen, since we are Cloneable
	    	throw new InternalError();
	    }
	}

	/**
	 * A single formatter shared by every caller, with a day, date, time and zone pattern.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
	
	static {
		// Fixing the zone to GMT makes formatted dates come out in GMT whatever the JVM default
		// zone is.
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
	}
        
	/**
	 * Calls getBody, so printing a header this way caches its body and locks it as a side effect.
	 */
	public String toStringDebug() {
		return getClass().getName() + " Name:" + getName() + " Value:\"" + getBody() + "\"" +
				(readOnly ? " read only" : " changable");
	}

	/**
	 * Accepts the same entry shapes that convert handles: null, one SipHeader or an ArrayList of
	 * them. Any other object fails its cast.
	 */
	public static void headerEntryPrint (Object entry) {
		if (entry == null) 
		{
			System.out.println("header entry is null");
			return;
		}

		if (!(entry instanceof ArrayList)) 
		{
			System.out.println(((SipHeader)entry).toStringDebug());
		}
		else 
		{
			ArrayList headerArray = (ArrayList) entry;

			for (int i = 0; i < headerArray.size(); ++i) 
			{
				System.out.println(((SipHeader) headerArray.get(i)).toStringDebug());
			}
		}
	}
	
	// Parses a typed header by its normalized name; null if the name is not handled.
	static SipHeader parse(String headerName, ParseState parseState) throws SipException 
	{	
		// Chooses the typed parser by comparing canonical names exactly, so names must already be
		// normalized, as setHeaderName does. Known names with no parser here, such as Call-ID,
		// Content-Length, Subject, Server or User-Agent, return null. Each parser reads from
		// parseState at its current position, and convert relies on that to find a following
		// comma.
		switch (headerName.charAt(0)) 
		{
		case 'F': 
			if (headerName.equals("From"))
				return From.parse(parseState);
			break;
		case 'T': 
			if (headerName.equals("To"))
				return To.parse(parseState);
			if (headerName.equals("Timestamp"))
				return TimeStamp.parse(parseState);
			break;

		case 'V': 
			if (headerName.equals("Via"))
				return Via.parse(parseState);
			break;
			
		case 'C': 
			if (headerName.equals("CSeq"))
				return CSeq.parse(parseState);
			if (headerName.equals("Contact"))
				return Contact.parse(parseState);
			if (headerName.equals("Content-Type"))
				return ContentType.parse(parseState);
			if (headerName.equals("Content-Disposition"))
				return ContentDisposition.parse(parseState);
			if (headerName.equals("Content-Encoding"))
				return ContentEncoding.parse(parseState);
			if (headerName.equals("Content-Language"))
				return ContentLanguage.parse(parseState);
			if (headerName.equals("Call-Info"))
				return CallInfo.parse(parseState);
			break;
			
		case 'P':
			if (headerName.equals("Proxy-Authenticate"))
				return ProxyAuthenticate.parse(parseState, null);
			if (headerName.equals("Proxy-Authorization"))
				return ProxyAuthorization.parse(parseState, null);
			if (headerName.equals("Proxy-Require"))
				return ProxyRequire.parse(parseState);
			if (headerName.equals("Privacy"))
				return Privacy.parse(parseState);
			if (headerName.equals("P-Asserted-Identity"))
				return PAssertedIdentity.parse(parseState);
			if (headerName.equals("P-Preferred-Identity"))
				return PPreferredIdentity.parse(parseState);
			if (headerName.equals("Path"))
				return Path.parse(parseState);
			break;
			
		case 'R': 
			if (headerName.equals("Record-Route"))
				return RecordRoute.parse(parseState);
			if (headerName.equals("Route"))
				return Route.parse(parseState);
			if (headerName.equals("Reject-Contact"))
				return RejectContact.parse(parseState);
			if (headerName.equals("Require"))
				return Require.parse(parseState);
			if (headerName.equals("Request-Disposition"))
				return RequestDisposition.parse(parseState);
			if (headerName.equals("Retry-After"))
				return RetryAfter.parse(parseState);
			if (headerName.equals("Refer-To"))
				return ReferTo.parse(parseState);
			if (headerName.equals("Reason"))
				return Reason.parse(parseState);
			if (headerName.equals("RSeq"))
				return RSeq.parse(parseState);
			if (headerName.equals("RAck"))
				return RAck.parse(parseState);
			if (headerName.equals("Referred-By"))
				return ReferredBy.parse(parseState);
			if (headerName.equals("Replaces"))
				return Replaces.parse(parseState);
			break;
		case 'S':
			if (headerName.equals("Supported"))
				return Supported.parse(parseState);
			if (headerName.equals("Subscription-State"))
				return SubscriptionState.parse(parseState);
			if (headerName.equals("Session-Expires"))
				return SessionExpires.parse(parseState);
			if (headerName.equals("Service-Route"))
				return ServiceRoute.parse(parseState);
			break;
			
		case 'U': 
			if (headerName.equals("Unsupported"))
				return Unsupported.parse(parseState);
			break;
		case 'W': 
			if (headerName.equals("WWW-Authenticate"))
				return WWWAuthenticate.parse(parseState, null);
			if (headerName.equals("Warning"))
				return Warning.parse(parseState);
			break;

		case 'A':
			if (headerName.equals("Accept"))
				return Accept.parse(parseState);
			if (headerName.equals("Allow"))
				return Allow.parse(parseState);
			if (headerName.equals("Allow-Events"))
				return AllowEvents.parse(parseState);
			if (headerName.equals("Accept-Encoding"))
				return AcceptEncoding.parse(parseState);
			if (headerName.equals("Accept-Language"))
				return AcceptLanguage.parse(parseState);
			if (headerName.equals("Accept-Contact"))
				return AcceptContact.parse(parseState);
			if (headerName.equals("Alert-Info"))
				return AlertInfo.parse(parseState);
			if (headerName.equals("Authorization"))
				return Authorization.parse(parseState, null);
			break;
			
		case 'M':
			if (headerName.equals("Max-Forwards"))
				return MaxForwards.parse(parseState);
			if (headerName.equals("Min-Expires"))
				return MinExpires.parse(parseState);
			if (headerName.equals("Min-SE"))
				return MinSE.parse(parseState);
			break;
			
		case 'I':
			if (headerName.equals("In-Reply-To"))
				return InReplyTo.parse(parseState);
			break;
			
		case 'E':
			if (headerName.equals("Expires"))
				return Expires.parse(parseState);
			if (headerName.equals("Error-Info"))
				return ErrorInfo.parse(parseState);
			if (headerName.equals("Event"))
				return Event.parse(parseState);
			break;
			
		case 'D':
			if (headerName.equals("Date"))
				return SipDate.parse(parseState);
			if (headerName.equals("Diversion"))
				return Diversion.parse(parseState);
			break;
			
		case 'H':
			if (headerName.equals("History-Info"))
				return HistoryInfo.parse(parseState);
			break;
		}

		return null;
	}

	// Returns the typed empty array for a header name; null if the name is not handled.
	static SipHeader[] getEmptyArray(String headerName) 
	{	
		// Handles exactly the same names as parse, so every header name that can be parsed into a
		// typed form also has a typed zero-length array. Other names return null.
		switch (headerName.charAt(0)) 
		{
		case 'F': 
			if (headerName.equals("From"))
				return emptyFrom;
			break;
		case 'T': 
			if (headerName.equals("To"))
				return emptyTo;
			if (headerName.equals("Timestamp"))
				return emptyTimeStamp;
			break;

		case 'V': 
			if (headerName.equals("Via"))
				return emptyVia;
			break;
			
		case 'C': 
			if (headerName.equals("CSeq"))
				return emptyCSeq;
			if (headerName.equals("Contact"))
				return emptyContact;
			if (headerName.equals("Content-Type"))
				return emptyContentType;
			if (headerName.equals("Content-Disposition"))
				return emptyContentDisposition;
			if (headerName.equals("Content-Encoding"))
				return emptyContentEncoding;
			if (headerName.equals("Content-Language"))
				return emptyContentLanguage;
			if (headerName.equals("Call-Info"))
				return emptyCallInfo;
			break;
			
		case 'P':
			if (headerName.equals("Proxy-Authenticate"))
				return emptyProxyAuthenticate;
			if (headerName.equals("Proxy-Authorization"))
				return emptyProxyAuthorization;
			if (headerName.equals("Proxy-Require"))
				return emptyProxyRequire;
			if (headerName.equals("Privacy"))
				return emptyPrivacy;
			if (headerName.equals("P-Asserted-Identity"))
				return emptyPAssertedIdentity;
			if (headerName.equals("P-Preferred-Identity"))
				return emptyPPreferredIdentity;
			if (headerName.equals("Path"))
				return emptyPath;
			break;
			
		case 'R': 
			if (headerName.equals("Record-Route"))
				return emptyRecordRoute;
			if (headerName.equals("Route"))
				return emptyRoute;
			if (headerName.equals("Reject-Contact"))
				return emptyRejectContact;
			if (headerName.equals("Require"))
				return emptyRequire;
			if (headerName.equals("Request-Disposition"))
				return emptyRequestDisposition;
			if (headerName.equals("Retry-After"))
				return emptyRetryAfter;
			if (headerName.equals("Refer-To"))
				return emptyReferTo;
			if (headerName.equals("Reason"))
				return emptyReason;
			if (headerName.equals("RSeq"))
				return emptyRSeq;
			if (headerName.equals("RAck"))
				return emptyRAck;
			if (headerName.equals("Referred-By"))
				return emptyReferredBy;
			if (headerName.equals("Replaces"))
				return emptyReplaces;
			break;
		case 'S':
			if (headerName.equals("Supported"))
				return emptySupported;
			if (headerName.equals("Subscription-State"))
				return emptySubscriptionState;
			if (headerName.equals("Session-Expires"))
				return emptySessionExpires;
			if (headerName.equals("Service-Route"))
				return emptyServiceRoute;
			break;
			
		case 'U': 
			if (headerName.equals("Unsupported"))
				return emptyUnsupported;
			break;
			
		case 'W': 
			if (headerName.equals("WWW-Authenticate"))
				return emptyWwwAuthenticate;
			if (headerName.equals("Warning"))
				return emptyWarning;
			break;

		case 'A':
			if (headerName.equals("Accept"))
				return emptyAccept;
			if (headerName.equals("Allow"))
				return emptyAllow;
			if (headerName.equals("Allow-Events"))
				return emptyAllowEvents;
			if (headerName.equals("Accept-Encoding"))
				return emptyAcceptEncoding;
			if (headerName.equals("Accept-Language"))
				return emptyAcceptLanguage;
			if (headerName.equals("Accept-Contact"))
				return emptyAcceptContact;
			if (headerName.equals("Alert-Info"))
				return emptyAlertInfo;
			if (headerName.equals("Authorization"))
				return emptyAuthorization;
			break;
			
		case 'M':
			if (headerName.equals("Max-Forwards"))
				return emptyMaxForwards;
			if (headerName.equals("Min-Expires"))
				return emptyMinExpires;
			if (headerName.equals("Min-SE"))
				return emptyMinSE;
			break;
			
		case 'I':
			if (headerName.equals("In-Reply-To"))
				return emptyInReplyTo;
			break;
			
		case 'E':
			if (headerName.equals("Expires"))
				return emptyExpires;
			if (headerName.equals("Error-Info"))
				return emptyErrorInfo;
			if (headerName.equals("Event"))
				return emptyEvent;
			break;
			
		case 'D':
			if (headerName.equals("Date"))
				return emptySipDate;
			if (headerName.equals("Diversion"))
				return emptyDiversion;
			break;
			
		case 'H':
			if (headerName.equals("History-Info"))
				return emptyHistoryInfo;
			break;
		}
			
		return null;
	}

	public static boolean isBasicHeader(SipHeader sipHeader) 
	{
		// Checks the stored name, which is canonical for known headers.
		return isBasicHeader(sipHeader.getName());
	}

	/**
	 * True only for ten canonical names: From, To, Via, Route, Record-Route, Call-ID, CSeq,
	 * Contact, Content-Type and Content-Length. Matching is exact, so "via" gives false. An empty
	 * name makes charAt throw.
	 */
	public static boolean isBasicHeader(String headerName) 
	{
		boolean basic = false;
		
		switch (headerName.charAt(0))
		{
		case 'F':
			basic = "From".equals(headerName);
			break;
		case 'R':
			basic = "Route".equals(headerName) ||"Record-Route".equals(headerName);
			break;
		case 'T':
			basic = "To".equals(headerName);
			break;
		case 'V':
			basic = "Via".equals(headerName);
			break;
		case 'C':
			basic = "Call-ID".equals(headerName) || "CSeq".equals(headerName) ||	"Contact".equals(headerName) ||
				"Content-Type".equals(headerName) || "Content-Length".equals(headerName);
			break;
		}
		
		return basic;	
	}

	public static boolean isConcatHeader(SipHeader sipHeader) 
	{
		// True only for sixteen canonical names, from Accept through Unsupported. Contact, Via and
		// Route are not among them, and matching is exact as in isBasicHeader.
		String headerName = sipHeader.getName();
		
		boolean concat = false;
		
		switch (headerName.charAt(0))
		{
		case 'A':
			concat = "Accept".equals(headerName) || "Allow".equals(headerName) || "Accept-Encoding".equals(headerName)
				    || "Accept-Language".equals(headerName) || "Alert-Info".equals(headerName)
				    || "Allow-Events".equals(headerName);
			break;
		case 'C':
			concat = "Content-Encoding".equals(headerName) || "Content-Language".equals(headerName)
				    || "Call-Info".equals(headerName);
			break;
		case 'E':
			concat = "Error-Info".equals(headerName);
			break;
		case 'I':
			concat = "In-Reply-To".equals(headerName);
			break;
		case 'P':
			concat = "Proxy-Require".equals(headerName);
			break;
		case 'R':
			concat = "Require".equals(headerName) || "Request-Disposition".equals(headerName);
			break;
		case 'S':
			concat = "Supported".equals(headerName);
			break;
		case 'U':
			concat = "Unsupported".equals(headerName);
			break;
		}
		
		return concat;	
	}

	// Convert from original header to typed header.
	static Object convert(String headerName, Object val) throws SipException 
	{
		// A missing entry stays missing.
		if (val == null) 
		{
			return null;
		}

		// List entry: each raw header is replaced in place by typed headers parsed from its body.
		// The list passed in is changed and returned. For example, a raw Via with body "a, b"
		// becomes two Via entries at positions i and i+1.
		if (val instanceof ArrayList) 
		{
			ArrayList entries = (ArrayList) val;

			for (int i = 0; i < entries.size(); i++) 
			{
				Object next = entries.get(i);

				// The exact-class test skips subclasses, so entries already typed are left alone.
				if (next.getClass() == SipHeader.class) 
				{
					ParseState parseState = new ParseState(((SipHeader)next).getBody());

					SipHeader sipHeader = parse(headerName, parseState);
					
					// When the first value of a raw entry gives no result, the list is returned as
					// it stands: earlier entries stay converted and later raw entries stay raw.
					if (sipHeader == null)
						return val;
					else
						entries.set(i, sipHeader);
					
					// Each comma after a parsed value starts another value of the same header; the
					// loop stops when there is no comma or parsing returns null.
					while (parseState.skipChar(',')) 
					{
						if ((sipHeader = parse(headerName, parseState)) == null)
							break;
						
						// Pre-incrementing keeps i on the newly inserted header, so the outer
						// loop's i++ steps past it and does not parse it again.
						entries.add(++i, sipHeader);
					}
				}
			}
			return val;
		} 
		else if (val.getClass() == SipHeader.class) 
		{
			Object result = null;
			ParseState parseState = new ParseState(((SipHeader)val).getBody());

			SipHeader sipHeader;

			while (true) 
			{
				if ((sipHeader = parse(headerName, parseState)) == null)
					break;

				if (result == null) 
				{
					result = sipHeader;
				} 
				else if (result instanceof ArrayList) 
				{
					((ArrayList) result).add(sipHeader);
				} 
				else 
				{
					ArrayList tmp = new ArrayList();
					tmp.add(result);
					tmp.add(sipHeader);
					result = tmp;
				}

				// Without a comma after a value, any remaining text is not parsed.
				if (!parseState.skipChar(','))
						break;
			}

			// If nothing was parsed, for example for a name parse does not handle, the raw header
			// is returned unchanged.
			return result != null ? result : val;
		} 
		else 
		{
			// A typed header or any other object is returned as it is.
			return val;
		}
	}
}
