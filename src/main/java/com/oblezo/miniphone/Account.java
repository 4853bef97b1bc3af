/*
 * Keeps a SIP user's identity and settings, and builds what outgoing requests need from them:
 * Contact headers, routing with the transport to send on, extra headers per method and credentials
 * for authentication challenges. Proxy transport info is resolved once on demand and cached until
 * resetProxyTI clears it. Presence clients, presence servers and subscription clients live in maps
 * keyed by user id or event name, and each method that uses those maps locks on the map itself. At
 * construction each instance gets a short signature from a sequence counter shared by all
 * accounts, and toString shows it next to the user name.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Path;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Account {
	private static final Logger log = LoggerFactory
			.getLogger("MfAccount");
        private static final Logger logPres = LoggerFactory
                        .getLogger("MfPresence");
	/**
	 * Registration state code, named by getStateName: 0 is unregistered, 1 is registered and any
	 * other value is initialized. It starts at 0.
	 */
	private int registrationState = 0;

	private String userName;
	private String displayName;
	private String domain;
	private String proxyURL;
	private TransportInfo proxyTI;
	private boolean useProxyRegistration = true;
	private boolean useOutboundProxy = false;
	private boolean makeCallIfNotRegistered = true;
	private boolean acceptCallIfNotRegistered = true;
	private int registerExpires = 3600;
	private String callRedirectionOnBusy = null;
	private String callRedirectionOnNoAnswer = null;
	private int callRedirectionOnNoAnswerTimeout = 0;
	private String callRedirectionUnconditional = null;
	private List<SecurityTriad> securityTriads = new ArrayList<SecurityTriad>();
	/**
	 * Parameters added to every Contact built by the three create methods below.
	 */
	private Map<String, String> contactParameters; 
	/**
	 * Static, so the choice in createLocalContact between a domain Contact and an address Contact
	 * applies to every account at once.
	 */
	private static boolean domainLocalContact = true;
	private RegistrationClient registrationClient;
	private Object userData;
	private String gr; 
	private Route[] preconfRouteSet;
	private Path[] path;
	private boolean useCompressionServer;
	/**
	 * Counter shared by all accounts; only getNextSeqNumber changes it, and it does so under the
	 * class lock.
	 */
	private static int globalSequenceNumber = 0;
	private static final long discharge = getDischarge();
	private String signature;
	
        /**
         * Keyed by event name, which putSubscriptionClient takes from each client's getEventName.
         */
        protected Map<String, SubscriptionClient> subscriptionClients = new HashMap<String, SubscriptionClient>();

        /**
         * Keyed by the watched user id.
         */
        protected Map<String, PresenceClient> presenceClients = new HashMap<String, PresenceClient>();
        protected Map<String, PresenceServer> presenceServers = new HashMap<String, PresenceServer>();
        protected PresenceStatus presenceStatus = new PresenceStatus(PresenceStatus.PresenceValue.open);

	/**
	 * Per-method header lists, wrapped as a synchronized map so that single puts and gets from
	 * different threads need no extra locking here.
	 */
	private Map<String, List<SipHeader>> additionalHeaders = Collections.synchronizedMap(new HashMap<String, List<SipHeader>>());

	private InetSocketAddress stunServerAddress;
	private InetSocketAddress mappedSipAddress;
	private int stunResponseTimeoutMs;
	private boolean useStunForSip = true;
	private boolean useStunForRtp = true;

	public static boolean isDomainLocalContact() {
		return domainLocalContact;
	}

	public static void setDomainLocalContact(boolean domainLocalContact) {
		Account.domainLocalContact = domainLocalContact;
	}

	public Map<String, String> getContactParameters() {
		return contactParameters;
	}

	public void setContactParameters(Map<String, String> contactParameters) {
		this.contactParameters = contactParameters;
	}

	public void setStunServer(InetSocketAddress stunServerAddress, int stunResponseTimeoutMs) {
		// The short form turns on the server for RTP but not for SIP.
		setStunServer(stunServerAddress, stunResponseTimeoutMs, false, true);
	}

	public void setStunServer(InetSocketAddress stunServerAddress, int stunResponseTimeoutMs,
                              boolean useStunForSip, boolean useStunForRtp) {
		this.stunServerAddress = stunServerAddress;
		this.stunResponseTimeoutMs = stunResponseTimeoutMs;
                this.useStunForSip = useStunForSip;
                this.useStunForRtp = useStunForRtp;
	}

	public InetSocketAddress getStunServerAddress() {
		return stunServerAddress;
	}

	public int getStunResponseTimeoutMs() {
		return stunResponseTimeoutMs;
	}

	public boolean useStunForSip() {
		return useStunForSip;
	}

	public boolean useStunForRtp() {
		return useStunForRtp;
	}

        public PresenceStatus getPresenceStatus() {
        	return presenceStatus;
        }

	public InetSocketAddress getMappedSipAddress() {
		return mappedSipAddress;
	}

	public void setMappedSipAddress(InetSocketAddress mappedSipAddress) {
		this.mappedSipAddress = mappedSipAddress;
	}

	public boolean hasMappedSipAddress() {
		return (mappedSipAddress != null);
	}

	/**
	 * Uses the listen point's own socket address when that address is IPv6 or when no mapped
	 * address is set. Otherwise the address from setMappedSipAddress goes into the Contact.
	 */
	public Contact createLocalContactWithIP(TransportInfo ti) throws SipException {
		String userName = getUserName();
		ListenPoint lp = ti.getCurrentAddressListenPoint();
		InetSocketAddress address = lp.isIPv6() || mappedSipAddress == null?
			lp.getSocketAddress(): mappedSipAddress;
		Contact contact = TransportManager.getLocalContact(
			lp.getTransport(), address, userName);
		contact.addParameters(contactParameters);
		return contact;
	}

	/**
	 * When the static domain flag is set, the Contact carries the account domain instead of a
	 * local address. Otherwise TransportManager builds the Contact from the transport info.
	 */
	public Contact createLocalContact(TransportInfo ti) throws SipException {
		if (domainLocalContact)
			return createDomainLocalContact(ti);
		Contact contact = TransportManager.getLocalContact(ti, userName);
		contact.addParameters(contactParameters);
		return contact;
	}

	public Contact createDomainLocalContact(TransportInfo ti)
			throws SipException {
		// Builds a sip URL on the account domain with a transport parameter for UDP, TCP or TLS.
		// Any other transport leaves that parameter out, and a null user name leaves the user part
		// out.
		SipURL myUrl = new SipURL();
		myUrl.setProtocol("sip");
		myUrl.setHost(domain);
		Transport transport = ti.getCurrentAddressTransport();
		if (transport == Transport.UDP)
			myUrl.setTransport("udp");
		else if (transport == Transport.TCP)
			myUrl.setTransport("tcp");
		else if (transport == Transport.TLS)
			myUrl.setTransport("tls");
		if (userName != null)
			myUrl.setUserName(userName);
		Contact contact = new Contact(new NameAddress("", myUrl));
		contact.addParameters(contactParameters);
		return contact;
	}

	public String getGR() {
		return gr;
	}

	public void setGR(String gr) {
		this.gr = gr;
	}

	public void setPreconfRouteSet(Route[] preconfRouteSet) {
		this.preconfRouteSet = preconfRouteSet;
	}

	public Route[] getPreconfRouteSet() {
		// Returns an empty array instead of null so callers can loop without a check;
		// hasPreconfRouteSet tells an unset route set apart from this case.
		return preconfRouteSet != null? preconfRouteSet: new Route[0];
	}

	public boolean hasPreconfRouteSet() {
		return (preconfRouteSet != null);
	}

	public void setPath(Path[] path) {
		this.path = path;
	}

	public Path[] getPath() {
		return path != null? path: new Path[0];
	}

	public boolean hasPath() {
		return (path != null);
	}

	/**
	 * Because of the pre-increment, the first call returns 1. The synchronized static method keeps
	 * the values unique across threads and across accounts.
	 */
	protected synchronized static int getNextSeqNumber() {
		return ++globalSequenceNumber;
	}

	public void generateSignature() {
		signature = doGenerateSignature();
	}

	private String doGenerateSignature() {
		if (discharge > 0 && System.currentTimeMillis() > discharge) {
			return new String(new byte[] {
				(byte)'e', (byte)'x', (byte)'p', (byte)'i', (byte)'r', (byte)'e', (byte)'d', (byte)'_' });
		} else {
			// Maps the sequence number to one letter: 1 gives 'b', 25 gives 'z' and 26 wraps to
			// 'a'.
			char letter = (char)('a' + getNextSeqNumber() % 26);
			return new String(new char[] { letter });
		}
	}

	public String getSignature() {
		return signature;
	}

	protected void setSignature(String sign) {
		signature = sign;
	}

	/**
	 * The signature is generated last, so each new account draws the next value from the shared
	 * counter.
	 */
	public Account(String username, String displayname, String domain,
			String proxyUrl) {
		this.userName = username;
		this.displayName = displayname;
		this.domain = domain;
		this.proxyURL = proxyUrl;
		generateSignature();
	}

	/**
	 * Closes the client being replaced before storing the new one. Passing null closes the current
	 * client and leaves none.
	 */
	public synchronized void setRegistrationClient(
			RegistrationClient regClient) {
		if (registrationClient != null)
			registrationClient.close();
		this.registrationClient = regClient;
	}

	public synchronized RegistrationClient getRegistrationClient() {
		return registrationClient;
	}

	public void setUseCompressionServer(boolean compression) {
		useCompressionServer = compression;
	}

	public boolean isUseCompressionServer() {
		return useCompressionServer;
	}

	public void setAdditionalHeaders(String method, List<SipHeader> headers) {
		additionalHeaders.put(method, headers);
	}

	public Map<String, List<SipHeader>> getAdditionalHeaders() {
		return additionalHeaders;
	}

	protected void setAdditionalHeaders(Map<String, List<SipHeader>> additionalHeaders) {
		this.additionalHeaders = additionalHeaders;
	}

	/**
	 * When compression is enabled, requests first get the client identity header. Then the list
	 * stored for this method goes to MiniphoneUtils.addHeaders, and its result is returned. Null
	 * is passed instead when the map is null or holds nothing for the method.
	 */
	public int insertAdditionalHeadersToMessage(String method, SipMessage message) throws SipException {
		if (useCompressionServer && message.isRequest()) {
			MiniphoneUtils.addHeaderXClientIdentity((SipRequest)message);
		}
		return MiniphoneUtils.addHeaders(message,
				additionalHeaders != null
				? additionalHeaders.get(method): null);
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDomain() {
		return domain;
	}

	public String getProxyDnsURL() {
		return proxyURL;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setProxyDnsURL(String proxyUrl) {
		this.proxyURL = proxyUrl;
	}

	protected void setSecurityTriads(List<SecurityTriad> tr) {
		this.securityTriads = tr;
	}

	/**
	 * Resolves the proxy URL only on the first call and caches the result. A changed proxy URL
	 * takes effect only after resetProxyTI clears the cache.
	 */
	public TransportInfo getTI() throws SipException {
		if (proxyTI == null) {
			log.debug("resolve proxyURL: " + proxyURL);
			SipURL proxyUrl = new SipURL(proxyURL);
                        proxyTI = TransportManager.getTI(proxyUrl);
		}
		return proxyTI;
	}

	/**
	 * Decides where the request is sent and rewrites its routing to match. Without preconfigured
	 * routes, the target is the outbound proxy when that is enabled, and otherwise the
	 * Request-URI. With preconfigured routes, the array must hold at least one element, because
	 * preconf[0] is read without a length check.
	 */
	public TransportInfo usePreconfRoutes(SipRequest rq) throws SipException {
		TransportInfo ti = null;
		if (!hasPreconfRouteSet()) {
			if (isUseOutboundProxy()) {
				ti = getTI();
			} else {
				ti = TransportManager.getTI(rq.getRequestURL());
			}
		} else {
			// update request
			Route[] preconf = getPreconfRouteSet();
			SipURL firstRoute = null;
			// An lr parameter on the first route selects loose routing: the whole set becomes the
			// Route headers and the Request-URI is left as it is.
			if (preconf[0].getNameAddress().getAddress().hasParameter("lr")) {
				// loose routing
				rq.setRoutes(preconf);
				firstRoute = preconf[0].getNameAddress().getAddress();
			} else {
				// strict routing
				log.warn("preconf. route without 'lr; is obsolete");
				// Strict routing moves the target into the Request-URI. For example, with routes A
				// and B and Request-URI X, the request leaves with Route headers B then X, and
				// with A, stripped to a URL, as its new Request-URI.
				for (int j = 1; j < preconf.length; j++) {
					rq.addHeader(preconf[j], false);
				}
				Route ruri = new Route();
				ruri.setNameAddress(new NameAddress(rq.getRequestURL()));
				rq.addHeader(ruri, false);
				firstRoute = SipUtil.stripRouteToRequestURL(preconf[0]);
				rq.setRequestURL(firstRoute);
			}

			// When the outbound proxy is enabled, the request is resolved to it instead of to the
			// first route.
			if (isUseOutboundProxy()) {
				ti = getTI();
			} else {
                                ti = TransportManager.getTI(firstRoute);
			}
		}
		return ti;
	}
	
	/**
	 * Makes getTI resolve the proxy URL again on its next call.
	 */
	public void resetProxyTI() {
		proxyTI = null;
	}

	/** FOR DEBUGING ONLY */
        @Deprecated
	public void setProxyTI(TransportInfo value) {
		log.warn("!!! FOR DEBUGING ONLY !!! setProxyTI: " + value);
		proxyTI = value;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public void setRegisterExpires(int expires) {
		registerExpires = expires;
	}

    public int getState() {
		return registrationState;
	}

	protected void setState(int state) {
		registrationState = state;
	}

    public boolean isUseProxyRegistration() {
        return useProxyRegistration;
    }

    public void stUseProxyRegistration(boolean value) {
        useProxyRegistration = value;
    }

    public boolean isUseOutboundProxy() {
        return useOutboundProxy;
    }

    public void setUseOutboundProxy(boolean value) {
        useOutboundProxy = value;
    }

    public boolean isMakeCallIfNotRegistered() {
        return makeCallIfNotRegistered;
    }

    public boolean isAcceptCallIfNotRegistered() {
    	return acceptCallIfNotRegistered;
    }

	public int getRegisterExpires() {
		return registerExpires;
	}

    public String getCallRedirectionOnBusy() {
        return callRedirectionOnBusy;
    }

    public String getCallRedirectionOnNoAnswer() {
        return callRedirectionOnNoAnswer;
    }

    public int getCallRedirectionOnNoAnswerTimeout() {
        return callRedirectionOnNoAnswerTimeout;
    }

    public String getCallRedirectionUnconditional() {
        return callRedirectionUnconditional;
    }

	/**
	 * Shows the user name and signature joined by a dash, the display name in brackets if it is
	 * set, and the name of the registration state.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("Account ");
		buff.append(" ");
		buff.append(userName);
		buff.append("-");
		buff.append(signature);
		if (displayName != null) {
			buff.append(" (");
			buff.append(displayName);
			buff.append(")");
		}
		buff.append(" ");
		buff.append(getStateName(getState())); 
		return buff.toString();
	}

	/** the password is masked when the signature marks an expired build */
	public void addSecurityTriad(String realm, String userID, String pass) {
		// With a one-letter signature the given password is stored. A longer signature stores a
		// dash in its place.
		addSecurityTriad(new SecurityTriad(realm, userID, signature.length() > 1? "-": pass));
	}

	public void addSecurityTriad(SecurityTriad triad) {
		securityTriads.add(triad);
	}

        public void clearSecurityTriads() {
                securityTriads.clear();
        }

	public List<SecurityTriad> getSecurityTriads() {
		return securityTriads;
	}

	/**
	 * Returns the first triad whose realm matches, ignoring case. If none matches, it falls back
	 * to a triad stored with an empty realm, and returns null if there is none.
	 */
	public SecurityTriad getSecurityTriad(String realm) {
	        if (discharge > 0 && System.currentTimeMillis() > discharge) {
	                return new SecurityTriad(realm, "*", "-");
	        }

	        synchronized (securityTriads) {
        		for (SecurityTriad tr : securityTriads)
        			if (tr.getRealm().equalsIgnoreCase(realm))
        				return tr;
	        }

        	// for empty realm when server challenge contains not empty realm
        	SecurityTriad tr = getDefaultRealmSecurityTriad(realm);
        	if (tr != null)
        	    return tr;

		return null;
	}

        /**
         * Copies the first triad whose realm is empty into a new triad that carries the requested
         * realm. For example, a stored triad with an empty realm and user u answers a challenge
         * for realm r as realm r, user u and the same password. A null realm is skipped.
         */
        public SecurityTriad getDefaultRealmSecurityTriad(String realm) {
                synchronized (securityTriads) {
                        for (SecurityTriad tr : securityTriads) {
                                String realm2 = tr.getRealm();
                                if (realm2 != null && realm2.length() == 0)
                                        return new SecurityTriad(realm, tr.getUserId(), tr.getPassword());
                        }
                }
                return null;
        }

	/**
	 * Both the realm and the user id must match, ignoring case. The request argument plays no part
	 * in the lookup, and null means no match.
	 */
	public String getUserPassword(String realm, String userName, SipRequest rq) {
		synchronized (securityTriads) {
			for (SecurityTriad tr : securityTriads) {
				if (tr.getRealm().equalsIgnoreCase(realm)
						&& tr.getUserId().equalsIgnoreCase(userName))
					return tr.getPassword();
			}
		}
		return null;
	}

	/**
	 * Copies the field to a local first, so the null check and the call use the same client even
	 * if setRegistrationClient runs in between.
	 */
	public boolean isRegistrationInProgress() {
		RegistrationClient reg = registrationClient;
		if (reg == null)
			return false;
		return reg.isRegistrationInProgress();
	}

	/**
	 * A client that exists but is closed counts as no active subscription.
	 */
	public boolean hasActiveSubscription(String eventName) {
		boolean ret = false;
		synchronized (subscriptionClients) {
			SubscriptionClient cl = subscriptionClients.get(eventName);
			if (cl != null && !cl.isClosed()) {
				ret = true;
			}
		}
		return ret;
	}

	public SubscriptionClient getSubscriptionClient(String eventName) {
		synchronized (subscriptionClients) {
			return subscriptionClients.get(eventName);
		}
	}

	/**
	 * Replaces any client stored for the same event name and returns the old one without closing
	 * it.
	 */
	public SubscriptionClient putSubscriptionClient(SubscriptionClient value) {
		synchronized (subscriptionClients) {
			return subscriptionClients.put(value.getEventName(), value);
		}
	}

	/**
	 * Creates and stores a client only when none exists for the user id; in both cases
	 * subscribe(true) is called while the map lock is held. If creating the client throws, the
	 * error is logged and nothing is stored or sent.
	 */
	public void addPresenceClient(String userId) {
		synchronized (presenceClients) {
			PresenceClient presenceClient = presenceClients.get(userId);
			if (presenceClient == null) {
				logPres.debug("Adding presence client for " + userId);
				try {
					presenceClient =
						new PresenceClient(this, userId, Phone.instance().getPresenceSubscribeExpires());
				} catch (SipException ex) {
					logPres.error("cannot add presence client", ex);
					return;
				}
				PresenceClient oldPresenceClient = presenceClients.put(userId, presenceClient);
				if (oldPresenceClient != null) {
					logPres.error("close previous presence client");
					oldPresenceClient.close();
				}
                        } else {
                                logPres.debug("Updating presence client for " + userId);
                        }
			presenceClient.subscribe(true);
		}
	}

	/**
	 * If a client is stored for the user, subscribe(true) is called on it. Otherwise a temporary
	 * client is created, never put in the map, and subscribe(false) is called on it.
	 */
	public void fetchPresenceClient(String userId) {
		PresenceClient presenceClient = null;
		synchronized (presenceClients) {
			presenceClient = presenceClients.get(userId);
		}
		if (presenceClient == null) {
			logPres.debug("fetch: created temporary presence client for " + userId);
			try {
				presenceClient =
					new PresenceClient(this, userId, Phone.instance().getPresenceSubscribeExpires());
			} catch (SipException ex) {
				logPres.error("cannot create presence client for fetch", ex);
				return;
			}
			presenceClient.subscribe(false);
		} else {
			logPres.debug("fetch: use existed presence client for " + userId);
			presenceClient.subscribe(true);
                }
	}

	/**
	 * Drops the client from the map and calls subscribe(false) on it, whereas
	 * removePresenceClientFromMap only drops the entry.
	 */
	public void removePresenceClient(String userId) {
		PresenceClient presenceClient = null;
		synchronized (presenceClients) {
			presenceClient = presenceClients.remove(userId);
			logPres.debug("removePresenceClient userId=" + userId
					+ " " + (presenceClient != null? "found": "not found"));
			if (presenceClient != null) {
				presenceClient.subscribe(false);
			}
		}
	}

	public boolean removePresenceClientFromMap(String userId) {
		boolean ret = false;
		synchronized (presenceClients) {
			if (presenceClients.remove(userId) != null)
				ret = true;
			logPres.debug("removePresenceClientFromMap userId=" + userId
					+ " " + (ret? "removed": "not found"));
		}
		return ret;
	}

	/**
	 * Either calls subscribe(false) on each client or only closes its dialog, then empties the
	 * map.
	 */
	public void removeAllPresenceClients(boolean sendUnsubscribe) {
		logPres.debug("removeAllPresenceClients sendUnsubscribe=" + sendUnsubscribe);
		synchronized (presenceClients) {
			for (String userId : presenceClients.keySet()) {
                                PresenceClient client = presenceClients.get(userId);
				if (client != null) {
					if (sendUnsubscribe) {
						client.subscribe(false);
					} else {
						client.dialog.close();
					}
				}
			}
			presenceClients.clear();
		}
	}

	public boolean hasPresenceClient(String userId) {
		synchronized (presenceClients) {
			return presenceClients.containsKey(userId);
		}
	}

	public void fillPresenceClientList(List<String> uris) {
		uris.clear();
		synchronized (presenceClients) {
			uris.addAll(presenceClients.keySet());
		}
	}

	/**
	 * The status is stored first, then each presence server gets notify(false). A failure for one
	 * server is logged and the loop goes on to the rest.
	 */
	public void setPresenceStatus(PresenceStatus status) {
		presenceStatus = status;
		logPres.debug("set presence status: " + status + " ,account=" + this.getUserName());

		synchronized (presenceServers) {
			for (PresenceServer presenceServer : presenceServers.values()) {
				try {
                    presenceServer.notify(false /* do not terminate */);
                } catch (SipException ex) {
					log.error("error during send NOTIFY", ex);
				}
			}
		}
	}

	/**
	 * Removes the server and sends it a final notify with terminate set; send errors are only
	 * logged.
	 */
	public void removePresenceServer(String userId) {
		logPres.debug("remove presence server " + userId);
		synchronized (presenceServers) {
			PresenceServer presenceServer = presenceServers.remove(userId);
			if (presenceServer != null) {
				try {
					presenceServer.notify(true /*terminate*/);
				} catch (SipException ex) {
					log.error("error during send NOTIFY", ex);
				}
			}
		}
	}

	public boolean removePresenceServerFromMap(String userId) {
		boolean ret = false;
		synchronized (presenceServers) {
			if (presenceServers.remove(userId) != null)
				ret = true;
			logPres.debug("removePresenceServerFromMap userId=" + userId
					+ " " + (ret? "removed": "not found"));
		}
		return ret;
	}

	/**
	 * newStatus replaces the stored status only when sendNotify is true, newStatus is non-null and
	 * at least one server is present, because the assignment sits inside the loop. Each server
	 * then gets a terminating notify with the stored status, or has its dialog closed when
	 * sendNotify is false. The map is cleared in both cases.
	 */
	public void removeAllPresenceServers(boolean sendNotify, PresenceStatus newStatus) {
		logPres.debug("removeAllPresenceServers sendNotify=" + sendNotify
				+ (sendNotify? " status=" + newStatus: ""));
		synchronized (presenceServers) {
			for (String userId : presenceServers.keySet()) {
				PresenceServer server = presenceServers.get(userId);
				if (server != null) {
					try {
						if (sendNotify) {
							if (newStatus != null)
								presenceStatus = newStatus;
							server.notify(presenceStatus, true /*terminate*/);
						} else {
							server.dialog.close();
						}
					} catch (SipException ex) {
						log.error("error during sending NOTIFY", ex);
					}
				}
			}
			presenceServers.clear();
		}
	}

	public boolean hasPresenceServer(String userId) {
		synchronized (presenceServers) {
			return presenceServers.containsKey(userId);
		}
	}

	public void fillPresenceServerList(List<String> uris) {
		uris.clear();
		synchronized (presenceServers) {
			uris.addAll(presenceServers.keySet());
		}
	}

	private static long getDischarge() {
		return 0;
	}

	public static String getStateName(int state) {
		switch (state) {
		case 0:
			return "unregistered";
		case 1:
			return "registered";
		default:
			return "initialized";
		}
	}
}
