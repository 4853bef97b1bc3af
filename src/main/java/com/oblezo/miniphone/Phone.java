/*
 * Acts as the SIP user agent's front end: one shared instance holds the accounts, the local
 * IPv4/IPv6 hosts, the codec lists and the application callbacks. It also receives the server
 * transactions that init() registers for INVITE, OPTIONS, NOTIFY and MESSAGE, plus SUBSCRIBE once
 * presenceInit runs. incomingTransaction dispatches each request by method. Incoming INVITEs pass
 * a fixed chain of checks, take a Session from a bounded slot pool and get a server Dialog before
 * the PhoneListener sees them. Outgoing calls go through makeCallImpl, which builds the INVITE,
 * optionally maps RTP ports with STUN, then creates a client Dialog. setNetwork must run before
 * login, logout or makeCall, which refuse while no local host is set.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.network.IPv6Utils;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.resolver.IpPref;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.TransactionServerInterface;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogId;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.message.Accept;
import com.oblezo.sip.stack.message.Allow;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.MinSE;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ReferTo;
import com.oblezo.sip.stack.message.ReferredBy;
import com.oblezo.sip.stack.message.Replaces;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.BeforeSendMessageInterface;
import com.oblezo.sip.stack.transport.TcpTransport;
import com.oblezo.sip.stack.transport.TlsTransport;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.transport.UdpTransport;
import com.oblezo.sip.stack.transport.WebSocketTransport;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;
import com.oblezo.stun.agent.STUNClient;
import com.oblezo.stun.agent.STUNClientCallback;
import com.oblezo.stun.message.STUNMessage;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Phone implements TransactionServerInterface
{
	/**
	 * Single logger shared by this class and its nested classes, including the STUN callback and
	 * the no-answer timer task.
	 */
	static final Logger log
		= LoggerFactory.getLogger("MiniPhone"); //$NON-NLS-1$

	/**
	 * Created eagerly when the class loads. The static helpers (getSdpCallbacks, updateAccount,
	 * addAccount) reach the shared state through this reference rather than through a
	 * caller-supplied object.
	 */
	private static Phone phoneInstance = new Phone();

	/**
	 * Used as the agent field of the Warning headers attached to rejections of SUBSCRIBE and
	 * INVITE requests.
	 */
	static String phoneID = "Mv"; //$NON-NLS-1$
	/**
	 * Static, so a change affects every INVITE built afterwards and, once
	 * setAddUserAgentToAllMessages is installed, every outgoing message that lacks a User-Agent.
	 */
	public static String userAgent = "IxlaTor SIP Phone"; //$NON-NLS-1$
	/**
	 * Written only by the setNetwork methods; null means no listen point of that IP family, and
	 * makeCallImpl, login and logout refuse to run while both are null.
	 */
	private InetAddress localHost4;
	private InetAddress localHost6;
	PhoneListener phoneListener;
	GeolocationCallback geolocationCallback;
	IncomingMessageCallback incomingMessageCallback;
	/**
	 * Makes init() run its registration only once.
	 */
	boolean isInitialized;
	/**
	 * The constructor seeds each of these lists with one audio or video RTP/AVP profile; the
	 * setters replace the list object itself rather than its contents.
	 */
	List<RtpProfile> offerAudioProfiles = new ArrayList<RtpProfile>();
	List<RtpProfile> offerVideoProfiles = new ArrayList<RtpProfile>();
	private TransferCallbacks transferCallbacks;
	private Session transferOriginator;
	private Session transferFinalRecipient;

	/**
	 * Upper bound on concurrent sessions; allocateSession refuses once the session list reaches it
	 * and uses it as the modulus for slot indexes.
	 */
	private int maxOpenSessions = 2;
	/**
	 * One bit per session index; a set bit marks an index held by a live Session and is cleared
	 * again by freeSession.
	 */
	private BitSet sessionsBitSet = new BitSet(maxOpenSessions);
	/**
	 * Starting point of the round-robin slot search: with max 2 and this at -1, the first
	 * allocation tries (−1+1)%2 = 0, the next tries 1, and after slot 0 is freed the third wraps
	 * back to 0.
	 */
	private int lastAllocatedIndex = -1;
	/**
	 * Port announced for audio in the SDP offer attached to OPTIONS responses.
	 */
	protected int rtpFirstPort = 40000;

	protected int rtpPortStep = 4;

	/**
	 * Seconds an incoming call may ring before NoAnswerTimerTask rejects it with 480; zero or a
	 * negative value schedules no task.
	 */
	private int userNoAnswerTimeoutSec = 100;
	private boolean addToTagInRinging = true;
	/**
	 * Content types an incoming SUBSCRIBE must list in Accept; the same values are echoed as
	 * Accept headers in the 415 rejection.
	 */
	static String[] presenceAccept = { "application/pidf+xml" }; //$NON-NLS-1$
	private int presenceSubscribeExpires = 900;

	/**
	 * Result codes of checkCommonCodecs. Only NO_COMMON_CODEC, GET_CONTENT_ERROR, CALL_ITSELF and
	 * IP_VERSION_MISMATCH make incomingTransactionINVITE reject the call; INVITE_WITHOUT_SDP and
	 * EXIST_COMMON_CODEC let it continue.
	 */
	static final int SDP_CHECK_INVITE_WITHOUT_SDP = 1;
	static final int SDP_CHECK_NO_COMMON_CODEC = 2;
	static final int SDP_CHECK_CALL_ITSELF = 3;
	static final int SDP_CHECK_EXIST_COMMON_CODEC = 4;
	static final int SDP_CHECK_GET_CONTENT_ERROR = 5;
	static final int SDP_CHECK_IP_VERSION_MISMATCH = 6;

	/**
	 * Keyed by lowercased event name, because both setNotifyEventServer and the NOTIFY lookup
	 * lowercase the name; a second server for the same event replaces the first.
	 */
	private Map<String, TransactionServerInterface> notifyEventMap = new HashMap<String, TransactionServerInterface>();
	/**
	 * Synchronized lists: single calls lock internally, but the lookups below iterate inside
	 * synchronized(accounts) or synchronized(sessions) so that concurrent changes cannot break the
	 * loop.
	 */
	private List<Account> accounts = Collections.synchronizedList(new ArrayList<Account>());
	private List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());
	/**
	 * Read by checkCommonCodecs to test an incoming offer and by the OPTIONS handler to build its
	 * offer, so changes apply to the next request handled.
	 */
	public List<SupportedCodec> supportedAudioCodecs = Collections.synchronizedList(new ArrayList<SupportedCodec>());
	public List<SupportedCodec> supportedDtmfCodecs = Collections.synchronizedList(new ArrayList<SupportedCodec>());
	public List<SupportedCodec> supportedVideoCodecs = Collections.synchronizedList(new ArrayList<SupportedCodec>());
	public boolean ignoreRemotePTime = true;

	private boolean supportedReplaces;
	private boolean inactiveHoldMode = true;
	private boolean allowInfo;
	private boolean useRedirect;
	private boolean skipCheckCallItself;
	private boolean scheduleResetDialogsAfterNetworkChange;
	private boolean useNewKeysForEachReinvite = false;

	DefaultSdpCallbacks defaultSdpCallbacks = new DefaultSdpCallbacks();
	/**
	 * Never null: setSdpCallbacks falls back to defaultSdpCallbacks when given null.
	 */
	SdpCallbacks sdpCallbacks = defaultSdpCallbacks;
	boolean isAlwaysCallChangedRTP;
	RegisterRedirectCallback registerRedirectCallback;
	STUNCallback stunCallback;
	Runnable resetNetworkConnection;
	long natLiveInterval = 40000;

	public int supportedAudioPTime;

	public void scheduleResetDialogsAfterNetworkChange() {
		scheduleResetDialogsAfterNetworkChange = true;
	}

	void clearScheduledResetDialogsAfterNetworkChange() {
		scheduleResetDialogsAfterNetworkChange = false;
	}

	public boolean isScheduledResetDialogAfterNetworkChange()
	{
		return scheduleResetDialogsAfterNetworkChange;
	}

	public void setSkipCheckCallItself(boolean skipCheckCallItself)
	{
		this.skipCheckCallItself = skipCheckCallItself;
	}

	public static void setPhoneID(String phoneID)
	{
		Phone.phoneID = phoneID;
	}

	public static void setUserAgent(String userAgent)
	{
		Phone.userAgent = userAgent;
	}

	public List<RtpProfile> getOfferAudioProfiles()
	{
		return offerAudioProfiles;
	}

	public List<RtpProfile> getOfferVideoProfiles()
	{
		return offerVideoProfiles;
	}

	public void setOfferAudioProfiles(List<RtpProfile> offerAudioProfiles)
	{
		this.offerAudioProfiles = offerAudioProfiles;
	}

	public void setOfferVideoProfiles(List<RtpProfile> offerVideoProfiles)
	{
		this.offerVideoProfiles = offerVideoProfiles;
	}

	public List<RtpProfile> getPreferredAudioProfiles() {
		return OfferAnswerUtil.getPreferredAudioProfiles();
	}

	public List<RtpProfile> getPreferredVideoProfiles() {
		return OfferAnswerUtil.getPreferredVideoProfiles();
	}

	public void setPreferredAudioProfiles(List<RtpProfile> preferredAudioPortofiles) {
		OfferAnswerUtil.setPreferredAudioProfiles(preferredAudioPortofiles);
	}

	public void setPreferredVideoProfiles(List<RtpProfile> preferredVideoPortofiles) {
		OfferAnswerUtil.setPreferredVideoProfiles(preferredVideoPortofiles);
	}

	public void setZeroPortHold(boolean zeroPortHold) {
		OfferAnswerUtil.setZeroPortHold(zeroPortHold);
	}

	public void setGeolocationCallback(GeolocationCallback gc) {
		this.geolocationCallback = gc;
	}

	public GeolocationCallback getGeolocationCallback() {
		return geolocationCallback;
	}

	public void setIncomingMessageCallback(IncomingMessageCallback callback) {
		this.incomingMessageCallback = callback;
	}

	public IncomingMessageCallback getIncomingMessageCallback() {
		return incomingMessageCallback;
	}

	public void setNatLiveInterval(long natLiveInterval) {
		this.natLiveInterval = natLiveInterval;
	}

	public long getNatLiveInterval() {
		return natLiveInterval;
	}

	public void setInactiveHoldMode(boolean inactiveHoldMode)
	{
		this.inactiveHoldMode = inactiveHoldMode;
	}

	public boolean isInactiveHoldMode()
	{
		return inactiveHoldMode;
	}

	public TransferCallbacks getTransferCallbacks()
	{
		return transferCallbacks;
	}

	public boolean hasTransferCallbacks()
	{
		return transferCallbacks != null;
	}

	public void setTransferCallbacks(TransferCallbacks transferCallbacks)
	{
		this.transferCallbacks = transferCallbacks;
	}

	public PresenceCallbacks getPresenceCallbacks() {
		return presenceCallbacks;
	}


	public void setRtpFirstPort(int rtpFirstPort) {
		this.rtpFirstPort = rtpFirstPort;
	}

	public void setRtpPortStep(int rtpPortStep) {
		this.rtpPortStep = rtpPortStep;
	}

	public void setUseNewKeysForEachReinvite(boolean useNewKeysForEachReinvite) {
		this.useNewKeysForEachReinvite = useNewKeysForEachReinvite;
	}

	public boolean getUseNewKeysForEachReinvite() {
		return useNewKeysForEachReinvite;
	}

	public Session getTransferOriginator()
	{
		return transferOriginator;
	}

	public Session getTransferFinalRecipient()
	{
		return transferFinalRecipient;
	}

	public void clearTransfer()
	{
		transferOriginator = null;
		transferFinalRecipient = null;
	}

	public boolean hasTransfer()
	{
		return transferOriginator != null;
	}

	public void setTransfer(Session transferOriginator, Session transferFinalRecipient)
	{
		log.debug("setTransfer() originator=" + transferOriginator.getIndex() + " finalRecipient=" + transferFinalRecipient.getIndex());
		this.transferOriginator = transferOriginator;
		this.transferFinalRecipient = transferFinalRecipient;
	}

	public boolean isAlwaysCallChangedRTP()
	{
		return isAlwaysCallChangedRTP;
	}

	public void setAlwaysCallChangedRTP(boolean isAlwaysCallChangedRTP)
	{
		this.isAlwaysCallChangedRTP = isAlwaysCallChangedRTP;
	}

	/**
	 * Passing null restores the built-in default callbacks instead of leaving the field empty.
	 */
	public void setSdpCallbacks(SdpCallbacks sdpCallbacks)
	{
		if (sdpCallbacks == null)
			this.sdpCallbacks = defaultSdpCallbacks;
		else
			this.sdpCallbacks = sdpCallbacks;
	}

	/**
	 * Static access point for code that has no Phone reference; it always reads the callbacks of
	 * the single instance.
	 */
	public static SdpCallbacks getSdpCallbacks() {
		return phoneInstance.sdpCallbacks;
	}

	public void setSTUNCallback(STUNCallback stunCallback)
	{
		this.stunCallback = stunCallback;
	}

	public STUNCallback getSTUNCallback()
	{
		return stunCallback;
	}

	public void setResetNetworkConnection(Runnable resetNetworkConnection) {
		this.resetNetworkConnection = resetNetworkConnection;
	}

	public void setRegisterRedirectCallback(RegisterRedirectCallback registerRedirectCallback)
	{
		this.registerRedirectCallback = registerRedirectCallback;
	}

	/**
	 * The slot bitmap is recreated empty, so sessions opened before this call keep their indexes
	 * but those slots are no longer marked as taken.
	 */
	public void setMaxOpenSessions(int maxOpenSessions)
	{
		this.maxOpenSessions = maxOpenSessions;
		sessionsBitSet = new BitSet(this.maxOpenSessions);
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setAddUserAgentToAllMessages() {
		// Installs a process-wide transport hook: any message about to be sent without a
		// User-Agent is unlocked and given the current static userAgent. A failure is only logged,
		// so the message is still sent.
		TransportManager.setBeforeSend(new BeforeSendMessageInterface() {
			public void beforeSendMessage(SipMessage message, TransportInfo ti, int messageSize) {
				try {
					if (message.hasUserAgent())
						return;
					message.unlock();
					message.setUserAgent(getUserAgent());
				}
				catch (Throwable e) {
					log.error("cannot set User-Agent", e);
				}
			}
		});
	}


	public void setAddToTagInRinging(boolean addToTagInRinging)
	{
		this.addToTagInRinging = addToTagInRinging;
	}

	public boolean isAddToTagInRinging()
	{
		return addToTagInRinging;
	}

	/**
	 * Get the singleton instance of the Phone class.
	 * 
	 * @return the reference to the Phone instance
	 */
	public static Phone instance()
	{
		return phoneInstance;
	}

	/**
	 * Set SIP NOTIFY server for the particular type of event
	 * @param eventStr - event type (e.g. "presence", "message-summary")
	 * @param notifyServer - instance of the listener
	 */
	public void setNotifyEventServer(String eventStr, TransactionServerInterface notifyServer)
	{
		// Lowercasing the key makes the NOTIFY lookup case-insensitive: registering "Presence"
		// serves a NOTIFY with Event "presence".
		eventStr = eventStr.toLowerCase();
		notifyEventMap.put(eventStr.toLowerCase(), notifyServer);
	}

	public void removeNotifyEventServer(String eventStr)
	{
		notifyEventMap.remove(eventStr.toLowerCase());
	}

	public void clearSupportedAudioCodecs()
	{
		supportedAudioCodecs.clear();
	}

	public void clearSupportedDtmfCodecs()
	{
		supportedDtmfCodecs.clear();
	}

	public void clearSupportedVideoCodecs()
	{
		supportedVideoCodecs.clear();
	}

	public void addSupportedAudioCodec(SupportedCodec codec)
	{
		supportedAudioCodecs.add(codec);
	}

	public void addSupportedDtmfCodec(SupportedCodec codec)
	{
		supportedDtmfCodecs.add(codec);
	}

	public void addSupportedVideoCodec(SupportedCodec codec)
	{
		supportedVideoCodecs.add(codec);
	}

	public void setSupportedAudioPTime(int pTime)
	{
		this.supportedAudioPTime = pTime;
	}

	public int getSupportedAudioPTime()
	{
		return supportedAudioPTime;
	}

	public void setIgnoreRemotePTime(boolean ignoreRemotePTime)
	{
		this.ignoreRemotePTime = ignoreRemotePTime;
	}

	public boolean isIgnoreRemotePTime()
	{
		return ignoreRemotePTime;
	}

	public void setPhoneListener(PhoneListener phoneListener)
	{
		this.phoneListener = phoneListener;
	}

	/**
	 * Both this and getLocalRtpHost return the address setNetwork stored for the requested family,
	 * and null if that family was not configured.
	 */
	public InetAddress getLocalSipHost(boolean isInetAddross6)
	{
		if (isInetAddross6)
			return localHost6;
		else
			return localHost4;
	}

	public InetAddress getLocalRtpHost(boolean isInetAddross6)
	{
		if (isInetAddross6)
			return localHost6;
		else
			return localHost4;
	}

	public void accountsLogin()
	{
		// Each accountLogin starts its own thread, so this returns at once and the accounts
		// register in parallel.
		for (Account acc : accounts)
			accountLogin(acc);
	}

	public synchronized void clearAccounts()
	{
		accounts.clear();
	}

	public List<Account> getAccounts()
	{
		// A read-only view over the live list, so it reflects later additions and removals;
		// getSessions instead copies into a new list, giving a snapshot.
		return Collections.unmodifiableList(accounts);
	}

	public List<Session> getSessions()
	{
		return Collections.unmodifiableList(new ArrayList<Session>(sessions));
	}

	public Session findSession(Replaces replaces)
	{
		// The Replaces header supplies the Call-ID and both tags of the dialog to be replaced;
		// lookup rules are those of the three-string findSession.
		return findSession(replaces.getCallId(), replaces.getFromTag(), replaces.getToTag());
	}

	/**
	 * Linear scan under the list lock; returns null when no session holds that slot index.
	 */
	public Session getSession(int index)
	{
		Session sess;
		synchronized (sessions)
		{
			sess = null;
			for (Session s : sessions)
			{
				if (s.getIndex() == index)
				{
					sess = s;
					break;
				}
			}
		}
		return sess;
	}

	/**
	 * A tag of "0" or null acts as a wildcard. The tags are compared by their From/To role, not by
	 * local/remote: for a dialog where the local tag is the To tag, the search To tag is compared
	 * with the local tag. The first session with a dialog whose Call-ID and given tags match wins;
	 * sessions without a dialog are skipped. callId must not be null.
	 */
	public Session findSession(String callId, String fromTag, String toTag)
	{
		if ("0".equals(fromTag))
			fromTag = null;
		if ("0".equals(toTag))
			toTag = null;
		synchronized (sessions)
		{
			Session sess = null;
			for (Session s : sessions)
			{
				Dialog d = s.getDialog();
				if (d != null)
				{
					DialogId dialogId = d.getDialogId();
					String dcallId = dialogId.getCallId();
					String dlocalTag;
					// dlocalTag ends up holding the dialog's To-side tag and dremoteTag its
					// From-side tag, whichever side opened the dialog.
					if (dialogId.localTagIsToTag())
						dlocalTag = dialogId.getRawLocalTag();
					else
						dlocalTag = dialogId.getRemoteTag();
					String dremoteTag;
					if (dialogId.localTagIsToTag())
						dremoteTag = dialogId.getRemoteTag();
					else
						dremoteTag = dialogId.getRawLocalTag();

					if (callId.equals(dcallId))
					{
						if (fromTag != null)
						{
							if (!fromTag.equals(dremoteTag))
							{
								log.debug("findSession: call-id: " + callId + " is matched, from-tag are differents: search=" + fromTag + " dialog=" + dremoteTag);
								continue;
							}
						}
						if (toTag != null)
						{
							if (!toTag.equals(dlocalTag))
							{
								log.debug("findSession: call-id: " + callId + " is matched, to-tag are differents: search=" + toTag + " dialog=" + dlocalTag);
								continue;
							}
						}
						sess = s;
						break;
					}
				 }
			}
			return sess;
		}
	}

	/**
	 * Runs on the worker thread started by accountLogin. An account without proxy registration is
	 * just marked state 0. An open registration client is reused after its registration and
	 * keep-alive timers are cancelled; otherwise a new one is created and attached. The thread
	 * then blocks in waitLoginDone with the given limit (32000 from accountLogin). If creating the
	 * client throws, the error is logged and no login happens.
	 */
	private void blockingAccountLogin(Account acc, int lt)
	{
		RegistrationClient regCli = null;
		if (!acc.isUseProxyRegistration())
		{
			acc.setState(0);
			return;
		}
		regCli = acc.getRegistrationClient();
		if (regCli != null && !regCli.isClosed())
		{
			log.debug("Use previous registration client");
			regCli.cancelRegistrationTimerTask();
			regCli.cancelUdpKeepAliveTimerTask();
		}
		else
		{
			log.debug("Create new registration client for account=" + acc);
			try
			{
				regCli = new RegistrationClient(acc);
				acc.setRegistrationClient(regCli);
			}
			catch (Throwable e)
			{
				log.error("Can't create registration client for account " + acc, e);
			}
		}
		if (regCli != null)
		{
			log.debug("begin login for account=" + acc);
			regCli.login();
			log.debug("after login");

			regCli.waitLoginDone(lt);

			log.debug("end of waitLoginDone for account=" + acc);
		}
		else
		{
			log.debug("still no registation client !!!");
		}
	}

	/**
	 * Never blocks the caller: a new thread runs the blocking login and logs any exception it
	 * raises.
	 */
	public void accountLogin(final Account acc)
	{
		log.debug("login: account:" + acc);
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					blockingAccountLogin(acc, 32000);
				}
				catch (Exception e)
				{
					log.error("startAccountLogin", e);
				}
			}
		};
		(new Thread(runnable)).start();
	}

	public void accountsLogout()
	{
		for (Account acc : accounts)
		{
			accountLogout(acc, true);
		}
	}

	/**
	 * A logout is sent only when the account is in state 1 and has a client; in every case that
	 * does not throw, the client is then detached from the account.
	 */
	public void accountLogout(final Account acc, final boolean quickly)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					RegistrationClient regCli = acc.getRegistrationClient();
					if (acc.getState() == 1 && regCli != null)
					{
						regCli.logout(quickly);
					}
					acc.setRegistrationClient(null);
				}
				catch (Exception e)
				{
					log.error("startAccountLogout", e);
				}
			}
		};
		(new Thread(runnable)).start();
	}

	/**
	 * Unlike the two-argument form, this waits for the logout exchange to finish (up to timeout)
	 * while holding the client's monitor, then runs callback on the background thread before
	 * detaching the client. An exception skips the remaining steps and is only logged.
	 */
	public void accountLogout(final Account acc, final int timeout, final Runnable callback)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					log.debug("accountLogout with timeout and callback" + acc.toString());
					RegistrationClient regCli = acc.getRegistrationClient();
					if (acc.getState() == 1 && regCli != null)
					{
						synchronized(regCli) {
							regCli.logout(false);
							regCli.waitLoginDone(timeout);
						}
					}
					callback.run();
					acc.setRegistrationClient(null);
				}
				catch (Exception e)
				{
					log.error("startAccountLogout", e);
				}
			}
		};
		(new Thread(runnable)).start();
	}

	public static void updateAccount(String displayName, String login, String password, String auth, String service, boolean autoUnregister, Transport transport, String registrar, int port) throws SipException {
		updateAccount(displayName, login, password, auth, service, transport, registrar, port, false);
	}

	/**
	 * Builds the server URI from its parts: registrar host H, port 5070 and transport TCP give
	 * "sip:H:5070;transport=TCP"; a port of 0 or less omits the port, and a null transport omits
	 * the parameter.
	 */
	public static void updateAccount(String displayName, String authName, String password, String userName, String domain, Transport transport, String registrar,
			int port, boolean useOutboundProxy) throws SipException
	{
		String serverUri = "sip:" + registrar;
		if (port > 0)
			serverUri += ":" + port;
		// Unlike addAccount, the update path discards every existing account.
		updateAccount(displayName, authName, password, userName, domain, transport != null ? serverUri + ";transport=" + transport.name() : serverUri, useOutboundProxy);
	}

	public static void updateAccount(String displayName, String authName, String password, String userName, String domain, String serverUri, boolean useOutboundProxy) throws SipException
	{
		Account account = new Account(displayName, userName, domain, serverUri);
		account.addSecurityTriad(new SecurityTriad("", authName, password));
		account.setUseOutboundProxy(useOutboundProxy);
		updateAccount(account);
	}

	/**
	 * Under the list lock, detaches the registration client of each existing account and clears
	 * the list, so afterwards exactly one account is configured.
	 */
	public static void updateAccount(Account account)
	{
		List<Account> accounts = phoneInstance.accounts;
		synchronized (accounts)
		{
			if (!accounts.isEmpty())
			{
				for (Account a : accounts)
					a.setRegistrationClient(null);
				accounts.clear();
			}
			accounts.add(account);
		}
	}

	public static void addAccount(String name, String login, String password, String auth, String service, boolean autoUnregister, Transport transport, String registrar, int port)
		throws SipException
	{
		addAccount(name, login, password, auth, service, autoUnregister, transport, registrar, port, false);
	}

	public static void addAccount(String displayName, String authName, String password, String userName, String domain, boolean autoUnregister, Transport transport, String registrar,
			int port, boolean useOutboundProxy) throws SipException
	{
		String serverUri = "sip:" + registrar;
		if (port > 0)
			serverUri += ":" + port;
		addAccount(displayName, authName, password, userName, domain, autoUnregister, transport != null ? serverUri + ";transport=" + transport.name() : serverUri,
			useOutboundProxy);
	}

	public static void addAccount(String displayName, String authName, String password, String userName, String domain, boolean autoUnregister, String serverUri, boolean useOutboundProxy)
		throws SipException
	{
		Account account = new Account(displayName, userName, domain, serverUri);
		account.addSecurityTriad(new SecurityTriad("", authName, password));
		account.setUseOutboundProxy(useOutboundProxy);
		addAccount(account);
	}

	/**
	 * Duplicates, judged by Account.equals, are not added twice; no registration is started here.
	 */
	public static void addAccount(Account account) throws SipException
	{
		List<Account> accounts = phoneInstance.accounts;
		if (!accounts.contains(account))
			accounts.add(account);
	}

	public static Account createAccount(String displayName, String authName, String password, String userName, String domain, boolean autoUnregister, Transport transport, String registrar,
			int port, boolean useOutboundProxy) throws SipException
	{
		String serverUri = "sip:" + registrar;
		if (port > 0)
			serverUri += ":" + port;
		return createAccount(displayName, authName, password, userName, domain, autoUnregister, transport != null ? serverUri + ";transport=" + transport.name()
			: serverUri, useOutboundProxy);
	}

	/**
	 * Builds the same Account as addAccount, with one security triad for the auth name and
	 * password, but leaves it out of the phone's list.
	 */
	public static Account createAccount(String displayName, String authName, String password, String userName, String domain, boolean autoUnregister, String serverUri, boolean useOutboundProxy)
		throws SipException
	{
		Account account = new Account(displayName, userName, domain, serverUri);
		account.addSecurityTriad(new SecurityTriad("", authName, password));
		account.setUseOutboundProxy(useOutboundProxy);
		return account;
	}

	public void removeAccount(Account accoutn) {
		accounts.remove(accoutn);
	}

	/**
	 * Header objects built once in the constructor and attached to every INVITE and OPTIONS
	 * response by addAllow/addSupported, not rebuilt per message.
	 */
	private Allow[] headersAllowStandard;
	private Allow headerAllowInfo;
	private Allow headerAllowUpdate;
	private Allow headerAllowPRACK;
	private Allow headerAllowRefer;
	private Supported headerSupported100Rel;
	private Supported headerSupportedTimer;
	private Supported headerSupportedReplaces;

	/**
	 * Private, so the only instance is phoneInstance. A failure while building the headers is only
	 * logged and leaves the header fields null.
	 */
	private Phone()
	{
		try
		{
			headersAllowStandard = new Allow[] { new Allow("INVITE"),
					new Allow("ACK"), new Allow("CANCEL"),
					new Allow("OPTIONS"), new Allow("BYE"),
					new Allow("SUBSCRIBE"), new Allow("NOTIFY"),
					new Allow("MESSAGE") };
			headerAllowInfo = new Allow("INFO");
			headerAllowUpdate = new Allow("UPDATE");
			headerAllowPRACK = new Allow("PRACK");
			headerAllowRefer = new Allow("REFER");
			headerSupported100Rel = new Supported("100rel"); //$NON-NLS-1$
			headerSupportedTimer = new Supported("timer"); //$NON-NLS-1$
			headerSupportedReplaces = new Supported("replaces"); //$NON-NLS-1$
			offerAudioProfiles.add(new RtpProfile("audio", "RTP/AVP")); //$NON-NLS-1$ //$NON-NLS-2$
			offerVideoProfiles.add(new RtpProfile("video", "RTP/AVP")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (Exception e)
		{
			log.error("Can't initialize list of allow, supported", e); //$NON-NLS-1$
		}
	}

	/**
	 * The standard method list is always added; UPDATE follows the Dialog default and REFER
	 * appears only when transfer callbacks are set, matching the REFER callbacks a dialog gets in
	 * the call paths.
	 */
	public void addAllow(SipMessage sipMessage) throws SipException
	{
		sipMessage.addHeaders(headersAllowStandard, false);
		if (allowInfo)
			sipMessage.addHeader(headerAllowInfo, false);
		if (getAllowUpdate())
			sipMessage.addHeader(headerAllowUpdate, false);
		if (hasTransferCallbacks())
			sipMessage.addHeader(headerAllowRefer, false);
	}

	public boolean getAllowUpdate()
	{
		return Dialog.getDefaultAllowUpdate();
	}

	/**
	 * Enabling 100rel adds both the Supported tag and Allow: PRACK, since reliable provisional
	 * responses need PRACK; replaces is advertised only when supportedReplaces is true.
	 */
	public void addSupported(SipMessage sipMessage) throws SipException
	{
		if (getSupportedSessionTimer())
			sipMessage.addHeader(headerSupportedTimer, false);
		if (getSupported100Rel())
		{
			sipMessage.addHeader(headerSupported100Rel, false);
			sipMessage.addHeader(headerAllowPRACK, false);
		}
		if (supportedReplaces)
			sipMessage.addHeader(headerSupportedReplaces, false);
	}

	/**
	 * These getters read process-wide Dialog defaults, so every Dialog that reads them shares the
	 * same values; they are written through setModeSessionTimer, setSupported100Rel and
	 * setAllowUpdate.
	 */
	public boolean getSupportedSessionTimer()
	{
		return Dialog.getDefaultSupportedSessionTimer();
	}

	public boolean getSupported100Rel() {
		return Dialog.getDefaultSupported100Rel();
	}

	public boolean getClientUseRefresherParameterUAC() {
		return Dialog.getDefaultClientUseRefresherUAC();
	}

	public boolean getForceUseMinSE() {
		return Dialog.getDefaultClientUseMinSE();
	}

	/**
	 * setModeSessionTimer stores 0 when expiry is not forced, so a non-zero stored value means
	 * "forced".
	 */
	public boolean getForceUseSE()
	{
		return Dialog.getDefaultPreferredSessionExpires() != 0;
	}

	public int getMinSE()
	{
		return Dialog.getDefaultSupportedMinSE();
	}

	public boolean getModeRedirectByResponse()
	{
		return useRedirect;
	}

	public int getSE()
	{
		return Dialog.getDefaultPreferredSessionExpires();
	}

	public boolean getServerPreferRefresherParameterUAS()
	{
		return Dialog.getDefaultServerPreferRefresherUAS();
	}

	/**
	 * Clears each account's cached proxy transport info and mapped SIP address, so later requests
	 * resolve them again.
	 */
	public synchronized void resetAccountsProxyTI()
	{
		for (Account acc : accounts)
		{
			acc.resetProxyTI();
			acc.setMappedSipAddress(null);
		}
	}

	/**
	 * Detaches every registration client and marks each account state 0 without sending a
	 * de-registration.
	 */
	public synchronized void closeAccountsRegistrationClients()
	{
		for (Account acc : accounts)
		{
			acc.setRegistrationClient(null);
			acc.setState(0);
		}
	}

	/**
	 * Shared callbacks installed on server transactions that this class answers itself with a
	 * final response; an accepted INVITE is handed to its Dialog instead.
	 */
	static final ServerInviteTransactionCallbacks sitErrorCallbacks = new SITErrorCallbacks();

	/**
	 * Methods other than the six listed are ignored with no response. A SipException from a
	 * handler is only logged, so the transaction may be left unanswered.
	 */
	public void incomingTransaction(ServerTransaction transaction)
	{
		SipRequest initialRequest = transaction.getInitialRequest();
		String method = initialRequest.getMethod();

		try {
			if ("INVITE".equals(method)) {
				incomingTransactionINVITE((ServerInviteTransaction)transaction);
			}
			else if ("OPTIONS".equals(method)) {
				incomingTransactionOPTIONS(transaction);
			}
			else if ("NOTIFY".equals(method)) {
				incomingTransactionNOTIFY(transaction);
			}
			else if ("SUBSCRIBE".equals(method)) {
				incomingTransactionSUBSCRIBE(transaction);
			}
			else if ("REGISTER".equals(method)) {
				incomingTransactionREGISTER(transaction);
			}
			else if ("MESSAGE".equals(method)) {
				incomingTransactionMESSAGE(transaction);
			}
		} catch (SipException e) {
			log.error("incomingTransaction()", e);
		}
	}

	/**
	 * Checks run in a fixed order, each ending with one final response: wrong event gives 489 with
	 * Allow-Events, missing Contact gives 406, no acceptable Accept type gives 415, and no account
	 * gives 404. Only then is a PresenceServer created and answered through it.
	 */
	public void incomingTransactionSUBSCRIBE(ServerTransaction transaction) throws SipException {
		transaction.setCallbacks(sitErrorCallbacks);
		SipRequest request = transaction.getInitialRequest();

		Event ev = request.getEvent(true);

		String en;
		if (ev != null)
			en = ev.getEventType();
		else
			en = "";

		if (!"presence".equalsIgnoreCase(en)) {
			SipResponse response = SipUtil.createResponse(
					request,
					489,
					"Bad event",
					null);
			response.setHeader(new SipHeader("Allow-Events", "presence"));
			transaction.sendResponse(response);
			log.warn("incoming SUBSCRIBE has unknown event: " + en);
			return;
		}

		Contact contact = request.getContact(true);
		if (contact == null) {
			SipResponse response = SipUtil.createResponse(
					request,
					406,
					"Not acceptable",
					null);
			response.setWarning(new Warning(377, phoneID, "missed Contact header"));
			transaction.sendResponse(response);

			log.warn("incoming SUBSCRIBE without contact");
			return;
		}

		// Sets exist when any Accept header matches any entry of presenceAccept, ignoring case.
		Accept[] accepts = request.getAccepts();
		boolean exist = false;
		for (String contentType: presenceAccept) {
			for (Accept accept: accepts) {
				if (contentType.equalsIgnoreCase(accept.getBody())) {
					exist = true;
					break;
				}
			}
		}

		if (!exist) {
			SipResponse response = SipUtil.createResponse(
					request,
					415,
					"Unsupported Media Type",
					null);

			for (String contentType: presenceAccept) {
				response.addHeader(new Accept(contentType), false);
			}
			transaction.sendResponse(response);

			log.warn("incoming SUBSCRIBE - unsupported media type");
			return;
		}

		Account account = getAccount(transaction);
		if (account == null) {
			SipResponse response = SipUtil.createResponse(
					request,
					404,
					"User Not Found",
					null);

			transaction.sendResponse(response);
			log.warn("incoming SUBSCRIBE with unknown user name");
			return;
		}

		// The subscriber is identified by its From URI as user@host, with ":port" appended unless
		// the port is 5060; for user u, host h and port 5070 the id is "u@h:5070".
		SipURL pres = transaction.getInitialRequest().getFrom().getNameAddress().getAddress();

		String userId = pres.getUserName() + "@" + pres.getHost();
		if (pres.getPort() != 5060)
			userId += ":" + pres.getPort();

		PresenceServer server;
		try {
			server = new PresenceServer(account, userId, transaction);
			server.sendSubscribeResponse(transaction);
		} catch (SipException e) {
			log.error("cannot create presence server", e);
			return;
		}

		// Without presence callbacks the subscription is answered but neither stored nor notified.
		if (presenceCallbacks == null)
			return;

		// A refusal by the application is answered with a NOTIFY carrying a closed status, and the
		// server is not stored.
		if (!presenceCallbacks.serverSubscriptionAdded(account, userId)) {
			log.debug("not agreeded to incoming SUBSCRIBE " + userId);
			server.notify(new PresenceStatus(PresenceStatus.PresenceValue.closed), true);
			return;
		}

		// A fetch, meaning a SUBSCRIBE that NIDialog treats as terminated, is answered and
		// notified once but not stored. Otherwise the new server replaces any earlier one for the
		// same userId, and the earlier one is closed.
		boolean isFetch = NIDialog.isTerminatedSubscribe(request);
		if (!isFetch) {
			log.debug("added new presence server, userId=" + userId);
			PresenceServer prevServer;
			synchronized (account.presenceServers) {
				prevServer = account.presenceServers.put(userId, server);
			}

			if (prevServer != null) {
				log.error("close previous presence server");
				prevServer.close();
			}
		}
		else {
			log.debug("is fetch SUBSCRIBE, answer and forget, userId=" + userId);
		}
		log.debug("send notify - 1st response after subscription, terminated=" + isFetch);
		server.notify(isFetch);
	}

	public void incomingTransactionINVITE(ServerInviteTransaction transaction)
			throws SipException
	{
		SipRequest initialRequest = transaction.getInitialRequest();
		if (log.isTraceEnabled()) {
			log.trace("incoming transaction INVITE:\n" + initialRequest);
		}
		else if (log.isDebugEnabled()) {
			log.debug("incoming transaction INVITE");
		}

		// Rejects with 422 and a Min-SE header when session timers are supported and the offered
		// interval is below the configured minimum: with a minimum of 90 and Session-Expires 60,
		// the caller gets 422 carrying Min-SE 90.
		SipResponse response;
		if (getSupportedSessionTimer() &&
				initialRequest.hasSessionExpires() &&
				initialRequest.getSessionExpires().getSessionExpires() < Dialog.getDefaultSupportedMinSE()) {
			response = SipUtil.createResponse(
					initialRequest,
					422,
					"Session Interval Too Small",
					null);
			response.setMinSE(new MinSE(Dialog.getDefaultSupportedMinSE()));
			transaction.setCallbacks(sitErrorCallbacks);
			transaction.sendResponse(response);
			return;
		}

		// getAccount returns null only when no account is configured.
		Account acc = getAccount(transaction);
		if (acc == null) {
			response = SipUtil.createResponse(
					initialRequest,
					404,
					"User Not Found", //$NON-NLS-1$
					null);
			transaction.setCallbacks(sitErrorCallbacks);
			transaction.sendResponse(response);
			return;
		}

		// An initial INVITE already carrying a To tag claims a dialog that the stack did not
		// match, so it is rejected with 481.
		if (initialRequest.getTo().hasTag()) {
			response = SipUtil.createResponse(
					initialRequest,
					481,
					"Call/Transaction Does Not Exist",
					null);
			transaction.setCallbacks(sitErrorCallbacks);
			response.setWarning(new Warning(399, phoneID, "initial INVITE with to-tag"));
			transaction.sendResponse(response);
			return;
		}

		try {
			// The SDP check uses the IP family of the transport the INVITE arrived on. An INVITE
			// without SDP passes, and the offer is then left to a later exchange.
			int checkResult = checkCommonCodecs(initialRequest, acc, transaction.getInitialRequestTI().isCurrentAddressIPv6());
			if (checkResult == SDP_CHECK_NO_COMMON_CODEC) {
				response = SipUtil.createResponse(
						initialRequest,
						488,
						"Not Acceptable Here",
						null);
				response.setWarning(new Warning(399, phoneID, "No common media formats"));
				transaction.setCallbacks(sitErrorCallbacks);
				transaction.sendResponse(response);
				return;
			}
			else if (checkResult == SDP_CHECK_GET_CONTENT_ERROR) {
				response = SipUtil.createResponse(
						initialRequest,
						488,
						"Not Acceptable Here",
						null);
				response.setWarning(new Warning(399, phoneID, "Multipart body parse error"));
				transaction.setCallbacks(sitErrorCallbacks);
				transaction.sendResponse(response);
				return;
			}
			else if (checkResult == SDP_CHECK_CALL_ITSELF) {
				response = SipUtil.createResponse(
						initialRequest,
						488,
						"Not Acceptable Here",
						null);
				response.setWarning(new Warning(399, phoneID, "You cannot call yourself"));
				transaction.setCallbacks(sitErrorCallbacks);
				transaction.sendResponse(response);
				return;
			}
			else if (checkResult == SDP_CHECK_IP_VERSION_MISMATCH) {
				response = SipUtil.createResponse(
						initialRequest,
						488,
						"Not Acceptable Here",
						null);
				response.setWarning(new Warning(399, phoneID, "SDP IPv4/IPv6 mismatch"));
				transaction.setCallbacks(sitErrorCallbacks);
				transaction.sendResponse(response);
				return;
			}
		} catch (SDPException e) {
			response = SipUtil.createResponse(
					initialRequest,
					406,
					"Not acceptable",
					null);
			response.setWarning(new Warning(399, phoneID, "SDP parsing error"));
			transaction.setCallbacks(sitErrorCallbacks);
			transaction.sendResponse(response);
			return;
		}

		// With proxy registration in use, an unregistered account (state 0) refuses calls with 410
		// unless accepting calls while unregistered is enabled.
		if (acc.isUseProxyRegistration() &&
				acc.getState() == 0 &&
				!acc.isAcceptCallIfNotRegistered()) {
			response = SipUtil.createResponse(
					initialRequest,
					410,
					"Gone",
					null);
			response.setWarning(new Warning(399, phoneID, "waiting proxy registration"));
			transaction.setCallbacks(sitErrorCallbacks);
			transaction.sendResponse(response);
			return;
		}

		// Unconditional forwarding answers 302 with a Contact for the configured target and a
		// Diversion header naming the original Request-URI with reason "unconditional".
		if (acc.getCallRedirectionUnconditional() != null) {
			response = SipUtil.createResponse(
					initialRequest,
					302,
					"Moved Temporarily",
					null);
			NameAddress redirectNA = MiniphoneUtils.getCallAddressNA(acc.getCallRedirectionUnconditional(), acc);

			response.setContact(new Contact(redirectNA));
			response.addHeader(new Diversion(initialRequest.getRequestURL(), "unconditional"), true);
			transaction.setCallbacks(sitErrorCallbacks);
			transaction.sendResponse(response);
			return;
		}

		// A second copy of the same INVITE, arriving through another path, is rejected with 482;
		// see isLoopDetected.
		if (isLoopDetected(transaction)) {
			response = SipUtil.createResponse(
					initialRequest,
					482,
					"Loop detected", //$NON-NLS-1$
					null);
			response.setWarning(new Warning(399, "MVPhone", "proxy call phone multiply times for the same call")); //$NON-NLS-1$ //$NON-NLS-2$
			transaction.setCallbacks(sitErrorCallbacks);
			transaction.sendResponse(response);
			return;
		}

		if (phoneListener == null) {
			log.error("Can't accept incoming call because not set IncomingSessionListener"); //$NON-NLS-1$
			response = SipUtil.createResponse(
					initialRequest,
					500,
					"Server Internal Error", //$NON-NLS-1$
					null);
			response.setWarning(new Warning(399, "ObleZo Miniphone 2.0", "Not set IncomingSessionListener")); //$NON-NLS-1$ //$NON-NLS-2$
			transaction.setCallbacks(sitErrorCallbacks);
			transaction.sendResponse(response);
			return;
		}

		// The Replaces target is looked up before a slot is allocated, so a 481 for an unknown
		// dialog takes no session.
		Session replacesSess = null;
		if (initialRequest.hasReplaces()) {
			replacesSess = findSession(initialRequest.getReplaces());
			if (replacesSess == null) {
				log.warn("incoming INVITE with Replaces, replaces session is not found");
				response = SipUtil.createResponse(initialRequest, 481);
				response.setWarning(new Warning(399, "ObleZo Miniphone 2.0", "Replaces session is not found"));
				transaction.setCallbacks(sitErrorCallbacks);
				transaction.sendResponse(response);
				return;
			}
		}
		// A null session means every slot is taken; the current sessions are logged and the caller
		// gets 486.
		Session sess = allocateSession(acc);
		if (sess == null) {
			log.debug("not free SIP session, existed sessions:");
			List<Session> mySessions = getSessions();
			for (int i = 0; i < mySessions.size(); i++) {
				log.debug("session#" + i + " " + mySessions.get(i));
			}
			response = SipUtil.createResponse(
					initialRequest,
					486,
					"Busy Here", //$NON-NLS-1$
					null);
			transaction.setCallbacks(sitErrorCallbacks);
			transaction.sendResponse(response);
			return;
		}
		log.debug("allocated SIP session, count= " + getSessions().size());

		sess.setAudioSendReceiveMode(true, true);

		// The session serves as every dialog callback. REFER callbacks are installed only when
		// transfer callbacks exist, the same condition that adds Allow: REFER.
		Dialog dialog = Dialog.createServerDialog(transaction, sess, sess);
		dialog.setServerDialogPRACKCallbacks(sess);
		dialog.setClientAuthenticationCallbacks(sess);
		dialog.setOpenDialogCallbacks(sess);
		dialog.setDialogStateChangedCallback(sess);
		dialog.setClientPreSendCallback(sess);

		if (hasTransferCallbacks())
		{
			dialog.setClientReferCallbacks(sess);

			dialog.setServerReferCallbacks(sess);
		}

		if (acc.isUseOutboundProxy())
		{
			dialog.setOutboundProxy(acc.getTI());
		}

		// The ring timeout comes from the account's redirect-on-no-answer setting when a redirect
		// target is set, otherwise from userNoAnswerTimeoutSec; with no redirect and the default
		// 100, the task fires after 100000 ms.
		int delay;
		if (acc.getCallRedirectionOnNoAnswer() != null) {
			delay = acc.getCallRedirectionOnNoAnswerTimeout();
			if (delay > 0)
				log.debug("schedule timer task, delay is " + delay + " sec. to call redirect on no answer");
		} else {
			delay = getUserNoAnswerTimeout();
			if (delay > 0)
				log.debug("schedule timer task, delay is " + delay + " sec. to send response 'temporary unavailable' if user no answer");
		}
		// The local Contact is built from the transport info of the incoming request, so it
		// matches the interface and transport the call arrived on.
		dialog.setLocalTarget(acc.createLocalContact(transaction.getInitialRequestTI()));

		// The dialog is attached before the timer is scheduled, so the task always finds it on the
		// session when reading its state.
		sess.setDialog(dialog);

		if (delay > 0) {
			NoAnswerTimerTask task = new NoAnswerTimerTask(sess);
			SipTimer.insert(new MVRunnableTimerJob(task, true, true), delay*1000);
		}

		sess.setStartTime(System.currentTimeMillis());

		// The listener is told last, once the session is fully set up; replacesSess is null unless
		// the INVITE carried a matching Replaces header.
		phoneListener.incomingSession(sess, replacesSess);
	}

	/**
	 * Fires once after the ring timeout. It acts only while the session is still OPENING or EARLY,
	 * so answered or ended calls are left alone. It redirects with reason "no-answer" when the
	 * account has a redirect target, otherwise rejects with 480; failures are only logged.
	 */
	static class NoAnswerTimerTask implements Runnable
	{
		final static String TAG = "NoAnswerTask";
		final Session session;

		NoAnswerTimerTask(Session session)
		{
			this.session = session;
		}

		public void run()
		{
			log.debug("No answer timeout - task, session id is " + session);
			DialogState state = session.getState();
			if (state != DialogState.OPENING && state != DialogState.EARLY)
				return;
			Account acc = session.getAccount();
			if (acc.getCallRedirectionOnNoAnswer() != null) {
				String callInviteOnNoAnswer = acc.getCallRedirectionOnNoAnswer();
				log.debug("No answer timeout, redirect to " + callInviteOnNoAnswer);
				try {
					session.redirect(callInviteOnNoAnswer, "no-answer");
				} catch (SipException e) {
					log.debug("Can't redirect on answer timeout", e);
				}
			} else {
				try {
					session.reject(480);
				} catch (SipException e) {
					log.error("Can't reject on answer timeout", e);
				}
			}
		}
	}

	/**
	 * Matches the Request-URI in three steps: user and domain, then user alone, then the first
	 * configured account. The result is therefore null only when the account list is empty.
	 */
	public Account getAccount(ServerTransaction st)
	{
		Account account = null;
		SipRequest request = st.getInitialRequest();
		st.getInitialRequestTI();

		SipURL sipURI = request.getRequestURL();
		String userName = sipURI.getUserName();

		account = getAccountByUserAndDomain(userName, sipURI.getHost());

		if (account == null)
		{
			account = getAccountByUser(userName);
		}

		if (account == null && !accounts.isEmpty())
		{
			account = accounts.get(0);
		}
		return account;
	}

	/**
	 * Removes a port and any parameters: "h:5060;transport=udp" becomes "h".
	 */
	private static String normalizeDomain(String domain)
	{
		int i;

		i = domain.indexOf(':');
		if (i != -1)
			domain = domain.substring(0, i);

		i = domain.indexOf(';');
		if (i != -1)
			domain = domain.substring(0, i);
		return domain;
	}

	/**
	 * Both domains are normalized and compared with the user name, ignoring case; accounts without
	 * a domain are skipped and the first match wins.
	 */
	public Account getAccountByUserAndDomain(String user, String domain)
	{
		if (user == null) return null;
		if (domain == null) return null;

		domain = normalizeDomain(domain);

		Account account = null;

		synchronized(accounts)
		{
			for (Account a : accounts)
			{
				String user2 = a.getUserName();
				String domain2 = a.getDomain();
				if (domain2 == null)
					continue;
				domain2 = normalizeDomain(domain2);
				if (user.equalsIgnoreCase(user2) && domain.equalsIgnoreCase(domain2))
				{
					account = a;
					break;
				}
			}
		}
		return account;
	}

	public Account getAccountByUser(String user)
	{
		if (user == null) return null;

		Account account = null;
		synchronized (accounts)
		{
			for (Account a : accounts)
			{
				if (user.equalsIgnoreCase(a.getUserName()))
				{
					account = a;
					break;
				}
			}
		}
		return account;
	}

	/**
	 * Tests whether the incoming offer could be answered, without keeping any answer. A failure to
	 * extract the body gives GET_CONTENT_ERROR, a missing body INVITE_WITHOUT_SDP, and an
	 * unparsable one an SDPException for the caller.
	 */
	private int checkCommonCodecs(SipRequest request, Account account, boolean useIPv6InSdp) throws SDPException {
		byte[] body;
		try {
			body = MiniphoneUtils.getSDPBody(request);
		} catch (SipException e) {
			log.error("Can't get SDP from INVITE", e);
			return SDP_CHECK_GET_CONTENT_ERROR;
		}

		if (body == null) {
			return SDP_CHECK_INVITE_WITHOUT_SDP;
		}

		SDP remoteSdp = new SDP();
		remoteSdp.read(body);

		List<UsingCodec> usingAudioCodecs = new ArrayList<UsingCodec>();
		List<UsingCodec> usingDtmfCodecs = new ArrayList<UsingCodec>();
		List<UsingCodec> usingVideoCodecs = new ArrayList<UsingCodec>();
		SDP localSdpTmp = new SDP();

		InetAddress lh = phoneInstance.getLocalRtpHost(useIPv6InSdp);
		String localHost = IPv6Utils.toString(lh);
		// A null host string means there is no usable local RTP address for the INVITE's IP
		// family, which is reported as a mismatch.
		if (localHost == null)
			return SDP_CHECK_IP_VERSION_MISMATCH;

		// The answer is written into localSdpTmp and then dropped; only the boolean result and the
		// codec lists filled in are used below. False means no codec in the offer matches the
		// supported lists.
		boolean result = OfferAnswerUtil.buildAnswerSdp(remoteSdp,
				localHost,
				supportedAudioCodecs, supportedDtmfCodecs, 10000,
				null, null,
				supportedVideoCodecs, 10002,
				null, null,
				111111, 22222,
				useIPv6InSdp,
				localSdpTmp, null,
				usingAudioCodecs, usingDtmfCodecs, usingVideoCodecs);

		if (!result) {
			return SDP_CHECK_NO_COMMON_CODEC;
		}

		// Unless disabled, an audio or video codec whose remote host equals its local host is
		// taken as the phone calling itself.
		if (!skipCheckCallItself) {
			// check answer on call itself
			for (UsingCodec uc : usingAudioCodecs) {
				if (uc.getRemoteHost().equals(uc.getLocalHost())) {
					log.debug("detected: call itself - according using audio codec:" + uc);
					return SDP_CHECK_CALL_ITSELF;
				}
			}

			for (UsingCodec uc : usingVideoCodecs) {
				if (uc.getRemoteHost().equals(uc.getLocalHost())) {
					log.debug("detected: call itself - according using video codec:" + uc);
					return SDP_CHECK_CALL_ITSELF;
				}
			}
		}

		return SDP_CHECK_EXIST_COMMON_CODEC;
	}

	/**
	 * Checks both the server INVITE transactions and the server-side dialogs for another INVITE of
	 * the same call.
	 */
	boolean isLoopDetected(ServerInviteTransaction transaction) throws SipException
	{
		return isTransactionLoopDetected(transaction) || isDialogLoopDetected(transaction);
	}

	private boolean isTransactionLoopDetected(ServerInviteTransaction transaction)
		throws SipException
	{
		SipRequest transactionRequest = transaction.getInitialRequest();
		synchronized(TransactionManager.serverTransactionsTable) {
			// The iteration holds the table's monitor so that the transaction table cannot change
			// during the scan; the incoming transaction itself is skipped.
			for (Iterator<Transaction> it = TransactionManager.serverTransactionsTable.values().iterator(); it.hasNext(); )
			{
				Transaction trs = it.next();
				if (trs instanceof ServerInviteTransaction)
				{
					ServerInviteTransaction invite = (ServerInviteTransaction)trs;
					if (invite  == transaction)
						continue;

					SipRequest invite2 = invite.getInitialRequest();
					if (isTheSameCall(transactionRequest, invite2)) {
						log.warn("transaction-table check - loop detected\n" +
								"incoming invite:" + transactionRequest.toString() +
								"existed transaction:" + invite2.toString());
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The same call means equal From tags (two missing tags count as equal), equal Call-IDs and
	 * equal CSeq numbers; two INVITEs with Call-ID c and CSeq 1, both without a From tag, match.
	 */
	private boolean isTheSameCall(SipRequest invite1, SipRequest invite2) throws SipException {
		String fromTag1 = invite1.getFrom().getTag();
		String fromTag2 = invite2.getFrom().getTag();
		if (!strEquals(fromTag1, fromTag2))
			return false;

		String callId1 = invite1.getCallId();
		String callId2 = invite2.getCallId();
		if (!callId1.equals(callId2))
			return false;

		long sn1 = invite1.getCSeq().getSequenceNumber();
		long sn2 = invite2.getCSeq().getSequenceNumber();

		return (sn1 == sn2);
	}

	private boolean strEquals(String str1, String str2) {
		if (str1 != null)
			return str1.equals(str2);
		else
			return str2 == null;
	}

	private boolean isDialogLoopDetected(ServerInviteTransaction transaction)
		throws SipException
	{
		SipRequest transactionRequest = transaction.getInitialRequest();
		synchronized(DialogManager.dialogsTable) {
			// Only INVITE dialogs opened as server are compared, since their initial transaction
			// is a server INVITE; the incoming transaction itself is skipped.
			for (AbstractDialog ad : (Collection<AbstractDialog>) DialogManager.dialogsTable.values()) {
				if (!(ad instanceof Dialog))
					continue;
				Dialog dialog = (Dialog)ad;
				if (dialog.isOpenAsClient())
					continue;
				ServerInviteTransaction di = (ServerInviteTransaction)dialog.getInitialTransaction();
				if (di == transaction)
					continue;

				SipRequest invite2 = di.getInitialRequest();
				if (isTheSameCall(transactionRequest, invite2)) {
					log.debug("dialog-table check - loop detected\n" +
							"incoming invite:" + transactionRequest.toString() +
							"existed dialog:" + invite2.toString());
					return true;
				}
			}
			return false;
		}
	}


	/**
	 * Synchronized with freeSession and clearAllSessions, so the size check, the bit search and
	 * the list insert happen as one step. With max 3, the last index 0 and slots {0,2} taken, the
	 * search tries 1, finds it free and returns a session with index 1.
	 */
	public synchronized Session allocateSession(Account account) {
		if (sessions.size() >= maxOpenSessions) {
			log.debug("Too many sessions");
			return null;
		}
		int index = -1;
		for (int i = 0; i < maxOpenSessions; ++i) {
			lastAllocatedIndex = (lastAllocatedIndex + 1) % maxOpenSessions;
			if (!sessionsBitSet.get(lastAllocatedIndex)) {
				sessionsBitSet.set(lastAllocatedIndex);
				index = lastAllocatedIndex;
				break;
			}
		}

		if (index == -1)
			throw new IllegalStateException("developing error, can't get sessionIndex");

		Session session = new Session(index, account);
		sessions.add(session);
		return session;
	}

	/**
	 * Releases both the list entry and the slot bit, letting the next allocation reuse that index.
	 */
	public synchronized void freeSession(Session session) {
		sessions.remove(session);
		sessionsBitSet.clear(session.sessionIndex);
	}

	public synchronized void clearAllSessions() {
		sessions.clear();
		sessionsBitSet.clear();
	}

	public int getUserNoAnswerTimeout()
	{
		return userNoAnswerTimeoutSec;
	}

	/**
	 * Answers 404 when no account exists, otherwise 200 carrying Allow, Supported, a Contact with
	 * an empty display name and an audio-only SDP offer. Any exception is logged and no response
	 * is sent.
	 */
	public void incomingTransactionOPTIONS(ServerTransaction st)
	{
		try {
			SipRequest request = st.getInitialRequest();

			st.setCallbacks(sitErrorCallbacks);

			Account account = getAccount(st);
			if (account == null) {
				st.sendResponse(SipUtil.createResponse(
						request,
						404,
						"User Not Found",
						null));
				return;
			}

			SipResponse response = SipUtil.createResponse(
					request,
					200,
					"OK", //$NON-NLS-1$
					null);

			response.setRecordRoutes(request.getRecordRoutes());
			addAllow(response);
			addSupported(response);
			Contact contact = account.createLocalContact(account.getTI());
			contact.getNameAddress().setDisplayName("");
			response.setHeader(contact);

			// The offer address follows the IP family of the transport the OPTIONS came on; a
			// missing local address for that family aborts with an exception that the catch logs.
			boolean useIPv6 = st.getInitialRequestTI().isCurrentAddressIPv6();
			InetAddress rtpAddress = getLocalRtpHost(useIPv6);
			if (rtpAddress == null) {
				throw new SipException("localRtpHost is null for " + (useIPv6 ? "IPv6" : "IPv4"));
			}

			SDP sdp = OfferAnswerUtil.buildOfferSdp(
					IPv6Utils.toString(rtpAddress),
					getOfferAudioProfiles(),
					supportedAudioCodecs,
					supportedDtmfCodecs,
					rtpFirstPort,
					null,
					null,
					0,
					null,
					12345L,
					54321L,
					useIPv6);
			response.setBody(sdp.write(), "application/sdp");
			st.sendResponse(response);
		} catch (Exception e) {
			log.error("Can't build OPTIONS response\n", e);
		}
	}

	/**
	 * Answers any REGISTER with 200, a fresh To tag and a fixed Contact; nothing is stored.
	 */
	public void incomingTransactionREGISTER(ServerTransaction st)
	{
		try {
			SipRequest request = st.getInitialRequest();

			st.setCallbacks(sitErrorCallbacks);
			String tag = MiniphoneUtils.generateTag();

			SipResponse response = SipUtil.createResponse(
					request,
					200,
					"OK", //$NON-NLS-1$
					tag);

			SipHeader contact = new SipHeader("Contact", "<sip:0100000000@203.0.113.10:0;transport=udp>;expires=120;q=0.5");
			response.setHeader(contact);
			st.sendResponse(response);
		} catch (Exception e) {
			log.error("Can't build REGISTER response\n", e);
		}
	}

	/**
	 * The event name is looked up lowercased in notifyEventMap, and a registered server handles
	 * the transaction. Unmatched presence NOTIFYs get 481. A message-summary NOTIFY is answered by
	 * this class only when an MWI callback is set. Anything else gets 489 with Allow-Events
	 * listing the registered event names joined by commas, in map order.
	 */
	public void incomingTransactionNOTIFY(ServerTransaction st)
	{
		try {
			SipRequest request = st.getInitialRequest();
			String eventStr = "";
			TransactionServerInterface server = null;
			Event ev = request.getEvent(true);
			if (ev != null) {
				eventStr = ev.getBody();
				server = notifyEventMap.get(eventStr.toLowerCase());
			}

			st.setCallbacks(sitErrorCallbacks);
			if (server != null) {
				server.incomingTransaction(st);
			} else {
				// These fallback checks compare the original event name case-sensitively, unlike
				// the map lookup above.
				if ("presence".equals(eventStr)) {
					st.sendResponse(SipUtil.createResponse(request, 481, null, null));
					log.warn("incoming presence NOTIFY to non-exist dialog");
					return;
				}
				else if ("message-summary".equals(eventStr) && mwiCallback != null) {
					Account account = getAccount(st);
					// The 200 or 404 is sent before the body is parsed, so a body that fails to
					// parse is only logged and the callback is skipped.
					int code = (account != null)?200:404;
					st.sendResponse(SipUtil.createResponse(request, code, null, null));
					if (account == null)
						return;
					MWIParser parser = null;
					try {
						parser = new MWIParser(request.getBodyAsBytes());
					} catch (Throwable e) {
						log.error("MWI parser error", e);
					}
					if (parser != null)
						mwiCallback.mwiNotification(account, parser);
				}
				else {
					StringBuilder sb = new StringBuilder();
					boolean firstEvent = true;
					for (String event: notifyEventMap.keySet()) {
						if (!firstEvent)
							sb.append(',');
						sb.append(event);
						firstEvent = false;
					}

					SipResponse response = SipUtil.createResponse(
							request,
							489,
							"Bad event", //$NON-NLS-1$
							null);

					response.setHeader(new SipHeader("Allow-Events", sb.toString()));
					st.sendResponse(response);
					log.warn("incoming NOTIFY has unknown event: " + eventStr);
				}
			}
		} catch (Throwable e) {
			log.error("incoming NOTIFY check error", e);
		}
	}

	/**
	 * Answers 200 when an account matches and 404 otherwise; the incoming-message callback is
	 * still invoked, with a null account in the 404 case.
	 */
	public void incomingTransactionMESSAGE(ServerTransaction st)
	{
		try {
			SipRequest request = st.getInitialRequest();

			st.setCallbacks(sitErrorCallbacks);
			String tag = MiniphoneUtils.generateTag();
			Account account = getAccount(st);
			st.sendResponse(SipUtil.createResponse(
					request,
					account != null?200:404,
					null,
					tag));
			IncomingMessageCallback imc = Phone.instance().getIncomingMessageCallback();
			if (imc != null)
				imc.incomingMessage(account, request);
		} catch (Exception e) {
			log.error("Can't build MESSAGE response\n", e);
		}
	}

	/**
	 * <p> If 'udp' or 'tcp' or 'tls' transport is choosen,
	 * <p> and 'localPort' parameter is greater than zero,
	 * <p> then SIP UA will listen at 'localPort' port ('localPort'+1 for tls),
	 * <p> else SIP UA wil listen some from the 5060-5080 range
	 * <p> If 'ws' transport is choosen, ws and wss listen points are added with port 0
	 * @param host1
	 * 			Host for listen.
	 * 			If only one host is set, it must be this one
	 * @param host2
	 * 			Host for listen. Must have IP (IPv4/IPv6), that is different from host's 'host1'
	 */
	public void setNetwork(InetAddress host1, InetAddress host2, int localPort, boolean udpMask, boolean tcpMask, boolean tlsMask, boolean wsMask)
			throws SipException {
		log.debug(new StringBuilder("setNetwork: local host1=").append(host1).append(" host2=").append(host2)
				.append(", sip port=").append(localPort).append(", sip transports:")
				.append(udpMask ? " UDP" : "")
				.append(tcpMask ? " TCP" : "")
				.append(tlsMask ? " TLS" : "")
				.append(wsMask ? " WS" : "")
				.toString());

		// Every existing listen point and TCP/TLS connection is dropped first, so after a
		// validation failure below no listen point remains.
		UdpTransport.removeAllListenPoints();
		TcpTransport.removeAllListenPoints();
		TlsTransport.removeAllListenPoints();
		WebSocketTransport.removeAllWsListenPoints();
		WebSocketTransport.removeAllWssListenPoints();
		TcpTransport.clearConnectionTable();
		TlsTransport.clearConnectionTable();

		// Two null hosts mean "no network": both local hosts are cleared and nothing is listened
		// on.
		if (host1 == null && host2 == null) {
			localHost4 = null;
			localHost6 = null;
			return;
		}
		if (host1 == null && host2 != null) {
			throw new SipException("setListenPoint: If set one host, if must be the first"); //$NON-NLS-1$
		}
		else if (host2 != null && host1 instanceof Inet6Address == host2 instanceof Inet6Address) {
			throw new SipException("setListenPoint: When set 2 hosts, them must have different IPv4/IPv6"); //$NON-NLS-1$
		}

		if (wsMask) {
			TransportManager.addListenPoint(Transport.WS, host1, 0);
			TransportManager.addListenPoint(Transport.WSS, host1, 0);
			if (host2 != null) {
				TransportManager.addListenPoint(Transport.WS, host2, 0);
				TransportManager.addListenPoint(Transport.WSS, host2, 0);
			}
		} else {
			// Port 0 lets TransportManager choose from 5060 to 5080 for the enabled UDP/TCP/TLS
			// transports; an explicit port puts TLS on port+1, so 5070 puts UDP and TCP on 5070
			// and TLS on 5071.
			if (localPort == 0)
				TransportManager.addListenPointUdpTcpTls(host1, host2, udpMask, tcpMask, tlsMask, 5060, 5080);
			else {
				if (udpMask) {
					TransportManager.addListenPoint(Transport.UDP, host1, localPort);
					if (host2 != null)
						TransportManager.addListenPoint(Transport.UDP, host2, localPort);
				}
				if (tcpMask) {
					TransportManager.addListenPoint(Transport.TCP, host1, localPort);
					if (host2 != null)
						TransportManager.addListenPoint(Transport.TCP, host2, localPort);
				}
				if (tlsMask) {
					TransportManager.addListenPoint(Transport.TLS, host1, localPort + 1);
					if (host2 != null)
						TransportManager.addListenPoint(Transport.TLS, host2, localPort + 1);
				}
			}
		}

		// The local hosts and the resolver preference follow the first host: an IPv6 host1 with an
		// IPv4 host2 stores both and prefers IPv6 then IPv4; a single host restricts resolution to
		// its own family.
		if (host2 != null) {
			if (host1 instanceof Inet6Address) {
				localHost6 = host1;
				localHost4 = host2;
				TransportManager.setIpPref(IpPref.IPv6or4);
			}
			else {
				localHost4 = host1;
				localHost6 = host2;
				TransportManager.setIpPref(IpPref.IPv4or6);
			}
		}
		else {
			if (host1 instanceof Inet6Address) {
				localHost6 = host1;
				localHost4 = null;
				TransportManager.setIpPref(IpPref.IPv6);
			}
			else {
				localHost4 = host1;
				localHost6 = null;
				TransportManager.setIpPref(IpPref.IPv4);
			}
		}
	}

	/**
	 * Listens on one transport. Each host tries ports in turn, from 5060 to 5070 when localPort is
	 * 0 or only localPort otherwise, and a host that binds nowhere is dropped. If only host2
	 * succeeds it is promoted to host1; if neither succeeds an exception is thrown after all old
	 * listen points were removed. With localPort 0 and 5060 busy, the host ends up on 5061.
	 */
	public void setNetwork(InetAddress host1, InetAddress host2, int localPort, Transport transport)
			throws SipException {
		log.debug("setNetwork: local host1=" + host1 + " host2=" + host2 + ", sip port=" + localPort + ", sip transport: " + transport);

		UdpTransport.removeAllListenPoints();
		TcpTransport.removeAllListenPoints();
		TlsTransport.removeAllListenPoints();
		WebSocketTransport.removeAllWsListenPoints();
		WebSocketTransport.removeAllWssListenPoints();
		TcpTransport.clearConnectionTable();
		TlsTransport.clearConnectionTable();

		if (host1 == null && host2 == null) {
			localHost4 = null;
			localHost6 = null;
			return;
		}
		if (host1 == null && host2 != null) {
			throw new SipException("setNetwork: If set one host, if must be the first"); //$NON-NLS-1$
		}
		else if (host2 != null && host1 instanceof Inet6Address == host2 instanceof Inet6Address) {
			throw new SipException("setNetwork: When set 2 hosts, they must have different IPv4/IPv6"); //$NON-NLS-1$
		}

		boolean host1Set=false, host2Set=false;

		int sipPortStart, sipPortEnd;
		if (localPort != 0)
			sipPortStart = sipPortEnd = localPort;
		else {
			sipPortStart = 5060;
			sipPortEnd = 5070;
		}
		for (int sipPort = sipPortStart; sipPort <= sipPortEnd; ++sipPort) {
			try {
				TransportManager.addListenPoint(transport, host1, sipPort);
				host1Set = true;
				break;
			} catch (SipException e) {
				log.debug("failed set listen point " + e.getMessage());
			}
		}

		if (!host1Set)
			host1 = null;
		if (host2 != null) {
			for (int sipPort = sipPortStart; sipPort <= sipPortEnd; ++sipPort) {
				try {
					TransportManager.addListenPoint(transport, host2, sipPort);
					host2Set = true;
					break;
				} catch (SipException e) {
					log.debug("failed set listen point " + e.getMessage());
				}
			}
		}

		if (!host2Set)
			host2 = null;

		if (host1 == null && host2 == null)
			throw new SipException("Cannot set listen point(s)");

		if (host1 == null) {
			host1 = host2;
			host2 = null;
		}

		if (host2 != null) {
			log.debug("setNetwork result: local host1=" + host1 + " host2=" + host2);

			if (host1 instanceof Inet6Address) {
				localHost6 = host1;
				localHost4 = host2;
				TransportManager.setIpPref(IpPref.IPv6or4);
			}
			else {
				localHost4 = host1;
				localHost6 = host2;
				TransportManager.setIpPref(IpPref.IPv4or6);
			}
		}
		else {
			log.debug("setNetwork result: local host=" + host1);
			if (host1 instanceof Inet6Address) {
				localHost6 = host1;
				localHost4 = null;
				TransportManager.setIpPref(IpPref.IPv6);
			}
			else {
				localHost4 = host1;
				localHost6 = null;
				TransportManager.setIpPref(IpPref.IPv4);
			}
		}
	}

	/**
	 * Registers this object as the handler for four request methods; SUBSCRIBE is added separately
	 * by presenceInit. A second call returns at once.
	 */
	public void init() throws SipException
	{
		if (isInitialized)
			return;
		SipUserAgent.initialize();
		SipUserAgent.addTransactionServer("INVITE", this);
		SipUserAgent.addTransactionServer("OPTIONS", this);
		SipUserAgent.addTransactionServer("NOTIFY", this);
		SipUserAgent.addTransactionServer("MESSAGE", this);
		Transaction.setUseAlwaisContentLength(true);
		isInitialized = true;
	}

	/**
	 * Sends one STUN binding request per requested medium from the session's local IPv4 RTP port,
	 * then blocks until every reply, a timeout or an error. The result code is 0 on success, -1 on
	 * timeout, -2 when no mapped address is returned and -3 when sending fails; only the first
	 * error is kept. The STUN callback, if set, decides the return value from that code; otherwise
	 * the result is true.
	 */
	boolean getStunMappedAddress(boolean audio, boolean video, final Session session, final STUNSessionType type) {
		boolean result = true;
		final long startTime = System.currentTimeMillis();
		int mediaCount = 0;
		if (audio)
			mediaCount++;
		if (video)
			mediaCount++;
		if (mediaCount == 0) {
			log.error("getStunMappedAddress(audio=false, video=false). So nothing to do.");
			return true;
		}

		final Account account = session.getAccount();
		final InetSocketAddress stunServerAddress = account.getStunServerAddress();

		// The counter starts at the number of requests; with audio and video it is 2, an audio
		// reply brings it to 1, and a video timeout then forces it to 0 with code -1.
		MySTUNClientCallback stunClientDelegate = new MySTUNClientCallback(session, mediaCount, startTime);
		boolean isMediaMappedOrError = false;

		if (audio) {
			try {
				log.debug("sending STUN request (audio)");
				InetAddress localHost = phoneInstance.getLocalRtpHost(false);
				int localPort = session.getLocalRtpPort(true);
				InetAddress stunHost = stunServerAddress.getAddress();
				int stunPort = stunServerAddress.getPort();
				int timeoutMs = account.getStunResponseTimeoutMs();
				STUNClient stunClient = new STUNClient(localHost, localPort, stunHost, stunPort, stunClientDelegate, timeoutMs, Boolean.TRUE);
				stunClient.sendBindRequest(false);
			}
			catch (Throwable e)
			{
				log.error("STUN client error (audio)", e); //$NON-NLS-1$
				// Setting the counter to 0 under the monitor lets the wait below end at once, and
				// the video request is then not sent.
				synchronized (stunClientDelegate) {
					stunClientDelegate.counter = 0;
					stunClientDelegate.resultCode = -3;
					stunClientDelegate.notifyAll();
					isMediaMappedOrError = true;
				}
			}
		}

		if (!isMediaMappedOrError && video) {
			try
			{
				log.debug("sending STUN request (video)");
				InetAddress localHost = phoneInstance.getLocalRtpHost(false);
				int localPort = session.getLocalRtpPort(false);
				InetAddress stunHost = stunServerAddress.getAddress();
				int stunPort = stunServerAddress.getPort();
				int timeoutMs = account.getStunResponseTimeoutMs();
				STUNClient stunClient = new STUNClient(localHost, localPort, stunHost, stunPort, stunClientDelegate, timeoutMs, Boolean.FALSE);
				stunClient.sendBindRequest(false);
			}
			catch (Throwable e)
			{
				log.error("STUN client error (video)", e); //$NON-NLS-1$
				synchronized (stunClientDelegate) {
					stunClientDelegate.counter = 0;
					stunClientDelegate.resultCode = -3;
					stunClientDelegate.notifyAll();
					isMediaMappedOrError = true;
				}
			}
		}

		// wait until all responses arrived, a timeout or an error
		synchronized (stunClientDelegate)
		{
			// Each wakeup re-checks the counter; interruptions are swallowed, so only a reply, a
			// timeout or an error ends the wait.
			while (stunClientDelegate.counter > 0) {
				try {
					stunClientDelegate.wait();
				}
				catch (InterruptedException ex) {
				}
			}
		}

		if (stunCallback != null) {
			return stunCallback.stunResponse(session, type, stunClientDelegate.resultCode);
		}
		return result;
	}

	static class MySTUNClientCallback implements STUNClientCallback
	{
		/**
		 * Written by the STUN client's callback threads and read by getStunMappedAddress after the
		 * wait, always under this object's monitor.
		 */
		public int resultCode = 0;
		public Session session;
		public int counter;
		long startTime;

		public MySTUNClientCallback(Session session, int mediaCount, long sendTime) {
			this.session = session;
			this.counter = mediaCount;
			this.startTime = sendTime;
		}

		/**
		 * The Boolean passed when the STUN client was created tells which medium answered and so
		 * which mapped address is stored. A reply without a mapped address records -2 and ends the
		 * wait; a good reply just counts down.
		 */
		public void response(STUNMessage stunMessage, Object isAudioObj) {
			boolean isAudio = (Boolean)isAudioObj;
			String mediaStr = isAudio?"(audio)":"(video)";
			int errorCode = 0;
			long sinceSend = System.currentTimeMillis() - startTime;
			InetSocketAddress mappedAddress = stunMessage.getMappedAddress();
			if (mappedAddress == null) {
				errorCode = -2;
				log.error("STUN server doesn't return mapped " + mediaStr +" address, elapsed " + sinceSend + " ms");
			} else {
				session.setMappedRtpAddress(isAudio, mappedAddress);
				session.clearMappedExpiration(isAudio);
				log.debug("STUN server mapped " + mediaStr +" address=" + mappedAddress + ", elapsed " + sinceSend + " ms");
			}
			synchronized (this) {
				if (errorCode != 0 && this.resultCode == 0) {
					resultCode = errorCode;
				}

				if (errorCode != 0)
					this.counter = 0;
				else
					this.counter--;
				this.notifyAll();
			}

		}

		/**
		 * A timeout records -1 unless an earlier error is already recorded, and sets the counter
		 * to 0, so the wait ends even if the other medium is still pending.
		 */
		public void responseTimeout(Object isAudioObj)
		{
			boolean isAudio = (Boolean)isAudioObj;
			String mediaStr = isAudio?"(audio)":"(video)";
			long sinceSend = System.currentTimeMillis() - startTime;
			log.debug("STUN server " + mediaStr + " response timeout, elapsed " + sinceSend + " ms");
			synchronized (this) {

				if (this.resultCode == 0)
					resultCode = -1;
				this.counter = 0;
				this.notifyAll();

			}
		}
	}

	/**
	 * The shorter overloads enable video and media sending unless told otherwise and all end in
	 * makeCallImpl with a null session.
	 */
	public Session makeCall(Account account, String callee)
			throws SipException {
		return makeCall(account, callee, true);
	}

	public Session makeCall(Account account, String callee, boolean useVideo)
			throws SipException {
		return makeCall(account, callee, null, null, useVideo);
	}

	public Session makeCall(Account account, String callee, String displayName)
			throws SipException {
		return makeCall(account, callee, displayName, null, true);
	}

	public Session makeCall(Account account, String callee, String displayName, boolean useVideo)
			throws SipException {
		return makeCall(account, callee, displayName, null, useVideo);
	}

	public Session makeCall(Account account, String callee, String displayName, Map<String, List<SipHeader>> additionalHeaders, boolean useVideo)
			throws SipException {
		return makeCall(account, callee, displayName, additionalHeaders, null, useVideo, true);
	}

	public Session makeCall(Account account, String callee, String displayName, Map<String, List<SipHeader>> additionalHeaders, Map<String, List<SipHeader>> requestHeaders, boolean useVideo, boolean enableMediaSending)
		throws SipException
	{
		return makeCallImpl(null, account, callee, displayName, additionalHeaders, requestHeaders, useVideo, enableMediaSending);
	}

	/**
	 * A non-null sess is reused rather than allocated, so an error after that point does not free
	 * it; a session allocated here is freed on a SipException. When STUN refuses to continue, the
	 * session is freed whichever way it was obtained.
	 */
	public Session makeCallImpl(Session sess, Account account, String callee, String displayName, Map<String, List<SipHeader>> additionalHeaders, Map<String, List<SipHeader>> requestHeaders, boolean useVideo, boolean enableMediaSending)
		throws SipException
	{
		if (phoneListener == null)
			throw new SipException("phone listener must be set");
		if (localHost4 == null && localHost6 == null)
			throw new SipException("listen point must be set");
		if (account.isUseProxyRegistration() && account.getState() == 0 && !account.isMakeCallIfNotRegistered())
			throw new SipException("please set flag 'makeCallIfNotRegistered' to make call when not REGISTERED");

		SipRequest request = buildInvite(account, callee, displayName);

		TransportInfo initialRequestTI = account.usePreconfRoutes(request);

		final boolean isIpv6 = initialRequestTI.isCurrentAddressIPv6();
		final boolean allocatedHere = (sess == null);
		if (sess == null)
			sess = phoneInstance.allocateSession(account);
		if (sess == null) {
			throw new SipException("No free session for make call");
		}

		// STUN mapping is attempted only for IPv4 calls whose account has a STUN server and uses
		// it for RTP.
		if (account.getStunServerAddress() != null && account.useStunForRtp() && !isIpv6) {
			boolean noTerminated = getStunMappedAddress(true, useVideo, sess, STUNSessionType.OUTGOING_INVITE);
			if (!noTerminated) {
				log.debug("terminate makeCall after STUN communication");
				phoneInstance.freeSession(sess);
				throw new SipException("closed after STUN communication");
			}
		}

		try {
			// Headers are added in a fixed order: the account's INVITE headers, then the headers
			// stored on the session, including those just stored from additionalHeaders, then the
			// requestHeaders copied directly into this request.
			account.insertAdditionalHeadersToMessage("INVITE", request);
			if (additionalHeaders != null)
			{
				for (String userName: additionalHeaders.keySet())
				{
					sess.setAdditionalHeaders(userName, additionalHeaders.get(userName));
				}
			}

			sess.addHeaders("INVITE", request);

			if (requestHeaders != null)
			{
				for (String userName: requestHeaders.keySet())
				{
					MiniphoneUtils.addHeaders(request, requestHeaders.get(userName));
				}
			}

			sess.setUseVideoCodecs(useVideo);
			sess.setAudioSendReceiveMode(true, true);
			sess.setVideoSendReceiveMode(true, true);

			byte[] content = null;
			try {
				// A failed offer build is only logged, and the null content is passed to setBody
				// as it is.
				content = getSdpCallbacks().buildOffer(sess, 1, true, initialRequestTI.isCurrentAddressIPv6());
			} catch (SDPException e) {
				log.error("makeCall: can't build offer sdp", e);
			}
			sess.setBody(request, content);

			// The request is complete, body included, before fillClientDialog receives it; the
			// session then becomes every client callback of the dialog, as in the incoming path.
			Dialog dialog = Dialog.createDialog();
			if (account.isUseOutboundProxy()) {
				dialog.setOutboundProxy(initialRequestTI);
			}
			dialog.setLocalTarget(account.createLocalContact(initialRequestTI));
			dialog.fillClientDialog(request, initialRequestTI, null, sess, false);
			sess.setDialog(dialog);

			dialog.setClientAuthenticationCallbacks(sess);
			dialog.setClientDialogCallbacks(sess);
			dialog.setOpenDialogCallbacks(sess);
			dialog.setDialogStateChangedCallback(sess);
			dialog.setClientPreSendCallback(sess);

			if (hasTransferCallbacks()) {
				dialog.setClientReferCallbacks(sess);
				dialog.setServerReferCallbacks(sess);
			}
		} catch (SipException e) {
			if (allocatedHere)
				phoneInstance.freeSession(sess);
			throw e;
		}

		if (enableMediaSending)
			sess.startCalling();

		return sess;
	}

	/**
	 * Builds the request fields only: the Request-URI and To come from the callee address (display
	 * name overridden when given), and From uses the account's domain and user with a new tag. A
	 * blank account display name is dropped. A fresh Call-ID and CSeq, the User-Agent, Allow and
	 * Supported headers are added.
	 */
	SipRequest buildInvite(Account account, String callee, String displayName) throws SipException {
		if (account == null)
			throw new SipException("makeCall: account must be set");

		NameAddress calleeMna = null;

		calleeMna = MiniphoneUtils.getCallAddressNA(callee, account);
		calleeMna.unlock();
		if (displayName != null)
			calleeMna.setDisplayName(displayName);
		SipRequest request = new SipRequest();
		SipURL requestURL = calleeMna.getAddress();
		To to = new To(calleeMna);

		String displayName2 = account.getDisplayName();
		if (displayName2 != null && displayName2.trim().length() == 0)
			displayName2 = null;

		String domain = account.getDomain();

		SipURL fromURI = new SipURL();
		fromURI.setProtocol("sip"); //$NON-NLS-1$
		fromURI.setHost(domain);
		fromURI.setUserName(account.getUserName());
		NameAddress fromNA = new NameAddress(displayName2, fromURI);
		From from = new From(fromNA);

		from.setTag(MiniphoneUtils.generateTag());

		request.setMethod("INVITE");
		request.setRequestURL(requestURL);
		request.setFrom(from);
		request.setTo(to);
		request.setCallId(MiniphoneUtils.generateCallId());
		request.setCSeq(new CSeq(MiniphoneUtils.generateCSeq(), "INVITE"));
		request.setUserAgent(getUserAgent());

		addAllow(request);
		addSupported(request);


		return request;
	}

	public void setAllowUpdate(boolean allowUpdate)
	{
		Dialog.setDefaultAllowUpdate(allowUpdate);
	}

	public void setModeRedirectByResponse(boolean redirectByResponse)
	{
		this.useRedirect = redirectByResponse;
	}

	/**
	 * Writes the process-wide Dialog defaults. When forceUseSessionExpires is false the stored
	 * expiry is 0, so getForceUseSE then reports false whatever sessionExpires was.
	 */
	public void setModeSessionTimer(boolean supportedSessionTimer, boolean forceUseSessionExpires, int sessionExpires, boolean forceUseMinSE, int minSE, boolean clientUseRefresherUAC, boolean serverUseRefresherUAS)
	{
		Dialog.setDefaultSupportedSessionTimer(supportedSessionTimer);
		Dialog.setDefaultPreferredSessionExpires(forceUseSessionExpires ? sessionExpires : 0);
		Dialog.setDefaultClientUseMinSE(forceUseMinSE);
		Dialog.setDefaultSupportedMinSE(minSE);
		Dialog.setDefaultClientUseRefresherUAC(clientUseRefresherUAC);
		Dialog.setDefaultServerPreferRefresherUAS(serverUseRefresherUAS);
	}

	public void setSupported100Rel(boolean supported100rel) {
		Dialog.setDefaultSupported100Rel(supported100rel);
	}

	public void setUserNoAnswerTimeout(int timeoutSec)
	{
		userNoAnswerTimeoutSec = timeoutSec;
	}

	/**
	 * Returns -1 when a login is already in progress, -2 when no listen point is set, and 0 once
	 * the background login or quick logout has been started.
	 */
	public int login(Account account, boolean logIn)
	{
		log.debug("Phone " + (logIn ? "login" : "logout"));
		if (logIn && account.isRegistrationInProgress()) {
			log.error("Phone, registration in progress, account=" + account);
			return -1;
		}

		if (localHost4 == null && localHost6 == null) {
			log.error("Phone - listen point is not set"); //$NON-NLS-1$
			return -2;
		}

		if (logIn)
			accountLogin(account);
		else
			accountLogout(account, true);
		return 0;
	}

	/**
	 * Returns -2 when no listen point is set, otherwise starts the waiting logout in the
	 * background and returns 0.
	 */
	public int logout(Account account, int timeout, final Runnable callback)
	{
		log.debug("Phone logout with timeout=" + timeout);
		if (localHost4 == null && localHost6 == null) {
			log.error("Phone - listen point is not set"); //$NON-NLS-1$
			return -2;
		}
		accountLogout(account, timeout, callback);
		return 0;
	}

	public boolean hasSupportedAudioCodecs()
	{
		return supportedAudioCodecs.size() > 0;
	}

	/**
	 * The only action is constructing the MessageClient; the return value is always 0.
	 */
	public int sendMessage(Account account, String to, byte[] body, String contentType, Object userData, MessageClient.MessageClientCallback callback) throws SipException
	{
		new MessageClient(account, to, body, contentType, userData, callback);
		return 0;
	}

	/**
	 * Extra headers are added to the built MESSAGE before the client takes it.
	 */
	public int sendMessage(Account account, String to, byte[] body, String contentType, Object userData, List<SipHeader> additionalHeaders, MessageClient.MessageClientCallback callback) throws SipException {
		SipRequest msg = MessageClient.createMessage(account, "MESSAGE", to, body, contentType);
		if (additionalHeaders != null) {
			for (SipHeader sh : additionalHeaders) {
				msg.addHeader(sh, false);
			}
		}

		new MessageClient(account, msg, userData, callback);
		return 0;
	}

	public int subscribe(Account account, String event, int lifetime, SubscriptionCallbacks callbacks) throws SipException {
		return subscribe(account, event, null, lifetime, callbacks);
	}

	/**
	 * Keeps one subscription client per event name per account. A closed or missing client is
	 * replaced only when lifetime is non-zero. A lifetime of 0 unsubscribes through an existing
	 * client and does nothing when there is none.
	 */
	public int subscribe(Account account, String event, String accept, int lifetime, SubscriptionCallbacks callbacks) throws SipException {
		if (account == null)
			throw new IllegalArgumentException("account must be set");
		SubscriptionClient subsCli;
		synchronized (account.subscriptionClients) {
			subsCli = account.subscriptionClients.get(event);
			if ((subsCli == null || subsCli.isClosed()) && lifetime != 0) {
				subsCli = new SubscriptionClient(callbacks, event, account, null, lifetime, accept);
				account.subscriptionClients.put(event, subsCli);
			}
		}
		if (subsCli != null)
			subsCli.subscribe(lifetime != 0);
		return 0;
	}

	/**
	 * The client is removed from the account first, then, if still open, told to end the
	 * subscription; a failure there is only logged and the result is always 0.
	 */
	public int unsubscribe(Account account, String event) {
		SubscriptionClient subsCli;
		synchronized (account.subscriptionClients) {
			subsCli = account.subscriptionClients.remove(event);
		}
		if (subsCli != null && !subsCli.isClosed()) {
			try {
				subsCli.subscribe(false);
			} catch (Throwable e) {
				log.error("cannot unsubscribe " + event, e);
			}
		}
		return 0;
	}

	/**
	 * Returns -1 without subscribing when no MWI callback is set, since NOTIFYs for that event
	 * would have no one to deliver to.
	 */
	public int subscribeMWI(Account account, int lifetime) throws SipException {
		if (mwiCallback == null) {
			log.error("Cannot subscribeMWI, because mwiCallback is not set");
			return -1;
		}
		MWISubscriptionCallbacks mwiSubscriptionCallbacks = new MWISubscriptionCallbacks(account);

		return subscribe(account, "message-summary", "application/simple-message-summary", lifetime,  mwiSubscriptionCallbacks);
	}

	public int unsubscribeMWI(Account account) {
		return unsubscribe(account, "message-summary");
	}

	private MWICallback mwiCallback;


	public void setMWICallback(MWICallback mwiCallback) {
		this.mwiCallback = mwiCallback;
	}

	public MWICallback getMWICallback() {
		return mwiCallback;
	}

	private PresenceCallbacks presenceCallbacks;

	/**
	 * Only the first call takes effect: it stores the callbacks, starts accepting SUBSCRIBE and
	 * sets each existing account's status to open.
	 */
	public void presenceInit(PresenceCallbacks presenceCallbacks) throws SipException {
		if (this.presenceCallbacks != null)
			return;
		this.presenceCallbacks = presenceCallbacks;

		SipUserAgent.addTransactionServer("SUBSCRIBE", this);
		for (Account account: accounts)
			account.setPresenceStatus(new PresenceStatus(PresenceStatus.PresenceValue.open));
	}

	/**
	 * Removes every account's presence clients and servers, sending a closed status, then stops
	 * accepting SUBSCRIBE and clears the callbacks so presenceInit can run again.
	 */
	public void presenceDeinit(boolean force) {
		for (Account account: accounts) {
			removeAllPresenceClients(account, force);
			removeAllPresenceServers(account, force, new PresenceStatus(PresenceStatus.PresenceValue.closed));
		}
		SipUserAgent.removeTransactionServer("SUBSCRIBE");
		presenceCallbacks = null;
	}


	public String[] getPresenceAccept() {
		return presenceAccept;
	}

	public void setPresenceSubscribeExpires(int presenceSubscribeExpires)
	{
		this.presenceSubscribeExpires = presenceSubscribeExpires;
	}

	public int getPresenceSubscribeExpires()
	{
		return presenceSubscribeExpires;
	}

	public void addPresenceClient(Account account, String userId) throws SipException {
		account.addPresenceClient(userId);
	}

	public void removePresenceClient(Account account, String userId) throws SipException {
		account.removePresenceClient(userId);
	}

	public void removeAllPresenceClients(Account account, boolean force) {
		account.removeAllPresenceClients(force);
	}

	public boolean hasPresenceClient(Account account, String userId) {
		return account.hasPresenceClient(userId);
	}

	public void fetchPresenceClient(Account account, String userId) {
		account.fetchPresenceClient(userId);
	}

	public void fillPresenceClientList(Account account, List<String> presenceClients) {
		account.fillPresenceClientList(presenceClients);
	}

	public void setPresenceStatus(Account account, PresenceStatus presenceStatus) {
		account.setPresenceStatus(presenceStatus);
	}

	public void removePresenceServer(Account account, String userId) {
		account.removePresenceServer(userId);
	}

	public void removeAllPresenceServers(Account account, boolean force, PresenceStatus ps) {
		account.removeAllPresenceServers(force, ps);
	}

	public boolean hasPresenceServers(Account account, String userId)
	{
		return account.hasPresenceServer(userId);
	}

	public void fillPresenceServerList(Account account, List<String> presenceServers) {
		account.fillPresenceServerList(presenceServers);
	}

	/**
	 * Sends a REFER inside the session's current dialog, which must be OPEN or MODIFYING. Refer-To
	 * holds the target address, and Referred-By holds a sip URI built from the account's user name
	 * and domain.
	 */
	public void blindTransfer(Session sess, String transferTo) throws SipException {
		if (transferCallbacks == null)
			throw new SipException("transferCallbacks is not set");
		DialogState ds = sess.getState();
		if (ds != DialogState.OPEN && ds != DialogState.MODIFYING)
			throw new SipException("transfer  current session wrong state=" + ds.name());

		Account account = sess.getAccount();

		SipRequest request = new SipRequest();
		request.setMethod("REFER");

		ReferTo referTo = new ReferTo();
		referTo.setNameAddress(MiniphoneUtils.getCallAddressNA(transferTo, account));
		request.setReferTo(referTo);

		SipURL fromURI = new SipURL(account.getDomain());
		fromURI.setProtocol("sip"); //$NON-NLS-1$
		SipURL referredByNA_URI = (SipURL)fromURI.clone();
		referredByNA_URI.setUserName(account.getUserName());
		NameAddress referredByNA = new NameAddress(account.getDisplayName(), referredByNA_URI);
		ReferredBy referredBy = new ReferredBy();
		referredBy.setNameAddress(referredByNA);
		request.setReferredBy(referredBy);

		sess.getDialog().createReferClientTransaction(request, true);
	}

	/**
	 * The probe call must be OPEN or EARLY and opened by this side. Its remote address goes into
	 * Refer-To, together with a Replaces header built from the probe's Call-ID and tags, so that
	 * the referred party can take over that dialog. The REFER is sent in the original session's
	 * dialog.
	 */
	public void attendedTransfer(Session sess, Session probeSess) throws SipException {
		if (transferCallbacks == null)
			throw new SipException("transferCallbacks is not set");
		DialogState ds = sess.getState();
		if (ds != DialogState.OPEN && ds != DialogState.MODIFYING)
			throw new SipException("transfer current session wrong state=" + ds.name());
		ds = probeSess.getState();
		if (ds != DialogState.OPEN && ds != DialogState.EARLY)
			throw new SipException("transfer probe session wrong state=" + ds.name());

		if (!probeSess.getDialog().isOpenAsClient())
			throw new SipException("transfer probe session must open as client");

		Account account = sess.getAccount();

		Dialog probeDialog = probeSess.getDialog();
		DialogId did = probeDialog.getDialogId();

		SipRequest requestRefer = new SipRequest();
		requestRefer.setMethod("REFER");

		ReferTo referTo = new ReferTo();
		referTo.setNameAddress(probeDialog.getRemoteNA());
		referTo.setReplacesHeader(did.getCallId(), did.getRemoteTag(), did.getLocalTag());
		requestRefer.setReferTo(referTo);

		SipURL fromURI = new SipURL(account.getDomain());
		fromURI.setProtocol("sip"); //$NON-NLS-1$
		SipURL referredByNA_URI = (SipURL)fromURI.clone();
		referredByNA_URI.setUserName(account.getUserName());
		NameAddress referredByNA = new NameAddress(account.getDisplayName(), referredByNA_URI);
		ReferredBy referredBy = new ReferredBy();
		referredBy.setNameAddress(referredByNA);
		requestRefer.setReferredBy(referredBy);

		sess.getDialog().createReferClientTransaction(requestRefer, true);
	}

	/**
	 * Points every INVITE and non-INVITE dialog that has an outbound proxy at the account's
	 * current transport info. When the account has a mapped SIP address, it also sets each
	 * dialog's local target to a Contact built from it. Failing to get the transport info or to
	 * build that Contact returns before any dialog is changed.
	 */
	void resetDialogsAfterNetworkChange(Account account)
	{
		TransportInfo ti = null;
		try {
			ti = account.getTI();
		} catch (SipException e) {
			log.error("resetDialogsAfterNetworkChange: Can't get account TI", e);
			return;
		}

		Contact alternateLocalTarget = null;
		try
		{
			if (!account.hasMappedSipAddress()) {
				alternateLocalTarget = null;
			}
			else {
				String userName = account.getUserName();
				alternateLocalTarget = TransportManager.getLocalContact(ti.getCurrentAddressTransport(), account.getMappedSipAddress(), userName);
				log.debug("Used mapped IPv4 SIP address, so for dialogs will set local target: " + alternateLocalTarget);
			}
		}
		catch (SipException e)
		{
			log.error("Cannot build IPv4 Contact for mapped SIP address", e);
			return;
		}

		synchronized (DialogManager.dialogsTable)
		{
			log.debug("resetDialogsAfterNetworkChange: started");
			for (AbstractDialog ad : (Collection<AbstractDialog>) DialogManager.dialogsTable.values())
			{
				boolean isDialog = ad instanceof Dialog;
				boolean isNiDialog = ad instanceof NIDialog;
				if (!isDialog && !isNiDialog)
					continue;

				DialogId did = ad.getDialogId();
				String dstr = (isDialog ? "Dialog " : "NiDialog ") + (did != null ? did.toString() : "<opening>");

				if (ad.getOutboundProxy() == null)
					log.warn(dstr + " : no outbound proxy");
				else {
					log.debug(dstr + " : reset outbound proxy");
					ad.setOutboundProxy(ti);
				}
				if (alternateLocalTarget != null) {
					ad.setLocalTarget(false, alternateLocalTarget);
				}
			}
		}
		log.debug("resetDialogsAfterNetworkChange: completed");
	}
}
