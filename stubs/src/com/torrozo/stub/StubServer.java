// Stand-in for the torrozo account and data servers, which cannot be had here (see README, "Stub servers").
package com.torrozo.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the torrozo servers, which can't be had here: a small working replacement of the
 * account service ({base}/sdk-api/v2/account/...) and the data service ({base}/api/data/...) on
 * one in-memory HTTP server. It keeps accounts, each device's current data-service key, the
 * reports it receives and the traces it starts. The service key, the registration keys it accepts
 * and the settings of a new account come from stubs/settings.json, or from the Settings a test
 * gives it. Keys travel in the x-api-key header; refusals are answered 401 with {"message": ...}.
 */
public class StubServer {
    public static final String KEY_HEADER = "x-api-key";

    /** The settings file's content. */
    public static class Settings {
        public String serviceKey;
        public List<String> registrationKeys;
        public JsonObject trace;
        public JsonObject configInfo;

        public static Settings load() throws IOException {
            String json = new String(Files.readAllBytes(Paths.get("stubs", "settings.json")), StandardCharsets.UTF_8);
            return new Gson().fromJson(json, Settings.class);
        }
    }

    /** One report as the data service stored it. */
    public static class Report {
        public final String imei;
        public final JsonObject body;
        public final String refId;
        public final long date;
        public final boolean batch;
        public final double[] lngLat;

        Report(String imei, JsonObject body, String refId, long date, boolean batch) {
            this.imei = imei;
            this.body = body;
            this.refId = refId;
            this.date = date;
            this.batch = batch;
            this.lngLat = position(body);
        }
    }

    private static class Account {
        String login;
        String pwd;
        String name;
        String staffId;
        JsonElement vehicle;
        JsonObject config;
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Settings settings;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> deviceAccount = new HashMap<>();
    private final Map<String, String> deviceKey = new HashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final Map<String, JsonObject> traces = new HashMap<>();
    private HttpServer server;
    private String baseUrl;

    public StubServer(Settings settings) {
        this.settings = settings;
    }

    /**
     * Starts on 127.0.0.1 at a free port and returns the base URL; after a stop it starts again
     * at the same port with the same accounts, keys and reports, as a server back from an outage.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", server == null ? 0 : server.getAddress().getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String serviceKey() {
        return settings.serviceKey;
    }

    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    /** The live settings of an account: a change shows in its next profile or config sync. */
    public synchronized JsonObject config(String login) {
        return accounts.get(login).config;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = message(refusal.getMessage());
        } catch (Exception e) {
            status = 400;
            reply = message("Bad request: " + e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] p = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String key = exchange.getRequestHeaders().getFirst(KEY_HEADER);
        String body = read(exchange.getRequestBody());

        if (p.length >= 5 && p[0].equals("sdk-api") && p[1].equals("v2") && p[2].equals("account")) {
            if (p.length == 5 && method.equals("POST") && p[3].equals("register")) {
                return register(key, json(body));
            }
            if (p.length == 5 && method.equals("POST") && p[3].equals("login")) {
                return login(key, json(body));
            }
            if (p.length == 5) {
                Account account = device(p[4], key);
                if (method.equals("GET")) {
                    return fullData(account, p[4]);
                }
                if (method.equals("PUT")) {
                    return updateProfile(account, json(body));
                }
            }
            if (p.length == 6) {
                Account account = device(p[5], key);
                switch (p[3] + " " + method) {
                    case "chgPwd PUT":
                        return changePassword(account, json(body));
                    case "nfcResult GET":
                        return checkinResult(p[5], query.get("refId"));
                    case "trace POST":
                        return trace(p[5], query.get("traceId"));
                    case "logout POST":
                        deviceKey.remove(p[5]);
                        deviceAccount.remove(p[5]);
                        return new JsonObject();
                }
            }
        }
        if (method.equals("POST") && p.length >= 4 && p[0].equals("api") && p[1].equals("data")) {
            if (p.length == 4) {
                device(p[3], key);
                return data(p[3], json(unzip(body)).getAsJsonObject(), false);
            }
            if (p.length == 5 && p[2].equals("batch")) {
                device(p[4], key);
                JsonArray batch = json(unzip(body)).getAsJsonArray();
                for (JsonElement report : batch) {
                    data(p[4], report.getAsJsonObject(), true);
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("count", batch.size());
                return reply;
            }
        }
        throw new Refusal(404, "Not found: " + method + " " + exchange.getRequestURI().getPath());
    }

    private JsonObject register(String key, JsonElement body) throws Refusal {
        serviceKey(key);
        JsonObject request = body.getAsJsonObject();
        if (!settings.registrationKeys.contains(text(request, "registrationKey"))) {
            throw new Refusal(401, "Invalid registration key");
        }
        JsonObject loginInfo = request.getAsJsonObject("loginInfo");
        String login = text(loginInfo, "name");
        if (login == null || login.isEmpty() || text(loginInfo, "pwd") == null) {
            throw new Refusal(400, "Login name and password are required");
        }
        if (accounts.containsKey(login)) {
            throw new Refusal(409, "Login name already registered");
        }
        Account account = new Account();
        account.login = login;
        account.pwd = text(loginInfo, "pwd");
        account.name = text(request, "name");
        account.staffId = text(request, "staffId");
        account.vehicle = request.get("vehicleInfo");
        account.config = settings.configInfo.deepCopy();
        accounts.put(login, account);
        return bind(account, request);
    }

    private JsonObject login(String key, JsonElement body) throws Refusal {
        serviceKey(key);
        JsonObject request = body.getAsJsonObject();
        JsonObject loginInfo = request.getAsJsonObject("loginInfo");
        Account account = accounts.get(text(loginInfo, "name"));
        if (account == null || !account.pwd.equals(text(loginInfo, "pwd"))) {
            throw new Refusal(401, "Invalid login name or password");
        }
        return bind(account, request);
    }

    /** Binds the body's device to the account with a new data-service key. */
    private JsonObject bind(Account account, JsonObject request) throws Refusal {
        String imei = text(request.getAsJsonObject("mobileInfo"), "imei");
        if (imei == null || imei.isEmpty()) {
            throw new Refusal(400, "No device id");
        }
        deviceAccount.put(imei, account.login);
        deviceKey.put(imei, UUID.randomUUID().toString());
        return fullData(account, imei);
    }

    private JsonObject fullData(Account account, String imei) {
        JsonObject reply = new JsonObject();
        reply.addProperty("name", account.name);
        reply.addProperty("staffId", account.staffId);
        JsonObject loginInfo = new JsonObject();
        loginInfo.addProperty("name", account.login);
        reply.add("loginInfo", loginInfo);
        if (account.vehicle != null) {
            reply.add("vehicleInfo", account.vehicle);
        }
        JsonObject config = account.config.deepCopy();
        JsonObject med = new JsonObject();
        med.addProperty("url", baseUrl);
        med.addProperty("key", deviceKey.get(imei));
        config.add("med", med);
        reply.add("configInfo", config);
        return reply;
    }

    private JsonObject updateProfile(Account account, JsonElement body) {
        JsonObject request = body.getAsJsonObject();
        if (request.has("name")) {
            account.name = text(request, "name");
        }
        if (request.has("staffId")) {
            account.staffId = text(request, "staffId");
        }
        if (request.has("vehicleInfo")) {
            account.vehicle = request.get("vehicleInfo");
        }
        String login = request.has("loginInfo") ? text(request.getAsJsonObject("loginInfo"), "name") : null;
        if (login != null && !login.equals(account.login)) {
            accounts.remove(account.login);
            deviceAccount.replaceAll((imei, owner) -> owner.equals(account.login) ? login : owner);
            account.login = login;
            accounts.put(login, account);
        }
        return new JsonObject();
    }

    private JsonObject changePassword(Account account, JsonElement body) throws Refusal {
        JsonObject loginInfo = body.getAsJsonObject().getAsJsonObject("loginInfo");
        if (!account.pwd.equals(text(loginInfo, "opwd"))) {
            throw new Refusal(401, "Old password does not match");
        }
        String pwd = text(loginInfo, "pwd");
        if (pwd == null || pwd.isEmpty()) {
            throw new Refusal(400, "New password is required");
        }
        account.pwd = pwd;
        return new JsonObject();
    }

    private JsonObject checkinResult(String imei, String refId) {
        JsonObject reply = new JsonObject();
        reply.addProperty("refId", refId);
        for (Report report : reports) {
            if (report.imei.equals(imei) && report.refId.equals(refId)) {
                reply.addProperty("success", true);
                reply.addProperty("date", report.date);
                reply.addProperty("locDate", report.body.has("timestamp") ? report.body.get("timestamp").getAsLong() : report.date);
                if (report.lngLat != null) {
                    reply.addProperty("lat", report.lngLat[1]);
                    reply.addProperty("lng", report.lngLat[0]);
                }
                return reply;
            }
        }
        reply.addProperty("success", false);
        return reply;
    }

    private JsonObject trace(String imei, String traceId) {
        JsonObject reply = new JsonObject();
        reply.addProperty("traceId", traceId == null || traceId.isEmpty() ? UUID.randomUUID().toString() : traceId);
        reply.addProperty("intv", settings.trace.get("intv").getAsInt());
        reply.addProperty("dur", settings.trace.get("dur").getAsInt());
        traces.put(reply.get("traceId").getAsString(), reply);
        return reply;
    }

    private JsonObject data(String imei, JsonObject body, boolean batch) {
        String refId = text(body, "refId");
        if (refId == null || refId.isEmpty()) {
            refId = UUID.randomUUID().toString();
        }
        Report report = new Report(imei, body, refId, System.currentTimeMillis(), batch);
        reports.add(report);
        JsonObject reply = new JsonObject();
        if (report.lngLat != null) {
            JsonArray coordinates = new JsonArray();
            coordinates.add(report.lngLat[0]);
            coordinates.add(report.lngLat[1]);
            reply.add("coordinates", coordinates);
        }
        reply.addProperty("refId", refId);
        reply.addProperty("date", report.date);
        JsonObject result = new JsonObject();
        result.addProperty("name", batch ? "batch" : "stored");
        reply.add("result", result);
        return reply;
    }

    private Account device(String imei, String key) throws Refusal {
        if (key == null || !key.equals(deviceKey.get(imei))) {
            throw new Refusal(401, "Invalid key");
        }
        return accounts.get(deviceAccount.get(imei));
    }

    private void serviceKey(String key) throws Refusal {
        if (!settings.serviceKey.equals(key)) {
            throw new Refusal(401, "Invalid service key");
        }
    }

    /**
     * [longitude, latitude] of a report: its last RMC with a fix, else its last GGA with a fix,
     * else its network fix; null when it has none.
     */
    static double[] position(JsonObject report) {
        String nmea = text(report, "nmea0183");
        double[] found = null;
        if (nmea != null) {
            for (String part : nmea.split("\\$")) {
                String[] f = part.trim().split("\\*")[0].split(",", -1);
                if (f[0].endsWith("RMC") && f.length > 6 && f[2].equals("A") && !f[3].isEmpty() && !f[5].isEmpty()) {
                    found = new double[]{degrees(f[5], f[6]), degrees(f[3], f[4])};
                } else if (f[0].endsWith("GGA") && f.length > 6 && !f[2].isEmpty() && !f[4].isEmpty() && !f[6].equals("0")) {
                    found = new double[]{degrees(f[4], f[5]), degrees(f[2], f[3])};
                }
            }
        }
        JsonObject lbs = report.getAsJsonObject("lbs");
        if (found == null && lbs != null && lbs.has("latitude") && (lbs.get("latitude").getAsDouble() != 0 || lbs.get("longitude").getAsDouble() != 0)) {
            found = new double[]{lbs.get("longitude").getAsDouble(), lbs.get("latitude").getAsDouble()};
        }
        return found;
    }

    /** ddmm.mmmm or dddmm.mmmm with its hemisphere to signed degrees. */
    private static double degrees(String value, String hemisphere) {
        double raw = Double.parseDouble(value);
        double degrees = Math.floor(raw / 100);
        double result = degrees + (raw - degrees * 100) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -result : result;
    }

    private static String unzip(String body) throws IOException {
        if (!body.startsWith("[GZIP]")) {
            return body;
        }
        byte[] zipped = Base64.getDecoder().decode(body.substring("[GZIP]".length()).trim());
        return read(new GZIPInputStream(new ByteArrayInputStream(zipped)));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    private static String text(JsonObject object, String member) {
        return object == null || !object.has(member) || object.get(member).isJsonNull() ? null : object.get(member).getAsString();
    }

    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", text);
        return reply;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }
}
