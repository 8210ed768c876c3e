package com.ellavel.wifi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app server (not the real service): plain HTTP on 127.0.0.1 with in-memory
 * state, seeded from a JSON file and adjusted by tests. Every answer is the envelope
 * {"code","message","data"}; errors carry a non-zero code and a 4xx status.
 */
public final class AppServerStub {
    private final Map<String, String> passwords = new HashMap<>();
    /** Access token to phone; each login adds a fresh token. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<JSONObject>> notifications = new HashMap<>();
    private final List<JSONObject> plans = new ArrayList<>();
    private final List<JSONObject> paymentMethods = new ArrayList<>();
    private final List<JSONObject> connectionEvents = new ArrayList<>();
    private final List<JSONObject> purchases = new ArrayList<>();
    /** Request id to the owner's phone. */
    private final Map<String, String> purchaseOwners = new HashMap<>();
    /** Null leaves "public_purchase" out of GET /plans. */
    private Boolean publicPurchase;
    private JSONObject version;
    private boolean billingPaid;
    private HttpServer server;

    private AppServerStub() {
    }

    /** Starts on 127.0.0.1 at port (0 = any), seeded from seedFile when it is not null. */
    public static AppServerStub start(Path seedFile, int port) throws IOException {
        AppServerStub stub = new AppServerStub();
        if (seedFile != null) {
            try {
                stub.seed(new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new IOException("Bad seed file " + seedFile, e);
            }
        }
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public synchronized void addAccount(String phone, String password) {
        passwords.put(phone, password);
    }

    public synchronized void addNotification(String phone, long id, String title, String body, boolean read) {
        JSONObject item = json("id", id, "title", title, "body", body, "is_read", read);
        notifications.computeIfAbsent(phone, key -> new ArrayList<>()).add(item);
    }

    /** The answer of GET /app/version's data; null makes it answer 404. */
    public synchronized void setVersion(JSONObject version) {
        this.version = version;
    }

    /** Null leaves "public_purchase" out of GET /plans. */
    public synchronized void setPublicPurchase(Boolean allowed) {
        publicPurchase = allowed;
    }

    /** Test-only switch: later GET /purchases/{id} answers "paid" instead of "failed". */
    public synchronized void setBillingPaid(boolean paid) {
        billingPaid = paid;
    }

    /** Every event received by POST /connection-logs, in arrival order. */
    public synchronized List<JSONObject> connectionEvents() {
        return new ArrayList<>(connectionEvents);
    }

    /** The bodies of accepted POST /purchases, in arrival order. */
    public synchronized List<JSONObject> purchases() {
        return new ArrayList<>(purchases);
    }

    private void seed(JSONObject seed) throws JSONException {
        JSONArray accounts = seed.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            addAccount(account.getString("phone"), account.getString("password"));
        }
        JSONObject byPhone = seed.optJSONObject("notifications");
        if (byPhone != null) {
            for (String phone : byPhone.keySet()) {
                JSONArray items = byPhone.getJSONArray(phone);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    addNotification(phone, item.getLong("id"), item.getString("title"),
                            item.getString("body"), item.optBoolean("is_read", false));
                }
            }
        }
        addAll(plans, seed.optJSONArray("plans"));
        addAll(paymentMethods, seed.optJSONArray("payment_methods"));
        if (seed.has("public_purchase")) publicPurchase = seed.getBoolean("public_purchase");
        version = seed.optJSONObject("version");
    }

    private static void addAll(List<JSONObject> target, JSONArray source) throws JSONException {
        for (int i = 0; source != null && i < source.length(); i++) target.add(source.getJSONObject(i));
    }

    /** One handler for every path, so requests are served one at a time under the stub's lock. */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String message = "success";
        Object data = null;
        try {
            data = route(exchange);
        } catch (Failure failure) {
            status = failure.status;
            message = failure.getMessage();
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            message = "bad request";
        }
        byte[] bytes = json("code", status == 200 ? 0 : status, "message", message, "data", data)
                .toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(HttpExchange exchange) throws IOException, Failure, JSONException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (route.equals("POST /login")) {
            return login(body(exchange));
        } else if (route.equals("GET /notifications")) {
            return notifications(phone(exchange), exchange.getRequestURI().getQuery());
        } else if (route.equals("POST /connection-logs")) {
            phone(exchange);
            addAll(connectionEvents, body(exchange).getJSONArray("events"));
            return new JSONObject();
        } else if (route.equals("GET /app/version")) {
            if (version == null) throw new Failure(404, "no version");
            return version;
        } else if (route.equals("GET /plans")) {
            phone(exchange);
            JSONObject data = json("items", new JSONArray(plans));
            if (publicPurchase != null) data.put("public_purchase", publicPurchase.booleanValue());
            return data;
        } else if (route.equals("GET /payment-methods")) {
            return json("items", new JSONArray(paymentMethods));
        } else if (route.equals("POST /purchases")) {
            return purchase(phone(exchange), body(exchange));
        } else if (route.startsWith("GET /purchases/")) {
            String owner = phone(exchange);
            String requestId = route.substring("GET /purchases/".length());
            if (!owner.equals(purchaseOwners.get(requestId))) throw new Failure(404, "no such purchase");
            return json("status", billingPaid ? "paid" : "failed");
        }
        throw new Failure(404, "not found");
    }

    private JSONObject login(JSONObject body) throws Failure {
        String phone = body.optString("phone", "");
        String password = passwords.get(phone);
        if (password == null || !password.equals(body.optString("password", null))) {
            throw new Failure(401, "wrong phone or password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, phone);
        return json("access_token", token, "phone", phone);
    }

    private JSONObject notifications(String phone, String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        int perPage = Math.max(1, Integer.parseInt(params.getOrDefault("per_page", "15")));
        List<JSONObject> all = new ArrayList<>(notifications.getOrDefault(phone, new ArrayList<>()));
        all.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        int unread = 0;
        for (JSONObject item : all) if (!item.optBoolean("is_read")) unread++;
        int from = Math.min(all.size(), (page - 1) * perPage);
        return json("items", new JSONArray(all.subList(from, Math.min(all.size(), from + perPage))),
                "unread_count", unread);
    }

    private JSONObject purchase(String phone, JSONObject body) throws Failure {
        boolean planFound = false;
        for (JSONObject plan : plans) planFound |= plan.optLong("id") == body.optLong("plan_id", -1);
        boolean methodFound = false;
        for (JSONObject method : paymentMethods) {
            methodFound |= method.optString("code").equals(body.optString("pay_method", null));
        }
        if (!planFound || !methodFound) throw new Failure(400, "unknown plan or payment method");
        String requestId = UUID.randomUUID().toString();
        purchaseOwners.put(requestId, phone);
        purchases.add(body);
        return json("request_id", requestId);
    }

    /** The phone of the request's Bearer token; 401 without a valid one. */
    private String phone(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String phone = header != null && header.startsWith("Bearer ")
                ? sessions.get(header.substring("Bearer ".length()).trim()) : null;
        if (phone == null) throw new Failure(401, "unauthorized");
        return phone;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A JSON object from name, value pairs; a null value is written as JSON null. */
    private static JSONObject json(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(map);
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** By hand: AppServerStub seed-file port; prints the base URL and runs until killed. */
    public static void main(String[] args) throws Exception {
        AppServerStub stub = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println(stub.baseUrl());
        Thread.currentThread().join();
    }
}
