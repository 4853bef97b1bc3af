package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.SipConfiguration;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the class TlsTransport contains all static methods that are needed for working
 * with both type of Tls transport: NIO and OIO. It provided:
 * <ul>
 * <li> Managment of SSL (parameters, trust manager, ssl context and others);</li>
 * <li> Managment of ListenPoints;</li>
 * <li> Sending messages;</li>
 * <li> Creating and Managing connections (creating Connection table, CRLFkeepAlive and others);</li>
 * <li> Managing of parameters;.</li>
 * <ul>
 */
public class TlsTransport {
	final static Logger logSend = LoggerFactory.getLogger("TlsSend");
	final static Logger logRecv = LoggerFactory.getLogger("TlsRecv");
	final static Logger logWaitConn = LoggerFactory.getLogger("TlsWaitConn");
	final static Logger logConn = LoggerFactory.getLogger("TlsConn");
	final static Logger logConnTable = LoggerFactory.getLogger("TlsConnTable");
	final static Logger logCert = LoggerFactory.getLogger("TlsCert");
	final static Logger logKeepAlive = LoggerFactory.getLogger("TlsKeepAlive");
	final static Logger logSel = LoggerFactory.getLogger("TlsSel");
	final static Logger logSsl = LoggerFactory.getLogger("TlsSsl");
	
	final static ListenPointList listenPoints = new ListenPointList();
	static ConnectionTable connectionTable; // created on demand

	static final int CONNECTION_TABLE_INITIAL_SIZE = 100;

	static boolean acceptIncomingConnection = true; // if false then
															// send only, do not
															// listen to
															// incoming
															// connections
	static boolean useNio = false;

	static String keyStoreFile;
	static String keyStorePass;
	static String keyStoreKeyPass;
	static boolean needClientAuth;
	static String keyStoreFormat = "BKS";
	static String certStoreFormat = "BKS";
	static String keystoreProvider = "BC";
	static String tlsVersion;
	
    /**
     * Changing this at runtime goes through setSoTimeout, which also updates the open server
     * sockets.
     */
    static int soTimeout = 1000; // accept() will be blocked this amount of time (ms) and then check
									// whether to close
									// or wait again. It is needed for
									// synchronous closing (ListenPoint.close())
									// of accepting socket.

	static int connectionTimeout = 10000; // connecting timeout

	static int handshakeSoTimeout = 15 * 1000; // timeout for waiting handshake completion

	static int backlog = 200; // queue size for pending connection requests

	static long connKeepAlive = 1000 * 60 * 5; // connection keep alive time in miliseconds
	static long cleaningInterval = 1000 * 60 * 1; // cleaning the expired connections interval = 1 min

	static boolean CRLFKeepAlive = true; // enable/disable CRLF keep alive
	static long CRLFKeepAliveSendPingMs;
	static long CRLFKeepAliveWaitPongMs;

	static KeyManager keyManagers[];
	static TrustManager customTrustManager;
	static TrustManager trustManagers[];
	static String trusted[];
	static SSLContext sslContext;
	static SSLSocketFactory clientSslSocketFactory;

	/**
	 * The default does nothing, so sockets keep the factory modes unless a custom hook is set.
	 */
	static SetSocketModes setSocketModes = new SetSocketModes() {
		@Override
		public void setSocketModes(SSLSocket s) {
		};
	};

	public static void setCustomSocketModes(SetSocketModes setSocketModes) {
		TlsTransport.setSocketModes = setSocketModes;
	}
	
	public static void setCustomTrustManager(TrustManager customTrustManager) {
		TlsTransport.customTrustManager = customTrustManager;
	}
	
	static void clearSSL() {
		// customTrustManager and the trusted list are kept, so the next getSSLContext() rebuilds
		// from the current settings.
		keyManagers = null;
		trustManagers = null;
		sslContext = null;
		clientSslSocketFactory = null;
	}

	public static String getKeyStoreFile() {
		return keyStoreFile;
	}

	public static String getKeyStorePass() {
		return keyStorePass;
	}

	public static String getKeyStoreKeyPass() {
		return keyStoreKeyPass;
	}

	public static boolean getNeedClientAuth() {
		return needClientAuth;
	}

	public static String getKeyStoreFormat() {
		return keyStoreFormat;
	}

	public static String getCertStoreFormat() {
		return certStoreFormat;
	}

	public static String getKeyStoreProvider() {
		return keystoreProvider;
	}

	public static String getTlsVersion() {
		return tlsVersion;
	}

	public static void setKeyStoreFile(String keyStoreFile) {
		TlsTransport.keyStoreFile = keyStoreFile;
	}

	public static void setKeyStorePass(String keyStorePass) {
		TlsTransport.keyStorePass = keyStorePass;
	}

	public static void setKeyStoreKeyPass(String keyStoreKeyPass) {
		TlsTransport.keyStoreKeyPass = keyStoreKeyPass;
	}

	public static void setNeedClientAuth(boolean needClientAuth) {
		TlsTransport.needClientAuth = needClientAuth;
	}

	public static void setKeyStoreFormat(String keyStoreFormat) {
		TlsTransport.keyStoreFormat = keyStoreFormat;
	}

	public static void setCertStoreFormat(String certStoreFormat) {
		TlsTransport.certStoreFormat = certStoreFormat;
	}

	public static void setKeyStoreProvider(String keySoreProvider) {
		TlsTransport.keystoreProvider = keySoreProvider;
	}

	public static void setTlsVersion(String tlsVersion) {
		TlsTransport.tlsVersion = tlsVersion;
	}

	public static int getConnectionTimeout() {
		return connectionTimeout;
	}

	public static void setConnectionTimeout(int connectionTimeout) {
		TlsTransport.connectionTimeout = connectionTimeout;
	}

	// ///////////////////////
	// ConnectionManagement
	// ///////////////////////
	
	public static void createConnectionTable() {
		connectionTable = new ConnectionTable(logConnTable, CONNECTION_TABLE_INITIAL_SIZE, cleaningInterval);
	}

	public static ConnectionTable getConnectionTable() {
		return connectionTable;
	}

	public static void clearConnectionTable() {
		if (connectionTable != null)
			connectionTable.clear(); 
	}

	public static void setCRLFKeepAlive(boolean CRLFKeepAlive, long CRLFKeepAliveSendPingMs, long CRLFKeepAliveWaitPongMs) {
		TlsTransport.CRLFKeepAlive = CRLFKeepAlive;
		TlsTransport.CRLFKeepAliveSendPingMs = CRLFKeepAliveSendPingMs;
		TlsTransport.CRLFKeepAliveWaitPongMs = CRLFKeepAliveWaitPongMs;
	}

	public static boolean getCRLFKeepAlive() {
		return CRLFKeepAlive;
	}

	public static long getCRLFKeepAliveSendPingMs() {
		return CRLFKeepAliveSendPingMs;
	}

	public static long getCRLFKeepAliveWaitPongMs() {
		return CRLFKeepAliveWaitPongMs;
	}

	public static void setAcceptIncomingConnection(boolean acceptIncomingConnection) {
		TlsTransport.acceptIncomingConnection = acceptIncomingConnection;
	}

	public static boolean getAcceptIncomingConnection() {
		return acceptIncomingConnection;
	}

	public static boolean isUseNio() {
		return useNio;
	}
	
	public static void setUseNio(boolean useNio) {
		TlsTransport.useNio = useNio;
	}

	/**
	 * trusted holds path and password pairs in a flat array, so entry i is stored at 2*i and
	 * 2*i+1.
	 */
	public static int getTrustedNumber() {
		return trusted != null ? trusted.length / 2 : 0;
	}

	public static String getTrustedFile(int i) {
		return getTrustedElement(i * 2);
	}

	public static String getTrustedPass(int i) {
		return getTrustedElement(i * 2 + 1);
	}

	private static String getTrustedElement(int i) {
		return trusted != null && i < trusted.length ? trusted[i] : null;
	}

	/**
	 * add to certificate store: path and certificates passphrase (null if
	 * certificate store has not been protected by a password)
	 * @param path
	 * @param password
	 */
	public static void addTrusted(String path, String password) {
		// The array grows by one pair on each call. Duplicate paths are kept and loaded again.
		int n = trusted != null ? trusted.length : 0;
		String tmp[] = new String[n + 2];
		if (n != 0)
			System.arraycopy(trusted, 0, tmp, 0, n);
		tmp[n++] = path;
		tmp[n++] = password;
		trusted = tmp;
	}

	// ///////////////////////
	// getTrustManagers
	// ///////////////////////
	/**
	 * getTrustManagers - it gets the trust manager from the factory (using
	 * the trusted files and their passwords)
	 * 
	 * @return TrustManagers[]
	 * @throws SipException
	 * TrustManagers[]
	 */

	static TrustManager[] getTrustManagers() throws SipException {
		// The result is cached in trustManagers, so later changes to the trusted list or to the
		// custom trust manager take effect only after clearSSL().
		KeyStore keyStore;
		if (trustManagers != null)
			return trustManagers;

		// A custom trust manager replaces every trusted file, including the "*" default.
		if (customTrustManager != null) {
			trustManagers = new TrustManager[] {customTrustManager};
			return trustManagers;
		}
		
		int num = getTrustedNumber();

		if (num == 0)
			throw new SipException("TlsTransport: you must set certificate-store to create trust manager");

		// A single entry whose path is "*" selects the platform default trust store, and its
		// password is ignored. If "*" is mixed with other entries, it is treated as a file path.
		if (num == 1 && "*".equals(getTrustedFile(0))) {
			logCert.debug("use platform default trust manager");
			try {
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				trustManagers = trustManagerFactory.getTrustManagers();
			} catch (Throwable t) {
				throw new SipException("TlsTransport Can't create default trustManager", t);
			}
			return trustManagers;
		}

		keyStore = null;


		for (int i = 0; i < num; i++) {
			char[] keyStorePasswd = null;

			if (getTrustedPass(i) != null)
				keyStorePasswd = getTrustedPass(i).toCharArray();

			String keyFile = getTrustedFile(i);

			KeyStore ks;
			try {
				ks = KeyStore.getInstance(certStoreFormat, keystoreProvider);
			} catch (Exception ex) {
				throw new SipException("Tls: Can't instantiate certificate-store", ex);
			}
			InputStream trustStream = null;
			try {
				trustStream = GeneralUtils.openRawResourceInputStream(SipConfiguration.getAndroidContext(), keyFile);
			} catch (Throwable tx) {
			}
			if (trustStream == null) {
				throw new SipException("TlsTransport Can't open certificate-store file: " + keyFile); 
			}

			try {
				long t = System.currentTimeMillis();
				ks.load(trustStream, keyStorePasswd);
				logCert.debug("certificate store loading take " + (System.currentTimeMillis() - t) + " ms type="
						+ certStoreFormat);
				trustStream.close();
			} catch (Throwable ex) {
				throw new SipException("TlsTransport Wrong format/password of certificate-store: " + keyFile, ex);
			}

			// The first store loaded becomes the merge target, so its key entries stay in place
			// while later files add only certificate entries.
			if (i == 0) {
				keyStore = ks;
			} else {
				// copy from keyStore
				try {
					Enumeration<String> aliases = ks.aliases();
					while (aliases.hasMoreElements()) {
						String alias = aliases.nextElement();
						Certificate cert = ks.getCertificate(alias);
						if (logCert.isTraceEnabled()) {
							if (cert != null) {
								logCert.trace("Copy " + (ks.isCertificateEntry(alias) ? "certificate" : "key") + ": " + alias + " from "+keyFile);
							} else {
								logCert.trace("Skip non-certificate: " + alias +" from "+keyFile);
							}
						}
						// Aliases that already exist in the target are overwritten, so a later
						// file wins on an alias clash.
						if (cert != null) {
							try {
								keyStore.setCertificateEntry(alias, cert);
							} catch (KeyStoreException e) {
								// log but continue
								logCert.error("Can't copy " + alias + " from " + keyFile + " " + e.getMessage());
							}
						}
					}
				} catch (KeyStoreException ex) {
					throw new SipException("TlsTransport: can't copy certificate-store from " + keyFile, ex);
				}
			}
		}

		// The trust manager algorithm is fixed to "X509" here, unlike the platform default branch,
		// which uses the default algorithm.
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");	
			trustManagerFactory.init(keyStore);
			trustManagers = trustManagerFactory.getTrustManagers();
		} catch (Throwable t) {
			throw new SipException("TlsTransport Can't create trustManager (with certificate-store)", t);
		}

		return trustManagers;
	}

	// ///////////////////////
	// getKeyManagers
	// ///////////////////////
	/**
	 * Get the key manager using the key store and key stroe password. it gets
	 * the key manager from the factory for the configured key store.
	 * 
	 * @return KeyManagers[]
	 * @throws 
	 * SipException
	 * KeyManagers[]
	 */
	static KeyManager[] getKeyManagers() throws SipException {

		// The result is cached until clearSSL(). The key store is loaded with keyStorePass, and
		// the keys are unlocked with keyStoreKeyPass; the two may differ.
		if (keyManagers != null)
			return keyManagers;

		String keyFile = getKeyStoreFile();

		if (keyFile == null)
			throw new SipException("TlsTransport: key-store did not set");

		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(keyStoreFormat, keystoreProvider);
		} catch (Exception ex) {
			throw new SipException("TlsTransport Can't instantiate key-store", ex);
		}
		InputStream keyStoreStream = null;
		try {
			String keyFile1 = getKeyStoreFile();
			keyStoreStream = GeneralUtils.openRawResourceInputStream(SipConfiguration.getAndroidContext(), keyFile1);
		} catch (Throwable ex) {
		}
		if (keyStoreStream == null) {
			throw new SipException("TlsTransport Can't open key-store file: " + keyFile); 
		}

		char[] keyStorePassword = getKeyStorePass() != null ? getKeyStorePass().toCharArray() : null;
		char[] keyStoreKeyPassword = getKeyStoreKeyPass() != null ? getKeyStoreKeyPass().toCharArray() : null;

		try {
			long t = System.currentTimeMillis();
			keyStore.load(keyStoreStream, keyStorePassword);
			logCert.debug("key store loading take " + (System.currentTimeMillis() - t) + " ms" + " type=" + keyStoreFormat);
			keyStoreStream.close();
		} catch (Throwable ex) {
			throw new SipException("TlsTransport Wrong format/password of key-store: " + keyFile, ex);
		}

		try {
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, keyStoreKeyPassword);
			keyManagers = keyManagerFactory.getKeyManagers();
		} catch (Throwable t) {
			throw new SipException("TlsTransport Can't create keyManager (check key-store password)", t);
		}

		return keyManagers;
	}

	// ///////////////////////
	// getSSLContext
	// ///////////////////////
	static SSLContext getSSLContext() throws SipException {
		if (sslContext != null)
			return sslContext;

		// Key managers are built before trust managers, so a missing key store fails first even
		// when the trust settings are also wrong.
		KeyManager keyManagers[] = getKeyManagers();
		TrustManager[] trustManagers = getTrustManagers();

		try {
			// tlsVersion has no default. If it has not been set, SSLContext.getInstance fails and
			// is reported as a SipException.
			sslContext = SSLContext.getInstance(tlsVersion);
			sslContext.init(keyManagers, trustManagers, null);
		} catch (Throwable t) {
			throw new SipException("TlsTransport Can't create SSLContext", t);
		}
		return sslContext;
	}

	// ///////////////////////
	// setSoTimeout
	// ///////////////////////
	public static int getSoTimeout() {
		return soTimeout;
	}

	/**
	 * This applies only to the blocking listen points: each one is cast to OioTlsListenPoint. The
	 * stored value changes only after every socket has accepted it, so a failure partway leaves
	 * the earlier sockets already updated.
	 */
	public static void setSoTimeout(int soTimeout) throws SipException {
		ListenPoint lps[] = listenPoints.getAllListenPoints();
		for (ListenPoint lp : lps) {
			try {
				((OioTlsListenPoint) lp).serverSocket.setSoTimeout(soTimeout);
			} catch (Throwable t) {
				throw new SipException("SO_TIMEOUT", t);
			}
		}
		TlsTransport.soTimeout = soTimeout;
	}
	
	// ///////////////////////
	// resetExpiredTime
	// ///////////////////////
	/**
	 * resetExpiredTime - this method is for modifying the time the connection
	 * will be kept alive in the connection table
	 * 
	 * @param conn
	 *            connection whose timeout is modified
	 * void
	 */
	public static void resetExpiredTime(final Connection conn) {
		// The expiry is computed from the current keep alive value at call time, so changing
		// connKeepAlive affects only connections reset afterwards.
		conn.expireTime = System.currentTimeMillis() + getConnKeepAlive();
	}

	public static int getHandshakeSoTimeout() {
		return handshakeSoTimeout;
	}

	public static void setHandshakeSoTimeout(int handshakeSoTimeout) {
		TlsTransport.handshakeSoTimeout = handshakeSoTimeout;
	}

	public static int getBacklog() {
		return backlog;
	}

	public static void setBacklog(int backlog) {
		TlsTransport.backlog = backlog;
	}

	public static long getConnKeepAlive() {
		return connKeepAlive;
	}

	public static void setConnKeepAlive(long connKeepAlive) {
		TlsTransport.connKeepAlive = connKeepAlive;
	}

	public static void setCleaningInterval(long cleaningInterval) {
		TlsTransport.cleaningInterval = cleaningInterval;
	}

	public static long getCleaningInterval() {
		return cleaningInterval;
	}

	// ///////////////////////
	// getClientSSLSocketFactory
	// ///////////////////////
	static SSLSocketFactory getClientSSLSocketFactory() throws SipException {
		if (clientSslSocketFactory != null)
			return clientSslSocketFactory;

		SSLContext sc = getSSLContext();

		try {
			clientSslSocketFactory = sc.getSocketFactory();
		} catch (Throwable t) {
			throw new SipException("TlsTransport can't create SSLSocketFactory", t);
		}

		return clientSslSocketFactory;
	}

	/**
	 * Ports are tried in order from fromPort to toPort inclusive, and the first one that adds a
	 * new listen point is returned. An existing listen point (false) is skipped like a failed
	 * bind. Errors whose message mentions the key or certificate store are rethrown at once,
	 * because every other port would fail the same way.
	 */
	public static int addListenPointSearchFreePort(InetAddress host, int fromPort, int toPort) throws SipException {
		for (int port = fromPort; port <= toPort; port++) {
			try {
				if (addListenPoint(host, port)) {
					return port;
				}
			} catch (SipException e) {
				String message = e.getMessage();
				// fatal exceptions
				if (message != null && (message.contains("certificate-store") || message.contains("key-store"))) {
					throw e;
				}
				// otherwise just try with next port
			}
		}
		throw new SipException("Can't open tls socket in port range: " + fromPort + ".." + toPort + " at host: " + host);
	}

	/**
	 * SetConnectionClosedCallback - it set the call back for when a connection
	 * is closed
	 * 
	 * @param connectionClosedCallback
	 * @param dest
	 * @return success or not
	 * boolean
	 */
	public static boolean setConnectionClosedCallback(ConnectionClosedCallback connectionClosedCallback, TransportInfo dest) {
		// This needs createConnectionTable() to have run first, since connectionTable is created
		// on demand. A connection in state 4 does not get the callback.
		Connection conn = TlsTransport.connectionTable.get(dest);
		if (conn != null && conn.getState() != Connection.CLOSED) {
			conn.connectionClosedCallback = connectionClosedCallback;
			return true;
		}
		return false;
	}

	static final AtomicLong sendMessagesNumber = new AtomicLong();
	static final AtomicLong receiveMessagesNumber = new AtomicLong();

	public static long getMessagesNumber(boolean send) {
		return (send ? sendMessagesNumber : receiveMessagesNumber).get();
	}

	public static void clearMessagesNumber(boolean send) {
		if (send)
			sendMessagesNumber.set(0);
		else
			receiveMessagesNumber.set(0);
	}

	
	/**
	 * test if TlsTransport is turned on or off. If at lease one listenPoint is
	 * added then TlsTransport is on.
	 * 
	 * @return
	 */
	public static boolean isOn() {
		return listenPoints.size() > 0;
	}

	/**
	 * get list of all listen points
	 * 
	 * @return array of ListenPoint objects
	 */
	public static ListenPoint[] getListenPoints() {
		return listenPoints.getAllListenPoints();
	}

	/**
	 * get list of listen points having localAddress
	 * 
	 * @param localAddress
	 * @return array of listen points
	 */
	public static ListenPoint[] getListenPoints(InetAddress localAddress) {
		return listenPoints.getListenPoint(localAddress);
	}

	/**
	 * get listen point with localAddress and port
	 * 
	 * @param localAddress
	 * @param port
	 * @return ListenPoint or null if there is no such ListenPoint
	 */
	public static ListenPoint getListenPoint(InetAddress localAddress, int port) {
		return listenPoints.getListenPoint(localAddress, port);
	}

	public static void removeAllListenPoints() {
		for (ListenPoint lp : getListenPoints()) {
			InetAddress localhost = lp.getAddress();
			int port = lp.getPort();
			try {
				TlsTransport.removeListenPoint(localhost, port);
			} catch (Throwable e) {
				;
			}
		}
	}
	
	/**
	 * add listen point to accept incoming tls connection.
	 * 
	 * @param localAddress
	 * @param port
	 * @throws SipException
	 *             in case something went wrong
	 * @return true - if added server socket , false - if listen point already
	 *         exists
	 */
	public static boolean addListenPoint(InetAddress localAddress, int port) throws SipException {
		if (useNio) {
			return NioTlsTransport.addListenPoint(localAddress, port);
		} else {
			return OioTlsTransport.addListenPoint(localAddress, port);
		}
	}
	
	/**
	 * remove listen point
	 * 
	 * @param localAddress
	 * @param port
	 * @return true if listen point existed
	 * @throws SipException
	 *             if failed to close server socket
	 */
	public static boolean removeListenPoint(InetAddress localAddress, int port) throws SipException {
		// When the last listen point is removed, the cached SSL objects are dropped, so changes to
		// the key or trust settings take effect on the next add.
		boolean res = useNio ? NioTlsTransport.removeListenPoint(localAddress, port) : OioTlsTransport.removeListenPoint(localAddress, port);
		if (!isOn()) { 
			// all listening points removed
			clearSSL();
		}
		return res;
	}
	
	/**
	 * send SIP message on tls
	 * 
	 * @param msg
	 *            SIP message to send
	 * @param transportInfo
	 *            contains destination with port and optional source address/port
	 * @param ttlMillseconds
	 *            if not connected then connecting timeout in milliseconds
	 * @throws SipException
	 *             in case something went wrong
	 */
	public static void sendMessage(SipMessage msg, TransportInfo transportInfo, int ttlMillseconds) throws SipException {
		if (useNio)
			NioTlsTransport.sendMessage(msg, transportInfo, ttlMillseconds);
		else
			OioTlsTransport.sendMessage(msg, transportInfo, ttlMillseconds);
	}

	static final AtomicInteger idGenerator = new AtomicInteger();

};
