/*
 * STAND-IN for the corporate directory server of the Ring Leader groups (the
 * com.ixlator.corporate.directory.api.url attribute, read by
 * com.oblezo.android.pico.ringleader.RingLeaderManager), which cannot be had. A JDK HttpServer on
 * 127.0.0.1 holding the directory of a JSON file it is started with:
 *
 *   {"groups": [{"id": "g1", "name": "Sales", "extension": "300", "sequence": "Order",
 *                "accounts": [{"id": "a1", "name": "Ann", "extension": "301", "did": "15550001001",
 *                              "order": 1, "active": true}, ...]}, ...]}
 *
 * (sequence: Order, Random, Simultaneous or LeastUsed). It serves the one call the app makes,
 * GET {base}/getGroupListByUserId/{did} under any base path: the groups that have an account with
 * that DID, each with all its accounts in their order, as the JSON array the app reads
 * (RingLeaderGroup, RingLeaderAccount: groupName, groupExtension, groupGroupId, groupSequence,
 * groupExtensions of accountName, accountExtension, accountAccountId, accountOrder and
 * accountActive Y or N). A DID that is in no group is an unknown user: 404.
 *
 * Start: java -cp <classes>:gson.jar com.ixlator.directorystub.DirectoryStandIn GROUPS.json [PORT]
 * The app's directory address is then http://127.0.0.1:PORT (any path may follow).
 */
package com.ixlator.directorystub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectoryStandIn {

    private static final Pattern GROUP_LIST = Pattern.compile(".*/getGroupListByUserId/([^/]+)");

    private final JsonArray groups;
    /** "GET path" of every request served, in order. */
    private final List<String> requests = new ArrayList<String>();
    private HttpServer http;

    /** The directory of the JSON text the reader gives. */
    public DirectoryStandIn(Reader directory) {
        groups = JsonParser.parseReader(directory).getAsJsonObject().getAsJsonArray("groups");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, "{\"error\":\"" + e + "\"}");
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path);
        }
        Matcher m = GROUP_LIST.matcher(path);
        if (!m.matches() || !exchange.getRequestMethod().equals("GET")) {
            answer(exchange, 404, "{\"error\":\"no such call\"}");
            return;
        }
        JsonArray list = groupsOf(m.group(1));
        if (list.size() == 0) {
            answer(exchange, 404, "{\"error\":\"unknown user " + m.group(1) + "\"}");
        } else {
            answer(exchange, 200, list.toString());
        }
    }

    /** The groups with an account of that DID, in the form the app reads. */
    private JsonArray groupsOf(String did) {
        JsonArray list = new JsonArray();
        for (JsonElement g : groups) {
            JsonObject group = g.getAsJsonObject();
            boolean member = false;
            List<JsonObject> accounts = new ArrayList<JsonObject>();
            for (JsonElement a : group.getAsJsonArray("accounts")) {
                JsonObject account = a.getAsJsonObject();
                member |= account.has("did") && account.get("did").getAsString().equals(did);
                JsonObject out = new JsonObject();
                out.addProperty("accountName", account.get("name").getAsString());
                out.addProperty("accountExtension", account.get("extension").getAsString());
                out.addProperty("accountAccountId", account.get("id").getAsString());
                out.addProperty("accountOrder", account.get("order").getAsInt());
                out.addProperty("accountActive", account.get("active").getAsBoolean() ? "Y" : "N");
                accounts.add(out);
            }
            if (!member) {
                continue;
            }
            accounts.sort((x, y) -> Integer.compare(x.get("accountOrder").getAsInt(), y.get("accountOrder").getAsInt()));
            JsonArray extensions = new JsonArray();
            for (JsonObject account : accounts) {
                extensions.add(account);
            }
            JsonObject out = new JsonObject();
            out.addProperty("groupName", group.get("name").getAsString());
            out.addProperty("groupExtension", group.get("extension").getAsString());
            out.addProperty("groupGroupId", group.get("id").getAsString());
            out.addProperty("groupSequence", group.get("sequence").getAsString());
            out.add("groupExtensions", extensions);
            list.add(out);
        }
        return list;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        DirectoryStandIn directory;
        try (Reader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            directory = new DirectoryStandIn(in);
        }
        directory.start(args.length > 1 ? Integer.parseInt(args[1]) : 8095);
        System.out.println("directory stand-in on http://127.0.0.1:" + directory.port());
        Thread.currentThread().join();
    }
}
