/*
 * Static helpers, in a class that cannot be instantiated, used while building and tracking SIP
 * calls. The generators draw tags, Call-IDs, CSeq numbers, SDP session values and SRTP keys from
 * one shared SecureRandom. getCallAddressNA turns user input into a callee address. getSDPBody
 * finds the SDP inside a plain or multipart body, and hasActiveVideo builds on it. The session
 * helpers classify a finished call and look for other calls still being set up in the phone's
 * session list.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.base64.Base64Utility;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.SDPUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.util.MultipartBody;
import com.oblezo.sip.stack.message.util.MultipartEntry;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

/**
 * Helpers shared by the miniphone classes and the application: identifiers for new requests,
 * callee addresses, SDP bodies and call bookkeeping.
 */
public class MiniphoneUtils {

	public enum CallType {
		DIALED,
		RECEIVED,
		MISSED
	}

	static final Random random = new SecureRandom();

	/** SRTP master key (16 bytes) and salt (14 bytes), base64 for a=crypto inline: */
	static final int SRTP_KEY_SALT_LENGTH = 30;

	public static String generateTag() {
		// The mask keeps the low 48 bits, so the tag is never negative and has at most 12 hex
		// digits; leading zeros are dropped.
		return Long.toHexString(random.nextLong() & 0xFFFFFFFFFFFFL);
	}

	public static String generateCallId() {
		// Two unpadded hex numbers are joined: a random value, where a negative one prints as 16
		// digits, followed by the current time in milliseconds.
		return Long.toHexString(random.nextLong()) + Long.toHexString(System.currentTimeMillis());
	}

	/**
	 * The account's signature ends the Call-ID, so the requests of each account are told apart.
	 */
	public static String generateCallId(String signature) {
		return generateCallId() + (signature != null ? signature : "");
	}

	/** First CSeq of a new dialog: below 2**31 with room to count up. */
	public static long generateCSeq() {
		// nextInt(0xFFFF) gives 0 to 65534, so the first CSeq is 1 to 65535.
		return 1 + random.nextInt(0xFFFF);
	}

	public static long generateLocalSdpSession() {
		// Clearing the sign bit keeps the session id between 0 and 2147483647.
		return random.nextInt() & 0x7FFFFFFF;
	}

	public static long generateLocalSdpVersion() {
		return random.nextInt(0xFFFF);
	}

	public static String generateSrtpKey() {
		// 30 random bytes encode to exactly 40 base64 characters with no padding.
		byte[] keySalt = new byte[SRTP_KEY_SALT_LENGTH];
		random.nextBytes(keySalt);
		try {
			return Base64Utility.encode(keySalt);
		} catch (IOException e) {
			// An encoding failure is rethrown unchecked, so callers need no IOException handling.
			throw new IllegalStateException("base64", e);
		}
	}

	/**
	 * Address to call: a full URI (optionally with display name in &lt;&gt;) is used as it is; a
	 * bare user name or number is called at the account's domain.
	 */
	public static NameAddress getCallAddressNA(String callee, Account account) throws SipException {
		if (callee == null)
			throw new SipException("no address to call");
		callee = callee.trim();
		// Any '<' means the input is already in name-address form, such as "Desk" <sip:100@host>,
		// and it is parsed whole.
		if (callee.indexOf('<') != -1)
			return new NameAddress(callee);
		SipURL url;
		// With an '@' the input is parsed as a URL that carries its own host, and the account is
		// not used.
		if (callee.indexOf('@') != -1) {
			url = new SipURL(callee);
		} else {
			String user = callee;
			String protocol = "sip";
			// A scheme before ':' is kept and lowercased, so "TEL:123" gives protocol "tel" and
			// user "123" at the account's domain; without a colon the scheme is sip.
			int colon = callee.indexOf(':');
			if (colon != -1) {
				protocol = callee.substring(0, colon).toLowerCase();
				user = callee.substring(colon + 1);
			}
			url = new SipURL(account.getDomain());
			url.setProtocol(protocol);
			url.setUserName(user);
		}
		return new NameAddress(url);
	}

	/**
	 * Appends the headers to the message.
	 * @return the number of headers added
	 */
	public static int addHeaders(SipMessage message, List<SipHeader> headers) throws SipException {
		if (headers == null)
			return 0;
		for (SipHeader header : headers) {
			message.addHeader(header, false);
		}
		return headers.size();
	}

	/**
	 * Tells the compression server which client sends the request: the user and host of From.
	 */
	public static void addHeaderXClientIdentity(SipRequest request) throws SipException {
		SipURL from = request.getFrom().getNameAddress().getAddress();
		// The value is From's user and host, so user 100 on host pbx gives "100@pbx".
		request.setHeader(new SipHeader("X-Client-Identity", from.getUserName() + "@" + from.getHost()));
	}

	/**
	 * The SDP of the message: its body when it is application/sdp, or the application/sdp part
	 * of a multipart body; null when there is none.
	 *
	 * @throws SipException if a multipart body cannot be parsed
	 */
	public static byte[] getSDPBody(SipMessage message) throws SipException {
		if (!message.hasBody() || !message.hasContentType())
			return null;
		String contentType = message.getContentType().getBody();
		// Only the media type is compared, lowercased and without parameters, so "Application/SDP;
		// charset=x" still matches.
		String mediaType = mediaType(contentType);
		if (mediaType.equals("application/sdp"))
			return message.getBodyAsBytes();
		if (!mediaType.startsWith("multipart/"))
			return null;
		String boundary = parameter(contentType, "boundary");
		if (boundary == null)
			throw new SipException("multipart body without boundary");
		MultipartBody multipart = new MultipartBody(boundary);
		multipart.parse(message.getBodyAsBytes());
		for (MultipartEntry entry : multipart.getEntries()) {
			// The first SDP part wins, and later ones are ignored.
			if (mediaType(entry.getContentType().getBody()).equals("application/sdp"))
				return entry.getBody();
		}
		return null;
	}

	private static String mediaType(String contentType) {
		int semicolon = contentType.indexOf(';');
		String type = semicolon == -1 ? contentType : contentType.substring(0, semicolon);
		return type.trim().toLowerCase();
	}

	private static String parameter(String contentType, String name) {
		String[] parts = contentType.split(";");
		// Index 0 is the media type, so parameters start at 1, and their names are compared
		// case-insensitively.
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			int eq = part.indexOf('=');
			if (eq != -1 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String value = part.substring(eq + 1).trim();
				// One pair of surrounding quotes is removed, so boundary="abc" gives abc; a lone
				// quote character is kept as it is.
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				return value;
			}
		}
		return null;
	}

	/**
	 * true when the SDP of the message has a video stream, neither refused nor inactive, with a
	 * codec of the supported ones.
	 */
	public static boolean hasActiveVideo(SipMessage message, List<SupportedCodec> supportedVideoCodecs)
			throws SDPException, SipException {
		return SDPUtil.hasActiveVideo(getSDPBody(message), supportedVideoCodecs);
	}

	/**
	 * For the call log: calls we placed are DIALED, incoming calls that were answered RECEIVED,
	 * the others MISSED.
	 */
	public static CallType getTerminatedCallType(Session session) {
		Dialog dialog = session.getDialog();
		// A session without a dialog, or one whose dialog was opened as client, is logged as
		// dialed.
		if (dialog == null || dialog.isOpenAsClient())
			return CallType.DIALED;
		// the work time counts from the first OPEN state, so it stays 0 for an unanswered call
		return dialog.getWorkTime() > 0 ? CallType.RECEIVED : CallType.MISSED;
	}

	/**
	 * true when the phone has another session still being set up (not answered yet).
	 */
	public static boolean hasOtherNotAnsweredSession(Session session) {
		// a copy: calls may start or end meanwhile
		Session[] sessions = Phone.instance().getSessions().toArray(new Session[0]);
		for (Session other : sessions) {
			if (other == session)
				continue;
			Dialog dialog = other.getDialog();
			if (dialog == null)
				continue;
			DialogState state = dialog.getState();
			if (state == DialogState.OPENING || state == DialogState.EARLY)
				return true;
		}
		return false;
	}

	private MiniphoneUtils() {
	}
}
