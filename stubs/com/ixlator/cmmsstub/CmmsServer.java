/*
 * Stand-in for the maker's CMMS server (the JSON/HTTP service behind
 * com.ixlator.android.cmmsclient), for tests and local runs only. A JDK HttpServer that serves the
 * calls the client makes (paths, verbs and bodies as UrlBuilder and CmmsManager build them) and
 * does the work from its own state: the domains, languages, vouchers and language resources it is
 * started with, the validation codes it issues and checks, the users and devices it signs up,
 * logs in and keeps alive, balances, address-book records, rankings, black lists, the users'
 * last locations, and their social network connections and friends (accounts and friendships a
 * test hands it); push tokens, the calls a test says a user missed, accounts signed in to by login
 * and password, the SMS users send and the attributes they set. A domain's "chatAccounts" (phone
 * number -> {"username", "password"}) on its "chatDomain" go to those users at login as their
 * chat service; the chat server they log in to is the domain's com.ixlator.resource.im resource.
 *
 * Start: java -cp <classes>:gson.jar com.ixlator.cmmsstub.CmmsServer PORT [CONFIG.json]
 * The config's "apiRoot" (default /cmms/v1/mobile) is the client's base URL path, version and end
 * point joined: base URL http://127.0.0.1:PORT/cmms, version v1, end point mobile. A validation
 * code "sent" to a phone is printed on stdout (and kept for tests, see lastCode).
 */
package com.ixlator.cmmsstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CmmsServer {

    /** Attribute keys the client reads from a validation response. */
    public static final String VALIDATION_TYPE = "com.ixlator.cmms.application.validation.type";
    public static final String ALREADY_INSTALLED = "com.ixlator.cmms.application.already.installed";

    private static final String CALL_SERVICE = "com.ixlator.cmms.service.call";
    private static final String CHAT_SERVICE = "com.ixlator.cmms.service.chat";
    private static final String LANGUAGE_SERVLET = "/ClientLanguageResourceServlet";

    // Error codes as the client describes them (JsonManagerException)
    private static final int E_DENIED = 3;
    private static final int E_AUTH = 5;
    private static final int E_WRONG_CODE = 6;
    private static final int E_BAD_REQUEST_ID = 7;
    private static final int E_VALIDATION_FAILED = 8;
    private static final int E_UNASSIGNED_DEVICE = 12;
    private static final int E_NOT_FOUND = 13;
    private static final int E_SOCIAL = 14;

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final String apiRoot;

    private final Map<String, Domain> domains = new LinkedHashMap<>();
    private final Map<String, Double> vouchers = new HashMap<>();
    private final List<LanguageResource> languageResources = new ArrayList<>();
    // social network accounts (socialContact objects) by the access tokens a test hands out for
    // them, their friends' social ids, and each user's connected account by "user/network"
    private final Map<String, JsonObject> socialAccounts = new HashMap<>();
    private final Map<String, List<String>> socialFriends = new HashMap<>();
    private final Map<String, JsonObject> socialLinks = new HashMap<>();

    private final Map<String, Validation> validations = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> devices = new HashMap<>();
    private final Map<String, User> provisioned = new HashMap<>();
    private long nextUserId = 1000;

    private static class Domain {
        String name, id, priority, countryCode, countryName, dialPrefix, currencyCode, currencySymbol;
        String latestClientVersion, downloadLink, popupText;
        final List<JsonObject> languages = new ArrayList<>();
        final List<JsonObject> resources = new ArrayList<>();
        /** Attributes of the call service and of the login itself given to the domain's users. */
        final Map<String, String> callAttributes = new LinkedHashMap<>();
        final Map<String, String> attributes = new LinkedHashMap<>();
        /** The chat (XMPP) domain and the chat accounts of the domain's users by phone number. */
        String chatDomain;
        final Map<String, JsonObject> chatAccounts = new HashMap<>();
    }

    private static class LanguageResource {
        String domain, languageCode, text;
        int version;
    }

    private static class Validation {
        String phoneNumber, domain, code, method;
    }

    private static class User {
        long id;
        String name, password, phoneNumber, domain;
        int configurationVersion = 1;
        double balance, lastRecharge;
        // the domain's terms pop-up signed; the client's status (1 IN on, 2 IN off) as last set
        boolean popupSigned;
        int clientStatus = 2;
        // nativeEntryId -> phone numbers in E.164, in the order first synced
        final Map<String, List<String>> addressBook = new LinkedHashMap<>();
        // blocked userId -> instruction as last received
        final Map<Long, JsonObject> blackList = new LinkedHashMap<>();
        // the location last sent: latitude, longitude, timestamp (ms)
        double[] location;
    }

    /** An error reply the client turns into a JsonManagerException. */
    private static class Failure extends Exception {
        final int status, errorCode;

        Failure(int status, int errorCode, String description) {
            super(description);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    /**
     * Binds to 127.0.0.1 on the given port (0 picks a free one) and loads the configuration
     * (null for none); call start() to serve.
     */
    public CmmsServer(int port, Reader config) throws IOException {
        JsonObject cfg = config == null ? new JsonObject() : JsonParser.parseReader(config).getAsJsonObject();
        apiRoot = cfg.has("apiRoot") ? cfg.get("apiRoot").getAsString() : "/cmms/v1/mobile";
        if (cfg.has("domains")) {
            for (JsonElement e : cfg.getAsJsonArray("domains")) {
                JsonObject o = e.getAsJsonObject();
                Domain d = new Domain();
                d.name = str(o, "name");
                d.id = str(o, "id");
                d.priority = str(o, "priority");
                d.countryCode = str(o, "countryCode");
                d.countryName = str(o, "countryName");
                d.dialPrefix = str(o, "dialPrefix");
                d.currencyCode = str(o, "currencyCode");
                d.currencySymbol = str(o, "currencySymbol");
                d.latestClientVersion = str(o, "latestClientVersion");
                d.downloadLink = str(o, "downloadLink");
                d.popupText = str(o, "popupText");
                if (o.has("languages")) {
                    for (JsonElement l : o.getAsJsonArray("languages")) {
                        d.languages.add(l.getAsJsonObject());
                    }
                }
                if (o.has("resources")) {
                    for (JsonElement r : o.getAsJsonArray("resources")) {
                        d.resources.add(r.getAsJsonObject());
                    }
                }
                for (String key : new String[] {"callAttributes", "attributes"}) {
                    if (o.has(key)) {
                        for (Map.Entry<String, JsonElement> a : o.getAsJsonObject(key).entrySet()) {
                            (key.equals("attributes") ? d.attributes : d.callAttributes).put(a.getKey(), a.getValue().getAsString());
                        }
                    }
                }
                d.chatDomain = str(o, "chatDomain");
                if (o.has("chatAccounts")) {
                    for (Map.Entry<String, JsonElement> a : o.getAsJsonObject("chatAccounts").entrySet()) {
                        d.chatAccounts.put(a.getKey(), a.getValue().getAsJsonObject());
                    }
                }
                domains.put(d.name, d);
            }
        }
        if (cfg.has("vouchers")) {
            for (Map.Entry<String, JsonElement> v : cfg.getAsJsonObject("vouchers").entrySet()) {
                vouchers.put(v.getKey(), v.getValue().getAsDouble());
            }
        }
        if (cfg.has("languageResources")) {
            for (JsonElement e : cfg.getAsJsonArray("languageResources")) {
                JsonObject o = e.getAsJsonObject();
                LanguageResource r = new LanguageResource();
                r.domain = str(o, "domain");
                r.languageCode = str(o, "languageCode");
                r.version = o.get("version").getAsInt();
                r.text = str(o, "text");
                languageResources.add(r);
            }
        }
        if (cfg.has("provisionedDevices")) {
            // devices the operator gave out with an account (Peerless): found by their IMEI
            for (JsonElement e : cfg.getAsJsonArray("provisionedDevices")) {
                JsonObject o = e.getAsJsonObject();
                User u = new User();
                u.id = nextUserId++;
                u.phoneNumber = str(o, "phoneNumber");
                u.name = u.phoneNumber.substring(1);
                byte[] secret = new byte[9];
                random.nextBytes(secret);
                u.password = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
                u.domain = str(o, "domain");
                usersByPhone.put(u.phoneNumber, u);
                usersByName.put(u.name, u);
                provisioned.put(str(o, "imei"), u);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The last validation code sent to the phone number, as the user would read it. */
    public synchronized String lastCode(String phoneNumber) {
        return lastCodes.get(phoneNumber);
    }

    /** Sets an attribute of the domain, handed to its users at login. */
    public synchronized void setDomainAttribute(String domain, String type, String value) {
        domains.get(domain).attributes.put(type, value);
    }

    /**
     * An account of a social network (its type as the client names it, e.g. FACEBOOK) that the
     * access token stands for, and the social ids of its friends there (friendship goes both ways).
     */
    public synchronized void addSocialAccount(String type, String token, String socialId, String firstName,
            String lastName, String... friendIds) {
        JsonObject a = new JsonObject();
        a.addProperty("socialId", socialId);
        a.addProperty("socialType", type);
        a.addProperty("firstName", firstName);
        a.addProperty("middleName", "");
        a.addProperty("lastName", lastName);
        socialAccounts.put(token, a);
        for (String friend : friendIds) {
            socialFriends.computeIfAbsent(socialId, k -> new ArrayList<>()).add(friend);
            socialFriends.computeIfAbsent(friend, k -> new ArrayList<>()).add(socialId);
        }
    }

    /** Connects the user of that phone number with the token, as that user's own client does. */
    public synchronized void connectSocial(String phoneNumber, String type, String token) throws Exception {
        socialConnect(usersByPhone.get(phoneNumber), type, token);
    }

    /** The location the user last sent, {latitude, longitude, timestamp}, or null. */
    public synchronized double[] lastLocation(String userName) {
        User u = usersByName.get(userName);
        return u == null ? null : u.location;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: CmmsServer PORT [CONFIG.json]");
            System.exit(2);
        }
        Reader config = args.length > 1
                ? new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8) : null;
        CmmsServer s = new CmmsServer(Integer.parseInt(args[0]), config);
        s.start();
        System.out.println("CMMS stand-in on 127.0.0.1:" + s.getPort() + s.apiRoot);
    }

    // ---- HTTP plumbing ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.endsWith(LANGUAGE_SERVLET)) {
                languageResource(ex, q);
                return;
            }
            if (!path.startsWith(apiRoot + "/")) {
                throw new Failure(404, E_NOT_FOUND, "No such path");
            }
            String[] seg = path.substring(apiRoot.length() + 1).split("/");
            for (int i = 0; i < seg.length; i++) {
                seg[i] = decode(seg[i]);
            }
            reply(ex, 200, route(ex, ex.getRequestMethod(), seg, q));
        } catch (Failure f) {
            JsonObject err = new JsonObject();
            err.addProperty("errorCode", f.errorCode);
            err.addProperty("errorType", "CMMS_ERROR");
            err.addProperty("errorDescription", f.getMessage());
            reply(ex, f.status, err);
        } catch (RuntimeException e) {
            JsonObject err = new JsonObject();
            err.addProperty("errorCode", 2);
            err.addProperty("errorDescription", String.valueOf(e));
            reply(ex, 500, err);
        } finally {
            ex.close();
        }
    }

    private JsonObject route(HttpExchange ex, String method, String[] seg, Map<String, String> q)
            throws Failure, IOException {
        String op = seg[seg.length - 1];
        if (seg.length == 1) {
            if (method.equals("GET") && op.equals("getDomains")) return getDomains();
            if (method.equals("GET") && op.equals("getDomainByMDN")) return getDomainByMdn(ex);
            if (method.equals("GET") && op.equals("getDomainLanguages")) return getDomainLanguages(q);
            if (method.equals("GET") && op.equals("getUserByImei")) return userByImei(ex.getRequestHeaders().getFirst("imei"));
            if (op.equals("getPopup") || op.equals("signPopup") || op.equals("getClientStatus")) {
                return clientState(method, op, named(ex), -1);
            }
        } else if (seg.length == 2 && op.equals("updateClientStatus") && method.equals("POST")) {
            return clientState(method, op, named(ex), Integer.parseInt(seg[0]));
        } else if (seg.length == 2 && seg[0].equals("-") && method.equals("POST")) {
            return signup(seg[1], q, body(ex));
        } else if (seg.length == 2 && op.equals("redeem") && method.equals("POST")) {
            return redeem(user(ex, seg[0]), body(ex));
        } else if (seg.length == 2 && op.equals("location") && method.equals("POST")) {
            return location(user(ex, seg[0]), q);
        } else if (seg.length == 3) {
            String device = seg[1];
            if (method.equals("GET") && (op.equals("validateMobileNumber") || op.equals("validateMobileNumberSbb"))) {
                return validate(q);
            }
            User u = user(ex, seg[0]);
            if (method.equals("PUT") && op.equals("login")) return login(u, device, body(ex));
            if (method.equals("PUT") && op.equals("keepAlive")) return keepAlive(u, device, body(ex));
            if (method.equals("POST") && op.equals("addressBook")) {
                return addressBook(u, Boolean.parseBoolean(q.get("clearPreviousValues")), body(ex));
            }
            if (method.equals("PUT") && op.equals("ranking")) return ranking(u);
            if (method.equals("PUT") && op.equals("blackList")) return blackList(u, body(ex));
            if (method.equals("GET") && op.equals("blackList")) return blackListStatus(u);
            if (method.equals("GET") && op.equals("balance")) return balance(u);
        } else if ((seg.length == 4 || seg.length == 5) && seg[2].equals("social")) {
            User u = user(ex, seg[0]);
            if (seg.length == 4 && method.equals("POST")) return socialConnect(u, seg[3], q.get("accessToken"));
            if (seg.length == 4 && method.equals("DELETE")) return socialDisconnect(u, seg[3]);
            if (method.equals("GET") && op.equals("contactsPages")) return socialContactsPage(u, seg[3], q);
        }
        // push token, missed calls, sign-in by login, SMS and the user's own attributes
        if (seg.length == 1 && method.equals("POST") && op.equals("getCallInfo")) return callInfo(named(ex), q);
        if (seg.length == 1 && method.equals("GET") && op.equals("getUserByLogin")) return userByLogin(ex);
        if (seg.length == 2 && method.equals("POST") && op.equals("sendSMS")) return sendSms(named(ex), seg[0], ex);
        if (seg.length == 2 && method.equals("POST") && op.equals("attributes")) return userAttributes(user(ex, seg[0]), body(ex));
        if (seg.length == 3 && method.equals("PUT") && op.equals("push")) return pushToken(user(ex, seg[0]), seg[1], q);
        if (seg.length == 3 && method.equals("POST") && op.equals("reassignDevice")) return reassignDevice(user(ex, seg[0]), seg[1]);
        throw new Failure(404, E_NOT_FOUND, "No such operation: " + method + " " + String.join("/", seg));
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The request body parsed as strict JSON; anything else is a bad request. */
    private static JsonObject body(HttpExchange ex) throws IOException, Failure {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setStrictness(Strictness.STRICT);
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new Failure(400, E_DENIED, "Malformed JSON body: " + e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // The client puts values into the query unencoded, so a '+' is a plus sign, not a space.
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject attribute(String type, String value) {
        JsonObject a = new JsonObject();
        a.addProperty("type", type);
        a.addProperty("value", value);
        return a;
    }

    private String newId() {
        return UUID.randomUUID().toString();
    }

    // ---- users and credentials ----

    /** The user named by the Basic credentials, which must match the user in the path. */
    private User user(HttpExchange ex, String pathUser) throws Failure {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            throw new Failure(401, E_AUTH, "Request should be authenticated");
        }
        String plain;
        try {
            plain = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Failure(401, E_AUTH, "Malformed credentials");
        }
        int colon = plain.indexOf(':');
        String name = colon < 0 ? plain : plain.substring(0, colon);
        String password = colon < 0 ? "" : plain.substring(colon + 1);
        String domain = null;
        int at = name.lastIndexOf('@');
        if (at >= 0) {
            domain = name.substring(at + 1);
            name = name.substring(0, at);
        }
        User u = usersByName.get(name);
        if (u == null || !u.password.equals(password) || !name.equals(pathUser)
                || (domain != null && !domain.equals(u.domain))) {
            throw new Failure(401, E_AUTH, "Request should be authenticated");
        }
        return u;
    }

    private void checkDevice(User u, String device) throws Failure {
        if (devices.get(device) != u) {
            throw new Failure(400, E_UNASSIGNED_DEVICE, "Login is being performed from an unassigned device");
        }
    }

    /** A number in E.164: national numbers get the domain's dialling prefix. */
    private String e164(String number, Domain d) {
        String digits = number.replaceAll("[^0-9+]", "");
        if (digits.startsWith("+")) return digits;
        if (digits.startsWith("00")) return "+" + digits.substring(2);
        String prefix = d == null || d.dialPrefix == null ? "+" : d.dialPrefix;
        return prefix + (digits.startsWith("0") ? digits.substring(1) : digits);
    }

    // ---- operations ----

    private JsonObject getDomains() {
        JsonArray list = new JsonArray();
        for (Domain d : domains.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("domainName", d.name);
            o.addProperty("domainId", d.id);
            if (d.priority != null) o.addProperty("priority", d.priority);
            JsonArray attrs = new JsonArray();
            attrs.add(attribute("com.ixlator.domain.country.name", d.countryName));
            attrs.add(attribute("com.ixlator.domain.country.code", d.countryCode));
            attrs.add(attribute("com.ixlator.domain.client.visible", "true"));
            o.add("attributes", attrs);
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.addProperty("requestId", newId());
        r.add("domains", list);
        return r;
    }

    private JsonObject getDomainByMdn(HttpExchange ex) throws Failure {
        String mdn = ex.getRequestHeaders().getFirst("mdn");
        if (mdn != null) {
            for (Domain d : domains.values()) {
                if (d.dialPrefix != null && e164(mdn, null).startsWith(d.dialPrefix)) {
                    JsonObject r = new JsonObject();
                    r.addProperty("domainName", d.name);
                    return r;
                }
            }
        }
        throw new Failure(404, E_NOT_FOUND, "No domain for " + mdn);
    }

    private JsonObject getDomainLanguages(Map<String, String> q) throws Failure {
        Domain d = domains.get(q.get("domainName"));
        if (d == null) {
            throw new Failure(404, E_NOT_FOUND, "Unknown domain " + q.get("domainName"));
        }
        JsonArray codes = new JsonArray();
        JsonArray languages = new JsonArray();
        for (JsonObject l : d.languages) {
            codes.add(l.get("code").getAsString());
            languages.add(l);
        }
        JsonObject r = new JsonObject();
        r.add("domainLanguages", codes);
        r.add("languages", languages);
        return r;
    }

    /** Issues a validation request and "sends" its code to the number. */
    private JsonObject validate(Map<String, String> q) throws Failure {
        String domainName = q.get("domainName");
        Domain d = domainName == null ? null : domains.get(domainName);
        if (domainName != null && d == null) {
            throw new Failure(404, E_NOT_FOUND, "Unknown domain " + domainName);
        }
        String number = q.get("phoneNumber");
        if (number == null || number.replaceAll("[^0-9]", "").length() < 6) {
            throw new Failure(400, E_VALIDATION_FAILED, "Failed validating mobile number");
        }
        Validation v = new Validation();
        v.phoneNumber = e164(number, d);
        v.domain = domainName;
        v.method = q.get("validationMethod");
        v.code = String.format("%06d", random.nextInt(1000000));
        String requestId = newId();
        validations.put(requestId, v);
        lastCodes.put(v.phoneNumber, v.code);
        System.out.println("CMMS stand-in: validation code for " + v.phoneNumber + ": " + v.code);

        User known = usersByPhone.get(v.phoneNumber);
        JsonArray attrs = new JsonArray();
        if (v.method != null) attrs.add(attribute(VALIDATION_TYPE, v.method));
        attrs.add(attribute(ALREADY_INSTALLED, String.valueOf(known != null && devices.containsValue(known))));
        JsonObject r = new JsonObject();
        r.addProperty("requestId", requestId);
        r.add("attributes", attrs);
        return r;
    }

    private JsonObject signup(String device, Map<String, String> q, JsonObject deviceParams) throws Failure {
        Validation v = validations.get(q.get("validationRequestId"));
        if (v == null) {
            throw new Failure(400, E_BAD_REQUEST_ID, "Request ID is invalid, phone number should be validated again");
        }
        if (!v.code.equals(q.get("validationCode"))) {
            throw new Failure(400, E_WRONG_CODE, "Validation code provided by the user is incorrect");
        }
        validations.remove(q.get("validationRequestId"));
        User u = usersByPhone.get(v.phoneNumber);
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.phoneNumber = v.phoneNumber;
            u.name = v.phoneNumber.substring(1);
            byte[] secret = new byte[9];
            random.nextBytes(secret);
            u.password = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
            u.domain = v.domain != null ? v.domain : q.get("domainName");
            usersByPhone.put(u.phoneNumber, u);
            usersByName.put(u.name, u);
        }
        devices.put(device, u);

        JsonObject r = new JsonObject();
        r.addProperty("phoneNumber", u.phoneNumber);
        r.addProperty("username", u.name);
        r.addProperty("password", u.password);
        r.add("knownAdditionalIdentities", new JsonArray());
        r.add("knownSocialIdentities", new JsonArray());
        r.add("loginResponse", loginResponse(u));
        r.add("preferences", new JsonArray());
        return r;
    }

    private JsonObject login(User u, String device, JsonObject deviceParams) throws Failure {
        checkDevice(u, device);
        return loginResponse(u);
    }

    private JsonObject loginResponse(User u) {
        Domain d = domains.get(u.domain);
        JsonObject r = new JsonObject();
        r.addProperty("userId", u.id);
        JsonArray resources = new JsonArray();
        if (d != null) {
            for (JsonObject res : d.resources) {
                resources.add(res);
            }
        }
        r.add("resources", resources);
        JsonObject call = new JsonObject();
        call.addProperty("serviceType", CALL_SERVICE);
        JsonArray callAttrs = new JsonArray();
        callAttrs.add(attribute("com.ixlator.cmms.application.call.username", u.name));
        callAttrs.add(attribute("com.ixlator.cmms.application.call.authentication.username", u.name));
        callAttrs.add(attribute("com.ixlator.cmms.application.call.authentication.password", u.password));
        if (u.domain != null) callAttrs.add(attribute("com.ixlator.cmms.application.call.domain.name", u.domain));
        if (d != null) {
            for (Map.Entry<String, String> a : d.callAttributes.entrySet()) {
                callAttrs.add(attribute(a.getKey(), a.getValue()));
            }
        }
        call.add("attributes", callAttrs);
        JsonArray services = new JsonArray();
        services.add(call);
        JsonObject chatAccount = d == null ? null : d.chatAccounts.get(u.phoneNumber);
        if (chatAccount != null) {
            JsonObject chat = new JsonObject();
            chat.addProperty("serviceType", CHAT_SERVICE);
            JsonArray chatAttrs = new JsonArray();
            chatAttrs.add(attribute("com.ixlator.cmms.application.chat.username", str(chatAccount, "username")));
            chatAttrs.add(attribute("com.ixlator.cmms.application.chat.authentication.password", str(chatAccount, "password")));
            if (d.chatDomain != null) chatAttrs.add(attribute("com.ixlator.cmms.application.chat.domain.name", d.chatDomain));
            chat.add("attributes", chatAttrs);
            services.add(chat);
        }
        r.add("services", services);
        r.add("currentBalance", balance(u));
        r.addProperty("configurationVersion", String.valueOf(u.configurationVersion));
        JsonArray attrs = new JsonArray();
        if (d != null) {
            for (Map.Entry<String, String> a : d.attributes.entrySet()) {
                attrs.add(attribute(a.getKey(), a.getValue()));
            }
        }
        // the user's own attributes come after the domain's, which they override
        if (userAttributes.containsKey(u.name)) {
            for (Map.Entry<String, String> a : userAttributes.get(u.name).entrySet()) {
                attrs.add(attribute(a.getKey(), a.getValue()));
            }
        }
        r.add("attributes", attrs);
        return r;
    }

    /** The account of a provisioned device, which is assigned to it from now on. */
    private JsonObject userByImei(String imei) throws Failure {
        User u = imei == null ? null : provisioned.get(imei);
        if (u == null) {
            throw new Failure(404, E_NOT_FOUND, "Target user was not located");
        }
        devices.put(imei, u);
        JsonObject r = new JsonObject();
        r.addProperty("user", u.name);
        r.addProperty("password", u.password);
        r.addProperty("domain", u.domain);
        return r;
    }

    /** The user a request names in its userName header: user name or phone number. */
    private synchronized User named(HttpExchange ex) throws Failure {
        String name = ex.getRequestHeaders().getFirst("userName");
        User u = name == null ? null : usersByName.containsKey(name) ? usersByName.get(name)
                : usersByPhone.get(name.startsWith("+") ? name : "+" + name);
        if (u == null) {
            throw new Failure(404, E_NOT_FOUND, "Target user was not located");
        }
        return u;
    }

    /** The terms pop-up of the user's domain and whether it is signed; the client's status. */
    private synchronized JsonObject clientState(String method, String op, User u, int status) {
        JsonObject r = new JsonObject();
        if (op.equals("getPopup")) {
            Domain d = domains.get(u.domain);
            r.addProperty("popupSigned", u.popupSigned);
            r.addProperty("popupText", d == null || d.popupText == null ? "" : d.popupText);
        } else if (op.equals("signPopup")) {
            u.popupSigned = true;
        } else if (op.equals("getClientStatus")) {
            r.addProperty("status", u.clientStatus);
        } else {
            u.clientStatus = status;
        }
        return r;
    }

    /** Checks the device and tells the client about a newer version of itself. */
    private JsonObject keepAlive(User u, String device, JsonObject deviceParams) throws Failure {
        checkDevice(u, device);
        JsonObject r = new JsonObject();
        r.addProperty("requestId", newId());
        Domain d = domains.get(u.domain);
        boolean newer = false;
        if (d != null && d.latestClientVersion != null) {
            String[] latest = d.latestClientVersion.split("\\.");
            int[] client = {intOf(deviceParams, "majorVersion"), intOf(deviceParams, "minorVersion"),
                    intOf(deviceParams, "patchVersion")};
            for (int i = 0; i < 3 && i < latest.length; i++) {
                int l = Integer.parseInt(latest[i]);
                if (l != client[i]) {
                    newer = l > client[i];
                    break;
                }
            }
            if (newer) {
                r.addProperty("majorVersion", latest[0]);
                r.addProperty("minorVersion", latest.length > 1 ? latest[1] : "0");
                r.addProperty("patchVersion", latest.length > 2 ? latest[2] : "0");
                if (d.downloadLink != null) r.addProperty("downloadLink", d.downloadLink);
            }
        }
        r.addProperty("versionUpdateAvailable", newer);
        r.addProperty("criticalUpdate", false);
        return r;
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /**
     * Stores the synced entries (clearing the old ones first when asked) and answers with the
     * sent numbers that belong to users of the application.
     */
    private JsonObject addressBook(User u, boolean clear, JsonObject request) {
        Domain d = domains.get(u.domain);
        if (clear) {
            u.addressBook.clear();
        }
        JsonArray found = new JsonArray();
        for (String key : Arrays.asList("addedEntries", "modifiedEntries")) {
            for (JsonObject entry : entries(request, key)) {
                String id = entry.get("nativeEntryId").getAsString();
                List<String> numbers = new ArrayList<>();
                if (entry.has("phoneNumbers")) {
                    for (JsonElement n : entry.getAsJsonArray("phoneNumbers")) {
                        String nativeNumber = n.getAsString();
                        String e164 = e164(nativeNumber, d);
                        numbers.add(e164);
                        User peer = usersByPhone.get(e164);
                        if (peer != null && peer != u) {
                            JsonObject hit = new JsonObject();
                            hit.addProperty("nativeEntryId", Integer.parseInt(id));
                            hit.addProperty("nativePhoneNumber", nativeNumber);
                            hit.addProperty("e164PhoneNumber", e164);
                            hit.addProperty("isPrimaryNumber", true);
                            hit.addProperty("primaryPhoneNumber", peer.phoneNumber);
                            hit.addProperty("userId", peer.id);
                            JsonObject blocked = u.blackList.get(peer.id);
                            hit.addProperty("blockCall", blocked != null && blocked.get("blockCall").getAsBoolean());
                            hit.addProperty("blockChat", blocked != null && blocked.get("blockChat").getAsBoolean());
                            found.add(hit);
                        }
                    }
                }
                u.addressBook.put(id, numbers);
            }
        }
        for (JsonObject entry : entries(request, "deletedEntries")) {
            u.addressBook.remove(entry.get("nativeEntryId").getAsString());
        }
        JsonObject r = new JsonObject();
        r.add("applicationUserEntries", found);
        return r;
    }

    private static List<JsonObject> entries(JsonObject request, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (request.has(key)) {
            for (JsonElement e : request.getAsJsonArray(key)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** Ranks the application users in the address book in the order they were first synced. */
    private JsonObject ranking(User u) {
        JsonArray rankings = new JsonArray();
        List<User> seen = new ArrayList<>();
        for (List<String> numbers : u.addressBook.values()) {
            for (String n : numbers) {
                User peer = usersByPhone.get(n);
                if (peer != null && peer != u && !seen.contains(peer)) {
                    seen.add(peer);
                    JsonObject o = new JsonObject();
                    o.addProperty("userId", peer.id);
                    o.addProperty("primaryPhoneNumber", peer.phoneNumber);
                    o.addProperty("currentRanking", seen.size());
                    rankings.add(o);
                }
            }
        }
        JsonObject r = new JsonObject();
        r.add("applicationUserRankings", rankings);
        return r;
    }

    /** Blocks or unblocks each peer; an instruction blocking nothing removes the peer. */
    private JsonObject blackList(User u, JsonObject request) throws Failure {
        for (JsonObject in : entries(request, "instructions")) {
            User peer = null;
            if (in.has("userId") && in.get("userId").getAsLong() > 0) {
                for (User candidate : usersByName.values()) {
                    if (candidate.id == in.get("userId").getAsLong()) peer = candidate;
                }
            } else if (in.has("primaryPhoneNumber") && in.get("primaryPhoneNumber").isJsonPrimitive()) {
                peer = usersByPhone.get(e164(in.get("primaryPhoneNumber").getAsString(), domains.get(u.domain)));
            }
            if (peer == null) {
                throw new Failure(404, E_NOT_FOUND, "Target user was not located");
            }
            boolean call = in.has("blockCall") && in.get("blockCall").getAsBoolean();
            boolean chat = in.has("blockChat") && in.get("blockChat").getAsBoolean();
            if (call || chat) {
                JsonObject stored = in.deepCopy();
                stored.addProperty("userId", peer.id);
                stored.addProperty("primaryPhoneNumber", peer.phoneNumber);
                u.blackList.put(peer.id, stored);
            } else {
                u.blackList.remove(peer.id);
            }
        }
        return blackListStatus(u);
    }

    private JsonObject blackListStatus(User u) {
        JsonArray list = new JsonArray();
        for (JsonObject o : u.blackList.values()) {
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("instructions", list);
        return r;
    }

    private JsonObject balance(User u) {
        Domain d = domains.get(u.domain);
        JsonObject r = new JsonObject();
        r.addProperty("id", "balance-" + u.id);
        r.addProperty("billing_model", "PREPAID");
        r.addProperty("value", u.balance);
        r.addProperty("rechargeValue", u.lastRecharge);
        if (d != null && d.currencyCode != null) {
            JsonObject currency = new JsonObject();
            currency.addProperty("code", d.currencyCode);
            currency.addProperty("displayName", d.currencySymbol);
            r.add("currencyInfo", currency);
            r.addProperty("currency", d.currencyCode);
        }
        return r;
    }

    /** Adds a voucher's value to the balance; each voucher can be redeemed once. */
    private JsonObject redeem(User u, JsonObject request) throws Failure {
        String voucher = null;
        if (request.has("redeemAttributes")) {
            for (JsonElement e : request.getAsJsonArray("redeemAttributes")) {
                JsonObject a = e.getAsJsonObject();
                if ("flashVoucher".equals(str(a, "name"))) voucher = str(a, "value");
            }
        }
        Double value = voucher == null ? null : vouchers.remove(voucher);
        if (value == null) {
            throw new Failure(400, E_DENIED, "Voucher unknown or already redeemed");
        }
        u.balance += value;
        u.lastRecharge = value;
        return balance(u);
    }

    /** Keeps the location the client sends in the query (latitude, longitude, timestamp). */
    private JsonObject location(User u, Map<String, String> q) throws Failure {
        try {
            u.location = new double[] {Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")),
                    Long.parseLong(q.get("timestamp"))};
        } catch (NullPointerException | NumberFormatException e) {
            throw new Failure(400, E_DENIED, "Malformed location");
        }
        return new JsonObject();
    }

    /** Links the user to the account the token stands for on that network. */
    private JsonObject socialConnect(User u, String type, String token) throws Failure {
        JsonObject account = token == null ? null : socialAccounts.get(token);
        if (account == null || !type.equals(str(account, "socialType"))) {
            throw new Failure(400, E_SOCIAL, "Target social network is not connected to user or the credentials were changed");
        }
        socialLinks.put(u.name + "/" + type, account);
        return new JsonObject();
    }

    private JsonObject socialDisconnect(User u, String type) {
        socialLinks.remove(u.name + "/" + type);
        return new JsonObject();
    }

    /**
     * A page (numbered from 0) of the user's friends on the network who use the application: the
     * other users who connected an account that is a friend of the user's.
     */
    private JsonObject socialContactsPage(User u, String type, Map<String, String> q) throws Failure {
        JsonObject account = socialLinks.get(u.name + "/" + type);
        if (account == null) {
            throw new Failure(400, E_SOCIAL, "Target social network is not connected to user or the credentials were changed");
        }
        if (!"APPLICATION".equals(q.get("queryType"))) {
            throw new Failure(400, E_DENIED, "Unsupported query type " + q.get("queryType"));
        }
        List<String> friendIds = socialFriends.getOrDefault(str(account, "socialId"), new ArrayList<>());
        List<User> peers = new ArrayList<>(usersByName.values());
        peers.sort((a, b) -> Long.compare(a.id, b.id));
        JsonArray friends = new JsonArray();
        for (User peer : peers) {
            JsonObject other = socialLinks.get(peer.name + "/" + type);
            if (peer != u && other != null && friendIds.contains(str(other, "socialId"))) {
                JsonObject f = new JsonObject();
                f.add("socialContact", other);
                f.addProperty("userId", peer.id);
                f.addProperty("primaryPhoneNumber", peer.phoneNumber);
                JsonObject blocked = u.blackList.get(peer.id);
                f.addProperty("blockCall", blocked != null && blocked.get("blockCall").getAsBoolean());
                f.addProperty("blockChat", blocked != null && blocked.get("blockChat").getAsBoolean());
                f.addProperty("username", peer.name);
                f.addProperty("sipUsername", peer.name);
                f.addProperty("xmppUsername", peer.name);
                friends.add(f);
            }
        }
        int page, size;
        try {
            page = Integer.parseInt(q.get("pageNumber"));
            size = Integer.parseInt(q.get("numberOfItemsPerPage"));
        } catch (NumberFormatException e) {
            throw new Failure(400, E_DENIED, "Malformed page");
        }
        JsonArray users = new JsonArray();
        for (int i = page * size; i < friends.size() && i < (page + 1) * size; i++) {
            users.add(friends.get(i));
        }
        JsonObject r = new JsonObject();
        r.add("applicationUsers", users);
        return r;
    }

    /**
     * Sends the language file when the client's version is older than the stored one, answers
     * 304 when it is not, and 404 for a language the domain does not have.
     */
    private void languageResource(HttpExchange ex, Map<String, String> q) throws IOException, Failure {
        LanguageResource found = null;
        for (LanguageResource r : languageResources) {
            if (r.languageCode.equalsIgnoreCase(q.get("languageCode"))
                    && (r.domain == null || r.domain.equals(q.get("domain")))) {
                found = r;
            }
        }
        if (found == null) {
            throw new Failure(404, E_NOT_FOUND, "No language resource");
        }
        int clientVersion;
        try {
            clientVersion = Integer.parseInt(q.get("version"));
        } catch (NumberFormatException e) {
            clientVersion = -1;
        }
        ex.getResponseHeaders().set("X-language-version", String.valueOf(found.version));
        ex.getResponseHeaders().set("X-language-code", found.languageCode);
        if (clientVersion >= found.version) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        byte[] bytes = found.text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- push tokens, missed calls, sign-in by login and password, SMS, user attributes ----

    /** An SMS a user sent through the service. */
    public static final class Sms {
        public final String from, to, text;

        Sms(String from, String to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    // "user/device" -> push token; user name -> calls missed while the app was off (each the
    // text of a call info object); login -> account; SMS sent; user name -> attributes it set
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, List<String>> missedCalls = new HashMap<>();
    private final Map<String, User> usersByLogin = new HashMap<>();
    private final List<Sms> sms = new ArrayList<>();
    private final Map<String, Map<String, String>> userAttributes = new HashMap<>();

    /** The push token the user's device last sent, or null. */
    public synchronized String pushToken(String userName, String device) {
        return pushTokens.get(userName + "/" + device);
    }

    /** A call to the user missed while the app was off, told once to its next getCallInfo. */
    public synchronized void addMissedCall(String userName, String caller, long gmtTime) {
        JsonObject call = new JsonObject();
        call.addProperty("caller", caller);
        call.addProperty("callId", newId());
        call.addProperty("gmtTime", gmtTime);
        missedCalls.computeIfAbsent(userName, k -> new ArrayList<>()).add(call.toString());
    }

    /** An account the operator holds, signed in to by login and password (on no device yet). */
    public synchronized void addAccount(String login, String password, String phoneNumber, String domain) {
        User u = new User();
        u.id = nextUserId++;
        u.phoneNumber = phoneNumber;
        u.name = phoneNumber.substring(1);
        u.password = password;
        u.domain = domain;
        usersByPhone.put(u.phoneNumber, u);
        usersByName.put(u.name, u);
        usersByLogin.put(login, u);
    }

    /** The SMS sent so far, first sent first. */
    public synchronized List<Sms> sentSms() {
        return new ArrayList<>(sms);
    }

    /** The value of an attribute the user set, or null. */
    public synchronized String userAttribute(String userName, String type) {
        Map<String, String> attrs = userAttributes.get(userName);
        return attrs == null ? null : attrs.get(type);
    }

    /** Keeps the token of the user's device; an empty token removes it. */
    private JsonObject pushToken(User u, String device, Map<String, String> q) throws Failure {
        checkDevice(u, device);
        String token = q.get("token");
        if (token == null || token.isEmpty()) {
            pushTokens.remove(u.name + "/" + device);
        } else {
            pushTokens.put(u.name + "/" + device, token);
        }
        return new JsonObject();
    }

    /** The calls missed since the last call info, to a device of the user's by its push token. */
    private JsonObject callInfo(User u, Map<String, String> q) throws Failure {
        boolean known = false;
        for (Map.Entry<String, String> t : pushTokens.entrySet()) {
            known |= t.getKey().startsWith(u.name + "/") && t.getValue().equals(q.get("token"));
        }
        if (!known) {
            throw new Failure(401, E_AUTH, "Unknown push token");
        }
        JsonArray calls = new JsonArray();
        List<String> missed = missedCalls.remove(u.name);
        if (missed != null) {
            for (String call : missed) {
                calls.add(call);
            }
        }
        JsonObject r = new JsonObject();
        r.add("ci", calls);
        r.addProperty("or", true);
        return r;
    }

    /** The account of a login, and of its password where one is sent. */
    private JsonObject userByLogin(HttpExchange ex) throws Failure {
        String login = ex.getRequestHeaders().getFirst("login");
        String password = ex.getRequestHeaders().getFirst("password");
        User u = login == null ? null : usersByLogin.get(login);
        if (u == null || (password != null && !password.equals(u.password))) {
            throw new Failure(404, E_NOT_FOUND, "Target user was not located");
        }
        JsonObject r = new JsonObject();
        r.addProperty("user", u.name);
        r.addProperty("password", u.password);
        r.addProperty("domain", u.domain);
        return r;
    }

    /** Moves the account (its password checked with the request) to the device in the path. */
    private JsonObject reassignDevice(User u, String device) {
        devices.values().removeIf(assigned -> assigned == u);
        devices.put(device, u);
        return new JsonObject();
    }

    /** Keeps the SMS the user sends to the number in the path; the text is the raw body. */
    private JsonObject sendSms(User u, String to, HttpExchange ex) throws IOException, Failure {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        if (text.isEmpty()) {
            throw new Failure(400, E_DENIED, "Empty message");
        }
        sms.add(new Sms(u.phoneNumber, to, text));
        return new JsonObject();
    }

    /** Keeps the attributes the user sends ({"attributes":[{"name","value"}]}) for its next logins. */
    private JsonObject userAttributes(User u, JsonObject request) {
        Map<String, String> attrs = userAttributes.computeIfAbsent(u.name, k -> new LinkedHashMap<>());
        for (JsonObject a : entries(request, "attributes")) {
            attrs.put(str(a, "name"), str(a, "value"));
        }
        return new JsonObject();
    }
}
