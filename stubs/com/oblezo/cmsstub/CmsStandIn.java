package com.oblezo.cmsstub;

/*
 * STAND-IN for the maker's CMS ("distribution") server, which cannot be had. It is a small JDK
 * HttpServer that serves, on 127.0.0.1 only:
 *  - the Hessian services DistributionHessianClientService(Token)V4/V5/V6 and
 *    IntegrationHessianClientServiceV2, through hessian's own HessianSkeleton (see HessianServices);
 *  - the REST (JSON) services rest/DistributionClient(Token)RESTServiceV5/V7/V8 and
 *    rest/IntegrationClientRESTServiceV2 (see RestServices), also over HTTPS when it is given a
 *    key store, since the REST clients only speak HTTPS.
 * It implements only the operations the project's managers call, and does their work from its own
 * state: the user table it is started with, the authorization tokens it issues (valid for a time,
 * checked on every call together with the client token derived from them), the SIP configuration
 * (registrar host/port) and the domain attributes it hands out at login, keep-alives, signup,
 * activation codes it sends by SMS, logout, the SMS it is asked to send and the address books it
 * is sent. Its login answer also
 * carries the domain's client configuration (SMS offered, the codecs) and the content pages asked
 * for (Base64 encoded, as the client reads them); a service reset ends the user's session. It
 * serves the language files a test hands it (setLanguageFile), one per domain and language.
 * Told of a chat (XMPP) server (setChatServer, or the start command), its REST login answer also
 * hands out the user's chat account on it: the com.oblezo.xmpp.* attributes the client reads.
 * The login answer carries the domain's managed numbers a test adds (addManagedNumbers); the
 * domain's number manipulation rules a test hands it (setNumberManipulationFile) are served too.
 *
 * Start: java -cp <classes>:hessian-4.0.66.jar:json-20170516.jar com.oblezo.cmsstub.CmsStandIn
 *        USERS_FILE [HTTP_PORT [REGISTRAR_PORT [HTTPS_PORT KEYSTORE.p12 PASSWORD [XMPP_HOST XMPP_PORT]]]]
 * USERS_FILE holds one user a line: user-name password unique-id msisdn sip-password, then
 * optionally the user's chat account: xmpp-jid xmpp-password.
 */

import com.oblezo.ws.manager.DistributionServerUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CmsStandIn {

    /**
     * One user of the table the stand-in is started with.
     */
    public static class User {
        public final String username;
        public final String password;
        public final String uid;
        public final String msisdn;
        public final String sipPassword;
        /** The user's chat account (null when it has none). */
        public final String xmppJid;
        public final String xmppPassword;

        public User(String username, String password, String uid, String msisdn, String sipPassword) {
            this(username, password, uid, msisdn, sipPassword, null, null);
        }

        public User(String username, String password, String uid, String msisdn, String sipPassword, String xmppJid, String xmppPassword) {
            this.username = username;
            this.password = password;
            this.uid = uid;
            this.msisdn = msisdn;
            this.sipPassword = sipPassword;
            this.xmppJid = xmppJid;
            this.xmppPassword = xmppPassword;
        }
    }

    /**
     * An SMS the stand-in was asked to send, or sent itself (activation codes).
     */
    public static class Sms {
        public final String from;
        public final String to;
        public final String text;

        Sms(String from, String to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    /**
     * An audio codec of the domain's client configuration.
     */
    static class Codec {
        final String name;
        final int payloadType;
        final int ptime;

        Codec(String name, int payloadType, int ptime) {
            this.name = name;
            this.payloadType = payloadType;
            this.ptime = ptime;
        }
    }

    /**
     * A language file the stand-in holds for a domain and language: its version and its text.
     */
    static class LanguageFile {
        final int version;
        final String text;

        LanguageFile(int version, String text) {
            this.version = version;
            this.text = text;
        }
    }

    public static final String DOMAIN = "cms.test";
    public static final int KEEP_ALIVE_SECONDS = 60;
    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, User> usersByUid = new LinkedHashMap<String, User>();
    final String registrarHost;
    final int registrarPort;

    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private long tokenLifetimeMillis = 10 * 60 * 1000L;

    final Set<String> online = new HashSet<String>();
    final Map<String, Integer> keepAlives = new HashMap<String, Integer>();
    final Map<String, String> activationCodes = new HashMap<String, String>(); // code -> uid
    final Map<String, String> encryptionKeys = new HashMap<String, String>(); // uid -> key
    final Map<String, String> pushTokens = new HashMap<String, String>();
    final Map<String, List<String>> addressBooks = new HashMap<String, List<String>>();
    final List<Sms> sms = new ArrayList<Sms>();
    final Map<String, String> domainAttributes = new LinkedHashMap<String, String>();
    // the domain's client configuration handed out at login: SMS offered (the stand-in sends
    // them, see sendSms) and the audio codecs, first preferred, then the DTMF events (sent in RTP),
    // the same for any network, Wi-Fi and mobile: name/clock rate, RTP payload type, packet time in ms
    boolean smsEnabled = true;
    final List<Codec> codecs = new ArrayList<Codec>(java.util.Arrays.asList(
            new Codec("PCMU/8000", 0, 20), new Codec("PCMA/8000", 8, 20), new Codec("G729/8000", 18, 20),
            new Codec("telephone-event/8000", 101, 20)));
    final Map<String, Integer> resets = new HashMap<String, Integer>(); // uid -> service resets
    // domain -> language code -> the language file the ClientLanguageResourceServlet serves
    final Map<String, Map<String, LanguageFile>> languageFiles = new HashMap<String, Map<String, LanguageFile>>();
    // the chat server the users' chat accounts are on (setChatServer); none: no chat is handed out
    String chatHost;
    int chatPort;
    // the domain's number manipulation rules the NumberManipulationResourceServlet serves (the
    // XML XmlNumberManipulationHandler reads, its version in the file too), null for none
    LanguageFile numberManipulationFile;
    // the domain's managed numbers handed out at login (cc.oml), as WhiteList reads them: an
    // emergency number marked by a leading "!!!"
    final Set<String> managedNumbers = new LinkedHashSet<String>();

    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    public CmsStandIn(List<User> users, String registrarHost, int registrarPort) {
        for (User user : users) {
            usersByUid.put(user.uid, user);
        }
        this.registrarHost = registrarHost;
        this.registrarPort = registrarPort;
    }

    /**
     * Listens on 127.0.0.1:httpPort (0 for a free port), and on httpsPort too when a key store is
     * given.
     */
    public synchronized void start(int httpPort, int httpsPort, InputStream keyStore, char[] password) throws Exception {
        // hessian finds its serializers through the context class loader: the one that loaded
        // the service classes, also when this runs inside a test's own class loader
        final ClassLoader loader = CmsStandIn.class.getClassLoader();
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "cms-stand-in");
            t.setDaemon(true);
            t.setContextClassLoader(loader);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        HttpHandler handler;
        try {
            handler = new Dispatcher(new HessianServices(this), new RestServices(this));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", handler);
        http.setExecutor(executor);
        http.start();
        if (keyStore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(keyStore, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.setExecutor(executor);
            https.start();
        }
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    // ---- tokens

    synchronized String issueToken() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        String token = sb.toString();
        tokens.put(token, System.currentTimeMillis() + tokenLifetimeMillis);
        return token;
    }

    public synchronized boolean tokenValid(String token) {
        Long expiry = token == null ? null : tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /**
     * Makes every token issued so far stale, as their lifetime running out would.
     */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    // ---- client tokens

    /**
     * The v4/v5 client token: DistributionServerUtils.getAuthValue(token, unique id).
     */
    static String md5ClientToken(String at, String uid) {
        return DistributionServerUtils.getAuthValue(at, uid);
    }

    /**
     * The v6/V7/V8 client token: HMAC-SHA256 keyed with base64(SHA-256(user name + password)) over
     * that key followed by base64(SHA-256(token + user name)).
     */
    static String hmacClientToken(String at, User user) {
        return hmacClientToken(at, user.username, user.password);
    }

    /**
     * The same over any name and secret: a device activated with a one-time code, which has no
     * password, gives its unique id and the encryption key its activation gave it.
     */
    static String hmacClientToken(String at, String name, String secret) {
        try {
            String fa = sha256(name + secret);
            String value = sha256(at + name);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(fa.getBytes(), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal((fa + value).getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(String text) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return Base64.getEncoder().encodeToString(md.digest(text.getBytes()));
    }

    static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    // ---- state read by tests and callers

    public synchronized boolean isOnline(String uid) {
        return online.contains(uid);
    }

    public synchronized int keepAliveCount(String uid) {
        Integer count = keepAlives.get(uid);
        return count == null ? 0 : count;
    }

    public synchronized String pushToken(String uid) {
        return pushTokens.get(uid);
    }

    public synchronized List<Sms> sentSms() {
        return new ArrayList<Sms>(sms);
    }

    public synchronized List<String> addressBook(String uid) {
        List<String> book = addressBooks.get(uid);
        return book == null ? Collections.<String>emptyList() : new ArrayList<String>(book);
    }

    /**
     * Sets an attribute of the domain, handed to every client at login.
     */
    public synchronized void setDomainAttribute(String type, String value) {
        domainAttributes.put(type, value);
    }

    /**
     * Holds a language file (the XML XmlParser reads) of a version for a domain and language,
     * replacing the one held before.
     */
    public synchronized void setLanguageFile(String domain, String language, int version, String text) {
        languageFiles.computeIfAbsent(domain, d -> new HashMap<String, LanguageFile>()).put(language, new LanguageFile(version, text));
    }

    /**
     * Tells the stand-in of the chat (XMPP) server its users' chat accounts are on: from now on a
     * login answer hands out the user's account and this server.
     */
    public synchronized void setChatServer(String host, int port) {
        chatHost = host;
        chatPort = port;
    }

    /**
     * The chat settings of the user's login answer, as CLRW reads them: none when the user has no
     * chat account or the stand-in knows no chat server.
     */
    synchronized Map<String, String> chatAttributes(User user) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        if (chatHost != null && user.xmppJid != null) {
            attributes.put("com.oblezo.xmpp.jid", user.xmppJid);
            attributes.put("com.oblezo.xmpp.password", user.xmppPassword);
            attributes.put("com.oblezo.xmpp.host", chatHost);
            attributes.put("com.oblezo.xmpp.port", String.valueOf(chatPort));
        }
        return attributes;
    }

    /**
     * Holds the domain's number manipulation rules of a version, replacing the ones held before.
     */
    public synchronized void setNumberManipulationFile(int version, String text) {
        numberManipulationFile = new LanguageFile(version, text);
    }

    /**
     * Adds numbers to the domain's managed list: numbers the client dials as cellular calls,
     * an emergency number marked by a leading "!!!".
     */
    public synchronized void addManagedNumbers(String... numbers) {
        managedNumbers.addAll(java.util.Arrays.asList(numbers));
    }

    synchronized User userByName(String username) {
        for (User user : usersByUid.values()) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    synchronized User userByNumber(String number) {
        for (User user : usersByUid.values()) {
            if (user.uid.equals(number) || user.msisdn.equals(number)) {
                return user;
            }
        }
        return null;
    }

    synchronized String activate(User user) {
        String key = encryptionKeys.get(user.uid);
        if (key == null) {
            key = issueToken();
            encryptionKeys.put(user.uid, key);
        }
        return key;
    }

    /**
     * The content page of a type (ABOUT, HELP...) as a login answer carries it: its text Base64
     * encoded.
     */
    static String contentPage(String type) {
        return Base64.getEncoder().encodeToString((type + " page of " + DOMAIN).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Resets the user's service: its session ends (the client logs in again to get it back).
     */
    synchronized void resetService(User user) {
        online.remove(user.uid);
        keepAlives.remove(user.uid);
        resets.put(user.uid, resetCount(user.uid) + 1);
    }

    public synchronized int resetCount(String uid) {
        Integer count = resets.get(uid);
        return count == null ? 0 : count;
    }

    synchronized void keepAlive(User user) {
        online.add(user.uid);
        keepAlives.put(user.uid, keepAliveCount(user.uid) + 1);
    }

    /**
     * Sends an activation code to the user's number and remembers it until it is used.
     */
    synchronized String sendActivationCode(User user) {
        String code = randomDigits(6);
        activationCodes.put(code, user.uid);
        sms.add(new Sms(DOMAIN, user.msisdn, "Activation code: " + code));
        return code;
    }

    synchronized User useActivationCode(String code) {
        String uid = code == null ? null : activationCodes.remove(code);
        return uid == null ? null : usersByUid.get(uid);
    }

    /**
     * Keeps the numbers of the uploaded address book and answers the users among them.
     */
    synchronized List<User> addressBookUpload(User user, List<String> numbers) {
        addressBooks.put(user.uid, new ArrayList<String>(numbers));
        List<User> found = new ArrayList<User>();
        for (String number : numbers) {
            User known = userByNumber(number);
            if (known != null && !found.contains(known)) {
                found.add(known);
            }
        }
        return found;
    }

    // ---- HTTP

    /**
     * Hessian calls are POSTs to a published service name; everything under /rest/ and the
     * resource servlets is JSON.
     */
    private static class Dispatcher implements HttpHandler {
        private final HessianServices hessian;
        private final RestServices rest;

        Dispatcher(HessianServices hessian, RestServices rest) {
            this.hessian = hessian;
            this.rest = rest;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                byte[] body = readAll(exchange.getRequestBody());
                if (hessian.serves(path)) {
                    byte[] reply = hessian.invoke(path, body);
                    exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
                    send(exchange, 200, reply);
                } else {
                    rest.handle(exchange, path, new String(body, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                send(exchange, 500, ("{\"errorCode\":2,\"errorType\":\"SERVER\",\"errorDescription\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static List<User> readUsers(String file) throws IOException {
        List<User> users = new ArrayList<User>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 5 && !f[0].startsWith("#")) {
                users.add(new User(f[0], f[1], f[2], f[3], f[4]));
            } else if (f.length == 7 && !f[0].startsWith("#")) {
                users.add(new User(f[0], f[1], f[2], f[3], f[4], f[5], f[6]));
            }
        }
        return users;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: CmsStandIn USERS_FILE [HTTP_PORT [REGISTRAR_PORT [HTTPS_PORT KEYSTORE.p12 PASSWORD [XMPP_HOST XMPP_PORT]]]]");
            System.exit(2);
        }
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        int registrarPort = args.length > 2 ? Integer.parseInt(args[2]) : 5060;
        CmsStandIn cms = new CmsStandIn(readUsers(args[0]), "127.0.0.1", registrarPort);
        if (args.length > 7) {
            cms.setChatServer(args[6], Integer.parseInt(args[7]));
        }
        if (args.length > 5) {
            cms.start(httpPort, Integer.parseInt(args[3]), new FileInputStream(args[4]), args[5].toCharArray());
            System.out.println("CMS stand-in on " + cms.httpUrl() + " and " + cms.httpsUrl());
        } else {
            cms.start(httpPort, 0, null, null);
            System.out.println("CMS stand-in on " + cms.httpUrl());
        }
        Thread.currentThread().join();
    }
}
