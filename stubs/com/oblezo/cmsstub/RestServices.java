package com.oblezo.cmsstub;

/*
 * STAND-IN part: the REST (JSON) services of the CMS stand-in (see CmsStandIn), at the paths the
 * V5 JSON, V7 and V8 managers post to, and the language resource servlet the app's login asks
 * (V6 to V8). Only the operations the tests' managers call are served; any other path is
 * answered 404. Each call checks the authorization token of its body (answered
 * AUTHORIZATION_REQUIRED with a fresh token when unknown or stale), the user and the client token
 * (the V5 hash of token and unique id for the V5 service, the application users query and the
 * domains; otherwise the hash over the user's credentials, or over the unique id and encryption key
 * of an activated device), then works on the stand-in's state. The number manipulation resource
 * servlet (V8) serves the domain's rules.
 */

import com.oblezo.cmsstub.CmsStandIn.Sms;
import com.oblezo.cmsstub.CmsStandIn.User;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RestServices {

    private static final String NONE = "NONE";
    private static final String AUTHORIZATION_REQUIRED = "AUTHORIZATION_REQUIRED";

    private final CmsStandIn cms;

    RestServices(CmsStandIn cms) {
        this.cms = cms;
    }

    /**
     * One REST request: its body, query values and headers, and the check made of it.
     */
    private class Call {
        final HttpExchange exchange;
        final JSONObject body;
        final JSONObject params;
        final Map<String, String> query = new HashMap<String, String>();
        String reason = NONE;
        String at;
        User user;

        Call(HttpExchange exchange, String body) throws JSONException {
            this.exchange = exchange;
            this.body = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            if (this.body.has("mdrp")) {
                params = this.body.getJSONObject("mdrp");
            } else if (this.body.has("requestParameters")) {
                params = this.body.getJSONObject("requestParameters");
            } else {
                params = this.body;
            }
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                    }
                }
            }
            at = params.optString("at", null);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /**
         * The password header, or the base64 encoded one.
         */
        String password() {
            String password = header("password");
            if (password == null && header("encodedPassword") != null) {
                password = new String(Base64.getMimeDecoder().decode(header("encodedPassword")), StandardCharsets.UTF_8);
            }
            return password;
        }

        boolean passed() {
            return NONE.equals(reason);
        }

        boolean tokenChecked() {
            if (!cms.tokenValid(at)) {
                reason = AUTHORIZATION_REQUIRED;
                at = cms.issueToken();
                return false;
            }
            return true;
        }

        /**
         * Token, then the user of the body's unique id, then the client token.
         */
        void check(boolean md5) {
            if (!tokenChecked()) {
                return;
            }
            user = cms.usersByUid.get(params.optString("uid"));
            if (user == null) {
                reason = "USER_DOES_NOT_EXIST";
                return;
            }
            clientToken(md5);
        }

        void clientToken(boolean md5) {
            String expected = md5 ? CmsStandIn.md5ClientToken(at, user.uid) : CmsStandIn.hmacClientToken(at, user);
            String key = md5 ? null : cms.encryptionKeys.get(user.uid);
            if (!expected.equals(params.optString("ct"))
                    && (key == null || !CmsStandIn.hmacClientToken(at, user.uid, key).equals(params.optString("ct")))) {
                reason = md5 ? "WRONG_AUTHORIZATION_TOKEN" : AUTHORIZATION_REQUIRED;
                if (!md5) {
                    at = cms.issueToken();
                }
            }
        }

        /**
         * The credentials check: token, user by name, password (a wrong one is answered
         * AUTHORIZATION_REQUIRED), then the client token.
         */
        void authenticate(String username, String password) {
            if (!tokenChecked()) {
                return;
            }
            user = cms.userByName(username);
            if (user == null) {
                reason = "USER_DOES_NOT_EXIST";
            } else if (password != null && !user.password.equals(password)) {
                reason = AUTHORIZATION_REQUIRED;
                at = cms.issueToken();
            } else {
                clientToken(false);
            }
        }

        /**
         * The integration-style result: long key names.
         */
        JSONObject result() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("authorizationToken", at);
            json.put("serverToken", passed() ? cms.issueToken() : "");
            json.put("operationResult", passed());
            json.put("failureReason", reason);
            return json;
        }

        /**
         * The distribution-style result: short key names.
         */
        JSONObject shortResult() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("at", at);
            json.put("st", passed() ? cms.issueToken() : "");
            json.put("or", passed());
            json.put("fr", reason);
            return json;
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    void handle(HttpExchange exchange, String path, String body) throws Exception {
        if (path.equals("/ClientLanguageResourceServlet")) {
            languageFile(exchange, new Call(exchange, body).query);
            return;
        }
        if (path.equals("/NumberManipulationResourceServlet")) {
            numberManipulationFile(exchange, new Call(exchange, body).query);
            return;
        }
        String[] parts = path.split("/");
        // "", "rest", service, operation
        if (parts.length < 3 || !"rest".equals(parts[1])) {
            notFound(exchange, path);
            return;
        }
        String service = parts[2];
        String operation = parts.length > 3 ? parts[3] : "";
        Call call = new Call(exchange, body);
        JSONObject reply;
        if (service.startsWith("DistributionClientTokenRESTService") && "getToken".equals(operation)) {
            reply = new JSONObject();
            reply.put("at", cms.issueToken());
            reply.put("af", 0);
            reply.put("or", true);
            reply.put("fr", NONE);
        } else if (service.equals("DistributionClientRESTServiceV5")) {
            reply = v5(call, operation);
        } else if (service.equals("DistributionClientRESTServiceV7") || service.equals("DistributionClientRESTServiceV8")) {
            reply = distribution(call, operation);
        } else if (service.equals("IntegrationClientRESTServiceV2") && "getAvailableDomainsV2".equals(operation)) {
            // asked before any login (the country selection): the token only, as over Hessian
            call.tokenChecked();
            reply = call.result();
            JSONArray domains = new JSONArray();
            if (call.passed()) {
                JSONObject domain = new JSONObject();
                domain.put("domainName", CmsStandIn.DOMAIN);
                // the country the stand-in's one domain is offered as
                domain.put("countryCode", "CH");
                domain.put("countryName", "Switzerland");
                domains.put(domain);
            }
            reply.put("availableDomain", domains);
        } else if (service.equals("IntegrationClientRESTServiceV2") && "resetService".equals(operation)) {
            // the settings' reset of the user's service (the user of the body's unique id)
            call.check(false);
            if (call.passed()) {
                cms.resetService(call.user);
            }
            reply = call.result();
        } else {
            reply = null;
        }
        if (reply == null) {
            notFound(exchange, path);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        CmsStandIn.send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The domain's file for the language asked, with its version and code, when the client's
     * version is -1 or older; 304 when the client has it; 404 for a language the domain has no
     * file for. A domain the stand-in holds no file for keeps the app's own strings (304).
     */
    private void languageFile(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, CmsStandIn.LanguageFile> files;
        CmsStandIn.LanguageFile file;
        synchronized (cms) {
            files = cms.languageFiles.get(query.get("domain"));
            file = files == null ? null : files.get(query.get("languageCode"));
        }
        if (files != null && file == null) {
            notFound(exchange, "/ClientLanguageResourceServlet");
            return;
        }
        int version = version(query);
        if (file == null || (version != -1 && version >= file.version)) {
            CmsStandIn.send(exchange, 304, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("X-language-version", String.valueOf(file.version));
        exchange.getResponseHeaders().set("X-language-code", query.get("languageCode"));
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        CmsStandIn.send(exchange, 200, file.text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The domain's number manipulation rules with their version when the client's version is -1
     * or older, 304 when the client has them, 404 when the domain has none.
     */
    private void numberManipulationFile(HttpExchange exchange, Map<String, String> query) throws IOException {
        CmsStandIn.LanguageFile file;
        synchronized (cms) {
            file = cms.numberManipulationFile;
        }
        if (file == null) {
            notFound(exchange, "/NumberManipulationResourceServlet");
            return;
        }
        int version = version(query);
        if (version != -1 && version >= file.version) {
            CmsStandIn.send(exchange, 304, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("X-resource-version", String.valueOf(file.version));
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        CmsStandIn.send(exchange, 200, file.text.getBytes(StandardCharsets.UTF_8));
    }

    /** The version of its file the client holds; -1, none, when it sends no number. */
    private static int version(Map<String, String> query) {
        try {
            return Integer.parseInt(query.get("version"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void notFound(HttpExchange exchange, String path) throws IOException {
        String error = "{\"errorCode\":27,\"errorType\":\"NOT_FOUND\",\"errorDescription\":\"" + path + "\"}";
        CmsStandIn.send(exchange, 404, error.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The V5 JSON service.
     */
    private JSONObject v5(Call call, String operation) throws JSONException {
        if (operation.equals("combinedLogin") || operation.equals("combinedLoginWithUiInfo")) {
            call.check(true);
            return login(call);
        } else if (operation.equals("keepAlive")) {
            call.check(true);
            return keepAlive(call);
        } else if (operation.equals("logout")) {
            call.check(true);
            return logout(call);
        } else if (operation.equals("updatePushToken")) {
            call.check(true);
            return pushToken(call);
        }
        return null;
    }

    private JSONObject distribution(Call call, String operation) throws JSONException {
        if (operation.equals("firstAuthenticateV2")) {
            call.authenticate(call.header("userName"), call.password());
            JSONObject reply = call.result();
            reply.put("customerId", call.passed() ? CmsStandIn.DOMAIN : "");
            return reply;
        } else if (operation.equals("secondAuthenticateV2")) {
            call.authenticate(call.header("userName"), null);
            if (call.passed() && !String.valueOf(call.header("authKey")).equals(cms.encryptionKeys.get(call.user.uid))) {
                call.reason = "ACCESS_DENIED";
            }
            JSONObject reply = call.result();
            reply.put("customerId", call.passed() ? CmsStandIn.DOMAIN : "");
            return reply;
        } else if (operation.equals("activateV2")) {
            call.authenticate(call.header("userName"), call.password());
            return activated(call);
        } else if (operation.equals("validateUser")) {
            // sends an activation code to the user's number
            JSONObject reply;
            if (call.tokenChecked()) {
                call.user = cms.userByNumber(call.query.get("userId"));
                if (call.user == null) {
                    call.reason = "USER_DOES_NOT_EXIST";
                } else {
                    cms.sendActivationCode(call.user);
                    // a user checked by a portal token activates with a number listed here (GVT)
                    synchronized (cms) {
                        cms.activationCodes.put(call.user.msisdn, call.user.uid);
                    }
                }
            }
            reply = call.shortResult();
            JSONArray numbers = new JSONArray();
            if (call.passed()) {
                numbers.put(call.user.msisdn);
            }
            reply.put("mn", numbers);
            reply.put("gec", 0);
            return reply;
        } else if (operation.equals("activate")) {
            // activation by the code sent to the user's number
            if (call.tokenChecked()) {
                call.user = cms.useActivationCode(call.query.get("oneTimePassword"));
                if (call.user == null) {
                    call.reason = "ACCESS_DENIED";
                }
            }
            return activated(call);
        } else if (operation.equals("combinedLogin") || operation.equals("combinedLoginWithUiInfo")) {
            call.check(false);
            return login(call);
        } else if (operation.equals("keepAlive") || operation.equals("keepAliveV2")) {
            call.check(false);
            if (call.passed() && operation.equals("keepAliveV2") && !String.valueOf(call.header("passwordDecryptKey")).equals(cms.encryptionKeys.get(call.user.uid))) {
                call.reason = "ACCESS_DENIED";
            }
            return keepAlive(call);
        } else if (operation.equals("logout")) {
            call.check(false);
            return logout(call);
        } else if (operation.equals("sendSms")) {
            call.check(false);
            if (call.passed()) {
                synchronized (cms) {
                    cms.sms.add(new Sms(call.user.msisdn, call.body.optString("to"), call.body.optString("message")));
                }
            }
            return call.shortResult();
        } else if (operation.equals("queryApplicationUsers")) {
            call.check(true);
            JSONObject reply = call.result();
            JSONArray users = new JSONArray();
            if (call.passed()) {
                List<String> numbers = new ArrayList<String>();
                JSONArray entries = call.body.getJSONObject("applicationUsersQueryRequest").optJSONArray("entries");
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    numbers.add(entries.getJSONObject(i).optString("phoneNumber"));
                }
                for (User user : cms.addressBookUpload(call.user, numbers)) {
                    JSONObject entry = new JSONObject();
                    entry.put("uid", user.uid);
                    entry.put("phoneNumber", user.msisdn);
                    entry.put("displayName", user.username);
                    entry.put("hasApp", true);
                    users.put(entry);
                }
            }
            reply.put("applicationUsers", users);
            return reply;
        } else if (operation.equals("updateUserData")) {
            // the contact data the user gives after activation
            call.check(false);
            return call.shortResult();
        } else if (operation.equals("updatePushToken")) {
            call.check(false);
            return pushToken(call);
        }
        return null;
    }

    /**
     * Keeps the user's push token (the query's pushToken).
     */
    private JSONObject pushToken(Call call) throws JSONException {
        if (call.passed()) {
            synchronized (cms) {
                cms.pushTokens.put(call.user.uid, call.query.get("pushToken"));
            }
        }
        return call.result();
    }

    private JSONObject activated(Call call) throws JSONException {
        JSONObject reply = call.result();
        if (call.passed()) {
            reply.put("uniqueUserIdentifier", call.user.uid);
            reply.put("encryptionKey", cms.activate(call.user));
        }
        return reply;
    }

    private JSONObject login(Call call) throws JSONException {
        JSONObject reply = call.shortResult();
        if (!call.passed()) {
            return reply;
        }
        User user = call.user;
        synchronized (cms) {
            cms.online.add(user.uid);
        }
        reply.put("un", user.username);
        reply.put("eka", true);
        reply.put("kasi", CmsStandIn.KEEP_ALIVE_SECONDS);
        JSONObject sc = new JSONObject();
        sc.put("ssa", cms.registrarHost);
        sc.put("ssp", cms.registrarPort);
        sc.put("sst", "UDP");
        sc.put("dn", CmsStandIn.DOMAIN);
        sc.put("un", user.msisdn);
        sc.put("an", user.msisdn);
        sc.put("ap", user.sipPassword);
        JSONObject fv = new JSONObject();
        fv.put("uv", "READ_ONLY");
        fv.put("anv", "READ_ONLY_HIDDEN");
        fv.put("apv", "READ_ONLY_HIDDEN");
        fv.put("dnv", "READ_ONLY");
        fv.put("ssav", "READ_ONLY_HIDDEN");
        fv.put("sspv", "READ_ONLY_HIDDEN");
        fv.put("sstv", "READ_ONLY_HIDDEN");
        JSONObject acc = new JSONObject();
        acc.put("sc", sc);
        acc.put("fv", fv);
        reply.put("acc", acc);
        JSONObject cc = new JSONObject();
        cc.put("dsm", "RTP_OUTOFBAND");
        cc.put("asm", "USER_CONTROLLED");
        cc.put("cpl", "WIFI_AND_CELLULAR");
        cc.put("smst", "WEBSERVICES");
        JSONArray codecs = new JSONArray();
        synchronized (cms) {
            cc.put("esms", cms.smsEnabled);
            for (CmsStandIn.Codec codec : cms.codecs) {
                codecs.put(new JSONObject().put("cdc", codec.name).put("pt", codec.payloadType).put("ptm", codec.ptime));
            }
        }
        cc.put("cp", codecs);
        cc.put("cpWifi", codecs);
        cc.put("cp3G", codecs);
        synchronized (cms) {
            cc.put("oml", new JSONArray(cms.managedNumbers));
        }
        reply.put("cc", cc);
        JSONArray da = new JSONArray();
        synchronized (cms) {
            for (Map.Entry<String, String> attribute : cms.domainAttributes.entrySet()) {
                da.put(new JSONObject().put("type", attribute.getKey()).put("value", attribute.getValue()));
            }
            for (Map.Entry<String, String> attribute : cms.chatAttributes(user).entrySet()) {
                da.put(new JSONObject().put("type", attribute.getKey()).put("value", attribute.getValue()));
            }
        }
        reply.put("da", da);
        JSONObject ui = call.body.optJSONObject("ui");
        if (ui != null && ui.optJSONArray("cp") != null) {
            JSONArray asked = ui.getJSONArray("cp");
            JSONArray pages = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                String type = asked.getJSONObject(i).getString("type");
                JSONObject page = new JSONObject();
                page.put("type", type);
                page.put("version", 1);
                page.put("content", CmsStandIn.contentPage(type));
                pages.put(page);
            }
            JSONObject uiu = new JSONObject();
            uiu.put("cp", pages);
            reply.put("uiu", uiu);
        }
        return reply;
    }

    private JSONObject keepAlive(Call call) throws JSONException {
        if (call.passed()) {
            cms.keepAlive(call.user);
        }
        return call.shortResult();
    }

    private JSONObject logout(Call call) throws JSONException {
        if (call.passed()) {
            synchronized (cms) {
                cms.online.remove(call.user.uid);
            }
        }
        return call.result();
    }
}
