package com.ellavel.wifi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the AC gateway device (not a real one): HTTPS on 127.0.0.1 with the key of the
 * bundled CA (res/raw/cnsmart_ac_ca), reached as captive-gateway.example. It reports its AC id,
 * accepts portal authorisations for that id and serves one APK for AC-sourced updates.
 */
public final class AcGatewayStub {
    /** The bundled CA's certificate and key, kept in stubs/ only. */
    private static final String KEY_FILE = "ac-gateway.p12";
    private static final char[] KEY_PASSWORD = "changeit".toCharArray();

    private final String acId;
    private final Path apkFile;
    private final List<JSONObject> authorizations = new ArrayList<>();
    private String acceptedAcId;
    private HttpsServer server;

    private AcGatewayStub(String acId, Path apkFile) {
        this.acId = acId;
        this.acceptedAcId = acId;
        this.apkFile = apkFile;
    }

    /**
     * Starts on 127.0.0.1 at port (0 = any). acId is in the app's normalized form
     * (aa:bb:cc:dd:ee:ff); apkFile may be null when no update is served.
     */
    public static AcGatewayStub start(Path stubsDir, String acId, Path apkFile, int port)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(stubsDir.resolve(KEY_FILE))) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        AcGatewayStub stub = new AcGatewayStub(acId, apkFile);
        stub.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(tls));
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

    /** The value for the dola_app key ac_auth_url. */
    public String authUrl() {
        return "https://captive-gateway.example:" + port() + "/portal/auth/";
    }

    /** Where the APK it was given is served, for an app version with source "ac". */
    public String appUrl() {
        return "https://captive-gateway.example:" + port() + "/portal/app/" + apkFile.getFileName();
    }

    /** Auth then accepts only this id, while detection still reports the id given at start. */
    public synchronized void setAcceptedAcId(String acceptedAcId) {
        this.acceptedAcId = acceptedAcId;
    }

    /** The bodies of accepted POST /portal/auth/, in arrival order. */
    public synchronized List<JSONObject> authorizations() {
        return new ArrayList<>(authorizations);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (route.equals("GET /portal/ac_detect/")) {
            String detected = "{\"code\":0,\"message\":\"success\",\"data\":{\"ac_id\":"
                    + JSONObject.quote(acId) + "}}";
            send(exchange, 200, "application/json; charset=utf-8", detected.getBytes(StandardCharsets.UTF_8));
        } else if (route.equals("POST /portal/auth/")) {
            JSONObject body = authorized(exchange.getRequestBody().readAllBytes());
            if (body != null) authorizations.add(body);
            exchange.sendResponseHeaders(body != null ? 204 : 403, -1);
        } else if (apkFile != null && route.equals("GET /portal/app/" + apkFile.getFileName())) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apkFile));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    /** The parsed body when it carries the accepted ac_id, a user_id and a token; else null. */
    private JSONObject authorized(byte[] bytes) {
        try {
            JSONObject body = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            boolean valid = body.get("ac_id").equals(acceptedAcId)
                    && !body.getString("user_id").isEmpty()
                    && !body.getString("token").isEmpty();
            return valid ? body : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** By hand: AcGatewayStub stubs-dir ac-id apk-file|- port; prints the auth URL, runs until killed. */
    public static void main(String[] args) throws Exception {
        Path apk = args[2].equals("-") ? null : Paths.get(args[2]);
        AcGatewayStub stub = start(Paths.get(args[0]), args[1], apk, Integer.parseInt(args[3]));
        System.out.println(stub.authUrl());
        Thread.currentThread().join();
    }
}
