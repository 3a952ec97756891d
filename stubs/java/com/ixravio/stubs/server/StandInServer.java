/*
 * STAND-IN, not product code: a small in-process replacement of the servers the app talks to
 * (the ION region server with provisioning, device storage, login page, sessions, PIN and version
 * check; the SSO authorization server; the operations-log collector; the tenant's web start page),
 * on 127.0.0.1 with com.sun.net.httpserver. The sign-in itself is StandInSignIn: it accepts only
 * the users the server was given with addUser. Everything is kept in memory. Written from the
 * app's callers (ProvisioningApiClient, LoginActivity, SSOLoginManager, SSOAuthenticationManager,
 * SSOAuthzManager, IonAuthenticationManager, PinApiClient, DeviceStorageUtil, VersionChecker,
 * AeonOperationsLogsClient, IonWebView); it is on the test classpath only.
 */
package com.ixravio.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {

    public static final String SESSION_COOKIE = "_ion_server_session";
    /** The port the app's src/main/assets/buildsettings.json points at (http://127.0.0.1:47315). */
    public static final int APP_PORT = 47315;
    /** Wrong PIN entries allowed before the PIN is blocked (404 PIN_ATTEMPTS_EXCEEDED, then 429). */
    public static final int MAX_PIN_ATTEMPTS = 3;

    /** A tenant ("location") devices can be provisioned to. */
    public static final class Tenant {
        public String tenantId, display, domain, location, color = "#1E6BB8", regionId = "1", idsp = "ixravio",
                idspDescription = "Ixravio Sign-In";
        public boolean prod = true, sso;
        /** Seconds of inactivity after which a session locks (capability authn/inactivity_session_lock_max_sec). */
        public int lockSeconds = 900;
        /** Its SSO sign-out runs in the browser: logout answers name the logout page, where the session ends. */
        public boolean browserLogout;
    }

    /** An access code handed out by an administrator. */
    public static final class AccessCode {
        public String code, tenantId;
        public boolean shared;
        /** open or claimed */
        public String state = "open";
        String claimedBySerial;
    }

    /** A device known by the serial number of the client certificate it was given. */
    public static final class Device {
        public String serial, tenantId, accessCode, username;
        public boolean claimed;
    }

    /** A server session (cookie _ion_server_session; the same id is the SSO session id). */
    public static final class Session {
        public String id, username, tenantId, csrf, unlockSecret;
        public boolean sso, locked, shared;
        public long lastActivity = System.currentTimeMillis();
    }

    static final class Pin {
        String pin;
        int failures;
    }

    final HttpServer http;
    final StandInSignIn signIn = new StandInSignIn();
    final Map<String, Tenant> tenants = new ConcurrentHashMap<>();
    final Map<String, AccessCode> accessCodes = new ConcurrentHashMap<>();
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Pin> pins = new ConcurrentHashMap<>();
    final Map<String, String> deviceStorage = new ConcurrentHashMap<>();
    /** one-time codes of the SSO sign-in, exchanged at api/v2/authn/session/create */
    final Map<String, String[]> oneTimeCodes = new ConcurrentHashMap<>();
    final List<String> operationsLogs = Collections.synchronizedList(new ArrayList<>());
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    String latestVersion;
    int daysTillExpired = 30;
    String updateUrl;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::route);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static StandInServer start(int port) {
        try {
            StandInServer server = new StandInServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start on port " + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Adds an area's endpoints under a path prefix (the longest matching prefix wins). */
    public void handle(String pathPrefix, HttpHandler handler) {
        http.createContext(pathPrefix, handler);
    }

    public void stop() {
        http.stop(0);
    }

    // ---- what the server starts with ----------------------------------------------------------

    /** A user of a tenant; the sign-in service accepts the user on every tenant's page. */
    public StandInServer addUser(String username, String password, String firstName, String lastName, String tenantId) {
        signIn.addUser(username, password, firstName, lastName, tenantId);
        return this;
    }

    public Tenant addTenant(String tenantId, String display, boolean sso) {
        Tenant tenant = new Tenant();
        tenant.tenantId = tenantId;
        tenant.display = display;
        tenant.domain = tenantId + ".ixravio.test";
        tenant.location = display;
        tenant.sso = sso;
        tenants.put(tenantId, tenant);
        return tenant;
    }

    /** An access code for a tenant; a shared one provisions a userless badge. */
    public AccessCode addAccessCode(String code, String tenantId, boolean shared) {
        AccessCode accessCode = new AccessCode();
        accessCode.code = code;
        accessCode.tenantId = tenantId;
        accessCode.shared = shared;
        accessCodes.put(code.toUpperCase(), accessCode);
        return accessCode;
    }

    /** The version the version check reports as the latest; older versions expire in daysTillExpired. */
    public void setLatestVersion(String version, int daysTillExpired, String updateUrl) {
        this.latestVersion = version;
        this.daysTillExpired = daysTillExpired;
        this.updateUrl = updateUrl;
    }

    // ---- what tests may look at ---------------------------------------------------------------

    public Device device(String tenantId) {
        for (Device device : devices.values()) {
            if (device.claimed && tenantId.equals(device.tenantId)) {
                return device;
            }
        }
        return null;
    }

    public Tenant tenant(String tenantId) {
        return tenants.get(tenantId);
    }

    public AccessCode accessCode(String code) {
        return accessCodes.get(code.toUpperCase());
    }

    public Session sessionOf(String username) {
        for (Session session : sessions.values()) {
            if (username.equals(session.username)) {
                return session;
            }
        }
        return null;
    }

    public boolean hasPin(String tenantId, String username) {
        Pin pin = pins.get(tenantId + "|" + username);
        return pin != null && pin.pin != null;
    }

    public String deviceStorage(String androidId) {
        return deviceStorage.get(androidId);
    }

    /** An administrator ends the user's session on the server. */
    public void endSession(String username) {
        Session session = sessionOf(username);
        if (session != null) {
            sessions.remove(session.id);
        }
    }

    /** What another app on the device stored for it (the body of its PUT). */
    public void putDeviceStorage(String androidId, String json) {
        deviceStorage.put(androidId, json);
    }

    public List<String> operationsLogs() {
        return new ArrayList<>(operationsLogs);
    }

    /** "METHOD /path" of every request, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- routing ------------------------------------------------------------------------------

    void route(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = path(ex);
            requests.add(method + " " + path);
            String[] p = path.substring(1).split("/");
            Reply reply = StandInAuthn.route(this, ex, method, path, p);
            if (reply == null) {
                reply = routeDevices(ex, method, path, p);
            }
            if (reply == null) {
                reply = Reply.json(404, error("not found: " + method + " " + path));
            }
            reply.send(ex);
        } catch (RuntimeException e) {
            Reply.json(500, error(String.valueOf(e))).send(ex);
        } finally {
            ex.close();
        }
    }

    Reply routeDevices(HttpExchange ex, String method, String path, String[] p) throws IOException {
        if (path.equals("/") && method.equals("GET")) {
            return Reply.html(200, StandInPages.startPage(this, session(ex)));
        }
        // GET devices/access_codes/{code}/region (discovery), GET devices/access_codes/{code} (credential)
        if (p.length >= 3 && p[0].equals("devices") && p[1].equals("access_codes") && method.equals("GET")) {
            AccessCode code = accessCodes.get(decode(p[2]).toUpperCase());
            if (p.length == 4 && p[3].equals("region")) {
                if (code == null) {
                    return Reply.json(404, error("unknown access code"));
                }
                JsonArray regions = new JsonArray();
                JsonObject region = new JsonObject();
                region.addProperty("id", tenants.get(code.tenantId).regionId);
                regions.add(region);
                return Reply.json(200, regions);
            }
            return credential(code);
        }
        // POST devices/claim/access_codes/{code}
        if (p.length == 4 && p[0].equals("devices") && p[1].equals("claim") && method.equals("POST")) {
            return claim(ex, accessCodes.get(decode(p[3]).toUpperCase()));
        }
        // DELETE devices/authorization
        if (path.equals("/devices/authorization") && method.equals("DELETE")) {
            Device device = devices.get(serialOf(ex));
            if (device == null || !device.claimed) {
                JsonObject body = new JsonObject();
                body.add("error", error("device is not provisioned").getAsJsonArray("errors").get(0));
                return Reply.json(401, body);
            }
            devices.remove(device.serial);
            return Reply.empty(204);
        }
        // GET/PUT devices/{androidId}/items/DEVICE_STORAGE
        if (p.length == 4 && p[0].equals("devices") && p[2].equals("items")) {
            String key = decode(p[1]) + "/" + p[3];
            if (method.equals("PUT")) {
                String body = body(ex);
                JsonParser.parseString(body).getAsJsonObject();
                deviceStorage.put(decode(p[1]), body);
                return Reply.empty(204);
            }
            if (method.equals("GET")) {
                String stored = deviceStorage.get(decode(p[1]));
                if (stored == null) {
                    return Reply.empty(204);
                }
                JsonObject value = new JsonObject();
                value.addProperty("value", stored);
                return Reply.json(200, value);
            }
            return Reply.json(405, error("method not allowed for " + key));
        }
        // GET application/versions/{version}
        if (p.length == 3 && p[0].equals("application") && p[1].equals("versions") && method.equals("GET")) {
            String version = decode(p[2]);
            boolean latest = compareVersions(version, latestVersion) >= 0;
            JsonObject body = new JsonObject();
            body.addProperty("version", latest ? version : latestVersion);
            body.addProperty("latest_version", latest);
            body.addProperty("days_till_expired", latest ? 0 : daysTillExpired);
            body.addProperty("update_url", latest ? null : updateUrl);
            return Reply.json(200, body);
        }
        // POST operations/checkpoints, operations/reports
        if (p.length == 2 && p[0].equals("operations") && method.equals("POST")) {
            operationsLogs.add(p[1] + " " + body(ex));
            return Reply.empty(204);
        }
        return null;
    }

    Reply credential(AccessCode code) {
        if (code == null) {
            return Reply.json(404, error("unknown access code"));
        }
        if (code.state.equals("claimed")) {
            return Reply.json(409, error(102, "access code already claimed"));
        }
        Tenant tenant = tenants.get(code.tenantId);
        StandInCredential credential = StandInCredential.make(tenant.tenantId);
        Device device = new Device();
        device.serial = credential.serial;
        device.tenantId = tenant.tenantId;
        device.accessCode = code.code;
        devices.put(device.serial, device);
        JsonObject body = new JsonObject();
        body.addProperty("accessCode", code.code);
        body.addProperty("credential", credential.pkcs12Base64);
        body.addProperty("tenantId", tenant.tenantId);
        body.addProperty("tenantDisplay", tenant.display);
        body.addProperty("tenantDomain", tenant.domain);
        body.addProperty("tenantLocation", tenant.location);
        body.addProperty("tenantColor", tenant.color);
        body.addProperty("regionId", tenant.regionId);
        body.addProperty("prod", tenant.prod);
        body.addProperty("idsp", tenant.idsp);
        body.addProperty("idspDescription", tenant.idspDescription);
        return Reply.json(200, body);
    }

    Reply claim(HttpExchange ex, AccessCode code) {
        if (code == null) {
            return Reply.json(404, error("unknown access code"));
        }
        Device device = devices.get(serialOf(ex));
        if (device == null || !code.code.equals(device.accessCode)) {
            return Reply.json(401, error("unknown device certificate"));
        }
        if (code.state.equals("claimed") && !device.serial.equals(code.claimedBySerial)) {
            return Reply.json(409, error(102, "access code already claimed"));
        }
        Session session = session(ex);
        String username = code.shared ? "" : (session != null ? session.username : null);
        if (username == null) {
            return Reply.json(401, error("no session"));
        }
        code.state = "claimed";
        code.claimedBySerial = device.serial;
        device.claimed = true;
        device.username = username;
        Tenant tenant = tenants.get(code.tenantId);
        JsonObject body = new JsonObject();
        body.addProperty("idsp", tenant.idsp);
        body.addProperty("tenantId", tenant.tenantId);
        body.addProperty("deviceId", device.serial);
        body.addProperty("username", username);
        return Reply.json(200, body);
    }

    // ---- helpers shared with StandInAuthn -----------------------------------------------------

    /** The request path with doubled slashes folded ("//application/..." parses as an authority). */
    static String path(HttpExchange ex) {
        java.net.URI uri = ex.getRequestURI();
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawAuthority() != null) {
            path = "/" + uri.getRawAuthority() + path;
        }
        path = path.replaceAll("/{2,}", "/");
        return path.isEmpty() ? "/" : path;
    }

    Session session(HttpExchange ex) {
        String id = cookie(ex, SESSION_COOKIE);
        return id == null ? null : sessions.get(id);
    }

    static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(name)) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    static String serialOf(HttpExchange ex) {
        String serial = ex.getRequestHeaders().getFirst("IXRAVIO-DEVICE-ID");
        return serial == null ? "" : serial.toLowerCase();
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    static JsonObject jsonBody(HttpExchange ex) throws IOException {
        String body = body(ex);
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    static Map<String, String> form(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
        return values;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static JsonObject error(String message) {
        return error(0, message);
    }

    /** The provisioning error body: {"errors":[{"code":N,"message":"..."}]}. */
    static JsonObject error(int code, String message) {
        JsonObject entry = new JsonObject();
        entry.addProperty("code", code);
        entry.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(entry);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return body;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int v = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (u != v) {
                return Integer.compare(u, v);
            }
        }
        return 0;
    }

    /** One HTTP answer. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8",
                    new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply empty(int status) {
            return new Reply(status, null, new byte[0]);
        }

        static Reply redirect(String location) {
            Reply reply = new Reply(302, null, new byte[0]);
            reply.headers.put("Location", location);
            return reply;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void send(HttpExchange ex) throws IOException {
            if (contentType != null) {
                ex.getResponseHeaders().set("Content-Type", contentType);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                ex.getResponseHeaders().add(header.getKey(), header.getValue());
            }
            boolean noBody = body.length == 0;
            ex.sendResponseHeaders(status, noBody ? -1 : body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }
}
