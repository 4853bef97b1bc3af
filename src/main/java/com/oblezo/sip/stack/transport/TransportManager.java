/*
 * Central static facade for the SIP transports: it reads settings from SipConfiguration, pushes
 * them into the UDP, TCP, TLS and WebSocket transport classes, and opens their listen points,
 * searching for free ports where a configured port is 0. Outgoing traffic resolves a SipURL
 * through the resolver into a TransportInfo, builds the local Via and Contact from a listen point,
 * and sendMessage dispatches on the current address's transport. Incoming messages are queued by
 * threadPoolIncomingMessage onto the shared pool and handed to core. Responses are routed through
 * createResponseTI and sendResponse, using the top Via. All state is static: initialize must run
 * before addListenPoint or removeListenPoint, and setResolver before any resolve call.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.base64.Base64EncoderStream;
import com.oblezo.mvutil.network.IPv6Utils;
import com.oblezo.sip.resolver.IpPref;
import com.oblezo.sip.resolver.Location;
import com.oblezo.sip.resolver.SipDnsResolverInterface;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static and the constructor does nothing, so the class is used only through its
 * static methods. Configuration lives in shared static fields that the transport classes and
 * senders read at call time.
 */
public class TransportManager {
	
	private static final Logger log = LoggerFactory.getLogger("TransportManager");
	
	/**
	 * Via checks and listen-point work log under their own names, CheckVia and ListenPoint, so
	 * their levels can be set apart from the general transport logger.
	 */
	private static final Logger logVia = LoggerFactory.getLogger("CheckVia");
	
	private static final Logger logLp = LoggerFactory.getLogger("ListenPoint");
	
	/**
	 * Optional hook that sendMessage calls with the message, target and flags before locking the
	 * message. A null value means no hook.
	 */
	private static BeforeSendMessageInterface beforeSend;
	
	/**
	 * A non-null core is what isInitialized and the listen-point methods test for. initialize and
	 * setCore set it and close clears it. IncomingMessageProcessing reads it when each queued
	 * message runs.
	 */
	static CoreInterface core;
	
	/**
	 * Process-wide counter appended to every generated branch, so two branches built in the same
	 * millisecond from the same address still differ.
	 */
	static AtomicInteger unique = new AtomicInteger(0);
	
	static boolean natTraversalContact;
	
	/**
	 * Address-family preference that getTI passes to the resolver. createResponseTI does not use
	 * it; it picks IPv4 or IPv6 from the request's own address instead.
	 */
	static IpPref ipPref = IpPref.IPv6or4;
	
	/**
	 * When set, getLocalVia maps every UDP local address through it, and getLocalContact maps only
	 * IPv4 UDP addresses. A binding lookup that returns null makes both methods throw.
	 */
	static NATBindingInterface natBinding;
	
	/**
	 * Cached pool, which creates threads on demand and reuses idle ones. It runs incoming-message
	 * processing and asynchronous transport-error callbacks.
	 */
	static ExecutorService threadPool = Executors.newCachedThreadPool();
	
	/**
	 * Built lazily on first call and then reused, so every WS or WSS Via and Contact from this
	 * class shares one host name: 12 random characters followed by ".invalid". The method is
	 * synchronized so that two first callers cannot create different names.
	 */
	public static synchronized String getWsLocalHost() {
		if (wsLocalHost == null) {
			wsLocalHost = SipUtil.nextRandomString(12)+".invalid";
		}
		return wsLocalHost;
	}
	
	static String wsLocalHost;
	
	public static ExecutorService getThreadPool() {
		return threadPool;
	}

	public TransportManager() {
	}
	
	public static void setNatTraversalContact(boolean useTraversal) {
		natTraversalContact = useTraversal;
	}
	
	public static boolean getUseNatTraversalContact() {
		return natTraversalContact;
	}
	
	public static IpPref getIpPref() {
		return ipPref;
	}
	
	public static void setIpPref(IpPref ppref) {
		ipPref = ppref;
	}
	
	public static void doNatTraversalContact(Socket s, SipMessage msg) throws SipException {
		byte[] local = s.getLocalAddress().getAddress();
		int port = s.getLocalPort();
		
		Contact[] cs = msg.getContacts();
		boolean mod = false;
		for (int i = 0; i < cs.length; i++) {
			Contact c = cs[i];
			// Contacts without a name-address, such as a wildcard Contact, are left unchanged.
			if (c.getNameAddress() == null) {
				continue;
			}
			SipURL s0 = c.getNameAddress().getAddress();
			byte[] host = IPv6Utils.parseIP(s0.getHost());
			// A host that does not parse as an IP literal, such as a domain name, cannot be
			// compared byte for byte with the socket address, so it is skipped.
			if (host == null) {
				continue;
			}
			if (Arrays.equals(local, host)) {
				if (port != s0.getPort()) {
					// The port is changed on a clone, so the Contact object taken from the message
					// is not edited in place; the array slot then points at the copy.
					c = (Contact) c.clone();
					c.getNameAddress().getAddress().setPort(port);
					cs[i] = c;
					mod = true;
				}
			}
		}
		// The message is unlocked, updated and regenerated only when at least one port changed, so
		// messages with nothing to change keep their existing bytes.
		if (mod) {
			msg.unlock();
			msg.setContacts(cs);
			msg.regenerateIfNeed();
		}
	}
	
	static boolean useSipShortForm;
	
	public static void setUseSipShortForm(boolean use) {
		useSipShortForm = use;
	}
	
	public static boolean getUseSipShortForm() {
		return useSipShortForm;
	}
	
	static boolean checkUdpMessageMaxSize;
	
	public static final int UDP_MESSAGE_MAX_SIZE = 1300;
	
	public static void setCheckUdpMessageMaxSize(boolean check) {
		checkUdpMessageMaxSize = check;
	}
	
	public static boolean getCheckUdpMessageMaxSize() {
		return checkUdpMessageMaxSize;
	}
	
	/**
	 * Estimated length of one Via header, added when a message has no Via yet because one is added
	 * before sending.
	 */
	private static final int VIA_SIZE = 80;
	
	/**
	 * Size in bytes of the serialized message, plus VIA_SIZE if it has no Via. For example, a
	 * 1250-byte request without a Via counts as 1330, which is above UDP_MESSAGE_MAX_SIZE of 1300.
	 */
	public static int calculateMessageSize(SipMessage msg) throws SipException {
		int l = msg.getMessageAsBytes().length;
		if (!msg.hasVia()) {
			l = l + VIA_SIZE;
		}
		return l;
	}
	
	/**
	 * Must be set before resolveDNS, resolveURL, getTI or a maddr lookup in createResponseTI runs;
	 * until then those calls fail with a NullPointerException.
	 */
	private static SipDnsResolverInterface resolver;

	public static void setResolver(SipDnsResolverInterface r) {
		resolver = r;
	}
	
	public static SipDnsResolverInterface getResolver() {
		return resolver;
	}
	
	public static void setBeforeSend(BeforeSendMessageInterface r) {
		beforeSend = r;
	}
	
	public static void setNATBinding(NATBindingInterface r) {
		natBinding = r;
	}
	
	public static NATBindingInterface getNATBinding() {
		return natBinding;
	}
	
	/**
	 * Converts each Location returned by the resolver into a TransportHostPort, keeping the
	 * resolver's order. The transport name is upper-cased to match the Transport enum, so a name
	 * outside the enum raises IllegalArgumentException. An empty lookup result gives an empty
	 * array.
	 */
	public static TransportHostPort[] resolveDNS(IpPref ppref, String scheme, String host, int port, String transport) throws UnknownHostException {
		List<Location> ls = resolver.lookup(ppref, scheme, host, port, transport);
		TransportHostPort[] s = new TransportHostPort[ls.size()];
		for (int i = 0, n = ls.size(); i < n; i++) {
			Location l = ls.get(i);
			Transport transport1 = Transport.valueOf(l.getTransport().toUpperCase());
			// getByAddress pairs the resolved bytes with the original host name without another
			// lookup, so the address keeps the name it was asked for.
			InetAddress t = InetAddress.getByAddress(host, l.getAddress().getAddress());
			s[i] = new TransportHostPort(transport1, t, l.getPort());
		}
		return s;
	}
	
	/**
	 * A missing port is passed as 0 and a missing transport as null, leaving the resolver to
	 * choose them.
	 */
	public static TransportHostPort[] resolveURL(IpPref ppref, SipURL url) throws SipException {
		int port = 0;
		if (url.hasPort()) {
			port = url.getPort();
		}
		String transport = null;
		if (url.hasTransport()) {
			transport = url.getTransport();
		}
		
		try {
			// A maddr parameter, when present, takes the place of the URL host as the name to
			// resolve.
			String host = url.hasMAddr() ? url.getMAddr() : url.getHost();
			return resolveDNS(ppref, url.getProtocol(), host, port, transport);
		} catch (UnknownHostException e) {
			throw new SipException("Can't get address, unknown host:"+url.getHost());
		}
	}
	
	/**
	 * Resolves the URL with the global ipPref and keeps the resulting TransportInfo only if
	 * searchFirstUsableAddress finds an address it can use; otherwise it throws.
	 */
	public static TransportInfo getTI(SipURL url) throws SipException {
		TransportHostPort[] ths = resolveURL(ipPref, url);
		TransportInfo ti = new TransportInfo(ths);
		if(!ti.searchFirstUsableAddress()) {
			throw new SipException("No exist listen point for addresses: "+ti);
		}
		return ti;
	}
	
	/**
	 * Hands the received message to the shared pool, so core.incomingMessage runs on a pool thread
	 * rather than on the transport's receiving thread.
	 */
	public static void threadPoolIncomingMessage(SipMessage msg, TransportInfo ti) {
		IncomingMessageProcessing incomingMessageProcessing = new IncomingMessageProcessing(msg, ti);
		getThreadPool().execute(incomingMessageProcessing);
	}
	
	/* ========================= Transport initialization ========================= */
	/**
	 * Initializes the transport manager with the given core and the configured listen points.
	 */
	public static void initialize(CoreInterface coreInterface) throws SipException {
		// A second initialize without a close in between throws. core is set before any transport
		// is configured, so isInitialized already reports true while the setup below is still
		// running.
		if (core != null) {
			throw new SipException("TransportManager is already initialized");
		}
		core = coreInterface;
		
		// The settings are pushed into the transport classes before their connection tables are
		// created and before any listen point is opened.
		setViaReceivedCheck(SipConfiguration.getViaReceivedCheck());
		setViaRPortCheck(SipConfiguration.getViaRPortCheck());
		setForceRPort(SipConfiguration.getForceRPort());
		UdpTransport.createUdpQueue(SipConfiguration.getUdpQueueMaxSize());
		UdpTransport.setTrafficClass(SipConfiguration.getUdpTrafficClass());
		TransportManager.setNatTraversalContact(SipConfiguration.getNatTraversalContact());

		TcpTransport.setBacklog(SipConfiguration.getMaxTcpConnections());
		TlsTransport.setBacklog(SipConfiguration.getMaxTlsConnections());
		TcpTransport.setConnKeepAlive(SipConfiguration.getTcpKeepAlive());
		TlsTransport.setConnKeepAlive(SipConfiguration.getTlsKeepAlive());
		TcpTransport.setCRLFKeepAlive(SipConfiguration.getTcpCRLFKeepAlive(), SipConfiguration.getTcpCRLFKeepAliveSendPingMs(), SipConfiguration.getTcpCRLFKeepAliveWaitPongMs());
		TcpTransport.setAcceptIncomingConnection(SipConfiguration.getTcpAcceptIncomingConnection());
		TlsTransport.setAcceptIncomingConnection(SipConfiguration.getTlsAcceptIncomingConnection());
		TlsTransport.setCRLFKeepAlive(SipConfiguration.getTlsCRLFKeepAlive(), SipConfiguration.getTlsCRLFKeepAliveSendPingMs(), SipConfiguration.getTlsCRLFKeepAliveWaitPongMs());
		TcpTransport.setCleaningInterval(SipConfiguration.getTcpCleaningInterval());
		TlsTransport.setCleaningInterval(SipConfiguration.getTlsCleaningInterval());
		TcpTransport.setConnectionTimeout(SipConfiguration.getTcpConnectionTimeout());
		TlsTransport.setConnectionTimeout(SipConfiguration.getTlsConnectionTimeout());
		TcpTransport.createConnectionTable();
		TlsTransport.createConnectionTable();
		
		TcpTransport.setUseNio(SipConfiguration.getUseNio());
		TlsTransport.setUseNio(SipConfiguration.getUseNio());
		
		// TLS
		TlsTransport.setTlsVersion(SipConfiguration.getTlsVersion());
		TlsTransport.setKeyStoreFile(SipConfiguration.getTlsKeyStoreFile());
		TlsTransport.setKeyStorePass(SipConfiguration.getTlsKeyStorePass());
		TlsTransport.setKeyStoreKeyPass(SipConfiguration.getTlsKeyStoreKeyPass());
		TlsTransport.setKeyStoreFormat(SipConfiguration.getTlsKeyStoreFormat());
		
		int trustedNumber = SipConfiguration.getTlsTrustedNumber();
		for (int trustedIndex = 0; trustedIndex < trustedNumber; trustedIndex++) {
			TlsTransport.addTrusted(SipConfiguration.getTlsTrustedFile(trustedIndex), SipConfiguration.getTlsTrustedPass(trustedIndex));
		}
		
		TlsTransport.setCertStoreFormat(SipConfiguration.getTlsCertStoreFormat());
		TlsTransport.setKeyStoreProvider(SipConfiguration.getTlsKeyStoreProvider());
		
		TlsTransport.setNeedClientAuth(SipConfiguration.getTlsNeedClientAuth());
		
		// WS
		WebSocketTransport.setKeepAlive(SipConfiguration.getWsKeepAliveSendPingMs(), SipConfiguration.getWsKeepAliveWaitPongMs());
		
		// The configured lists are copied into ArrayLists because the auto-search step replaces
		// entries with null in place.
		List<TransportHostPort> udps = new ArrayList<>();
		udps.addAll(SipConfiguration.getListenPoints(Transport.UDP));
		
		List<TransportHostPort> tcps = new ArrayList<>();
		tcps.addAll(SipConfiguration.getListenPoints(Transport.TCP));
		
		List<TransportHostPort> tlss = new ArrayList<>();
		tlss.addAll(SipConfiguration.getListenPoints(Transport.TLS));
		
		List<TransportHostPort> wss = new ArrayList<>();
		wss.addAll(SipConfiguration.getListenPoints(Transport.WS));
		
		List<TransportHostPort> wsss = new ArrayList<>();
		wsss.addAll(SipConfiguration.getListenPoints(Transport.WSS));

		// Entries with port 0 are bound by the auto-search and set to null there. The null checks
		// in the loops below skip them, so only entries with an explicit port are opened here.
		addListenPointAutoSearch(udps, tcps, tlss);
		
		for (TransportHostPort h : udps) {
			if (h != null) {
				UdpTransport.addListenPoint(h.getAddress(), h.getPort());
			}
		}
		for (TransportHostPort h : tcps) {
			if (h != null) {
				TcpTransport.addListenPoint(h.getAddress(), h.getPort());
			}
		}
		for (TransportHostPort h : tlss) {
			if (h != null) {
				TlsTransport.addListenPoint(h.getAddress(), h.getPort());
			}
		}
		for (TransportHostPort h : wss) {
			if (h != null) {
				WebSocketTransport.addWsListenPoint(h.getAddress(), h.getPort());
			}
		}
		for (TransportHostPort h : wsss) {
			if (h != null) {
				WebSocketTransport.addWssListenPoint(h.getAddress(), h.getPort());
			}
		}
	}
	
	/**
	 * Unlike initialize, this sets core without checking whether it is already set and without
	 * configuring any transport.
	 */
	public static void setCore(CoreInterface coreInterface) {
		core = coreInterface;
	}
	
	public static boolean isInitialized() {
		if (core != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Removes every listen point of all five transports and clears core, so a later initialize is
	 * accepted again. It always returns true.
	 */
	public static boolean close() {
		UdpTransport.removeAllListenPoints();
		TcpTransport.removeAllListenPoints();
		TlsTransport.removeAllListenPoints();
		WebSocketTransport.removeAllWsListenPoints();
		WebSocketTransport.removeAllWssListenPoints();
		core = null;
		return true;
	}
	/* ========================= /Transport initialization ========================== */
	
	/* ========================= Listen points ====================================== */
	/**
	 * Add a listen point for the given transport.
	 */
	public static boolean addListenPoint(Transport transport, InetAddress localhost, int port) throws SipException {
		// Both this method and removeListenPoint refuse to run before initialize, or after close.
		if (core == null) {
			throw new IllegalStateException("Transport manager no initialized");
		}
		switch (transport) {
		case UDP:
			boolean b = UdpTransport.addListenPoint(localhost, port);
			logLp.debug("addListenPoint UDP "+localhost.getHostAddress()+":"+port + (b ? "" : " already added"));
			return b;
		case TCP:
			b = TcpTransport.addListenPoint(localhost, port);
			logLp.debug("addListenPoint TCP "+localhost.getHostAddress()+":"+port + (b ? "" : " already added"));
			return b;
		case TLS:
			b = TlsTransport.addListenPoint(localhost, port);
			logLp.debug("addListenPoint TLS "+localhost.getHostAddress()+":"+port + (b ? "" : " already added"));
			return b;
		case WS:
			b = WebSocketTransport.addWsListenPoint(localhost, port);
			logLp.debug("addListenPoint WS "+localhost.getHostAddress()+":"+port + (b ? "" : " already added"));
			return b;
		case WSS:
			b = WebSocketTransport.addWssListenPoint(localhost, port);
			logLp.debug("addListenPoint WSS "+localhost.getHostAddress()+":"+port + (b ? "" : " already added"));
			return b;
		default:
			throw new IllegalArgumentException("wrong transport value:"+transport);
		}
	}
	
	/**
	 * Inclusive port range used by every automatic port search started from initialize.
	 */
	private static final int AUTO_SEARCH_FIRST_PORT = 5060;
	private static final int AUTO_SEARCH_LAST_PORT = 5080;
	
	/**
	 * Runs in two passes. First, a UDP and a TCP entry with port 0 on the same address are bound
	 * to one shared port, with TLS on the next port if a TLS entry with port 0 also names that
	 * address. Then each port-0 entry that is still left gets its own free port within the same
	 * range.
	 */
	private static void addListenPointAutoSearch(List<TransportHostPort> udps, List<TransportHostPort> tcps,
			List<TransportHostPort> tlss) throws SipException {
		
		addListenPointAutoSearchPairs(udps, tcps, tlss, AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
		
		// Other auto ports
		for (int i = 0; i < udps.size(); i++) {
			TransportHostPort h = udps.get(i);
			if (h != null && h.getPort() == 0) {
				// The entry is set to null before binding, so initialize's later loop does not try
				// to open it again with port 0.
				udps.set(i, null);
				int port = UdpTransport.addListenPointSearchFreePort(h.getAddress(), AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
				logLp.info("Found free UDP port= "+port+" in host="+h.getAddress());
			}
		}
		for (int i = 0; i < tcps.size(); i++) {
			TransportHostPort h = tcps.get(i);
			if (h != null && h.getPort() == 0) {
				tcps.set(i, null);
				int port = TcpTransport.addListenPointSearchFreePort(h.getAddress(), AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
				logLp.info("Found free TCP port= "+port+" in host="+h.getAddress());
			}
		}
		for (int i = 0; i < tlss.size(); i++) {
			TransportHostPort h = tlss.get(i);
			if (h != null && h.getPort() == 0) {
				tlss.set(i, null);
				int port = TlsTransport.addListenPointSearchFreePort(h.getAddress(), AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
				logLp.info("Found free TLS port= "+port+" in host="+h.getAddress());
			}
		}
	}
	
	/**
	 * Matches each UDP entry with port 0 to a TCP entry with port 0 on an equal address. Both are
	 * set to null, and at most one TLS entry with port 0 on that address is claimed for the pair.
	 */
	private static void addListenPointAutoSearchPairs(List<TransportHostPort> udps, List<TransportHostPort> tcps,
			List<TransportHostPort> tlss, int startPort, int endPort) throws SipException {
		for (int i = 0; i < udps.size(); i++) {
			TransportHostPort udp = udps.get(i);
			if (udp != null && udp.getPort() == 0) {
				
				for (int j = 0; j < tcps.size(); j++) {
					TransportHostPort tcp = tcps.get(j);
					if (tcp != null && tcp.getPort() == 0 && tcp.getAddress().equals(udp.getAddress())) {
						
						udps.set(i, null);
						tcps.set(j, null);
						
						boolean tls = false;
						for (int k = 0; k < tlss.size(); k++) {
							TransportHostPort tls1 = tlss.get(k);
							if (tls1 != null && tls1.getPort() == 0 && tls1.getAddress().equals(udp.getAddress())) {
								tlss.set(k, null);
								tls = true;
								break;
							}
						}
						
						// Binds the pair on one port between startPort and endPort. If TLS was
						// claimed, it is bound on that port plus one.
						addListenPointUdpTcpTls(udp.getAddress(), tls, startPort, endPort);
					}
				}
			}
		}
	}
	
	/**
	 * Starting at startPort, UDP is searched first and TCP is then tried on the port UDP returned.
	 * A TCP failure releases UDP and moves on to the next port. With TLS, TLS is tried on port
	 * plus one; if it fails, both UDP and TCP are released and the search resumes from the TLS
	 * port. For example, if 5060 is free for UDP and TCP but 5061 fails for TLS, the next attempt
	 * starts at 5061.
	 */
	public static int addListenPointUdpTcpTls(InetAddress localhost, boolean withTls, int startPort, int endPort)
			throws SipException {
		logLp.debug("try to search the first free UDP/TCP " + (withTls ? " and TLS" : "") + " ports for host=" + localhost);
		int port = startPort;
		while (true) {
			port = UdpTransport.addListenPointSearchFreePort(localhost, port, endPort);
			try {
				boolean b = TcpTransport.addListenPoint(localhost, port);
				// A false return means the point was already added. It is turned into an exception
				// so that it goes through the same release-and-advance path as a bind failure.
				if (!b) {
					throw new SipException("already allocated");
				}
			} catch (SipException e) {
				UdpTransport.removeListenPoint(localhost, port);
				// Leaves the loop after the last port in the range, which leads to the final "No
				// free" exception.
				if (port >= endPort) {
					break;
				}
				port++;
				continue;
			}
			if (withTls) {
				int portTls = port + 1;
				try {
					TlsTransport.addListenPoint(localhost, portTls);
				} catch (SipException e) {
					UdpTransport.removeListenPoint(localhost, port);
					TcpTransport.removeListenPoint(localhost, port);
					if (port >= endPort) {
						break;
					}
					String message = e.getMessage();
					// Failures whose message names a certificate-store or key-store are rethrown
					// at once instead of moving on to another port.
					if (message != null && (message.contains("certificate-store") || message.contains("key-store"))) {
						throw e;
					} 
					port = portTls;
					continue;
					
				}
			}
			// we found it
			if (logLp.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("found free UDP, TCP port=").append(port);
				if (withTls) {
					sb.append(" (and TLS port=").append(port + 1);
				}
				sb.append(" in host=").append(localhost);
				logLp.debug(sb.toString());
			}
			// Returns the shared UDP/TCP port. The TLS port, when requested, is this value plus
			// one.
			return port;
		}
		throw new SipException("No free UDP, TCP " + (withTls ? " and TLS" : "")
				+ " port in host=" + localhost);
	}
	
	/**
	 * Looks for one port, from startPort to endPort inclusive, that is free for every selected
	 * transport on localhost1 and, if given, localhost2; TLS uses port plus one. On each failure,
	 * the points already added at that port are removed and the next port is tried. For example,
	 * with UDP and TLS on 5070, a TLS failure at 5071 removes both UDP points at 5070 and tries
	 * 5071.
	 */
	public static int addListenPointUdpTcpTls(InetAddress localhost1, InetAddress localhost2,
			boolean isUdp, boolean isTcp, boolean isTls, int startPort, int endPort)
			throws SipException {
		logLp.debug("search the first free " + (isUdp ? "UDP" : "") +
				" " + (isTcp ? "TCP" : "") + " " + (isTls ? "TLS" : "") + " ports for host=" + localhost1 +
				(localhost2 != null ? " and host=" + localhost2 : ""));
		// With no transport selected there would be nothing to bind, so the call fails before
		// touching any port.
		if (!isUdp && !isTcp && !isTls) {
			throw new SipException("at least one transport must be selected");
		}
		int port = startPort;
		while (true) {
			if (port > endPort) {
				break;
			}
			boolean done = true;
			if (isUdp) {
				try {
					boolean b = UdpTransport.addListenPoint(localhost1, port);
					if (!b) {
						throw new SipException("busy: " + localhost1 + ":" + port);
					}
					if (localhost2 != null) {
						b = UdpTransport.addListenPoint(localhost2, port);
						if (!b) {
							// If localhost2 is busy, the localhost1 point just added at this port
							// is removed, so a failed port leaves only points from earlier steps
							// that are released below.
							UdpTransport.removeListenPoint(localhost1, port);
							throw new SipException("busy: " + localhost2 + ":" + port);
						}
					}
				} catch (Throwable e) {
					logLp.warn("Can't add UDP listen point ", e);
					done = false;
				}
			}
			if (done && isTcp) {
				try {
					boolean b = TcpTransport.addListenPoint(localhost1, port);
					if (!b) {
						throw new SipException("busy: " + localhost1 + ":" + port);
					}
					if (localhost2 != null) {
						b = TcpTransport.addListenPoint(localhost2, port);
						if (!b) {
							TcpTransport.removeListenPoint(localhost1, port);
							throw new SipException("busy: " + localhost2 + ":" + port);
						}
					}
				} catch (Throwable e) {
					logLp.warn("Can't add TCP listen point ", e);
					done = false;
					// A TCP failure also removes the UDP points added at this port, so the next
					// port starts with nothing left over.
					if (isUdp) {
						UdpTransport.removeListenPoint(localhost1, port);
						if (localhost2 != null) {
							UdpTransport.removeListenPoint(localhost2, port);
						}
					}
				}				
			}
			if (done && isTls) {
				// TLS is bound one port above the UDP/TCP port, so a search ending at endPort can
				// use endPort plus one for TLS.
				int portTls = port + 1;
				try {
					boolean b = TlsTransport.addListenPoint(localhost1, portTls);
					if (!b) {
						throw new SipException("busy: " + localhost1 + ":" + portTls);
					}
					if (localhost2 != null) {
						b = TlsTransport.addListenPoint(localhost2, portTls);
						if (!b) {
							TlsTransport.removeListenPoint(localhost1, portTls);
							throw new SipException("busy: " + localhost2 + ":" + portTls);
						}
					}
				} catch (SipException e) {
					logLp.warn("Can't add TLS listen point ", e);
					done = false;
					if (isUdp) {
						UdpTransport.removeListenPoint(localhost1, port);
						if (localhost2 != null) {
							UdpTransport.removeListenPoint(localhost2, port);
						}
					}
					if (isTcp) {
						TcpTransport.removeListenPoint(localhost1, port);
						if (localhost2 != null) {
							TcpTransport.removeListenPoint(localhost2, port);
						}
					}
					// As in the single-host search, certificate-store and key-store failures stop
					// the search instead of trying the next port.
					String message = e.getMessage();
					if (message != null && (message.contains("certificate-store") || message.contains("key-store"))) {
						throw e;
					}
				}				
			}
			if (done) {
				// we found it
				if (logLp.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("found ");
					if (isUdp) {
						sb.append("UDP");
					}
					if (isTcp) {
						if (isUdp) {
							sb.append('/');
						}
						sb.append("TCP");
					}
					if (isUdp || isTcp) {
						sb.append(" port=");
						sb.append(port);
					}
					if (isTls) {
						if (isUdp || isTcp) {
							sb.append(", ");
						}
						sb.append("TLS port=");
						sb.append(port+1);
					}
					sb.append(" in host=");
					sb.append(localhost1);
					if (localhost2 != null) {
						sb.append(" and host=");
						sb.append(localhost2);
					}
					logLp.debug(sb.toString());
				}
				return port;
			} else {
				// Only a failed port advances the loop; the bound check at the top ends it after
				// endPort.
				port++;
			}
		}
		throw new SipException("No free UDP, TCP " + (isTls ? " and TLS" : "")
				+ " port in host=" + localhost1
				+ (localhost2 != null ? " and host=" + localhost2 : ""));
	}
	
	/**
	 * Remove a listen point for the given transport.
	 */
	public static boolean removeListenPoint(Transport transport, InetAddress localhost, int port) throws SipException {
		if (core == null) {
			throw new IllegalStateException("Transport manager no initialized");
		}
		switch (transport) {
		case UDP:
			boolean b = UdpTransport.removeListenPoint(localhost, port);
			logLp.debug("removeListenPoint UDP "+localhost.getHostAddress()+":"+port+(b ? "" : " listener did not exist !"));
			return b;
		case TCP:
			b = TcpTransport.removeListenPoint(localhost, port);
			logLp.debug("removeListenPoint TCP "+localhost.getHostAddress()+":"+port+(b ? "" : " listener did not exist !"));
			return b;
		case TLS:
			b = TlsTransport.removeListenPoint(localhost, port);
			logLp.debug("removeListenPoint TLS "+localhost.getHostAddress()+":"+port+(b ? "" : " listener did not exist !"));
			return b;
		case WS:
			b = WebSocketTransport.removeWsListenPoint(localhost, port);
			logLp.debug("removeListenPoint WS "+localhost.getHostAddress()+":"+port+(b ? "" : " listener did not exist !"));
			return b;
		case WSS:
			b = WebSocketTransport.removeWssListenPoint(localhost, port);
			logLp.debug("removeListenPoint WSS "+localhost.getHostAddress()+":"+port+(b ? "" : " listener did not exist !"));
			return b;
		default:
			throw new IllegalArgumentException("wrong transport value="+transport);
		}
	}
	
	/**
	 * The result lists UDP points first, then TCP, TLS, WS and WSS, each group keeping its own
	 * order.
	 */
	private static ListenPoint[] concatenateListenPoints(ListenPoint[] udp, ListenPoint[] tcp, ListenPoint[] tls, ListenPoint[] ws, ListenPoint[] wss) {
		ListenPoint[] r = new ListenPoint[udp.length+tcp.length+tls.length+ws.length+wss.length];
		System.arraycopy(udp, 0, r, 0, udp.length);
		System.arraycopy(tcp, 0, r, udp.length, tcp.length);
		System.arraycopy(tls, 0, r, udp.length+tcp.length, tls.length);
		System.arraycopy(ws, 0, r, udp.length+tcp.length+tls.length, ws.length);
		System.arraycopy(wss, 0, r, udp.length+tcp.length+tls.length+ws.length, wss.length);
		return r;
	}
	
	/**
	 * Returns the first point of the transport whose IP family matches ipv6, or null if none
	 * matches.
	 */
	public static ListenPoint getFirstListenPoint(boolean ipv6, Transport transport) {
		ListenPoint[] ls = getListenPoints(transport);
		for (int i = 0; i < ls.length; i++) {
			ListenPoint l = ls[i];
			if (ipv6 == l.isIPv6()) {
				return l;
			}
		}
		return null;
	}
	
	public static ListenPoint[] getListenPoints() {
		return concatenateListenPoints(UdpTransport.getListenPoints(), TcpTransport.getListenPoints(), TlsTransport.getListenPoints(),
				WebSocketTransport.getWsListenPoints(), WebSocketTransport.getWssListenPoints());
	}
	
	public static ListenPoint[] getListenPoints(Transport transport) {
		switch (transport) {
		case UDP:
			return UdpTransport.getListenPoints();
		case TCP:
			return TcpTransport.getListenPoints();
		case TLS:
			return TlsTransport.getListenPoints();
		case WS:
			return WebSocketTransport.getWsListenPoints();
		case WSS:
			return WebSocketTransport.getWssListenPoints();
		default:
			throw new IllegalArgumentException("wrong transport value="+transport);
		}
	}
	
	public static ListenPoint[] getListenPoints(Transport transport, InetAddress localhost) {
		switch (transport) {
		case UDP:
			return UdpTransport.getListenPoints(localhost);
		case TCP:
			return TcpTransport.getListenPoints(localhost);
		case TLS:
			return TlsTransport.getListenPoints(localhost);
		case WS:
			return WebSocketTransport.getWsListenPoints(localhost);
		case WSS:
			return WebSocketTransport.getWssListenPoints(localhost);
		default:
			throw new IllegalArgumentException("wrong transport value="+transport);
		}
	}
	
	public static ListenPoint[] getListenPoints(InetAddress localhost) {
		return concatenateListenPoints(UdpTransport.getListenPoints(localhost), TcpTransport.getListenPoints(localhost), TlsTransport.getListenPoints(localhost),
				WebSocketTransport.getWsListenPoints(localhost), WebSocketTransport.getWssListenPoints(localhost));
	}
	
	public static ListenPoint getListenPoint(Transport transport, InetAddress localhost, int port) {
		switch (transport) {
		case UDP:
			return UdpTransport.getListenPoint(localhost, port);
		case TCP:
			return TcpTransport.getListenPoint(localhost, port);
		case TLS:
			return TlsTransport.getListenPoint(localhost, port);
		case WS:
			return WebSocketTransport.getWsListenPoint(localhost, port);
		case WSS:
			return WebSocketTransport.getWssListenPoint(localhost, port);
		default:
			throw new IllegalArgumentException("wrong transport value="+transport);
		}
	}
	/* ========================= /Listen points ===================================== */
	
	/* ========================= Via / Contact / branch ============================= */
	private static final byte[] localAddr = new byte[]{127,0,0,1};
	public static String generateUniqueBranch(InetAddress localhost) {
		
		long now = System.currentTimeMillis();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
			Base64EncoderStream x = new Base64EncoderStream(bos);
			//write IP
			x.write(localhost != null ? localhost.getAddress() : localAddr);
			
			// write the 5 low bytes of the time
			for (int i = 0; i < 5; i++) {
				// Writes the time one byte at a time, lowest byte first, keeping 40 bits of
				// milliseconds.
				x.write((int)(now & 0xFF));
				now = now >> 8;
			}
			
			x.flush();
			// '/' is replaced with '_' so the Base64 text holds no slash inside the branch value.
			return "z9hG4bK"+bos.toString().replace('/', '_') + "-" + unique.getAndIncrement();
		} catch (IOException e) {
			throw new RuntimeException("Can't build unique branch");
		}
	}
	
	/**
	 * The TransportInfo's current address must pass checkCurrentAddress; the Via is then built
	 * from the listen point bound to that address.
	 */
	public static Via getLocalVia(TransportInfo ti) throws SipException {
		
		String err = ti.checkCurrentAddress();
		if (err != null) {
			throw new SipException(err);
		}
		return getLocalVia(ti.getCurrentAddressListenPoint());
	}
	
	public static Via getLocalVia(ListenPoint point) throws SipException {
		
		return getLocalVia(point.getTransport(), point.getSocketAddress());
	}
	
	/**
	 * Under NAT binding, a UDP address is replaced by its mapped binding, for IPv4 and IPv6 alike.
	 * WS and WSS use the random ".invalid" host and omit the port. Other transports give the
	 * address, bracketed for IPv6, and a port that is dropped (-1) when it equals the transport's
	 * default. For example, UDP on port 5060 yields no port, while UDP on 5062 keeps it.
	 */
	public static Via getLocalVia(Transport transport, InetSocketAddress addr) throws SipException {
		
		String host;
		int port = -1;
		InetAddress ia = null;
		if (natBinding != null) {
			if (transport == Transport.UDP) {
				InetSocketAddress nat = natBinding.getSipBinding(addr);
				if (nat == null) {
					throw new SipException("natBindingInterface("+addr+") returns null");
				}
				addr = nat;
			}
		} 
		
		if (transport == Transport.WS || transport == Transport.WSS) {
			host = getWsLocalHost();
		} else {
			ia = addr.getAddress();
			host = IPv6Utils.toString(ia);
			
			if (ia instanceof Inet6Address) {
				host = "[" + host + "]";
			}
			port = addr.getPort();
			if (port == getDefaultPortForTransport(transport)) {
				port = -1;
			}
		}
		Via via = new Via(transport.name(), host, port);
		// ia stays null for WS and WSS, so their branch encodes loopback bytes.
		String branch = generateUniqueBranch(ia);
		via.setBranch(branch);
		// rport is added only on UDP, and only when the rport check setting is on, which
		// initialize takes from configuration.
		if (isViaRPortCheckOn && transport == Transport.UDP) {
			via.setRPort();
		}
		return via;
	}
	
	public static Contact getLocalContact(TransportInfo ti, String user) throws SipException {
		String err = ti.checkCurrentAddress();
		if (err != null) {
			throw new SipException(err);
		}
		return getLocalContact(ti.getCurrentAddressListenPoint(), user);
	}
	
	public static Contact getLocalContact(ListenPoint point, String user) throws SipException {
		
		return getLocalContact(point.getTransport(), point.getSocketAddress(), user);
	}
	
	/**
	 * Unlike getLocalVia, only IPv4 UDP addresses are mapped through the NAT binding. When mapped,
	 * both the host and the port shown come from the mapped binding.
	 */
	public static Contact getLocalContact(Transport tp, InetSocketAddress addr, String user) throws SipException {
		
		InetAddress ia = addr.getAddress();
		
		// A null mapping aborts Contact creation rather than advertising the unmapped local
		// address.
		if (natBinding != null) {
			if (tp == Transport.UDP) {
				if (ia instanceof Inet4Address) {
					InetSocketAddress nat = natBinding.getSipBinding(addr);
					if (nat == null) {
						throw new SipException("natBindingInterface("+addr+") returns null");
					}
					addr = nat;
					ia = addr.getAddress();
				}
			}
		} 
		
		SipURL u = new SipURL();
		u.setProtocol("sip");
		
		// WebSocket contacts use the shared random ".invalid" host and carry no port.
		if (tp == Transport.WS || tp == Transport.WSS) {
			String host = getWsLocalHost();
			u.setHost(host);
		} else {
			String host = IPv6Utils.toString(ia);
			u.setHost(ia instanceof Inet6Address ? "[" + host + "]" : host);
			int port = addr.getPort();
			// don't send default port
			if (port != getDefaultPortForTransport(tp)) {
				u.setPort(port);
			}
		}
		if (tp == Transport.UDP) {
			u.setTransport("udp");
		} else if (tp == Transport.TCP) {
			u.setTransport("tcp");
		} else if (tp == Transport.TLS) {
			u.setTransport("tls");
		} else if (tp == Transport.WS) {
			u.setTransport("ws");
		} else if (tp == Transport.WSS) {
			u.setTransport("ws");
		}
		
		// Without a user name the URL has no user part; the display name is always empty.
		if (user != null) {
			u.setUserName(user);
		}
		return new Contact(new NameAddress("", u));
	}
	
	/**
	 * These are the values getLocalVia and getLocalContact compare against to leave out the port,
	 * and the value createResponseTI uses when a Via has neither rport nor port. A null transport
	 * makes the switch throw a NullPointerException.
	 */
	public static int getDefaultPortForTransport(Transport tp) {
		
		switch (tp) {
		case UDP: return 5060;
		case TCP: return 5060;
		case TLS: return 5061;
		case WS: return 80;
		case WSS: return 443;
		}
		throw new IllegalArgumentException("illegal transport "+tp);
	}
	/* ========================= /Via / Contact / branch ============================= */
	
	/* ====================== >>> Calculations check via =========================== */
	static boolean isViaReceivedCheckOn = true;
	/**
	 * Defaults in effect until initialize replaces them with the configured values.
	 */
	static boolean isViaRPortCheckOn = false;
	static boolean isForceRPort = false;
	
	public static void setViaReceivedCheck(boolean is) {
		isViaReceivedCheckOn = is;
	}
	
	public static boolean getViaReceivedCheck() {
		return isViaReceivedCheckOn;
	}
	
	public static void setViaRPortCheck(boolean is) {
		isViaRPortCheckOn = is;
	}
	
	public static boolean getViaRPortCheck() {
		return isViaRPortCheckOn;
	}
	
	public static boolean isForceRPort() {
		return isForceRPort;
	}
	
	public static void setForceRPort(boolean forceRPort) {
		isForceRPort = forceRPort;
	}
	
	public static TransportInfo createResponseTI(SipRequest req, TransportInfo ti) throws SipException {
		return createResponseTI(req.getVia(true), ti);
	}
		
	/**
	 * Chooses the address a response goes to. The port is the rport value for UDP when rport is
	 * present (or the request's source port if rport has no value), else the Via port, else the
	 * transport's default. The address is normally the request's source address, not the Via host.
	 * For UDP with maddr it is instead the first result of resolving maddr in the same IP family
	 * as the request.
	 */
	public static TransportInfo createResponseTI(Via via, TransportInfo ti) throws SipException {
		
		String err = ti.checkCurrentAddress();
		if (err != null) {
			throw new SipException("Wrong request TI: "+err);
		}
		
		TransportHostPort ths = ti.getCurrentAddress();
		Transport transport = ths.getTransport();
		ListenPoint currentAddressListenPoint = ti.getCurrentAddressListenPoint();
		
		int rPort;
		if (via.hasRPort() && ti.isUDP()) {
			rPort = via.getRPort();
			// -1 stands for rport present without a value, so the request's actual source port is
			// used. For example, a request from port 40123 with a bare rport is answered on 40123.
			if (rPort == -1) {
				rPort = ti.getCurrentAddress().getPort();
			}
		} else if (via.hasPort()) {
			rPort = via.getPort();
		} else {
			rPort = getDefaultPortForTransport(transport);
		}
		
		InetAddress addr;
		if (ti.isUDP() && via.hasMAddr()) {
			String maddr = via.getMAddr();
			// ipv6 support: request tp, sip scheme, ip version
			boolean isCurrentAddressIPv6 = ti.isCurrentAddressIPv6();
			
			TransportHostPort[] ths0;
			try {
				ths0 = resolveDNS((isCurrentAddressIPv6 ? IpPref.IPv6 : IpPref.IPv4), "sip", maddr, rPort, "udp");
			} catch (Throwable e) {
				throw new SipException("Can't resolve DNS" + maddr);
			}
			// Only the first resolved address is used; an empty result throws
			// ArrayIndexOutOfBoundsException here.
			addr = ths0[0].getAddress();
		} else {
			addr = ths.getAddress();
		}
		// The response leaves through the same listen point that received the request.
		return new TransportInfo(addr, rPort, currentAddressListenPoint);
	}
	
	public static void checkViaReceived(SipRequest request, TransportInfo ti) throws SipException {
		
		long start = logVia.isDebugEnabled() ? System.currentTimeMillis() : 0;
		// 1. Via received check
		boolean isReceivedAdd = false;
		boolean isRPortAdd = false;
		Via via = request.getVia(true);
		if (isViaReceivedCheckOn) {
			// Comparing strings means a Via host that is a name, or an IPv6 address written
			// differently, counts as different, and received is added.
			String remoteAddress = ti.getCurrentAddress().getAddress().getHostAddress();
			String receivedIndication = via.getHost();
			isReceivedAdd = !remoteAddress.equals(receivedIndication);
		}
		if (via.getTransport().equals("UDP")) {
			// 2. fill rport when it was sent without value, or when it is forced
			if (via.hasRPort() ? via.hasRPortWithoutValue() : isForceRPort()) {
				isRPortAdd = true;
			}
		}
		if (isReceivedAdd || isRPortAdd) {
			Via[] vs = request.getVias();
			Via via0;
			// The top Via is cloned and the copy goes back into the array, so the original Via
			// object is not edited in place.
			via0 = (Via)vs[0].clone();
			if (isReceivedAdd) {
				String hostAddress = ti.getCurrentAddress().getAddress().getHostAddress();
				via0.setReceived(hostAddress);
			}
			if (isRPortAdd) {
				via0.setRPort(ti.getCurrentAddress().getPort());
			}
			vs[0] = via0;
			// The previous lock state is restored after setVias, so a request that arrived locked
			// is still locked afterwards.
			boolean isLocked = request.unlock();
			request.setVias(vs);
			if (isLocked) {
				request.lock();
			}
		}
		
		if (logVia.isDebugEnabled()) {
			long stop = System.currentTimeMillis();
			logVia.debug("time: "+(stop-start)+" ms");
		}
	}
	
	/**
	 * Only TCP and TLS connections support a closed callback; any other transport throws
	 * SipException.
	 */
	public static boolean setConnectionClosedCallback(ConnectionClosedCallback c, TransportInfo tiConn) throws SipException {
		Transport t = tiConn.getCurrentAddressTransport();
		if (t == null) {
			throw new SipException("TransportInfo: no set current remote address");
		}
		
		switch (t) {
		case TCP: return TcpTransport.setConnectionClosedCallback(c, tiConn);
		case TLS: return TlsTransport.setConnectionClosedCallback(c, tiConn);
		default:
			throw new SipException("connection closed callback used for TCP/TLS transport");
		}
	}
	
	public static void sendMessage(SipMessage msg, TransportInfo ti, int flags) throws SipException {
		
		// The hook runs before lock, so it can still change the message; after lock, the
		// transports send it as it stands.
		if (beforeSend != null) {
			beforeSend.beforeSendMessage(msg, ti, flags);
		}
		msg.lock();
		
		Transport t = ti.getCurrentAddressTransport();
		if (t == null) {
			throw new SipException("TransportInfo: no set current remote address");
		}
		switch (t) {
		case UDP: UdpTransport.sendMessage(msg, ti, flags); break;
		case TCP: TcpTransport.sendMessage(msg, ti, flags); break;
		case TLS: TlsTransport.sendMessage(msg, ti, flags); break;
		case WS: 
		case WSS:
			WebSocketTransport.sendMessage(msg, ti, flags); break;
		default:
			throw new IllegalArgumentException("sendMessage: illegal transport "+t);
		}
	}	
	
	/**
	 * UDP responses go to viaTI, the address derived from the Via. TCP and TLS first try target,
	 * the connection the request arrived on. WS and WSS only ever use target. The TransportInfo
	 * returned is the one actually used, which for NIO is a copy of target.
	 */
	public static TransportInfo sendResponse(SipMessage resp, TransportInfo target, TransportInfo viaTI) throws SipException {
		
		Transport t = target.getCurrentAddressTransport();
		if (t == null) {
			throw new SipException("TransportInfo: no set current remote address");
		}
		switch (t) {
		case UDP: TransportManager.sendMessage(resp, viaTI, 0); return viaTI;
		case TCP: return sendResponse(TcpTransport.useNio, TcpTransport.logConn, resp, target, viaTI);
		case TLS: return sendResponse(TlsTransport.useNio, TlsTransport.logConn, resp, target, viaTI);
		case WS: 
		case WSS:
			WebSocketTransport.sendMessage(resp, target, 0); return target;
		default:
			throw new IllegalArgumentException("sendMessage: illegal transport "+t);
		}
	}
	
	/**
	 * Without NIO, the send on target carries EXCEPTION so a failure is thrown here, and the
	 * response is then sent to viaTI with CREATE. With NIO, a failure is reported later, so the
	 * copy carries an error callback that retries on viaTI with CREATE from the pool.
	 */
	public static TransportInfo sendResponse(boolean useNio, Logger conn, final SipMessage resp, TransportInfo target, final TransportInfo viaTI) throws SipException {
		
		if (useNio) {
			// Cloning keeps the callback off the caller's TransportInfo, so later sends on the
			// original target do not trigger this retry.
			TransportInfo tiCopy = (TransportInfo)target.clone();
			
			final Logger logConn = conn;
			tiCopy.data = new TransportErrorInterface() {
				@Override
				public void transportError(Throwable e) {
					logConn.warn("Try open connection for response: "+resp.toShortString(false)+" to "+viaTI);
					try {
						TransportManager.sendMessage(resp, viaTI, TransportManager.CREATE);
					} catch (SipException e1) {
						logConn.error("Failed reopen connection for response: "+resp.toString()+" to "+viaTI);
					}
				}
			};
			
			TransportManager.sendMessage(resp, tiCopy, 0);
			return tiCopy;
		} else {
			try {
				TransportManager.sendMessage(resp, target, TransportManager.EXCEPTION);
				return target;
			} catch (SipException e) {
				TransportManager.sendMessage(resp, viaTI, TransportManager.CREATE);
				return viaTI;
			}
		}
	}
	/* ********************* <<< Sending *************************** */
	
	/* ********************* >>> Receiving *************************** */
	static class IncomingMessageProcessing implements Runnable {
		
		SipMessage message;
		TransportInfo transportInfo;
		
		public IncomingMessageProcessing(SipMessage message, TransportInfo transportInfo) {
			super();
			this.message = message;
			this.transportInfo = transportInfo;
		}
		
		@Override
		public void run() {
			// Delivery goes through the static core as it stands when the task runs, not when it
			// was queued.
			core.incomingMessage(message, transportInfo);
		}
	}
	/* ********************* <<< Receiving *************************** */
	
	/* ========================= Transport errors ==================================== */
	public static final int EXCEPTION = 1;
	public static final int CREATE = 2;
	
	/**
	 * With EXCEPTION the failure is rethrown as a SipException carrying only the original message.
	 * Otherwise it goes to the TransportInfo's error callback, if there is one.
	 */
	static void transportError(int flags, TransportInfo ti, final Throwable e) throws SipException {
		if (isExceptionFlag(flags)) {
			throw new SipException(e.getMessage());
		} else {
			transportError(ti, e);
		}
	}
	
	static void transportError(TransportInfo ti, final Throwable e) {
		// The callback runs on the pool, not on the caller's thread. A TransportInfo whose data is
		// not a TransportErrorInterface is ignored, and anything the callback throws is dropped.
		if (ti.getData() instanceof TransportErrorInterface) {
			final TransportErrorInterface tei = (TransportErrorInterface)ti.getData();
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						tei.transportError(e);
					} catch (Throwable e) {
					}					
				}
			});
			return;
		}
	}
	/* ========================= /Transport errors ==================================== */
	
	
	/* ========================= Counters ============================================ */
	public static long getMessagesNumber(Transport transport, boolean localErrors) {
		// A null transport sums UDP, TCP and TLS. WS and WSS have no counters here and raise
		// IllegalArgumentException.
		if (transport == null) {
			return UdpTransport.getMessagesNumber(localErrors) + 
					TcpTransport.getMessagesNumber(localErrors) +
					TlsTransport.getMessagesNumber(localErrors);
		} else {
			switch (transport) {
			case UDP: return UdpTransport.getMessagesNumber(localErrors);
			case TCP: return TcpTransport.getMessagesNumber(localErrors);
			case TLS: return TlsTransport.getMessagesNumber(localErrors);
			default:
				throw new IllegalArgumentException("Unknown transport "+transport.name());
			}
		}
	}
	
	/**
	 * Clears counters the same way getMessagesNumber reads them: null clears UDP, TCP and TLS, and
	 * WS or WSS throws IllegalArgumentException.
	 */
	public static void clearMessagesNumber(Transport transport, boolean localErrors) {
		if (transport == null) {
			UdpTransport.clearMessagesNumber(localErrors);
			TcpTransport.clearMessagesNumber(localErrors);
			TlsTransport.clearMessagesNumber(localErrors);
		} else {
			switch (transport) {
			case UDP: UdpTransport.clearMessagesNumber(localErrors); break;
			case TCP: TcpTransport.clearMessagesNumber(localErrors); break;
			case TLS: TlsTransport.clearMessagesNumber(localErrors); break;
			default:
				throw new IllegalArgumentException("Unknown transport " + transport.name());
			}
		}
	}
	/* ========================= /Counters ============================================ */
	
	public static boolean isCreateFlag(int flags) {
		// Each test checks only its own bit, so the other flag may be set at the same time.
		return (flags & CREATE) != 0;
	}
	
	public static boolean isExceptionFlag(int flags) {
		return (flags & EXCEPTION) != 0;
	}
	
}
