package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportHostPort;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that store global configuration variable
 */
public final class SipConfiguration {

    // Logger
    private static final Logger log = LoggerFactory.getLogger("SipConfig");

    /**
     * The maximum port number.
     */
    private static final int MAX_PORT = 0xffff;

    /**
     * Java Timer threads number
     * <p/>
     * The default is 10
     */
    private static int timerThreads;


    /**
     * Keep connection alive with this period,
     * set to 5 min by default.
     * In milliseconds.
     */
    private static long tcpKeepAlive;

    /**
     * Keep connection alive with this period,
     * set to 5 min by default.
     * In milliseconds.
     */
    private static long tlsKeepAlive;


    /**
     * Period for the cleaning tasks, in milliseconds
     * Set to 1 min by default.
     */
    private static long tlsCleaningInterval;

    /**
     * Period for the cleaning tasks, in milliseconds
     * Set to 1 min by default.
     */
    private static long tcpCleaningInterval;

    /**
     * Android context
     */
    private static Object androidContext;

    /**
     * Socket Server Table
     */
    private static final List<TransportHostPort> listenPoints = new ArrayList<TransportHostPort>();


    /**
     * Cache of server transactions.
     */
    private static final List<String[]> transactionServerTable = new ArrayList<String[]>();

    /**
     * Cache of server requests.
     */
    private static final List<String[]> requestServerTable = new ArrayList<String[]>();

    /**
     * Map containing the configuration parameters.
     * maps a String (parameter name) to a String[] (parameter value).
     */
    private static final Map<String, String[]> parametersTable = new TreeMap<String, String[]>();

    /**
     * Transport Parameters
     */
    private static int udpQueueMaxSize; // UDP queue max size
    /**
     * Traffic class defaults to 104 in clear().
     */
    private static int udpTrafficClass; // UDP traffic class
    static boolean natTraversalContact;
    private static boolean tcpAcceptIncomingConnection; // TCP -> accept incoming connections
    private static boolean tlsAcceptIncomingConnection; // TLS -> accept incoming connections
    private static String tlsVersion;
    private static int tcpConnectionTimeout;
    private static int tlsConnectionTimeout;
    private static boolean useNio;

    /**
     * TLS Parameters
     */
    private static String tlsKeyStoreProvider;
    private static String tlsKeyStoreFormat;
    private static String tlsCertStoreFormat;
    private static boolean tlsNeedClientAuth;
    private static String[] tlsKeyStore; // [0] = file , [1] = pass , [2] = keypass
    /**
     * Even slots hold files and odd slots hold passwords. The length is always a multiple of two.
     */
    private static String[] tlsTrusted; // doubled array of file/pass by order [0] [1] , [2] [3]

    /**
     * Maximum number of TCP connections
     */
    private static int maxTcpConnections;

    /**
     * Maximum number of TLS connections
     */
    private static int maxTlsConnections;

    /**
     * Session Timer (RFC 4028) Parameters
     */
    private static boolean stSupported; // is Session Timers supported by this implementation
    private static int stSE; // default value for "Session-Expires" header
    private static int stMinSE; // default value for "Min-SE" header
    private static boolean stClientForceUse; // force the use of session timers by the client
    private static boolean stServerForceUse; // force the use of session timers by the server
    private static boolean stClientForceUseMinSE;
    private static boolean stClientUseRefresherUAC;
    private static boolean stServerPreferRefresherUAS;


    /**
     * UDP parser threads
     */
    static int minUdpParsers;
    static int maxUdpParsers;
    static int udpInspection;


    private static boolean tcpCRLFKeepAlive;
    private static long tcpCRLFKeepAliveSendPingMs;
    private static long tcpCRLFKeepAliveWaitPongMs;

    private static boolean tlsCRLFKeepAlive;
    private static long tlsCRLFKeepAliveSendPingMs;
    private static long tlsCRLFKeepAliveWaitPongMs;

    private static int wsConnectionTimeout;
    private static long wsKeepAliveSendPingMs;
    private static long wsKeepAliveWaitPongMs;

    /**
     * Technical Parameters
     */
    private static boolean viaReceivedCheck = true;
    static boolean viaRPortCheck = false;
    static boolean forceRPort = false;

    private static int serverLiveWithoutSendAnswer;
    private static int serverLiveAfterCompleted;
    private static int serverAckTimeout;
    private static int serverLiveAfterConfirmed;
    private static int serverFirstRetransmission;
    private static int serverMaxRetransmission;
    private static int clientResponseTimeout;
    private static int clientResponseTimeoutAfterTrying;
    private static int clientResponseTimeoutAfterRinging;
    private static int clientLiveAfterCompleted;
    private static int clientInviteLiveAfterCompleted;
    private static int clientFirstRetransmission;
    private static int clientMaxRetransmission;
    private static boolean useAlwaysContentLength;
    private static int maxForwards;

    // Load default values
    static {
        // clear() assigns every default and empties the collections. It must run here, after the
        // static final lists and map above have been created; otherwise clear() would hit null
        // collections.
        clear();
    }

    // Prohibit creation of new object
    private SipConfiguration() {

    }

    /**
     * Returns the Tcp Connection Timeout.
     * <p/>
     * The default value is 10 000 so 10 sec.
     *
     * @return max time in ms to stay in the connecting state
     */
    public static int getTcpConnectionTimeout() {
        return tcpConnectionTimeout;
    }

    /**
     * Sets the Tcp Connection Timeout in ms.
     * <p/>
     *
     * @param timeout the time in ms to stay in the connecting state
     */
    public static void setTcpConnectionTimeout(int timeout) {
        tcpConnectionTimeout = timeout;
    }

    /**
     * Returns the Tls Connection Timeout.
     * <p/>
     * The default value is 10 000 so 10 sec.
     *
     * @return max time in ms to stay in the connecting state
     */
    public static int getTlsConnectionTimeout() {
        return tlsConnectionTimeout;
    }

    /**
     * Sets the Tls Connection Timeout in ms.
     * <p/>
     *
     * @param timeout the time in ms to stay in the connecting state
     */
    public static void setTlsConnectionTimeout(int timeout) {
        tlsConnectionTimeout = timeout;

    }

    /**
     * Returns the default TLS version used in connections
     *
     * @return <code>String</code> representing the TLS version
     */
    public static String getTlsVersion() {
        return tlsVersion;
    }

    /**
     * Sets the default TLS version to be used in connections
     *
     * @param tlsVersion the TLS version
     */
    public static void setTlsVersion(String tlsVersion) {
        SipConfiguration.tlsVersion = tlsVersion;

    }


    /**
     * Return if this stack replace contact anduse RFC3581 rewise via
     *
     * @return boolean if it uses NAT Handling.
     */
    public static boolean getNatTraversalContact() {
        return natTraversalContact;
    }

    /**
     * Sets if this stack should replace contact and use RFC3581 rewise via
     *
     * @param activate enable the use of NAT Handling.
     */
    public static void setNatTraversalContact(boolean activate) {
        natTraversalContact = activate;
    }

    public static Object getAndroidContext() {
        return androidContext;
    }

    public static void setAndroidContext(Object context) {
        androidContext = context;
    }

    /**
     * Return The number of Java Timers in stack to process Server and Client Transaction.
     *
     * @return number of timer threads
     */
    public static int getTimerThreads() {
        return timerThreads;
    }

    /**
     * Sets The number of Java Timers in stack to process Server and Client Transaction.
     *
     * @param threads number of timer threads
     */
    public static void setTimerThreads(int threads) {
        timerThreads = threads;
    }

    /**
     * Return how long can a TCP connection stay alive.
     *
     * @return max time in ms to keep an idle TCP connection alive
     */
    public static long getTcpKeepAlive() {
        return tcpKeepAlive;
    }

    /**
     * How long can a TCP connection stay alive.
     *
     * @param milliseconds max time in ms to keep an idle connection alive
     */
    public static void setTcpKeepAlive(long milliseconds) {
        tcpKeepAlive = milliseconds;
    }

    public static long getTcpCleaningInterval() {
        return tcpCleaningInterval;
    }

    public static void setTcpCleaningInterval(long milliseconds) {
        tcpCleaningInterval = milliseconds;
    }

    /**
     * Configures TCP CRLF keep-alive
     *
     * @param enable       enable ping/pong
     * @param keepAliveMs  ping period, in milliseconds
     * @param pongWaitMs   time to wait for the pong, in milliseconds
     */
    public static void setTcpCRLFKeepAlive(boolean enable, long keepAliveMs, long pongWaitMs) {
        // The enable flag, ping period and pong wait are always set together in one call. There is
        // no setter for one alone.
        tcpCRLFKeepAlive = enable;
        tcpCRLFKeepAliveSendPingMs = keepAliveMs;
        tcpCRLFKeepAliveWaitPongMs = pongWaitMs;
    }

    public static boolean getTcpCRLFKeepAlive() {
        return tcpCRLFKeepAlive;
    }

    public static long getTcpCRLFKeepAliveSendPingMs() {
        return tcpCRLFKeepAliveSendPingMs;
    }

    public static long getTcpCRLFKeepAliveWaitPongMs() {
        return tcpCRLFKeepAliveWaitPongMs;
    }

    public static String getTlsKeyStoreProvider() {
        return tlsKeyStoreProvider;
    }

    public static void setTlsKeyStoreProvider(String tlsKeyStoreProvider) {
        SipConfiguration.tlsKeyStoreProvider = tlsKeyStoreProvider;
    }

    /**
     * Return how long can a TLS connection stay alive.
     *
     * @return max time in ms to keep an idle TLS connection alive
     */
    public static long getTlsKeepAlive() {
        return tlsKeepAlive;
    }

    /**
     * How long can a TLS connection stay alive.
     *
     * @param milliseconds max time in ms to keep an idle connection alive
     */
    public static void setTlsKeepAlive(long milliseconds) {
        tlsKeepAlive = milliseconds;
    }

    public static long getTlsCleaningInterval() {
        return tlsCleaningInterval;
    }

    public static void setTlsCleaningInterval(long milliseconds) {
        tlsCleaningInterval = milliseconds;
    }

    /**
     * Configures TLS CRLF keep-alive
     *
     * @param enable       enable ping/pong
     * @param keepAliveMs  ping period, in milliseconds
     * @param pongWaitMs   time to wait for the pong, in milliseconds
     */
    public static void setTlsCRLFKeepAlive(boolean enable, long keepAliveMs, long pongWaitMs) {
        // Same rule as the TCP variant: all three TLS CRLF values are replaced in one call.
        tlsCRLFKeepAlive = enable;
        tlsCRLFKeepAliveSendPingMs = keepAliveMs;
        tlsCRLFKeepAliveWaitPongMs = pongWaitMs;
    }

    public static boolean getTlsCRLFKeepAlive() {
        return tlsCRLFKeepAlive;
    }

    public static long getTlsCRLFKeepAliveSendPingMs() {
        return tlsCRLFKeepAliveSendPingMs;
    }

    public static long getTlsCRLFKeepAliveWaitPongMs() {
        return tlsCRLFKeepAliveWaitPongMs;
    }

    /**
     * Return The max number of packets that can be in the waiting queue during parsing.
     *
     * @return max number of udp packet in the request queue
     */
    public static int getUdpQueueMaxSize() {
        return udpQueueMaxSize;
    }

    /**
     * Sets The max number of packets that can be in the waiting queue during parsing.
     *
     * @param numOfPackets maxsize of udp queue
     */
    public static void setUdpQueueMaxSize(int numOfPackets) {
        udpQueueMaxSize = numOfPackets;
    }

    /**
     * Return the UDP traffic class value.
     *
     * @return int representing the traffic class value
     */
    public static int getUdpTrafficClass() {
        return udpTrafficClass;
    }

    /**
     * Sets the UDP traffic class value.
     *
     * @param trafficClass udp traffic class value
     */
    public static void setUdpTrafficClass(int trafficClass) {
        udpTrafficClass = trafficClass;
    }

    /**
     * Gets the path to the KeyStore file
     *
     * @return keyStore
     */
    public static String getTlsKeyStoreFile() {
        // tlsKeyStore is null until setTlsKeyStore is called and again after clear(). All three
        // keystore getters then return null.
        return tlsKeyStore == null ? null : tlsKeyStore[0];
    }

    /**
     * Gets the password of the KeyStore
     *
     * @return keyStorePass
     */
    public static String getTlsKeyStorePass() {
        return tlsKeyStore == null ? null : tlsKeyStore[1];
    }

    /**
     * Gets the key password of the KeyStore
     *
     * @return keyStoreKeyPass
     */
    public static String getTlsKeyStoreKeyPass() {
        return tlsKeyStore == null ? null : tlsKeyStore[2];
    }

    /**
     * Sets the KeyStore parameters.
     *
     * @param keyStore
     * @param keyStorePass
     * @param keyStoreKeyPass
     */
    public static void setTlsKeyStore(String keyStore, String keyStorePass, String keyStoreKeyPass) {
        // A fresh three-slot array is built on every call, so earlier values are replaced as a
        // whole: [0] file, [1] store password, [2] key password.
        tlsKeyStore = new String[3];
        tlsKeyStore[0] = keyStore;
        tlsKeyStore[1] = keyStorePass;
        tlsKeyStore[2] = keyStoreKeyPass;
    }

    /**
     * Sets the format of the keystore for TLS connections.
     *
     * @param keyStoreFormat the format of the key store
     */
    public static void setTlsKeyStoreFormat(String keyStoreFormat) {
        SipConfiguration.tlsKeyStoreFormat = keyStoreFormat;
    }

    /**
     * Gets the KeyStore format that will be used for TLS connections.
     *
     * @return the format of the KeyStore that will be used when initializing tls connections
     */
    public static String getTlsKeyStoreFormat() {
        return tlsKeyStoreFormat;
    }

    /**
     * Clear TrustStore
     */
    public static void clearTlsTrusted() {
        tlsTrusted = null;
    }

    /**
     * Gets the number of TrustStore configured
     *
     * @return int
     */
    public static int getTlsTrustedNumber() {
        // The count is half the array length, since entries are file/password pairs. A null array
        // means no trust stores, so 0.
        return tlsTrusted == null ? 0 : tlsTrusted.length / 2;
    }

    /**
     * Gets the file of TrustStore
     *
     * @return trustStore
     */
    public static String getTlsTrustedFile(int i) {
        // Pair i starts at slot 2*i. For example, pair 1 has its file at [2] and its password at
        // [3].
        return getTlsTrustedElement(i * 2);
    }

    /**
     * Gets the password of the TrustStore
     *
     * @return trustStorePass
     */
    public static String getTlsTrustedPass(int i) {
        return getTlsTrustedElement(i * 2 + 1);
    }

    /**
     * Gets the TrustStore specific element
     *
     * @return String
     */
    private static String getTlsTrustedElement(int i) {
        // An index at or past the end gives null, not an exception, so callers can probe past
        // getTlsTrustedNumber().
        return tlsTrusted == null || i >= tlsTrusted.length ? null : tlsTrusted[i];
    }

    /**
     * Add a TrustStore
     *
     * @param trustStore
     * @param trustStorePass
     */
    public static void addTlsTrusted(String trustStore, String trustStorePass) {
        String[] buffer;
        // Each trust store takes two slots, file then password. Appending copies into a new array
        // two longer, for example length 2 becomes 4 with the new pair at [2] and [3]. The array
        // is replaced, not resized.
        int l = tlsTrusted != null ? tlsTrusted.length : 0;
        buffer = new String[l + 2];
        if (l != 0) System.arraycopy(tlsTrusted, 0, buffer, 0, l);
        // Post-increment puts the file at the old length and the password right after it.
        buffer[l++] = trustStore;
        buffer[l] = trustStorePass;
        tlsTrusted = buffer;
    }

    /**
     * Sets the format of the certstore (for crl and trusted certs)
     *
     * @param certStoreFormat the format of the cert store
     */
    public static void setTlsCertStoreFormat(String certStoreFormat) {
        SipConfiguration.tlsCertStoreFormat = certStoreFormat;
    }

    /**
     * Gets the format of the CertStore that will be used for TLS connections.
     *
     * @return the format of the CertStore that will be used when initializing tls connections
     */
    public static String getTlsCertStoreFormat() {
        return tlsCertStoreFormat;
    }

    /**
     * Whether or not client authentication is required when running a TLS server.
     *
     * @return true if the TLS server needs client authentication; false otherwise.
     */
    public static boolean getTlsNeedClientAuth() {
        return tlsNeedClientAuth;
    }

    /**
     * Sets whether or not client authentication is required when running a TLS server.
     *
     * @param needClientAuth true to require TLS client authentication; false otherwise.
     */
    public static void setTlsNeedClientAuth(boolean needClientAuth) {
        SipConfiguration.tlsNeedClientAuth = needClientAuth;
    }

    /**
     * Get maximum number of TCP connections
     *
     * @return this maxTcpConnections
     */
    public static int getMaxTcpConnections() {
        return maxTcpConnections;
    }

    /**
     * Set maximum number of TCP connections
     *
     * @param maxTcpConnections this maxTcpConnections to set
     */
    public static void setMaxTcpConnections(int maxTcpConnections) {
        SipConfiguration.maxTcpConnections = maxTcpConnections;
    }

    /**
     * Get maximum number of TLS connections
     *
     * @return this maxTlsConnections
     */
    public static int getMaxTlsConnections() {
        return maxTlsConnections;
    }

    /**
     * Set maximum number of TLS connections
     *
     * @param maxTlsConnections this maxTlsConnections to set
     */
    public static void setMaxTlsConnections(int maxTlsConnections) {
        SipConfiguration.maxTlsConnections = maxTlsConnections;
    }

    /**
     * Returns if Session Timers is supported by this implementation
     *
     * @return stSupported
     */
    public static boolean getStSupported() {
        return stSupported;
    }

    /**
     * Sets if Session Timers is supported by this implementation
     *
     * @param stSupported the stSupported to set
     */
    public static void setStSupported(boolean stSupported) {
        SipConfiguration.stSupported = stSupported;
    }

    /**
     * Returns the stSE default value for "Session-Expires" header
     *
     * @return The stSE default value for "Session-Expires" header.
     */
    public static int getStSE() {
        return stSE;
    }

    /**
     * Sets the stSE default value for "Session-Expires" header
     *
     * @param stSE The stSE to set default value for "Session-Expires" header.
     */
    public static void setStSE(int stSE) {
        SipConfiguration.stSE = stSE;
    }

    /**
     * Returns the stMinSE default value for "Min-SE" header
     *
     * @return The stMinSE default value for "Min-SE" header.
     */
    public static int getStMinSE() {
        return stMinSE;
    }

    /**
     * Sets the stMinSE default value for "Min-SE" header
     *
     * @param stMinSE The stMinSE to set default value for "Min-SE" header.
     */
    public static void setStMinSE(int stMinSE) {
        SipConfiguration.stMinSE = stMinSE;
    }

    /**
     * Returns whether the client forces the use of session timers
     *
     * @return The stClientForceUse
     */
    public static boolean getStClientForceUse() {
        return stClientForceUse;
    }

    /**
     * Sets whether the client forces the use of session timers
     *
     * @param stClientForceUse The stClientForceUse to set
     */
    public static void setStClientForceUse(boolean stClientForceUse) {
        SipConfiguration.stClientForceUse = stClientForceUse;
    }

    /**
     * Returns whether the server forces the use of session timers
     *
     * @return The stServerForceUse
     */
    public static boolean getStServerForceUse() {
        return stServerForceUse;
    }

    /**
     * Sets whether the server forces the use of session timers
     *
     * @param stServerForceUse The stServerForceUse to set
     */
    public static void setStServerForceUse(boolean stServerForceUse) {
        SipConfiguration.stServerForceUse = stServerForceUse;
    }

    /**
     * Returns the stClientForceUseMinSE
     *
     * @return The stClientForceUseMinSE
     */
    public static boolean getStClientForceUseMinSE() {
        return stClientForceUseMinSE;
    }

    /**
     * Sets the stClientForceUseMinSE
     *
     * @param stClientForceUseMinSE The stClientForceUseMinSE to set
     */
    public static void setStClientForceUseMinSE(boolean stClientForceUseMinSE) {
        SipConfiguration.stClientForceUseMinSE = stClientForceUseMinSE;
    }

    /**
     * Returns the stClientUseRefresherUAC
     *
     * @return The stClientUseRefresherUAC
     */
    public static boolean getStClientUseRefresherUAC() {
        return stClientUseRefresherUAC;
    }

    /**
     * Sets the stClientUseRefresherUAC
     *
     * @param stClientUseRefresherUAC The stClientUseRefresherUAC to set
     */
    public static void setStClientUseRefresherUAC(boolean stClientUseRefresherUAC) {
        SipConfiguration.stClientUseRefresherUAC = stClientUseRefresherUAC;
    }

    /**
     * Returns the stServerPreferRefresherUAS
     *
     * @return The stServerPreferRefresherUAS
     */
    public static boolean getStServerPreferRefresherUAS() {
        return stServerPreferRefresherUAS;
    }

    /**
     * Sets the stServerPreferRefresherUAS
     *
     * @param stServerPreferRefresherUAS The stServerPreferRefresherUAS to set
     */
    public static void setStServerPreferRefresherUAS(boolean stServerPreferRefresherUAS) {
        SipConfiguration.stServerPreferRefresherUAS = stServerPreferRefresherUAS;
    }

    /**
     * Sets if accept incoming TCP connections
     *
     * @param acceptIncomingConnection true or false
     */
    public static void setTcpAcceptIncomingConnection(boolean acceptIncomingConnection) {
        tcpAcceptIncomingConnection = acceptIncomingConnection;
    }

    /**
     * Returns the tcpAcceptIncomingConnection
     *
     * @return true or false
     */
    public static boolean getTcpAcceptIncomingConnection() {
        return tcpAcceptIncomingConnection;
    }


    /**
     * Sets if accept TLS incoming connections
     *
     * @param acceptIncomingConnection true or false
     */
    public static void setTlsAcceptIncomingConnection(boolean acceptIncomingConnection) {
        tlsAcceptIncomingConnection = acceptIncomingConnection;
    }

    /**
     * Returns the tlsAcceptIncomingConnection
     *
     * @return true or false
     */
    public static boolean getTlsAcceptIncomingConnection() {
        return tlsAcceptIncomingConnection;
    }

    /**
     * Sets Use NIO instead of blocking TCP reader for tcp mode
     *
     * @param useNio true or false
     */
    public static void setUseNio(boolean useNio) {
        SipConfiguration.useNio = useNio;
    }

    /**
     * Returns TCP mode
     *
     * @return true or false
     */
    public static boolean getUseNio() {
        return useNio;
    }

    public static void setWsConnectionTimeout(int timeout) {
        wsConnectionTimeout = timeout;
    }

    public static int getWsConnectionTimeout() {
        return wsConnectionTimeout;
    }

    public static long getWsKeepAliveSendPingMs() {
        return wsKeepAliveSendPingMs;
    }

    public static long getWsKeepAliveWaitPongMs() {
        return wsKeepAliveWaitPongMs;
    }

    /**
     * Both WebSocket ping values are replaced together. clear() resets them to 0.
     */
    public static void setWsKeepAlive(long keepAliveSendPingMs, long keepAliveWaitPongMs) {
        wsKeepAliveSendPingMs = keepAliveSendPingMs;
        wsKeepAliveWaitPongMs = keepAliveWaitPongMs;
    }

    /**
     * Add an Address on the local host that the SipStack can read from.
     *
     * @param transport type control UDP TCP TLS etc
     * @param host      the InetAddress of the sip Address.
     * @param port      int the Port number of the Address.
     * @throws IllegalArgumentException if null host or if the port is < 0 or > 65535.
     */
    public static synchronized boolean addListenPoint(Transport transport, InetAddress host, int port) {

        // Port is between 0 and 65535.
        if (port < 0 || port > MAX_PORT) {
            throw new IllegalArgumentException("illegal port: " + port);
        }
        // Address is not null.
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }

        TransportHostPort address = new TransportHostPort(transport, host, port);

        log.info("Adding listen point " + address);

        // Duplicate detection uses TransportHostPort equality. A repeat add logs but returns false
        // and leaves the list unchanged.
        if (listenPoints.contains(address)) {
            return false;
        }
        listenPoints.add(address);
        return true;
    }

    /**
     * remove an Address of the local host that the SipStack should read from.
     *
     * @param transport type control UDP TCP TLS etc
     * @param host      the InetAddress of the sip Address.
     * @param port      int the Port number of the Address.
     * @throws IllegalArgumentException if null host or if the port is <= 0 or > 65535.
     */
    public static synchronized boolean removeListenPoint(Transport transport, InetAddress host, int port) {

        // Port is between 1 and 65535.
        if (port <= 0 || port > MAX_PORT) {
            throw new IllegalArgumentException("illegal port:" + port);
        }
        // Address is not null.
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }

        TransportHostPort address = new TransportHostPort(transport, host, port);

        log.info("remove listen point " + address);

        // Returns false when no equal entry was registered.
        return listenPoints.remove(address);
    }

    /**
     * remove All Listen Points by Transport
     *
     * @param transport type UDP TCP TLS etc
     */
    public static synchronized boolean removeListenPoints(Transport transport) {
        final int oldSize = listenPoints.size();
        // The iterator's remove is used so entries can be dropped while walking the list without a
        // ConcurrentModificationException.
        for (Iterator<TransportHostPort> it = listenPoints.iterator(); it.hasNext(); ) {
            // Transport is compared by reference with ==.
            if (it.next().getTransport() == transport) it.remove();
        }
        // Comparing sizes tells whether anything matched. An unknown transport leaves the list as
        // is and gives false.
        return oldSize != listenPoints.size();
    }


    /**
     * Delete all Listen Points currently registered in SipConfiguration.
     */
    public static synchronized void removeAllListenPoints() {
        listenPoints.clear();
    }

    /**
     * Get all Listen Point For a transport
     *
     * @param transport type UDP TCP TLS etc
     */
    public static synchronized List<TransportHostPort> getListenPoints(Transport transport) {
        // Builds a snapshot copy, so later adds or removes do not change the returned list.
        List<TransportHostPort> listArray = new ArrayList<TransportHostPort>();
        for (TransportHostPort i : listenPoints) {
            if (i.getTransport() == transport) listArray.add(i);
        }
        return Collections.unmodifiableList(listArray);
    }

    /**
     * Get all Listen Point
     */
    public static synchronized List<TransportHostPort> getListenPoints() {
        // This is a read-only view of the live list, not a copy. Later add or remove calls show
        // through it.
        return Collections.unmodifiableList(listenPoints);
    }

    /**
     * get min Threads Count parser for UDP implementation
     */
    public static int getMinUdpParsers() {
        return minUdpParsers;
    }

    /**
     * get max Threads Count parser for UDP implementation
     */
    public static int getMaxUdpParsers() {
        return maxUdpParsers;
    }

    /**
     * get the UDP inspection interval, in ms.
     */
    public static int getUdpInspection() {
        return udpInspection;
    }

    /**
     * set min Threads Count parser for UDP implementation
     */
    public static void setMinUdpParsers(int threads) {
        SipConfiguration.minUdpParsers = threads;
    }

    /**
     * set max Threads Count parser for UDP implementation
     */
    public static void setMaxUdpParsers(int threads) {
        SipConfiguration.maxUdpParsers = threads;
    }

    /**
     * set the UDP inspection interval, in ms.
     */
    public static void setUdpInspection(int time) {
        SipConfiguration.udpInspection = time;
    }


    public static boolean getViaReceivedCheck() {
        return viaReceivedCheck;
    }

    public static void setViaReceivedCheck(boolean enable) {
        SipConfiguration.viaReceivedCheck = enable;
    }

    public static boolean getViaRPortCheck() {
        return viaRPortCheck;
    }

    public static void setViaRPortCheck(boolean enable) {
        SipConfiguration.viaRPortCheck = enable;
    }

    public static boolean getForceRPort() {
        return forceRPort;
    }

    public static void setForceRPort(boolean enable) {
        SipConfiguration.forceRPort = enable;
    }

    /**
     * Return the number of cached server transactions
     */
    public static int getTransactionServerNumber() {
        return transactionServerTable.size();
    }

    /**
     * Return the cached server transaction at the given position.
     */
    public static String[] getTransactionServer(int Position) {
        // Position goes straight to ArrayList.get, so an out-of-range position throws
        // IndexOutOfBoundsException.
        return transactionServerTable.get(Position);
    }

    /**
     * Add a server Transaction to cache.
     */
    public static void addTransactionServer(String[] serverTransaction) {
        // Entries are appended in call order and never removed except by clear().
        transactionServerTable.add(serverTransaction);
    }

    /**
     * Return the number of cached server requests
     */
    public static int getRequestServerNumber() {
        return requestServerTable.size();
    }

    /**
     * Return the cached server request at the given position.
     */
    public static String[] getRequestServer(int Position) {
        return requestServerTable.get(Position);
    }

    /**
     * Add a server request to cache.
     */
    public static void addRequestServer(String[] serverTransaction) {
        requestServerTable.add(serverTransaction);
    }

    /**
     * How long a server transaction lives without sending an answer
     */
    public static int getServerLiveWithoutSendAnswer() {
        return serverLiveWithoutSendAnswer;
    }

    /**
     * How long a server transaction lives without sending an answer
     */
    public static void setServerLiveWithoutSendAnswer(int serverLive) {
        serverLiveWithoutSendAnswer = serverLive;
    }

    /**
     * How long a server transaction lives after completed
     */
    public static int getServerLiveAfterCompleted() {
        return serverLiveAfterCompleted;
    }

    /**
     * How long a server transaction lives after completed
     */
    public static void setServerLiveAfterCompleted(int serverLive) {
        serverLiveAfterCompleted = serverLive;
    }

    /**
     * How long the ack receive is live.
     */
    public static int getServerAckTimeout() {
        return serverAckTimeout;
    }

    /**
     * How long the ack receive is live.
     */
    public static void setServerAckTimeout(int serverAckTimeout) {
        SipConfiguration.serverAckTimeout = serverAckTimeout;
    }

    /**
     * How long a server transaction lives after confirmed
     */
    public static int getServerLiveAfterConfirmed() {
        return serverLiveAfterConfirmed;
    }

    /**
     * How long a server transaction lives after confirmed
     */
    public static void setServerLiveAfterConfirmed(int serverLiveAfterConfirmed) {
        SipConfiguration.serverLiveAfterConfirmed = serverLiveAfterConfirmed;
    }

    /**
     * How long between First resend
     */
    public static int getServerFirstRetransmission() {
        return serverFirstRetransmission;
    }

    /**
     * How long between First resend
     */
    public static void setServerFirstRetransmission(int serverFirstRetransmission) {
        SipConfiguration.serverFirstRetransmission = serverFirstRetransmission;
    }

    /**
     * The max value retransmission
     */
    public static int getServerMaxRetransmission() {
        return serverMaxRetransmission;
    }

    /**
     * The max value retransmission
     */
    public static void setServerMaxRetransmission(int serverMaxRetransmission) {
        SipConfiguration.serverMaxRetransmission = serverMaxRetransmission;
    }

    /**
     * How long the client waits for a response.
     */
    public static int getClientResponseTimeout() {
        return clientResponseTimeout;
    }

    /**
     * How long the client waits for a response.
     */
    public static void setClientResponseTimeout(int clientResponseTimeout) {
        SipConfiguration.clientResponseTimeout = clientResponseTimeout;
    }

    /**
     * How long the client waits for a response once a trying has been received.
     */
    public static int getClientResponseTimeoutAfterTrying() {
        return clientResponseTimeoutAfterTrying;
    }

    /**
     * How long the client waits for a response once a trying has been received.
     */
    public static void setClientResponseTimeoutAfterTrying(int clientResponseTimeoutAfterTrying) {
        SipConfiguration.clientResponseTimeoutAfterTrying = clientResponseTimeoutAfterTrying;
    }

    /**
     * How long the client waits for a response once a ringing has been received.
     */
    public static int getClientResponseTimeoutAfterRinging() {
        return clientResponseTimeoutAfterRinging;
    }

    /**
     * How long the client waits for a response once a ringing has been received.
     */
    public static void setClientResponseTimeoutAfterRinging(int clientResponseTimeoutAfterRinging) {
        SipConfiguration.clientResponseTimeoutAfterRinging = clientResponseTimeoutAfterRinging;
    }

    /**
     * How long a client transaction lives after completed
     */
    public static int getClientLiveAfterCompleted() {
        return clientLiveAfterCompleted;
    }

    /**
     * How long a client transaction lives after completed
     */
    public static void setClientLiveAfterCompleted(int clientLive) {
        clientLiveAfterCompleted = clientLive;
    }

    /**
     * How long an invite client transaction lives after completed
     */
    public static int getClientInviteLiveAfterCompleted() {
        return clientInviteLiveAfterCompleted;
    }

    /**
     * How long an invite client transaction lives after completed
     */
    public static void setClientInviteLiveAfterCompleted(int clientLive) {
        clientInviteLiveAfterCompleted = clientLive;
    }

    /**
     * How long between First resend
     */
    public static int getClientFirstRetransmission() {
        return clientFirstRetransmission;
    }

    /**
     * How long between First resend
     */
    public static void setClientFirstRetransmission(int clientFirstRetransmission) {
        SipConfiguration.clientFirstRetransmission = clientFirstRetransmission;
    }

    /**
     * The max value retransmission
     */
    public static int getClientMaxRetransmission() {
        return clientMaxRetransmission;
    }

    /**
     * The max value retransmission
     */
    public static void setClientMaxRetransmission(int clientMaxRetransmission) {
        SipConfiguration.clientMaxRetransmission = clientMaxRetransmission;
    }

    /**
     * Should this stack use always the content length even if not needed by UDP transport.
     */
    public static boolean getUseAlwaysContentLength() {
        return useAlwaysContentLength;
    }

    /**
     * Should this stack use always the content length even if not needed by UDP transport.
     */
    public static void setUseAlwaysContentLength(boolean useAlways) {
        SipConfiguration.useAlwaysContentLength = useAlways;
    }

    /**
     * Default value for the Max-Forwards header.
     */
    public static int getMaxForwards() {
        return maxForwards;
    }

    /**
     * Default value for the Max-Forwards header.
     */
    public static void setMaxForwards(int max) {
        SipConfiguration.maxForwards = max;
    }

    public static Map getParametersMap() {
        // The map view is read-only, but the String[] values inside it are the stored arrays and
        // can still be changed through it.
        return Collections.unmodifiableMap(parametersTable);
    }


    public static String[] getParam(String key) {
        // parametersTable is a TreeMap, so a null key throws NullPointerException here and in
        // addParam. An unknown key gives null.
        return parametersTable.get(key);
    }

    public static String getAllStrParam(String key) {
        // Joins all values of a key with single spaces. For example, {"a","b","c"} gives "a b c".
        // A missing key gives null, and an empty array gives "".
        String[] values = getParam(key);
        if (values == null) return null;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            // Separator
            if (i > 0) {
                buffer.append(' ');
            }
            buffer.append(values[i]);
        }
        return buffer.toString();
    }

    public static String getStrParam(String key, String deft) {
        return getStrParam(key, 0, deft);
    }

    public static String getStrParam(String key, int i, String deft) {
        // Negative positions are rejected up front. A position past the last value, or a missing
        // key, falls back to deft.
        if (i < 0) throw new IllegalArgumentException("position can't be negative");
        String[] values = getParam(key);
        // A null element stored in the array is returned as null, not replaced by deft.
        if (values != null && i < values.length) return values[i];
        return deft;
    }

    public static int getIntParam(String key, int deft) {
        return getIntParam(key, 0, deft);
    }

    /**
     * Reads one value as an int. A missing key, a position past the end, or text that
     * Integer.parseInt rejects all yield deft. For example, "abc" or "12.5" gives deft, while "42"
     * gives 42.
     */
    public static int getIntParam(String key, int i, int deft) {
        if (i < 0) throw new IllegalArgumentException("position can't be negative");
        String[] values = getParam(key);
        if (values != null && i < values.length) {
            try {
                // deft is overwritten only when parsing succeeds, so a bad value silently keeps
                // the default.
                deft = Integer.parseInt(values[i]);
            } catch (NumberFormatException ignored) {
            }
        }
        return deft;
    }

    public static void addParam(String key, String[] param) {
        // Replaces any earlier array for the key and stores the caller's array itself. Later
        // changes to that array show up in lookups.
        parametersTable.put(key, param);
    }

    /**
     * Set default values for properties
     */
    public static void clear() {

        // Called from the static initializer and usable at any time to restore defaults. It also
        // empties listen points, cached transactions, requests and parameters. forceRPort and
        // androidContext are not touched and keep their current values.
        timerThreads = 10;
        udpQueueMaxSize = 2000;
        udpTrafficClass = 104;

        // Transaction timings are in milliseconds. For example, 300000 is 5 minutes and 32000 is
        // 32 seconds.
        serverLiveWithoutSendAnswer = 300000;
        serverLiveAfterCompleted = 32000;
        serverAckTimeout = 32000;
        serverLiveAfterConfirmed = 10000;
        serverFirstRetransmission = 500;
        // Retransmission runs from 500 ms up to a 4000 ms maximum interval.
        serverMaxRetransmission = 4000;

        clientResponseTimeout = 32000;
        clientResponseTimeoutAfterTrying = 50000;
        clientResponseTimeoutAfterRinging = 120000;
        clientLiveAfterCompleted = 10000;
        clientInviteLiveAfterCompleted = 32000;
        clientFirstRetransmission = 500;
        clientMaxRetransmission = 4000;
        useAlwaysContentLength = false;
        maxForwards = 70;

        minUdpParsers = 5;
        maxUdpParsers = 100;

        udpInspection = 60000;

        viaReceivedCheck = true;
        viaRPortCheck = false;

        // Defaults
        tlsKeyStore = null;
        tlsTrusted = null;
        // Keystore and certstore default to the "BKS" format with the "BC" provider name.
        tlsKeyStoreFormat = "BKS";
        tlsCertStoreFormat = "BKS";
        tlsKeyStoreProvider = "BC";
        maxTcpConnections = 200;
        maxTlsConnections = 200;
        // 5 * 60 * 1000 = 300000 ms, which is 5 minutes of idle time.
        tcpKeepAlive = 5 * 60 * 1000;
        tlsKeepAlive = 5 * 60 * 1000;
        // 60 * 1000 = 60000 ms, so cleaning runs once a minute.
        tcpCleaningInterval = 60 * 1000;
        tlsCleaningInterval = 60 * 1000;
        tlsNeedClientAuth = false;

        // Session Timer extension RFC4028
        stSupported = false;
        // Session-Expires defaults to 600 and Min-SE to 60, with no unit conversion applied here.
        stSE = 600;
        stMinSE = 60;
        stClientForceUse = false;
        stServerForceUse = false;
        stClientForceUseMinSE = false;
        stClientUseRefresherUAC = true;
        stServerPreferRefresherUAS = false;

        // TCP/TLS CRLF keep alive
        tcpCRLFKeepAlive = true;
        tcpCRLFKeepAliveSendPingMs = 0;
        tcpCRLFKeepAliveWaitPongMs = 0;
        tlsCRLFKeepAlive = true;
        tlsCRLFKeepAliveSendPingMs = 0;
        tlsCRLFKeepAliveWaitPongMs = 0;

        listenPoints.clear();
        transactionServerTable.clear();
        requestServerTable.clear();

        parametersTable.clear();

        natTraversalContact = false;
        tcpAcceptIncomingConnection = true;
        tlsAcceptIncomingConnection = true;
        tlsVersion = "TLSv1.2";
        tcpConnectionTimeout = 10000;
        tlsConnectionTimeout = 10000;

        useNio = false;

        wsConnectionTimeout = 10000;
        wsKeepAliveSendPingMs = 0;
        wsKeepAliveWaitPongMs = 0;
    }

    public static String toShortString() {
        // Prints one line per transport using getListenPoints(transport), so each line is a
        // snapshot of that transport's entries.
        return new StringBuffer()
                .append(" SIP transport:\n")
                .append("UDP ").append(getListenPoints(Transport.UDP)).append('\n')
                .append("TCP ").append(getListenPoints(Transport.TCP)).append('\n')
                .append("TLS ").append(getListenPoints(Transport.TLS)).append('\n')
                .append("WS ").append(getListenPoints(Transport.WS)).append('\n')
                .append("WSS ").append(getListenPoints(Transport.WSS)).append('\n')
                .toString();
    }


}
