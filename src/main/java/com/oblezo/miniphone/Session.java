/*
 * Represents one phone call for an account and drives it through the SIP dialog layer. It
 * implements the dialog, PRACK, authentication, REFER and pre-send callback interfaces, so the
 * dialog calls back into it for responses, ACKs, re-INVITEs, REFERs and termination. Outgoing
 * actions such as accept, ringing, callProgress, hold, INFO, REFER NOTIFY, hangup and redirect
 * build SIP messages and hand them to the dialog, while Phone.getSdpCallbacks() builds the SDP
 * offers and answers for the per-session codec lists. Each negotiation compares the current
 * using-codec lists with the previous ones and, on change, updates STUN mapping expiry and reports
 * changedRTP to the phone listener. Media ports derive from the session index, and STUN-mapped
 * addresses, when present, take the place of local ones.
 */
package com.oblezo.miniphone;

import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.ClientDialogCallbacks;
import com.oblezo.sip.stack.dialog.ClientPreSendCallback;
import com.oblezo.sip.stack.dialog.ClientReferCallbacks;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.DialogStateChangedCallback;
import com.oblezo.sip.stack.dialog.DialogSubstate;
import com.oblezo.sip.stack.dialog.OpenDialogCallbacks;
import com.oblezo.sip.stack.dialog.ReinviteFail;
import com.oblezo.sip.stack.dialog.ServerDialogCallbacks;
import com.oblezo.sip.stack.dialog.ServerDialogPRACKCallbacks;
import com.oblezo.sip.stack.dialog.ServerReferCallbacks;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.ContentType;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ReferTo;
import com.oblezo.sip.stack.message.ReferredBy;
import com.oblezo.sip.stack.message.Replaces;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.message.util.MultipartBody;
import com.oblezo.sip.stack.message.util.MultipartEntry;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.PrackUtil;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is registered as every callback kind of its dialog, so all dialog events for the
 * call arrive in this object.
 */
public class Session implements ServerDialogCallbacks, OpenDialogCallbacks,
		ServerDialogPRACKCallbacks, ClientAuthenticationCallbacks,
		ClientDialogCallbacks, DialogStateChangedCallback,
		ClientReferCallbacks, ServerReferCallbacks, ClientPreSendCallback {

	final static Logger log = LoggerFactory.getLogger("MfSession");

	/**
	 * Chooses whether phone.freeSession runs before or after phoneListener.terminated on the
	 * termination paths of this class; on each such path exactly one of the two freeSession calls
	 * runs. Being static, it applies to every session at once.
	 */
	static boolean freeSessionBeforeCallback = true;

	/**
	 * Current SIP dialog, replaced by recall on redirection; while it is null getState reports
	 * CREATED and hangup does nothing.
	 */
	Dialog dialog;
	Account account;
	/**
	 * Opaque media object kept for the application; this class only stores and returns it.
	 */
	Object media;
	/**
	 * Position of this session in the phone; getLocalRtpPort derives the RTP ports from it, so two
	 * live sessions with the same index would use the same ports.
	 */
	int sessionIndex;
	Object userData; // used by application
	Object userData2; // used by application
	long startTime;
	/**
	 * Invoked from the finally block of reinviteAck once an incoming re-INVITE has been
	 * acknowledged, whether negotiation succeeded or not.
	 */
	IncomingReinviteDoneCallback incomingReinviteDoneCallback;
	/**
	 * One-shot callback for the outgoing re-INVITE started by hold; reinviteOkResponse and
	 * reinviteFail clear it before invoking it, and a cancelled re-INVITE never invokes it.
	 */
	ReinviteDoneCallback reinviteDoneCallback;

	/**
	 * Transaction callback objects are static and shared by every session, so they cannot hold
	 * per-session state; the session is passed separately when a transaction is created.
	 */
	final static ClientTransactionCallbackForPRACK clientCallbackForPRACK = new ClientTransactionCallbackForPRACK();
	final static ClientTransactionCallbackForINFO clientCallbackForINFO = new ClientTransactionCallbackForINFO();
	final static ServerTransactionCallbacksImpl serverTransactionCallbacksImpl = new ServerTransactionCallbacksImpl();

	/**
	 * Codecs chosen by the latest negotiation (current) and by the one before it (prev);
	 * saveUsingCodecs shifts current into prev, and areCodecsChanged and isSwitched compare the
	 * two to decide whether media changed.
	 */
	public List<UsingCodec> usingAudioCodecs = new ArrayList<UsingCodec>();
	public List<UsingCodec> prevUsingAudioCodecs = new ArrayList<UsingCodec>();
	public List<UsingCodec> usingDtmfCodecs = new ArrayList<UsingCodec>();
	public List<UsingCodec> prevUsingDtmfCodecs = new ArrayList<UsingCodec>();
	public List<UsingCodec> usingVideoCodecs = new ArrayList<UsingCodec>();
	public List<UsingCodec> prevUsingVideoCodecs = new ArrayList<UsingCodec>();

	/**
	 * Per-session copies of the phone's supported codecs, filled in the constructor;
	 * generateSRTPKeys writes crypto keys into these entries only.
	 */
	public List<SupportedCodec> supportedAudioCodecs = new ArrayList<SupportedCodec>();
	public List<SupportedCodec> supportedDtmfCodecs = new ArrayList<SupportedCodec>();
	public List<SupportedCodec> supportedVideoCodecs = new ArrayList<SupportedCodec>();

	/**
	 * SDP origin session id and version generated once at construction for SDP built locally.
	 */
	public long localSdpSession;
	public long localSdpVersion;
	public long remoteSdpVersion;
	public boolean remoteSdpVersionChanged;

	// true - use supported video codecs for generating SDP
	// false - skip video codes
	// default is used video codecs
	public boolean useVideoCodecs = true;
	/**
	 * Direction values for the next offer, set through setAudioSendReceiveMode and
	 * setVideoSendReceiveMode, for example by hold.
	 */
	public String audioSendReceiveMode;
	public String videoSendReceiveMode;

	Phone phone;
	/**
	 * Set by setHoldFlag; while true, isActiveInOffer reports no active media, so an offer built
	 * in reinviteRequest refreshes no STUN mapping.
	 */
	boolean hold;

	/**
	 * Session-level extra headers keyed by a label such as INVITE, REINVITE, INVITE-RESPONSE or
	 * REINVITE-RESPONSE; addHeaders adds them after the account's own headers have been inserted.
	 */
	final Map<String, List<SipHeader>> additionalHeaders = new HashMap<String, List<SipHeader>>();
	/**
	 * Application properties in a synchronized map, so callbacks on other threads can read and
	 * write single entries without extra locking.
	 */
	final Map<String, Object> properties = Collections
			.synchronizedMap(new HashMap<String, Object>());
	/**
	 * When true, setBody builds a multipart body with the SDP plus a location document instead of
	 * plain SDP.
	 */
	boolean geolocationMode;

	/**
	 * Client transaction of the last re-INVITE created by hold; waitReinviteResult cancels it on
	 * timeout, so hold must run before that wait.
	 */
	ClientInviteTransaction holdClientTransaction;

	public ClientInviteTransaction getHoldClientTransaction() {
		return holdClientTransaction;
	}

	/**
	 * STUN-mapped public RTP addresses and their expiry times in milliseconds since the epoch; an
	 * expiry of 0 means the mapping does not expire (see isMappedRtpAddressValid).
	 */
	InetSocketAddress mappedVideoRtpAddress;
	InetSocketAddress mappedAudioRtpAddress;
	long mappedVideoExpiration;
	long mappedAudioExpiration;

	/**
	 * Binds the session to an account, creates SDP origin values and copies each phone codec list
	 * while holding that list's lock, so a concurrent change to the phone's list cannot break the
	 * iteration. Each entry is wrapped in a new SupportedCodec so that the keys later written by
	 * generateSRTPKeys go to the session's objects rather than to the phone's entries.
	 */
	public Session(int sessionIndex, Account account) {
		this.sessionIndex = sessionIndex;
		this.account = account;
		phone = Phone.instance();
		localSdpSession = MiniphoneUtils.generateLocalSdpSession();
		localSdpVersion = MiniphoneUtils.generateLocalSdpVersion();
		synchronized (phone.supportedAudioCodecs) {
			for (SupportedCodec pc : phone.supportedAudioCodecs) {
				supportedAudioCodecs.add(new SupportedCodec(pc));
			}
		}
		synchronized (phone.supportedDtmfCodecs) {
			for (SupportedCodec pc : phone.supportedDtmfCodecs) {
				supportedDtmfCodecs.add(new SupportedCodec(pc));
			}
		}
		synchronized (phone.supportedVideoCodecs) {
			for (SupportedCodec pc : phone.supportedVideoCodecs) {
				supportedVideoCodecs.add(new SupportedCodec(pc));
			}
		}

		// Keys are generated only after the copies exist, because generateSRTPKeys iterates the
		// session's lists.
		generateSRTPKeys();
	}

	public static boolean isFreeSessionBeforeCallback() {
		return freeSessionBeforeCallback;
	}

	public static void setFreeSessionBeforeCallback(
			boolean freeSessionBeforeCallback) {
		Session.freeSessionBeforeCallback = freeSessionBeforeCallback;
	}

	public IncomingReinviteDoneCallback getIncomingReinviteDoneCallback() {
		return incomingReinviteDoneCallback;
	}

	public void setIncomingReinviteDoneCallback(
			IncomingReinviteDoneCallback incomingReinviteDoneCallback) {
		this.incomingReinviteDoneCallback = incomingReinviteDoneCallback;
	}

	public boolean getGeolocationMode() {
		return geolocationMode;
	}

	/**
	 * if geolocation mode is switched in INVITE state - initial INVITE will be
	 * rebuilt for geolocation mode
	 */
	public void setGeolocationMode(boolean geolocationMode) {
		this.geolocationMode = geolocationMode;
		// Only in CREATED state has the initial INVITE not been sent; the SDP already in it is
		// passed through setBody again so the body matches the new mode. In later states the sent
		// body stays as it was.
		if (getState() == DialogState.CREATED) {
			// INVITE is not sent yet, rebuild body
			try {
				SipMessage initialRequest = getDialog()
						.getInitialTransaction().getInitialRequest();
				byte[] initialOffer = MiniphoneUtils.getSDPBody(initialRequest);
				if (initialOffer != null) {
					setBody(initialRequest, initialOffer);
				}
			} catch (Throwable e) {
				log.error("Rebuild initial INVITE body", e);
			}
		}
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public Object setProperty(String name, Object value) {
		return properties.put(name, value);
	}

	public Object removeProperty(String name) {
		return properties.remove(name);
	}

	/**
	 * Gives all crypto-capable audio and DTMF codecs one shared key and all crypto-capable video
	 * codecs a second key. A key is generated lazily when the first crypto codec of its kind is
	 * met, so with no crypto codec nothing is generated. Runs at construction and, when the phone
	 * asks for new keys per re-INVITE, before each re-INVITE offer or answer.
	 */
	private void generateSRTPKeys() {
		String videoKey = null;
		String audioKey = null;
		for (SupportedCodec codec : supportedAudioCodecs) {
			if (codec.isCrypto()) {
				if (audioKey == null) {
					audioKey = MiniphoneUtils.generateSrtpKey();
				}
				codec.updateCryptoKey(audioKey);
			}
		}
		// DTMF is sent in the audio stream, so its crypto codecs reuse audioKey instead of getting
		// a key of their own.
		for (SupportedCodec codec : supportedDtmfCodecs) {
			if (codec.isCrypto()) {
				if (audioKey == null) {
					audioKey = MiniphoneUtils.generateSrtpKey();
				}
				codec.updateCryptoKey(audioKey);
			}
		}
		for (SupportedCodec codec : supportedVideoCodecs) {
			if (codec.isCrypto()) {
				if (videoKey == null) {
					videoKey = MiniphoneUtils.generateSrtpKey();
				}
				codec.updateCryptoKey(videoKey);
			}
		}
	}

	/**
	 * Attaches SDP to a request or response. In geolocation mode it asks the phone's
	 * GeolocationCallback for data, sets a Geolocation header pointing at cid plus the url, and
	 * builds a multipart body whose first part is the SDP and second the PIDF-XML document with
	 * Content-ID set to the same url, so the header reference resolves to that part. With no
	 * callback set it throws SipException and nothing is attached. Otherwise the body is the SDP
	 * with type application/sdp.
	 */
	void setBody(SipMessage message, byte[] sdp) throws SipException {
		if (getGeolocationMode()) {
			GeolocationCallback geolocationCallback = Phone.instance()
					.getGeolocationCallback();
			if (geolocationCallback == null) {
				throw new SipException("Please set Geolocation Callback");
			} else {
				GeolocationData geolocationData = geolocationCallback
						.getGeolocation();

				message.setHeader(new SipHeader("Geolocation", "cid:"
						+ geolocationData.url));
				MultipartBody multiPart = new MultipartBody(
						"emergency call");
				multiPart.add(new MultipartEntry(sdp, new ContentType(
						"application/sdp")));
				multiPart.add(new MultipartEntry(geolocationData.xml.getBytes(),
						new ContentType("application/pidf+xml"),
						new SipHeader("Content-ID", "<" + geolocationData.url
								+ ">")));
				// The boundary in Content-Type must equal the one given to MultipartBody, which is
				// why both use the same literal.
				message.setBody(multiPart.getBody(), "multipart/mixed;"
						+ " boundary=\"" + "emergency call" + "\"");
			}
		} else {
			message.setBody(sdp, "application/sdp");
		}
	}

	// hold/active
	public void setHoldFlag(boolean hold) {
		this.hold = hold;
	}

	public boolean isHoldFlag() {
		return hold;
	}

	/**
	 * Prefers the STUN-mapped address for the media kind; without one, the phone chooses a local
	 * host according to localHostType.
	 */
	public InetAddress getRtpHost(boolean localHostType, boolean audio) {
		InetSocketAddress mappedAddress = getMappedRtpAddress(audio);
		if (mappedAddress != null) {
			return mappedAddress.getAddress();
		} else {
			return phone.getLocalRtpHost(localHostType);
		}
	}

	/**
	 * Same preference as getRtpHost: with an audio mapping whose port is 40000 the result is
	 * 40000, otherwise getLocalRtpPort(true).
	 */
	public int getRtpPort(boolean audio) {
		InetSocketAddress mappedAddress = getMappedRtpAddress(audio);
		if (mappedAddress != null) {
			return mappedAddress.getPort();
		} else {
			return getLocalRtpPort(audio);
		}
	}

	public InetSocketAddress getMappedRtpAddress(boolean audio) {
		return audio ? mappedAudioRtpAddress : mappedVideoRtpAddress;
	}

	/**
	 * Passing null removes the mapping, after which getRtpHost and getRtpPort fall back to local
	 * values and isMappedRtpAddressValid returns false.
	 */
	public void setMappedRtpAddress(boolean audio, InetSocketAddress address) {
		if (audio) {
			mappedAudioRtpAddress = address;
		} else {
			mappedVideoRtpAddress = address;
		}
	}

	/**
	 * checks if the saved mapped RTP address can still be used
	 * 
	 * @param audio
	 *            - audio/video flag
	 * @return true - address is saved and its expiration time is not set or
	 *         not yet elapsed, false - no saved address or it has expired
	 */
	public boolean isMappedRtpAddressValid(boolean audio) {
		InetSocketAddress address = getMappedRtpAddress(audio);
		boolean commonResult;
		if (address == null) {
			log.debug("isMappedRtpAddressValid "
					+ (audio ? "(audio)" : "(video)")
					+ ": No (no saved mappedAddress)");
			return false;
		}
		long expiration = getMappedExpiration(audio);
		if (expiration == 0) {
			log.debug("isMappedRtpAddressValid "
					+ (audio ? "(audio)" : "(video)")
					+ ": Yes (expiration time is not set)");
			return true;
		} else {
			// The check is inclusive: at exactly the expiry millisecond the mapping still counts
			// as valid.
			commonResult = (System.currentTimeMillis() <= expiration);
			log.debug("isMappedRtpAddressValid "
					+ (audio ? "(audio)" : "(video)") + ": "
					+ (commonResult ? "Yes" : "No")
					+ " (expiration time check)");
			return commonResult;
		}
	}

	public long getMappedExpiration(boolean audio) {
		return audio ? mappedAudioExpiration : mappedVideoExpiration;
	}

	/**
	 * 0 is the never-expires marker read by isMappedRtpAddressValid.
	 */
	public void clearMappedExpiration(boolean audio) {
		setMappedExpiration(audio, 0L);
	}

	/**
	 * Example: at 1,000,000 ms with natLiveInterval 30,000 the mapping stays valid until 1,030,000
	 * ms, after which hold or reinviteRequest asks STUN for a new one.
	 */
	public void armMappedExpiration(boolean audio) {
		setMappedExpiration(audio, System.currentTimeMillis()
				+ phone.natLiveInterval);
	}

	private void setMappedExpiration(boolean audio, long expiration) {
		if (audio) {
			mappedAudioExpiration = expiration;
		} else {
			mappedVideoExpiration = expiration;
		}
	}

	/**
	 * Runs after a negotiation that changed codecs. When media turns on, the mapping is in use and
	 * its expiry is cleared; when media turns off, the expiry is armed so that a later offer
	 * refreshes the mapping once isMappedRtpAddressValid fails. It applies only when the account
	 * uses a STUN server for RTP and the transport is IPv4.
	 */
	private void updateMappingLiveTime(boolean ipv6) {
		boolean needUpdate = account.getStunServerAddress() != null
				&& account.useStunForRtp() && !ipv6;
		if (!needUpdate) {
			return;
		}
		if (isSwitched(true, true)) {
			log.debug("audio switched on: clear mapping expiration");
			clearMappedExpiration(true);
		} else if (isSwitched(true, false)) {
			log.debug("audio switched off: set mapping expiration");
			armMappedExpiration(true);
		}
		if (isSwitched(false, true)) {
			log.debug("video switched on: clear mapping expiration");
			clearMappedExpiration(false);
		} else if (isSwitched(false, false)) {
			log.debug("video switched off: set mapping expiration");
			armMappedExpiration(false);
		}
	}

	/**
	 * check if codecs were switched on or off
	 * 
	 * @param audio
	 *            - true-audio codecs, false - video codecs
	 * @param on
	 *            - true - check "on" switching - the first codec became active
	 *            (send:on,receive:on) while the previous one was not
	 *            - false: check "off" switching
	 */
	boolean isSwitched(boolean audio, boolean on) {
		List<UsingCodec> usingCodecs = audio ? usingAudioCodecs
				: usingVideoCodecs;
		List<UsingCodec> prevUsingCodecs = audio ? prevUsingAudioCodecs
				: prevUsingVideoCodecs;
		// Equal lists mean nothing switched, whatever the codecs in them.
		if (usingCodecs.equals(prevUsingCodecs)) {
			return false;
		}
		// Only the first codec of each list decides activity, and it counts as active only when
		// both its send and receive flags are true; an empty list counts as inactive.
		UsingCodec usingAudioCodec = usingCodecs.isEmpty() ? null
				: usingCodecs.get(0);
		UsingCodec prevUsingAudioCodec = prevUsingCodecs.isEmpty() ? null
				: prevUsingCodecs.get(0);
		boolean usingActive = (usingAudioCodec != null
				&& usingAudioCodec.getSend() == true && usingAudioCodec
				.getReceive() == true);
		boolean prevUsingActive = (prevUsingAudioCodec != null
				&& prevUsingAudioCodec.getSend() == true && prevUsingAudioCodec
				.getReceive() == true);
		// Example: previous first codec send=true receive=true, current first codec send=false
		// receive=true gives prevActive=true and active=false, so isSwitched(audio, false) is true
		// and isSwitched(audio, true) is false.
		if (usingActive == prevUsingActive) {
			return false;
		}
		return on ? (!prevUsingActive && usingActive)
				: (prevUsingActive && !usingActive);
	}

	/**
	 * check if codecs are active in offer SDP - not in hold mode
	 * 
	 * @param audio
	 *            - true-audio codecs, false - video codecs
	 */
	boolean isActiveInOffer(boolean audio) {
		// Hold makes both kinds inactive. Otherwise audio is always offered, and video only when
		// video is enabled for the session and at least one video codec is supported.
		if (hold) {
			return false;
		}
		if (audio) {
			return true;
		} else {
			return useVideoCodecs && !supportedVideoCodecs.isEmpty();
		}
	}

	/**
	 * Audio uses rtpFirstPort + index * rtpPortStep and video two ports above it. Example: first
	 * port 10000, step 4, index 2 gives audio 10008 and video 10010; with a step of 2 one
	 * session's video port would equal the next session's audio port.
	 */
	public int getLocalRtpPort(boolean audio) {
		return phone.rtpFirstPort + sessionIndex * phone.rtpPortStep
				+ (audio ? 0 : 2);
	}

	public int getIndex() {
		return sessionIndex;
	}

	public Account getAccount() {
		return account;
	}

	/**
	 * Replaces any list already stored under the same key; addHeaders later adds the stored list
	 * as it is.
	 */
	public void setAdditionalHeaders(String method, List<SipHeader> list) {
		additionalHeaders.put(method, list);
	}

	public Map<String, List<SipHeader>> getAdditionalHeaders() {
		return additionalHeaders;
	}

	/**
	 * adds headers stored for the given key
	 * 
	 * @param method
	 *            key of the additional headers, e.g. "INVITE" or "REINVITE"
	 */
	public int addHeaders(String method, SipMessage message)
			throws SipException {
		// Returns the count reported by MiniphoneUtils.addHeaders; reinviteRequest treats 0 as
		// nothing added and then falls back to the INVITE-RESPONSE key.
		return MiniphoneUtils.addHeaders(message, additionalHeaders != null ? additionalHeaders.get(method): null);
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Set by startCalling to the moment the outgoing dialog starts; stays 0 for sessions that
	 * never call it, such as incoming calls.
	 */
	protected void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/** user data, not used in phone stack */
	public Object getUserData() {
		return userData;
	}

	/** user data, not used in phone stack */
	public void setUserData(Object userData) {
		this.userData = userData;
	}

	/** user data, not used in phone stack */
	public Object getUserData2() {
		return userData2;
	}

	/** user data, not used in phone stack */
	public void setUserData2(Object userData2) {
		this.userData2 = userData2;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public Object getMedia() {
		return media;
	}

	public void setMedia(Object media) {
		this.media = media;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Session ").append(dialog);
		return sb.toString();
	}

	/** client PRACK transaction timed out */
	@Override
	public void PRACKTimeout(Dialog dialog) {
		log.error("prack timeout");
		hangup();
	}

	/**
	 * Ignored while there is no dialog yet.
	 */
	public void setCloseStatusCode(int statusCode) {
		if (dialog != null)
			dialog.setCloseStatusCode(statusCode);
	}

	public void hangup() {
		hangup(true);
	}

	/**
	 * close call
	 * 
	 * @param waitForWeakDialogOrWeakServerTransaction
	 *            - passed to Dialog.close, false - fast close
	 */
	public void hangup(boolean waitForWeakDialogOrWeakServerTransaction) {
		// A user-defined BYE carrying the phone's User-Agent is given to the dialog before close,
		// so a BYE sent by close carries it; if that fails it is logged and close still runs.
		// Without a dialog nothing happens, and this method raises no terminated callback itself.
		log.debug("SessionUAImpl.hangup");
		if (dialog != null) {
			log.debug("call Dialog.close");
			try {
				SipRequest bye = new SipRequest();
				bye.setMethod("BYE");
				bye.setUserAgent(Phone.getUserAgent());
				dialog.setUserDefinedBYE(bye);
			} catch (Throwable e) {
				log.error("cannot set User-Agent into BYE", e);
			}
			dialog.close(waitForWeakDialogOrWeakServerTransaction);
		}
	}

	/**
	 * send DTMF via SIP INFO
	 * 
	 * @param dtmfIndex
	 *            - index of dtmf character in range 0..15 - 0..9, *, #, and A,
	 *            B, C D
	 */
	public void sendInfoDtmf(int dtmfIndex, int duration) throws SipException {
		// Maps index 0..15 in keypad order 0-9, *, #, A-D, so 10 becomes '*' and 15 becomes 'D',
		// then delegates to the char overload; any other index throws before anything is sent.
		char dtmfChat;
		switch (dtmfIndex) {
		case 0:
			dtmfChat = '0';
			break;
		case 1:
			dtmfChat = '1';
			break;
		case 2:
			dtmfChat = '2';
			break;
		case 3:
			dtmfChat = '3';
			break;
		case 4:
			dtmfChat = '4';
			break;
		case 5:
			dtmfChat = '5';
			break;
		case 6:
			dtmfChat = '6';
			break;
		case 7:
			dtmfChat = '7';
			break;
		case 8:
			dtmfChat = '8';
			break;
		case 9:
			dtmfChat = '9';
			break;
		case 10:
			dtmfChat = '*';
			break;
		case 11:
			dtmfChat = '#';
			break;
		case 12:
			dtmfChat = 'A';
			break;
		case 13:
			dtmfChat = 'B';
			break;
		case 14:
			dtmfChat = 'C';
			break;
		case 15:
			dtmfChat = 'D';
			break;
		default:
			throw new SipException("wrong dtmfIndex=" + dtmfIndex
					+ " (must be in range 0..15)");
		}
		sendInfoDtmf(dtmfChat, duration);
	}

	/**
	 * send DTMF via SIP INFO
	 */
	public void sendInfoDtmf(char dtmf, int duration) throws SipException {
		log.debug("sendDtmf use SIP INFO, dtmf=" + dtmf + " duration="
				+ duration);

		// Lower-case a..d also pass this check and are sent as given.
		if (!isDtmfKeyInRange(dtmf)) {
			throw new SipException("sendInfoDtmf: wrong dtmf=" + dtmf);
		}

		// INFO is sent only inside an early or confirmed dialog; other states throw.
		DialogState ds = getState();
		if (!(ds == DialogState.OPEN || ds == DialogState.EARLY)) {
			throw new SipException(
					"sendInfoDtmf: dialog state must be OPEN or EARLY, not "
							+ getStateName());
		}

		SipRequest request = new SipRequest();
		request.setMethod("INFO");
		// Example: dtmf '5' with duration 160 gives the body signal=5, CRLF, duration=160, CRLF,
		// CRLF, with type application/dtmf-relay.
		request.setBody("signal=" + dtmf + "\r\nduration=" + duration
				+ "\r\n\r\n", "application/dtmf-relay");

		// The dialog fills in the in-dialog headers and the shared INFO callback receives the
		// outcome; this method returns once transmission starts, not when the response arrives.
		ClientTransaction
				.create(request, getDialog().fillClientTransactionRequest(
						request), clientCallbackForINFO, false, this)
				.startInitialRequestTransmission();
	}

	/**
	 * send INFO
	 */
	public void sendInfo(String contentType, String infoBody)
			throws SipException {
		// Same state rule as sendInfoDtmf; content type and body are optional and stay unset when
		// null.
		log.debug("sendInfo ");

		DialogState ds = getState();
		if (!(ds == DialogState.OPEN || ds == DialogState.EARLY)) {
			throw new SipException(
					"sendInfo: dialog state must be OPEN or EARLY, not "
							+ getStateName());
		}

		SipRequest request = new SipRequest();
		request.setMethod("INFO");

		if (contentType != null) {
			request.setContentType(new ContentType(contentType));
		}
		if (infoBody != null) {
			request.setBody(infoBody);
		}

		ClientTransaction
				.create(request, getDialog().fillClientTransactionRequest(
						request), clientCallbackForINFO, false, this)
				.startInitialRequestTransmission();
	}

	/**
	 * accept incoming session
	 */
	public boolean accept() throws SipException, SDPException {
		// Accepts without video.
		return accept(false);
	}

	/** accept incoming session */
	public boolean accept(boolean useVideo) throws SipException, SDPException {
		setUseVideoCodecs(useVideo);
		SipRequest initialRequest = getInitialRequest();
		TransportInfo initialTI = getInitialTI();

		boolean activeVideoInOfferSdp;
		try {
			// An unreadable offer counts as having no active video, so the STUN request then
			// covers audio only.
			activeVideoInOfferSdp = MiniphoneUtils.hasActiveVideo(
					initialRequest, supportedVideoCodecs);
		} catch (SDPException e) {
			log.error("cannot check if incoming INVITE has active video");
			activeVideoInOfferSdp = false;
		}
		boolean activeVideo = activeVideoInOfferSdp && useVideo;
		// STUN is used only when the account has a STUN server, enables it for RTP, and the INVITE
		// arrived over IPv4.
		boolean needMapping = account.getStunServerAddress() != null
				&& account.useStunForRtp() && !initialTI.isCurrentAddressIPv6();
		if (needMapping
				&& !phone.getStunMappedAddress(true, activeVideo, this,
						STUNSessionType.INCOMING_INVITE)) {
			log.debug("STUN error, reject call");
			SipResponse errorResponse = SipUtil.createResponse(initialRequest,
					480, "Temporary Not Available", null);
			errorResponse.setWarning(new Warning(399, Phone.phoneID,
					"STUN server error"));
			dialog.sendResponse(errorResponse);
			// Freeing and the terminated callback follow the same freeSessionBeforeCallback order
			// as the other termination paths.
			if (freeSessionBeforeCallback) {
				phone.freeSession(this);
			}
			phone.phoneListener.terminated(this, 6,
					initialRequest);
			if (!freeSessionBeforeCallback) {
				phone.freeSession(this);
			}
			return false;
		}

		// Reuses the dialog's local tag when one exists, for example after a provisional response,
		// so the 200 OK matches the early dialog; otherwise a fresh tag is created.
		String tag = getDialog().getDialogId().getLocalTag();
		SipResponse response = SipUtil.createResponse(initialRequest, 200,
				"OK", tag != null ? tag : MiniphoneUtils.generateTag());

		phone.addAllow(response);
		phone.addSupported(response);

		response.setContact(account.createLocalContact(initialTI));
		byte[] sdp = MiniphoneUtils.getSDPBody(initialRequest);

		byte[] answerSdp;
		if (sdp != null) {
			// A null answer means no common media format, which is rejected with 488 below.
			answerSdp = Phone.getSdpCallbacks().receivedOffer_buildAnswer(this,
					sdp, 5, true, initialTI
							.isCurrentAddressIPv6());
			if (answerSdp == null) {
				SipResponse errorResponse = SipUtil.createResponse(
						initialRequest, 488, "Not Acceptable Here", null);
				errorResponse.setWarning(new Warning(399,
						"Softphone", "No common media formats"));
				dialog.sendResponse(errorResponse);
				if (freeSessionBeforeCallback) {
					phone.freeSession(this);
				}
				phone.phoneListener.terminated(this, 7,
						initialRequest);
				if (!freeSessionBeforeCallback) {
					phone.freeSession(this);
				}
				return false;
			}
		} else {
			// No offer in the INVITE, so the 200 OK carries our offer.
			answerSdp = Phone.getSdpCallbacks().buildOffer(this,
					2, true, initialTI
							.isCurrentAddressIPv6());
		}

		setBody(response, answerSdp);

		dialog.sendResponse(response);
		// changedRTP is reported here only when the caller's offer was answered; in the
		// offer-in-200 case it is reported from ack once the answer arrives.
		if (sdp != null) {
			if (areCodecsChanged()) {
				updateMappingLiveTime(initialTI.isCurrentAddressIPv6());
				phone.phoneListener.changedRTP(this, 5,
						true);
			}
		}
		return true;
	}

	public SipRequest getInitialRequest() {
		return dialog.getInitialTransaction().getInitialRequest();
	}

	/**
	 * true returns the dialog's current re-INVITE request, false its UPDATE request.
	 */
	public SipRequest getReinviteRequest(boolean isReinvite) {
		return dialog.getReinviteOrUpdateRequest(isReinvite);
	}

	private TransportInfo getInitialTI() {
		return dialog.getInitialTransaction().getInitialRequestTI();
	}

	/**
	 * Reports whether the last negotiation changed any media: true at once when the phone forces
	 * changedRTP on every negotiation, otherwise true when audio or video lists differ by equals
	 * or DTMF lists differ apart from packet time. Callers use it to decide whether to refresh
	 * STUN expiry and fire changedRTP.
	 */
	boolean areCodecsChanged() {
		if (Phone.instance().isAlwaysCallChangedRTP()) {
			log.debug("areCodecChanged=true, because alwaysCallChangedRTP");
			return true;
		}
		if (!usingAudioCodecs.equals(prevUsingAudioCodecs)) {
			log
					.debug("areCodecChanged=true, because using audio codecs not equals to prev");
			return true;
		}
		if (!areDtmfEquals(usingDtmfCodecs, prevUsingDtmfCodecs)) {
			log
					.debug("areCodecChanged=true, because using dtmf codecs not equals to prev");
			return true;
		}
		if (!usingVideoCodecs.equals(prevUsingVideoCodecs)) {
			log
					.debug("areCodecChanged=true, because using video codecs not equals to prev");
			return true;
		}
		log.debug("areCodecChanged=false, all are equals");
		return false;
	}

	/**
	 * compares two lists of dtmf codecs, don't compare pTime field
	 */
	boolean areDtmfEquals(List<UsingCodec> currentList,
			List<UsingCodec> prevList) {
		if (currentList.size() != prevList.size()) {
			log.debug("dtmf list sizes are different: list size="
					+ currentList.size() + " prev list size="
					+ prevList.size());
			return false;
		}
		for (int i = 0, max = currentList.size(); i < max; i++) {
			if (!currentList.get(i).equalsWithoutPTime(prevList.get(i))) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------ Backward callbacks interfaces ----------------------

	// ACK received
	@Override
	public void ack(Dialog dialog, SipRequest requestACK,
			TransportInfo initialRequestTI) {
		log.debug("ServerDialogCallbacks.ack");
		try {
			byte[] initialSdp = MiniphoneUtils.getSDPBody(dialog
					.getInitialTransaction().getInitialRequest());
			byte[] ackSdp = MiniphoneUtils.getSDPBody(requestACK);
			if (initialSdp != null) {
				return;
			}
			if (ackSdp == null) {
				return;
			}
			// offer was sent in OK, answer is in ACK
			byte[] offerSdp = MiniphoneUtils
					.getSDPBody(((ServerInviteTransaction) dialog
							.getInitialTransaction()).getFinalResponse());

			boolean commonCodecFound = Phone.getSdpCallbacks()
					.ourOffer_recevedAnswer(this, offerSdp, ackSdp,
							9, true);
			if (!commonCodecFound) {
				log.error("No common codec in OK/ACK negotiation");
				hangup();
				return;
			}
			// on responder call changedRTP on ACK,
			// because changedRTP is called on OK on caller
			phone.phoneListener.changedRTP(this, 9, true);
		} catch (Exception e) {
			log.error("ServerDialogCallbacks.ack", e);
		}
	}

	/**
	 * Moves the current lists into prev by reference and starts new empty current lists, so the
	 * next negotiation fills fresh lists that can be compared with the old ones.
	 */
	public void saveUsingCodecs() {
		log.debug("save prev using codecs");
		prevUsingAudioCodecs = usingAudioCodecs;
		prevUsingDtmfCodecs = usingDtmfCodecs;
		prevUsingVideoCodecs = usingVideoCodecs;
		usingAudioCodecs = new ArrayList<UsingCodec>();
		usingDtmfCodecs = new ArrayList<UsingCodec>();
		usingVideoCodecs = new ArrayList<UsingCodec>();
	}

	/**
	 * After this call the current and prev fields refer to the same list objects, so
	 * clearPrevUsingCodecs would then empty the current lists as well until saveUsingCodecs runs
	 * again.
	 */
	public void restoreUsingCodecs() {
		log.debug("restore using codecs");
		usingAudioCodecs = prevUsingAudioCodecs;
		usingDtmfCodecs = prevUsingDtmfCodecs;
		usingVideoCodecs = prevUsingVideoCodecs;
	}

	public void clearPrevUsingCodecs() {
		log.debug("clear prev using codecs");
		if (prevUsingAudioCodecs != null)
			prevUsingAudioCodecs.clear();
		if (prevUsingDtmfCodecs != null)
			prevUsingDtmfCodecs.clear();
		if (prevUsingVideoCodecs != null)
			prevUsingVideoCodecs.clear();
	}

	/**
	 * Puts the call on or off hold without a completion callback.
	 */
	public void hold(boolean on) throws SipException {
		hold(on, null);
	}

	/**
	 * Sets the session hold flag, then holds or resumes audio only; null leaves the video
	 * direction as it was.
	 */
	public void hold(boolean on, ReinviteDoneCallback callback)
			throws SipException {
		setHoldFlag(on);
		hold(Boolean.valueOf(on), null, callback);
	}

	/**
	 * Sends a re-INVITE that changes audio and/or video direction; a null flag leaves that kind
	 * unchanged. The transaction is created first to learn the transport and IP family, then
	 * directions, STUN refresh, extra headers, optional new SRTP keys and the SDP offer are
	 * applied to the request, and transmission starts last so every change is in the sent message.
	 * The result arrives in reinviteOkResponse or reinviteFail, which invoke callback once;
	 * waitReinviteResult can block for it.
	 */
	public void hold(Boolean audioHold, Boolean videoHold,
			ReinviteDoneCallback callback) throws SipException {
		reinviteDoneCallback = callback;

		boolean inactive = phone.isInactiveHoldMode();
		SipRequest request = dialog.buildReinviteRequest(null, null);

		holdClientTransaction = dialog.sendReinviteRequest(request, false);
		TransportInfo initialRequestTI = holdClientTransaction
				.getInitialRequestTI();
		boolean needMapping = account.getStunServerAddress() != null
				&& account.useStunForRtp() && !initialRequestTI.isCurrentAddressIPv6();

		boolean updateMappingForAudio = false;
		boolean updateMappingForVideo = false;
		// Hold keeps receiving unless the phone uses inactive hold mode, in which case both
		// directions are off. Resuming enables both directions and refreshes the STUN mapping only
		// if the saved one is missing or expired.
		if (audioHold != null) {
			if (audioHold) {
				setAudioSendReceiveMode(false, !inactive);
			} else {
				setAudioSendReceiveMode(true, true);
				updateMappingForAudio = needMapping
						&& !isMappedRtpAddressValid(true);
			}
		}
		if (videoHold != null) {
			if (videoHold) {
				setVideoSendReceiveMode(false, !inactive);
			} else {
				setVideoSendReceiveMode(true, true);
				updateMappingForVideo = needMapping
						&& !isMappedRtpAddressValid(false);
			}
		}
		// A failed STUN refresh is only logged; the re-INVITE is still sent with the addresses
		// already known.
		if (updateMappingForAudio || updateMappingForVideo) {
			if (!phone.getStunMappedAddress(updateMappingForAudio,
					updateMappingForVideo, this,
					STUNSessionType.OUTGOING_REINVITE)) {
				log
						.error("Cannot update RTP address STUN mapping before send reINVITE");
			}
		}

		// REINVITE headers are used when configured, otherwise the INVITE ones, first at account
		// level and then at session level.
		if (account.getAdditionalHeaders().get("REINVITE") != null) {
			account.insertAdditionalHeadersToMessage("REINVITE", request);
		} else {
			account.insertAdditionalHeadersToMessage("INVITE", request);
		}
		if (getAdditionalHeaders().get("REINVITE") != null) {
			addHeaders("REINVITE", request);
		} else {
			addHeaders("INVITE", request);
		}
		request.setUserAgent(Phone.getUserAgent());

		byte[] sdp;
		try {
			// With new keys per re-INVITE, the keys change before the offer is built so the offer
			// carries them.
			if (phone.getUseNewKeysForEachReinvite()) {
				generateSRTPKeys();
			}
			sdp = Phone.getSdpCallbacks()
					.buildOffer(this, 1, false,
							initialRequestTI.isCurrentAddressIPv6());
		} catch (SDPException e) {
			throw new SipException("can't build offer sdp", e);
		}
		setBody(request, sdp);
		holdClientTransaction.startInitialRequestTransmission();
	}

	/** true if there is a dialog that is not terminated */
	public boolean isActive() {
		return dialog != null && getState() != DialogState.TERMINATED;
	}

	public void setAudioSendReceiveMode(boolean send, boolean receive) {
		audioSendReceiveMode = OfferAnswerUtil.getSendRecvMode(send, receive);
	}

	public void setVideoSendReceiveMode(boolean send, boolean receive) {
		videoSendReceiveMode = OfferAnswerUtil.getSendRecvMode(send, receive);
	}

	public void setUseVideoCodecs(boolean useVideoCodecs) {
		this.useVideoCodecs = useVideoCodecs;
	}

	public boolean getUseVideoCodecs() {
		return useVideoCodecs;
	}

	/**
	 * Blocks the caller until the re-INVITE from hold leaves MODIFYING or the timeout in
	 * milliseconds passes. On timeout the re-INVITE is cancelled and the dialog is set back to
	 * OPEN with REINV_RESPONSE_TIMEOUT, and false is returned; otherwise true. Requires a prior
	 * hold, since it uses holdClientTransaction.
	 */
	public boolean waitReinviteResult(int twoWideFinalResponseTimeout) {
		long start = System.currentTimeMillis();
		long waitTime = twoWideFinalResponseTimeout;
		long fin = start + waitTime;

		// This session receives state changes only for the length of the wait, so
		// dialogStateChanged can notify it; the registration is removed afterwards.
		dialog.setDialogStateChangedCallback(this);
		while (dialog.getState() == DialogState.MODIFYING
				&& System.currentTimeMillis() < fin) {
			synchronized (this) {
				try {
					// One wait may last the whole timeout, but a notify from dialogStateChanged
					// ends it sooner, and the loop rechecks both the state and the deadline; an
					// interrupt just loops.
					wait(waitTime);
				} catch (InterruptedException ignore) {
				}
			}
		}
		dialog.setDialogStateChangedCallback(null);

		if (dialog.getState() == DialogState.MODIFYING) {
			try {
				holdClientTransaction.sendCancel();
				dialog.setState(DialogState.OPEN,
						DialogSubstate.REINV_RESPONSE_TIMEOUT);
			} catch (SipException e) {
				log.error("send CANCEL error", e);
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Wakes any thread waiting in waitReinviteResult, then forwards the change to the phone
	 * listener.
	 */
	@Override
	public void dialogStateChanged(AbstractDialog dialog, DialogState oldState,
			DialogState newState, DialogSubstate subState) {

		log.trace("dialog state changed: " + oldState + " --> " + newState
				+ " reason:" + subState);

		synchronized (this) {
			notify();
		}

		phone.phoneListener.sessionStateChanged(Session.this, oldState,
				newState);
	}

	@Override
	public SecurityTriad getSecurityTriad(String realm) {
		return account.getSecurityTriad(realm);
	}

	/**
	 * true gives the latest negotiated list, false the previous one.
	 */
	public List<UsingCodec> getUsingAudioCodecs(boolean current) {
		return current ? usingAudioCodecs : prevUsingAudioCodecs;
	}

	public List<UsingCodec> getUsingDtmfCodecs(boolean current) {
		return current ? usingDtmfCodecs : prevUsingDtmfCodecs;
	}

	public List<UsingCodec> getUsingVideoCodecs(boolean current) {
		return current ? usingVideoCodecs : prevUsingVideoCodecs;
	}

	/**
	 * In-dialog messages passed on by the dialog: requests go to incomingRequest, responses are
	 * only logged.
	 */
	@Override
	public void incomingMessage(Dialog dialog, SipMessage message,
			TransportInfo transportInfo) {
		if (message.isRequest()) {
			incomingRequest(dialog, (SipRequest) message, transportInfo);
		} else {
			log.debug("incoming within dialog response: " + message);
		}
	}

	/**
	 * OPTIONS is answered with 200 and capabilities; any other request gets 400.
	 */
	public void incomingRequest(Dialog dialog, SipRequest request,
			TransportInfo transportInfo) {
		if ("OPTIONS".equals(request.getMethod())) {
			incomingOPTIONS(dialog, request, transportInfo);
		} else {
			log.debug("incoming within dialog request: " + request);
			incomingBadRequest(dialog, request, transportInfo);
		}
	}

	/**
	 * If TransactionManager already holds a transaction for this request, addTransaction returns
	 * it and the request is handed to it as a retransmission. Otherwise the new transaction
	 * answers 200 OK with Allow, Supported and an SDP offer describing the current media. Errors
	 * are logged only.
	 */
	public void incomingOPTIONS(Dialog dialog, SipRequest request,
			TransportInfo transportInfo) {
		try {
			ServerTransaction st = new ServerTransaction(request,
					transportInfo, serverTransactionCallbacksImpl);

			Transaction added = TransactionManager.addTransaction(st);
			if (added != null) {
				added.incomingMessage(request, transportInfo);
				return;
			}
			st.setCallbacks(serverTransactionCallbacksImpl);

			SipResponse response = SipUtil.createResponse(request, 200, "OK",
					null);
			phone.addAllow(response);
			phone.addSupported(response);
			byte[] sdpForResponse;
			sdpForResponse = Phone.getSdpCallbacks().buildOffer(this,
					3, false,
					transportInfo.isCurrentAddressIPv6());
			setBody(response, sdpForResponse);
			st.sendResponse(response);
		} catch (Exception e) {
			log.error("incomingOPTIONS ", e);
		}
	}

	// Received request, respond with 400 Bad Request.
	private void incomingBadRequest(Dialog dialog, SipRequest request,
			TransportInfo transportInfo) {
		try {
			ServerTransaction st = new ServerTransaction(request,
					transportInfo, serverTransactionCallbacksImpl);

			Transaction added = TransactionManager.addTransaction(st);
			if (added != null) {
				added.incomingMessage(request, transportInfo);
				return;
			}
			st.setCallbacks(serverTransactionCallbacksImpl);

			SipResponse response = SipUtil
					.createResponse(request, 400, null, null);
			phone.addSupported(response);
			phone.addAllow(response);
			st.sendResponse(response);
		} catch (SipException e) {
			log.error("bad request", e);
		}
	}

	// ServerDialogPRACKCallbacks
	@Override
	public void incomingPRACK(Dialog dialog, ServerTransaction serverTx,
			SipResponse response) {
		phone.phoneListener.incomingPRACK(this, serverTx.getInitialRequest(),
				response);
	}

	@Override
	public void okResponse(Dialog dialog, SipResponse responseOK,
			TransportInfo receivedTransportInfo) {
		try {
			byte[] initialSdp = MiniphoneUtils.getSDPBody(dialog
					.getInitialTransaction().getInitialRequest());
			byte[] responseSdp = MiniphoneUtils.getSDPBody(responseOK);

			byte[] answer = null;
			if (responseSdp == null) {
				log.warn("sdp negotiation: OK without SDP body");
			} else if (initialSdp != null) {
				boolean commonCodecsFound = Phone.getSdpCallbacks()
						.ourOffer_recevedAnswer(this, initialSdp, responseSdp,
								8, true);
				if (!commonCodecsFound) {
					log.error("sdp negotiation: INVITE/OK: no common codecs");
					hangup();
					return;
				}
			} else {
				// offer is in OK, answer goes in ACK
				answer = Phone.getSdpCallbacks().receivedOffer_buildAnswer(
						this, responseSdp, 6, true,
						receivedTransportInfo.isCurrentAddressIPv6());
				if (answer == null) {
					log.error("sdp negotiation: OK/ACK: no common codecs");
					hangup();
					return;
				}
			}
			// answer stays null unless the 200 carried an offer, so in the other cases the ACK has
			// no body.
			dialog.sendACK(answer, "application/sdp");

			int status = responseOK.getStatusCode();
			// When this session is the target of a transfer, the 2xx is reported to the originator
			// as NOTIFY and transfer mode ends.
			if (phone.getTransferFinalRecipient() == this) {
				Session originatorSession = phone.getTransferOriginator();
				if (originatorSession != null) {
					log.debug("Transfer: finalRecipient="
							+ getIndex()
							+ " is open, send refer Notify to originator="
							+ originatorSession.getIndex()
							+ " Clear transfer mode");
					originatorSession.sendReferNotify(status, responseOK
							.getReasonPhrase());
				}
				phone.clearTransfer();
			}

			if (responseSdp != null) {
				if (areCodecsChanged()) {
					updateMappingLiveTime(receivedTransportInfo
							.isCurrentAddressIPv6());
					// The code passed to changedRTP differs between the case where we offered in
					// the INVITE and the case where we answered in the ACK.
					phone.phoneListener.changedRTP(this,
							(initialSdp != null ? 8 : 6), true);
				}
			}

			phone.phoneListener.callProgress(this, status, responseOK);
		} catch (Exception e) {
			log.error("okResponse processing error", e);
			hangup();
		}
	}

	@Override
	public void provisionalResponse(Dialog dialog,
			SipResponse provisionalResponse, TransportInfo transportInfo) {

		int status = provisionalResponse.getStatusCode();
		if (phone.getTransferFinalRecipient() == this) {
			Session originatorSession = phone.getTransferOriginator();
			if (originatorSession != null) {
				log.debug("Transfer: finalRecipient="
						+ getIndex()
						+ " send prov.response, send refer Notify " + status
						+ " to originator=" + originatorSession.getIndex());
				originatorSession.sendReferNotify(status, provisionalResponse
						.getReasonPhrase());
			}
		}

		phone.phoneListener.callProgress(this, status, provisionalResponse);

		// 100 gets no PRACK or SDP handling, so processing stops here.
		if (status == 100)
			return;

		try {
			if (phone.getSupported100Rel()
					&& PrackUtil.hasRequire100rel(provisionalResponse)) {
				log.debug("18x require: 100 rel ----->  sendPRACK");
				if (!PrackUtil.doesPrackSend(dialog, provisionalResponse)) {
					SipRequest prack = PrackUtil
							.buildPRACK(provisionalResponse);
					dialog.enableUpdateAuthentication();
					dialog.createClientTransaction(prack,
							clientCallbackForPRACK, this);
				}
			}

			byte[] responseSdp = MiniphoneUtils
					.getSDPBody(provisionalResponse);

			if (responseSdp == null) {
				return;
			}
			byte[] initialSdp = MiniphoneUtils.getSDPBody(dialog
					.getInitialTransaction().getInitialRequest());
			if (initialSdp != null) {
				boolean commonCodecFound = Phone.getSdpCallbacks()
						.ourOffer_recevedAnswer(this, initialSdp, responseSdp,
								7, true);
				if (!commonCodecFound) {
					throw new SipException(
							"Received provisional response with wrong SDP");
				}
				if (areCodecsChanged()) {
					updateMappingLiveTime(transportInfo
							.isCurrentAddressIPv6());
					phone.phoneListener.changedRTP(this,
							7, true);
				}
			} else {
				log
						.warn("Ignore SDP: INVITE without SDP, and received provisional response with SDP");
			}
		} catch (Exception e) {
			log.error("provisionalResponse processing", e);
			hangup();
		}
	}

	@Override
	public void reinviteAck(Dialog dialog, SipRequest requestACK,
			TransportInfo initialRequestTI) {
		log.debug("OpenDialogCallbacks.incoming reinvite ACK");
		try {
			byte[] initialSdp = MiniphoneUtils.getSDPBody(dialog
					.getReinviteTransaction().getInitialRequest());
			byte[] ackSdp = MiniphoneUtils.getSDPBody(requestACK);

			if (initialSdp != null) {
				return;
			}
			if (ackSdp == null) {
				return;
			}
			// offer was sent in OK, answer is in ACK
			byte[] offerSdp = MiniphoneUtils
					.getSDPBody(((ServerInviteTransaction) dialog
							.getReinviteTransaction()).getFinalResponse());
			boolean commonCodecFound = Phone.getSdpCallbacks()
					.ourOffer_recevedAnswer(this, offerSdp, ackSdp,
							9, false);
			if (!commonCodecFound) {
				throw new SipException("No common codec in OK/ACK negotiation");
			}
			if (areCodecsChanged()) {
				updateMappingLiveTime(initialRequestTI
						.isCurrentAddressIPv6());
				phone.phoneListener.changedRTP(this, 9,
						false);
			}
		} catch (Exception e) {
			log.error("reinviteAck", e);
		} finally {
			if (incomingReinviteDoneCallback != null) {
				incomingReinviteDoneCallback.incomingReinviteDone(this);
			}
		}
	}

	@Override
	public void reinviteFail(Dialog dialog, boolean isReinvite,
			ReinviteFail type, SipMessage message,
			TransportInfo transportInfo) {
		log.debug("OpenDialogCallbacks.reinvite fail " + type);
		int reason = 0;
		switch (type) {
		case AUTHORIZATION:
			reason = 1;
			break;
		case CANCELED:
			return;
		case PROCEEDING_TIMEOUT:
		case RESPONSE_TIMEOUT:
			reason = 2;
			break;
		case RECEIVE_NON_OK:
			reason = 3;
			break;
		case TRANSPORT_ERROR:
			reason = 4;
			break;
		}
		// reinvite: TIME OUT: no response, authorization REJECT, ...
		SipResponse errorResponse = (message != null && message instanceof SipResponse ? (SipResponse) message
				: null);
		phone.phoneListener.reinviteFail(this, isReinvite, reason,
				errorResponse);
		// The field is cleared before the call, so a callback that starts another hold with a new
		// callback does not have it wiped afterwards.
		ReinviteDoneCallback localReinviteDoneCallback = reinviteDoneCallback;
		reinviteDoneCallback = null;
		if (localReinviteDoneCallback != null) {
			localReinviteDoneCallback.reinviteDone(this);
		}
	}

	@Override
	public void reinviteProvisionalResponse(Dialog dialog, boolean isReinvite,
			SipResponse responseProvisional, TransportInfo transportInfo) {
		try {
			byte[] responseSdp = MiniphoneUtils
					.getSDPBody(responseProvisional);
			if (responseSdp == null) {
				return;
			}
			byte[] initialSdp = MiniphoneUtils.getSDPBody(dialog
					.getReinviteTransaction().getInitialRequest());
			if (initialSdp == null) {
				return;
			}
			boolean commonCodecFound = Phone.getSdpCallbacks()
					.ourOffer_recevedAnswer(this, initialSdp, responseSdp,
							7, false);
			if (!commonCodecFound) {
				log.error("receive reinvite 1xx - no common codecs");
				return;
			}
			if (areCodecsChanged()) {
				updateMappingLiveTime(transportInfo
						.isCurrentAddressIPv6());
				phone.phoneListener.changedRTP(this,
						7, false);
			}
		} catch (Throwable e) {
			log.error("checking reinvite 1xx response", e);
		}
	}

	@Override
	public void reinviteOkResponse(Dialog dialog, boolean isInvite,
			SipResponse responseOK, TransportInfo transportInfo) {
		log.debug("OpenDialogCallbacks.reinviteOkResponse");
		try {
			byte[] responseSdp = MiniphoneUtils.getSDPBody(responseOK);
			byte[] initialSdp = MiniphoneUtils.getSDPBody(dialog
					.getReinviteTransaction().getInitialRequest());

			byte[] answer = null;
			if (initialSdp != null && responseSdp != null) {
				boolean commonCodecFound = Phone.getSdpCallbacks()
						.ourOffer_recevedAnswer(this, initialSdp, responseSdp,
								8, false);
				if (!commonCodecFound) {
					log
							.error("received OK with wrong SDP (no common codecs)");
				}
			} else if (responseSdp != null) {
				// OFFER_ACK - get answer sdp, use as ACK body
				answer = Phone.getSdpCallbacks()
						.receivedOffer_buildAnswer(this, responseSdp,
								6, false,
								transportInfo.isCurrentAddressIPv6());
				if (answer == null) {
					log.error("sdp negotiation: okResponse/ACK: no common codecs");
				}
			} else {
				log.error("received reinvite OK without body");
			}
			dialog.sendReinviteACK(answer, "application/sdp");
			if (areCodecsChanged()) {
				updateMappingLiveTime(transportInfo.isCurrentAddressIPv6());
				phone.phoneListener.changedRTP(this,
						(initialSdp != null ? 8 : 6), false);
			}
			ReinviteDoneCallback localReinviteDoneCallback = reinviteDoneCallback;
			reinviteDoneCallback = null;
			if (localReinviteDoneCallback != null) {
				localReinviteDoneCallback.reinviteDone(this);
			}
		} catch (Exception e) {
			log.error("reinvite ok response", e);
		}
	}

	@Override
	public void reinviteRequest(Dialog dialog, boolean isReinvite,
			SipRequest requestReinvite, TransportInfo transportInfo) {
		log.debug("OpenDialogCallbacks.incoming reINVITE");

		if (phone.getUseNewKeysForEachReinvite()) {
			generateSRTPKeys();
		}

		phone.phoneListener.incomingReinvite(this, isReinvite);
		try {
			SipResponse response = SipUtil.createResponse(requestReinvite, 200,
					"OK", null);
			if (account.insertAdditionalHeadersToMessage("REINVITE-RESPONSE", response) == 0) {
				account.insertAdditionalHeadersToMessage("INVITE-RESPONSE", response);
			}
			if (addHeaders("REINVITE-RESPONSE", response) == 0) {
				addHeaders("INVITE-RESPONSE", response);
			}

			byte[] requestSdp = MiniphoneUtils.getSDPBody(requestReinvite);

			byte[] sdpOffer = null;
			byte[] sdpAnswer = null;

			// An UPDATE without SDP gets a 200 with no body.
			if (requestSdp == null) {
				// request has no body, make offer
				if(isReinvite) {
					boolean updateMappingForAudio = false;
					boolean updateMappingForVideo = false;
					boolean needMapping = account.getStunServerAddress() != null
							&& account.useStunForRtp() && !transportInfo.isCurrentAddressIPv6();
					if (needMapping) {
						// A mapping is refreshed only for media the offer will mark active and
						// whose saved mapping is missing or expired.
						updateMappingForAudio = isActiveInOffer(true) && !isMappedRtpAddressValid(true);
						updateMappingForVideo = isActiveInOffer(false) && !isMappedRtpAddressValid(false);
						if (updateMappingForAudio || updateMappingForVideo) {
							if (!phone.getStunMappedAddress(updateMappingForAudio,
									updateMappingForVideo, this, STUNSessionType.INCOMING_REINVITE)) {
								log
										.error("Cannot update RTP address STUN mapping before send offer in reINVITE response");
							}
						}
					}

					sdpOffer= Phone.getSdpCallbacks().buildOffer(this,
							2, false,
							transportInfo.isCurrentAddressIPv6());
					sdpAnswer = sdpOffer;
				}
			} else {
				// request has body, this is offer, we must make the answer
				boolean updateMappingForAudio = false;
				boolean updateMappingForVideo = false;
				boolean needMapping = account.getStunServerAddress() != null
						&& account.useStunForRtp() && !transportInfo.isCurrentAddressIPv6();
				if (needMapping) {
					// A trial answer is built only so that isSwitched can tell which media would
					// turn on; restoreUsingCodecs then points the current lists back at the
					// previous ones, even if the trial failed, before the real answer below is
					// built.
					if (Phone.getSdpCallbacks().receivedOffer_buildAnswer(this,
							requestSdp, 5, false,
							transportInfo.isCurrentAddressIPv6()) != null) {
						updateMappingForAudio = isSwitched(true, true)
						&& !isMappedRtpAddressValid(true);
						updateMappingForVideo = isSwitched(false, true)
						&& !isMappedRtpAddressValid(false);
					}
					restoreUsingCodecs();
					if (updateMappingForAudio || updateMappingForVideo) {
						if (!phone.getStunMappedAddress(updateMappingForAudio,
								updateMappingForVideo, this, STUNSessionType.INCOMING_REINVITE)) {
							log
							.error("Cannot update RTP address STUN mapping before send reINVITE response");
						}
					}
				}
				sdpAnswer = Phone.getSdpCallbacks()
						.receivedOffer_buildAnswer(this, requestSdp,
								5, false,
								transportInfo.isCurrentAddressIPv6());
				// No common codec: a 488 with a Warning goes out on the re-INVITE or UPDATE path,
				// and no 200 follows.
				if (sdpAnswer == null) {
					SipResponse errorResponse = SipUtil.createResponse(
							requestReinvite, 488, "Not Acceptable Here",
							null);
					errorResponse.setWarning(new Warning(399,
							Phone.phoneID,
							"No common media formats"));

					if (isReinvite) {
						dialog.sendReinviteResponse(errorResponse);
					} else {
						dialog.sendUpdateResponse(errorResponse);
					}

					return;
				}
			}
			if (sdpAnswer != null) {
				setBody(response, sdpAnswer);
			}

			if (isReinvite) {
				dialog.sendReinviteResponse(response);
			} else {
				dialog.sendUpdateResponse(response);
			}
			// changedRTP fires only when we answered an offer; an offer we made here is negotiated
			// when its ACK arrives in reinviteAck.
			if (requestSdp != null) {
				if (areCodecsChanged()) {
					updateMappingLiveTime(transportInfo
							.isCurrentAddressIPv6());
					phone.phoneListener.changedRTP(this,
							5, false);
				}
			}
		} catch (Exception e) {
			log.error("reinviteRequest() callback", e);
		}
	}

	/** send 486 Busy, or redirect if redirection on busy is set */
	public void reject() throws SipException {
		reject(486);
	}

	/**
	 * If the account forwards on busy, the call is redirected with reason user-busy and rejectCode
	 * is ignored; otherwise the dialog closes with rejectCode as the final status.
	 */
	public void reject(int rejectCode) throws SipException {
		String forwardURI = account.getCallRedirectionOnBusy();
		if (forwardURI != null){
			redirect(forwardURI, "user-busy");
		}  else {
			dialog.setCloseStatusCode(rejectCode);
			dialog.close(true);
		}
	}

	/**
	 * Answers the initial INVITE with 302 whose Contact is the forward target; with a reason, a
	 * Diversion header records the original Request-URI and reason. It then calls terminated
	 * itself with SEND_NON_OK, which frees the session and raises the terminated callback.
	 */
	public void redirect(String forwardURI, String reason)
			throws SipException {

		SipRequest req = dialog.getInitialTransaction().getInitialRequest();

		SipResponse resp = SipUtil.createResponse(req, 302,
				"Moved Temporarily", null);
		NameAddress forwardNA = MiniphoneUtils.getCallAddressNA(forwardURI,
				getAccount());
		Contact forwardContact = new Contact(forwardNA);
		resp.setContact(forwardContact);
		if (reason != null) {
			Diversion diversion = new Diversion(req.getRequestURL(), reason);
			resp.addHeader(diversion, true);
		}
		dialog.sendResponse(resp);
		terminated(dialog, DialogSubstate.SEND_NON_OK, null, null);
	}

	@Override
	public void terminated(Dialog dialog, DialogSubstate reason,
			SipMessage message, TransportInfo transportInfo) {
		log.debug("OpenDialogCallbacks.terminated " + reason);
		boolean responseArrived = (message != null && message.isResponse());

		if (responseArrived && ((SipResponse) message).isStatusCode3xx()) {
			try {
				Contact redirectContacts[] = message.getContacts();
				if (redirectContacts.length > 0) {
					String redirectURIs[] = new String[redirectContacts.length];
					for (int i = 0; i < redirectContacts.length; i++) {
						redirectURIs[i] = redirectContacts[i].getBody();
					}
					int redirectIndex = phone.phoneListener
							.redirectConfirmation(this, redirectURIs);
					if (redirectIndex != -1) {
						Diversion[] diversions = message.getDiversions();
						recall(redirectURIs[redirectIndex], diversions);
						return;
					}
				}
			} catch (SipException e) {
				log.error("error during redirection", e);
			}
		}

		// The initial INVITE is cancelled before the session is released; a failure to send CANCEL
		// is logged and termination continues.
		if (reason == DialogSubstate.PROCEEDING_TIMEOUT) {
			try {
				ClientInviteTransaction cit = (ClientInviteTransaction) dialog
						.getInitialTransaction();
				cit.sendCancel();
			} catch (Exception e) {
				log.error("Can't send CANCEL on response timeout", e);
			}

		}

		stopTransfer(message);

		if (freeSessionBeforeCallback) {
			phone.freeSession(this);
		}

		if (reason == DialogSubstate.PROCEEDING_TIMEOUT) {
			phone.phoneListener.terminated(this, 2,
					null);
		} else if (reason == DialogSubstate.RESPONSE_TIMEOUT) {
			phone.phoneListener.terminated(this, 1,
					null);
		} else if (reason == DialogSubstate.SEND_NON_OK) {
			phone.phoneListener.terminated(this, 6, null);
		} else if (responseArrived) {
			phone.phoneListener.terminated(this, 3,
					message);
		} else if (message != null && message.isRequest()) {
			SipRequest request = (SipRequest) message;
			String method = request.getMethod();
			if ("BYE".equals(method) || "CANCEL".equals(method)) { // from network
				phone.phoneListener.terminated(this, 4,
						message);
			} else {
				// Local close: retransmission of an outgoing INVITE that is still opening is
				// stopped first.
				stopCalling();
				phone.phoneListener.terminated(this, 5, null);
			}
		} else {
			stopCalling();
			phone.phoneListener.terminated(this, 5, null);
		}

		if (!freeSessionBeforeCallback) {
			phone.freeSession(this);
		}
	}

	/**
	 * Closes without waiting for the dialog and reports termination at once, freeing the session
	 * in the usual order set by freeSessionBeforeCallback.
	 */
	public void fastHangup() {
		hangup(false);
		stopTransfer(null);
		if (freeSessionBeforeCallback) {
			phone.freeSession(this);
		}
		phone.phoneListener.terminated(this, 5, null);
		if (!freeSessionBeforeCallback) {
			phone.freeSession(this);
		}
	}

	/**
	 * Ends transfer mode when either party of a transfer closes. When the transfer target closes,
	 * the originator gets a NOTIFY with the final response status and phrase, or 408 with the
	 * standard phrase when no response is given, as with a local close.
	 */
	private void stopTransfer(SipMessage message) {
		if (phone.hasTransfer()) {
			if (phone.getTransferOriginator() == this) {
				log.debug("Transfer: originator=" + getIndex()
						+ " is closed. Clear Transfer mode");
				phone.clearTransfer();
			} else if (phone.getTransferFinalRecipient() == this) {
				int status = 408;
				String reason = null;
				if (message != null && message.isResponse()) {
					SipResponse response = (SipResponse) message;
					status = response.getStatusCode();
					reason = response.getReasonPhrase();
				}
				Session originatorSession = phone.getTransferOriginator();
				// send NOTIFY
				if (originatorSession != null) {
					log
							.debug("Transfer: finalRecipient="
									+ getIndex()
									+ " is closed, send refer Notify 408 to originator="
									+ originatorSession.getIndex()
									+ " Clear transfer mode");
					originatorSession.sendReferNotify(status, reason);
				}
				phone.clearTransfer();
			}
		}
	}

	/**
	 * Only an outgoing dialog still in OPENING has an INVITE transmission job to stop; otherwise
	 * nothing happens.
	 */
	private void stopCalling() {
		ClientInviteTransaction cit;
		if (dialog != null && dialog.isOpenAsClient()
				&& dialog.getState() == DialogState.OPENING
				&& (cit = (ClientInviteTransaction) dialog
						.getInitialTransaction()) != null) {
			cit.stopTransmissionJob();
		}
	}

	/**
	 * Redials targetURI for the same account in this same session. The old dialog closes without
	 * waiting, and a new INVITE with the given Diversion headers and a fresh SDP offer is sent on
	 * a new dialog. This session is registered for every callback kind, plus REFER callbacks when
	 * the phone has transfer callbacks. If the offer cannot be built, the failure is logged and
	 * null is passed to setBody.
	 */
	public void recall(String targetURI, Diversion[] diversions)
			throws SipException {
		// close current dialog
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.close(false);
		}

		// create and send INVITE
		SipRequest request = phone.buildInvite(account, targetURI, null);
		if (diversions != null) {
			request.setDiversions(diversions);
		}
		TransportInfo transportInfo = account.usePreconfRoutes(request);
		byte[] sdp;
		try {
			sdp = Phone.getSdpCallbacks().buildOffer(this,
					1, true,
					transportInfo.isCurrentAddressIPv6());
		} catch (SDPException e) {
			log.error("makeCall: can't build offer sdp", e);
			sdp = null;
		}
		setBody(request, sdp);

		Dialog newDialog = Dialog.createClientDialog(request, transportInfo,
				null, this, false);
		if (account.isUseOutboundProxy()) {
			newDialog.setOutboundProxy(transportInfo);
		}
		setDialog(newDialog);
		newDialog.setClientAuthenticationCallbacks(this);
		newDialog.setClientDialogCallbacks(this);
		newDialog.setOpenDialogCallbacks(this);
		newDialog.setClientPreSendCallback(this);
		if (phone.hasTransferCallbacks()) {
			newDialog.setClientReferCallbacks(this);
			newDialog.setServerReferCallbacks(this);
		}
		newDialog.startClientDialog();
	}

	/**
	 * sets timeouts of the initial client INVITE transaction (in seconds):
	 * responseTimeout, afterTrying and afterRinging; values not greater than
	 * zero are ignored
	 */
	public void setCallTimeouts(int responseTimeout, int afterTrying,
			int afterRinging) {
		if (dialog == null) {
			throw new IllegalStateException(
					"cannot set call timeouts - dialog is null");
		}
		Transaction t = dialog.getInitialTransaction();
		if (t == null || !t.isClientTransaction() || !t.isInviteTransaction()) {
			throw new IllegalStateException(
					"cannot set call timeouts - no client transaction");
		}
		ClientInviteTransaction ct = (ClientInviteTransaction) t;
		if (responseTimeout > 0) {
			ct.setResponseTimeoutInterval(responseTimeout * 1000);
		}
		if (afterTrying > 0) {
			ct.setResponseTimeoutAfterTrying(afterTrying * 1000);
		}
		if (afterRinging > 0) {
			ct.setResponseTimeoutAfterRinging(afterRinging * 1000);
		}
	}

	/**
	 * Starts the outgoing dialog and records the start time returned by getStartTime.
	 */
	public void startCalling() throws SipException {
		dialog.startClientDialog();
		setStartTime(System.currentTimeMillis());
	}

	/** state of the dialog, CREATED if there is no dialog */
	public DialogState getState() {
		// Reports CREATED when no dialog exists yet, so state checks work before setDialog.
		return dialog != null ? dialog.getState() : DialogState.CREATED;
	}

	public String getStateName() {
		return dialog != null ? dialog.getState().name() : "CREATED";
	}

	/**
	 * Plain 180 with no SDP and no reliability.
	 */
	public boolean ringing() throws SipException {
		return ringing(180, null, false);
	}

	public boolean ringing(int statusCode, byte[] sdp, boolean reliable)
			throws SipException {
		return ringing(statusCode, null, sdp, reliable);
	}

	/**
	 * In OPENING or EARLY state the provisional response goes to the initial INVITE; in any other
	 * state it goes to the current re-INVITE, where reliable is ignored.
	 */
	public boolean ringing(int statusCode, String reason, byte[] sdp,
			boolean reliable) throws SipException {
		DialogState ds = getState();
		log.debug("ringing code=" + statusCode + (reason != null ? " " + reason: "")
				+ " state=" + ds + (sdp != null ? " with sdp" : "")
				+ (reliable ? " reliable" : ""));
		if (ds == DialogState.OPENING || ds == DialogState.EARLY) {
			return openingRinging(statusCode, reason, sdp, reliable);
		} else {// reINVITE
			return reinviteRinging(statusCode, reason, sdp);
		}
	}

	private boolean openingRinging(int statusCode, String reason, byte[] sdp,
			boolean reliable) throws SipException {

		SipRequest initialRequest = getInitialRequest();
		String localTag = getDialog().getDialogId().getLocalTag();
		// An existing local tag is reused. With none, a new tag is made only when the phone adds
		// tags in ringing; otherwise the tag argument is null. Example: no tag yet and
		// isAddToTagInRinging true gives a generated tag.
		SipResponse prov = SipUtil.createResponse(initialRequest, statusCode,
				reason, localTag != null
						|| !phone.isAddToTagInRinging() ? localTag : MiniphoneUtils
						.generateTag());

		if (sdp != null) {
			setBody(prov, sdp);
		}

		// 100rel is required only when the caller asked for reliability, the dialog supports it,
		// and the INVITE lists 100rel in Require or Supported.
		if (reliable && dialog.getSupported100Rel()
				&& (Require.hasOption(initialRequest.getRequires(), "100rel") ||
				Supported.hasOption(initialRequest.getSupported(), "100rel"))) {
			prov.addHeader(new Require("100rel"), false);
		}

		account.insertAdditionalHeadersToMessage("INVITE-RESPONSE", prov);

		dialog.sendResponse(prov);
		return true;
	}

	/**
	 * Provisional response to the current re-INVITE, with the account's REINVITE-RESPONSE headers
	 * added.
	 */
	private boolean reinviteRinging(int statusCode, String reason, byte[] sdp)
			throws SipException {

		SipResponse res = SipUtil.createResponse(getReinviteRequest(true),
				statusCode, reason);
		if (sdp != null) {
			setBody(res, sdp);
		}
		account.insertAdditionalHeadersToMessage("REINVITE-RESPONSE", res);

		dialog.sendReinviteResponse(res);
		return true;
	}

	/**
	 * Sends 183 for the initial INVITE and, when the INVITE carries SDP, answers that offer as
	 * early media. With no common codec it sends 488, reports termination, frees the session and
	 * returns false. Unlike ringing, a missing local tag is always replaced by a generated one.
	 */
	public boolean callProgress() throws SipException, SDPException {

		SipRequest initialRequest = getInitialRequest();
		String localTag = getDialog().getDialogId().getLocalTag();
		SipResponse res = SipUtil.createResponse(initialRequest, 183,
				"call progress", localTag != null ? localTag : MiniphoneUtils
						.generateTag());

		phone.addAllow(res);
		phone.addSupported(res);

		account.insertAdditionalHeadersToMessage("INVITE-RESPONSE", res);

		TransportInfo initialRequestTI = getInitialTI();

		byte[] sdp = MiniphoneUtils.getSDPBody(initialRequest);

		if (sdp != null) {
			byte[] sdpAnswer = Phone.getSdpCallbacks()
					.receivedOffer_buildAnswer(this, sdp,
							4, true,
							initialRequestTI.isCurrentAddressIPv6());
			if (sdpAnswer == null) {
				SipResponse errorResponse = SipUtil.createResponse(
						initialRequest, 488, "Not Acceptable Here", null);
				errorResponse.setWarning(new Warning(399,
						Phone.phoneID, "No common media formats"));
				dialog.sendResponse(errorResponse);
				if (freeSessionBeforeCallback) {
					phone.freeSession(this);
				}
				phone.phoneListener.terminated(this, 5,
						initialRequest);
				if (!freeSessionBeforeCallback) {
					phone.freeSession(this);
				}
				return false;
			}
			setBody(res, sdpAnswer);
		}

		res.setContact(account.createLocalContact(initialRequestTI));

		dialog.sendResponse(res);
		if (areCodecsChanged() && sdp != null) {
			updateMappingLiveTime(initialRequestTI.isCurrentAddressIPv6());
			phone.phoneListener.changedRTP(this, 4,
					true);
		}
		return true;
	}

	/**
	 * Adds the current audio and DTMF codec lists to the dialog text; video codecs are left out.
	 */
	public String toFullString() {
		return new StringBuffer().append("Session ").append(dialog).append(
				'\n').append("Audio:").append(usingAudioCodecs).append('\n')
				.append("Dtmf:").append(usingDtmfCodecs).append('\n')
				.toString();
	}

	/**
	 * Reports transfer progress to the REFER sender as a NOTIFY whose body is a SIP status line.
	 * Below 200 the subscription stays active, and from 200 on it is terminated. Example: status
	 * 180 with reason Ringing gives the body SIP/2.0 180 Ringing and state active. A null reason
	 * takes SipResponse's standard phrase, and send errors are logged only.
	 */
	public void sendReferNotify(int status, String reason) {
		String reasonPhrase;
		if (reason == null) {
			reasonPhrase = SipResponse.getReasonPhrase(status);
		} else {
			reasonPhrase = reason;
		}
		String sipFrag = "SIP/2.0 " + Integer.toString(status) + " "
				+ reasonPhrase;
		try {
			dialog.sendNotify(null, status < 200 ? "active"
					: "terminated;reason=noresource", sipFrag);
		} catch (Throwable e) {
			log.error("cannot send refer NOTIFY", e);
		}
	}

	/**
	 * REFER fail response received, transferFailedCallback will notify user about it
	 */
	@Override
	public void referFailResponse(Dialog fromDialog, String dialogDisposition,
			SipResponse response, TransportInfo remoteAddress) {
		// get transfer callbacks
		TransferCallbacks callbacks = phone.getTransferCallbacks();
		if (callbacks == null) {
			log.error("transfer callbacks is not set");
			return;
		}
		// Without a response, as on a timeout, 408 is reported.
		callbacks.transferFailedCallback(this,
				response != null ? response.getStatusCode() : 408, false,
				response);
	}

	@Override
	public void referOkResponse(Dialog fromDialog, String dialogDisposition,
			SipResponse response, TransportInfo remoteAddress) {
		// get transfer callbacks
		TransferCallbacks callbacks = phone.getTransferCallbacks();
		if (callbacks == null) {
			log.error("transfer callbacks is not set");
			return;
		}

		// An accepted REFER only means the transfer has started, so it is reported as progress,
		// not success.
		callbacks.transferProgressCallback(this, response.getStatusCode(),
				false, response);
	}

	// refer NOTIFY
	@Override
	public void referIncomingNotify(Dialog fromDialog,
			String dialogDisposition, ServerTransaction serverTransaction) {
		// The NOTIFY is answered with 200 before its body is examined, so a malformed body does
		// not leave it unanswered.
		SipRequest request = serverTransaction.getInitialRequest();

		// send 200 OK to notification first
		try {
			serverTransaction.sendResponse(SipUtil
					.createResponse(request, 200));
		} catch (SipException e) {
			log.error("Can't send OK to refer NOTIFY", e);
		}

		String body = request.getBodyAsString();
		if (body == null) {
			log.warn("refer NOTIFY without body");
			return;
		}
		StringTokenizer st = new StringTokenizer(body);
		if (st.countTokens() < 2) {
			log.warn("wrong format of NOTIFY body: " + body);
			return;
		}
		// The body is a status line whose first token is the protocol version and second the
		// status. Example: SIP/2.0 183 Session Progress gives 183, reported as progress; 200-299
		// is success and 300 upward is failure.
		st.nextToken();
		String strStatus = st.nextToken();
		int status = 0;
		try {
			status = Integer.parseInt(strStatus);
		} catch (NumberFormatException e) {
			log.warn("Wrong status code format in NOTIFY body: " + strStatus);
			return;
		}
		TransferCallbacks callbacks = phone.getTransferCallbacks();
		if (callbacks == null) {
			log.error("transfer callbacks is not set");
			return;
		}

		if (status < 200) {
			callbacks.transferProgressCallback(this, status, true, request);
		} else if (status < 300) {
			callbacks.transferSuccessCallback(this, request);
		} else {
			callbacks.transferFailedCallback(this, status, true, request);
		}
	}

	@Override
	public void referIncomingTransaction(Dialog fromDialog,
			String dialogDisposition, ServerTransaction serverTransaction) {
		// Handles an incoming REFER. It answers 405 with Allow when the phone has no transfer
		// callbacks, 400 when Refer-To could not be read, 480 while another transfer is in
		// progress, and 200 otherwise. Only after a 200 does it extract the target and pass it to
		// transferIncomingREFERCallback.
		SipRequest request = serverTransaction.getInitialRequest();

		// get REFER parameters
		ReferTo referTo = null;
		ReferredBy referredBy = null;
		try {
			referTo = request.getReferTo(true);
			referredBy = request.getReferredBy();
		} catch (SipException e) {
			log.error("error during getting REFER headers", e);
		}

		// get transfer callbacks
		TransferCallbacks callbacks = phone.getTransferCallbacks();
		boolean processGo = false;
		try {
			serverTransaction.setCallbacks(serverTransactionCallbacksImpl);
			SipResponse response;
			if (callbacks == null) {
				log.warn("incoming REFER, but phone transfer callbacks is not set");
				response = SipUtil.createResponse(request, 405);
				phone.addAllow(response);
			} else if (referTo == null) {
				log.warn("incoming REFER with wrong Refer-To");
				response = SipUtil.createResponse(request, 400);
			} else if (!phone.hasTransfer()) {
				log.debug("send OK to incoming REFER");
				processGo = true;
				response = SipUtil.createResponse(request, 200);
			} else {
				log.warn("incoming REFER, but not finished previous transfer");
				response = SipUtil.createResponse(request, 480);
			}
			serverTransaction.sendResponse(response);
		} catch (SipException e) {
			log.error("Cannot send REFER response");
		}

		if (!processGo) {
			return;
		}

		// make transfer calling
		try {
			NameAddress referToNA = referTo.getNameAddress();
			SipURL referToURL = referToNA.getAddress();
			Replaces replaces = null;
			// A Replaces carried as a header parameter of the Refer-To URI becomes a separate
			// Replaces header; the URL is cloned before the parameter is removed, so the REFER's
			// own Refer-To keeps it.
			if (referTo.hasReplaces()) {
				// replace
				String replacesCallId = referTo.getReplacesCallId();
				String toTag = referTo.getReplacesToTag();
				String fromTag = referTo.getReplacesFromTag();
				boolean earlyOnly = referTo.hasReplacesEarlyOnly();
				replaces = new Replaces(replacesCallId, toTag, fromTag,
						earlyOnly);
				referToURL = (SipURL) referToURL.clone();
				referToURL.removeHeader("Replaces");
			}
			String toURI = referToURL.toString();
			String displayName = referToNA.getDisplayName();
			// Headers for the new call are keyed by header name in a local map, separate from the
			// session's additionalHeaders field.
			Map<String, List<SipHeader>> additionalHeaders = new HashMap<String, List<SipHeader>>();
			if (referredBy != null) {
				additionalHeaders.put("Referred-By", Arrays
						.asList((SipHeader) referredBy));
			}
			if (replaces != null) {
				additionalHeaders.put("Replaces", Arrays
						.asList((SipHeader) replaces));
			}
			callbacks.transferIncomingREFERCallback(this, toURI, displayName,
					additionalHeaders, request);
		} catch (SipException e) {
			// Any failure while extracting the target ends transfer mode, so a later REFER is not
			// answered with 480.
			log.error("exception during transfer calling. Clear transfer mode",
					e);
			phone.clearTransfer();
		}
	}

	@Override
	public void referStopToSendNotify(Dialog dialog, String dialogDisposition,
			String stateCode, SipMessage message, TransportInfo remoteAddress) {
		log
				.debug("Received SUBSCRIBE that stop sending refer Notify. Clear transfer mode");
		phone.clearTransfer();
	}

	@Override
	public boolean preSend(Dialog dialog, ClientTransaction tx,
			SipRequest request, TransportInfo transportToRemote) {
		if (tx.isChangedIpType() && request.hasBody()) {
			try {
				log
						.debug("Address changed to "
								+ (transportToRemote.isCurrentAddressIPv6() ? "IPv6"
										: "IPv4") + " rebuild INVITE/UPDATE Contact and SDP");
				boolean initialOffer = dialog.getState() != DialogState.MODIFYING;
				setBody(request,
						Phone.getSdpCallbacks().buildOffer(this,
								1, initialOffer,
								transportToRemote.isCurrentAddressIPv6()));
				dialog.saveLocalBody(request);
			} catch (Exception e) {
				log.error("Can't rebuild offer SDP", e);
			}
		}
		return true;
	}

	/**
	 * Accepts 0-9, a-d, A-D, # and *; for example 'e' or a space is rejected.
	 */
	private boolean isDtmfKeyInRange(char dtmf) {
		return ('0' <= dtmf && dtmf <= '9') || ('a' <= dtmf && dtmf <= 'd')
				|| ('A' <= dtmf && dtmf <= 'D') || dtmf == '#' || dtmf == '*';
	}
}
