// Stand-in for the SDK's backend, which can't be had here: a small working HTTP server on
// 127.0.0.1 that checks Hawk signatures and keeps real state (users it assigned, events and
// metrics, shares, uploaded media, issue reports, and the notifications each user is owed).
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendStandIn {
    private static final Pattern HAWK_ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String hawkId;
    private final String hawkKey;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final List<String> requests = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> metrics = new ArrayList<>();
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new LinkedHashMap<>();
    private final Map<String, String> mediaTypes = new LinkedHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Set<String> users = new LinkedHashSet<>();
    private final Map<String, List<JsonObject>> queuedNotifications = new HashMap<>();
    private long clockSkewSeconds;
    private int failCount;
    private int failStatus;

    public BackendStandIn(int port, String hawkId, String hawkKey) {
        this.hawkId = hawkId;
        this.hawkKey = hawkKey;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void setClockSkewSeconds(long skew) { clockSkewSeconds = skew; }

    /** The next {@code count} authorized requests answer {@code status} with an empty JSON body. */
    public synchronized void failNext(int count, int status) {
        failCount = count;
        failStatus = status;
    }

    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    public synchronized List<JsonObject> events() { return new ArrayList<>(events); }
    public synchronized List<JsonObject> metrics() { return new ArrayList<>(metrics); }
    public synchronized Map<String, JsonObject> shares() { return new LinkedHashMap<>(shares); }
    public synchronized Map<String, byte[]> media() { return new LinkedHashMap<>(media); }
    public synchronized Map<String, String> mediaTypes() { return new LinkedHashMap<>(mediaTypes); }
    public synchronized List<JsonObject> reports() { return new ArrayList<>(reports); }
    public synchronized Set<String> users() { return new LinkedHashSet<>(users); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = mimeType(ex.getRequestHeaders().getFirst("Content-Type"));
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath(), route = method + " " + path;
            String auth = authorize(ex, method, contentType, body);
            if (auth != null) {
                if (!auth.isEmpty()) {
                    ex.getResponseHeaders().add("WWW-Authenticate", auth);
                }
                respond(ex, 401, "{}");
                return;
            }
            int status;
            JsonObject answer;
            synchronized (this) {
                requests.add(route);
                Map<String, String> query = query(ex.getRequestURI());
                status = 200;
                answer = new JsonObject();
                if (failCount > 0) {
                    failCount--;
                    status = failStatus;
                } else if (route.equals("POST /events")) {
                    answer = postEvents(json(body), !"false".equals(query.get("includeNotifications")));
                } else if (route.equals("POST /shares")) {
                    answer = postShare(json(body).getAsJsonObject("data"));
                } else if (route.equals("GET /shares")) {
                    answer = getShares(query.getOrDefault("ids", ""));
                } else if (route.equals("POST /gifs")) {
                    media.put(query.get("shareId"), body);
                    mediaTypes.put(query.get("shareId"), contentType);
                    status = 201;
                } else if (route.equals("POST /issues")) {
                    reports.add(json(body));
                    status = 201;
                } else {
                    status = 404;
                }
            }
            respond(ex, status, gson.toJson(answer));
        } catch (RuntimeException e) {
            respond(ex, 500, "{}");
        }
    }

    /** Returns null when authorized, else the WWW-Authenticate value ("" for none). */
    private String authorize(HttpExchange ex, String method, String contentType, byte[] body) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Hawk ")) {
            return "";
        }
        Map<String, String> attrs = new HashMap<>();
        Matcher m = HAWK_ATTR.matcher(header);
        while (m.find()) {
            attrs.put(m.group(1), m.group(2));
        }
        String ts = attrs.get("ts");
        String nonce = attrs.get("nonce");
        String mac = attrs.get("mac");
        if (!hawkId.equals(attrs.get("id")) || ts == null || !ts.matches("\\d{1,18}") || nonce == null || mac == null) {
            return "";
        }
        String hash = attrs.getOrDefault("hash", "");
        URI uri = ex.getRequestURI();
        String resource = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
        int colon = host.lastIndexOf(':');
        String port = colon < 0 ? "80" : host.substring(colon + 1);
        host = colon < 0 ? host : host.substring(0, colon);
        // The normalized string ends after the ext line. Hawk adds app and dlg lines when the
        // header carries them, but this stub never reads those attributes, so a request that sends
        // them fails its MAC check here.
        String normalized = "hawk.1.header\n" + ts + "\n" + nonce + "\n" + method + "\n" + resource + "\n"
                + host + "\n" + port + "\n" + hash + "\n" + attrs.getOrDefault("ext", "") + "\n";
        if (!MessageDigest.isEqual(mac.getBytes(UTF_8), digest(normalized, true).getBytes(UTF_8))) {
            return "";
        }
        if (!hash.isEmpty() && !contentType.startsWith("image/") && !contentType.startsWith("video/")
                && !hash.equals(digest("hawk.1.payload\n" + contentType + "\n" + new String(body, UTF_8) + "\n", false))) {
            return "";
        }
        long now;
        synchronized (this) {
            now = System.currentTimeMillis() / 1000 + clockSkewSeconds;
        }
        // A request is accepted within 60 seconds of the skewed clock, as with Hawk's default
        // skew. The stale answer here carries only ts and error. Hawk servers also add tsm, a MAC
        // of that timestamp that lets the client verify it, and this stub leaves it out.
        return Math.abs(Long.parseLong(ts) - now) <= 60 ? null : "Hawk ts=\"" + now + "\", error=\"Stale timestamp\"";
    }

    private JsonObject postEvents(JsonObject payload, boolean includeNotifications) {
        JsonArray data = payload.has("data") ? payload.getAsJsonArray("data") : new JsonArray();
        if (payload.has("metrics") && payload.get("metrics").isJsonObject()) {
            metrics.add(payload.getAsJsonObject("metrics"));
        }
        // A session start with its device names the device's user (its sharingId, null for a new
        // one); other events keep the user they were made under.
        String user = null;
        boolean session = false;
        for (JsonElement e : data) {
            JsonObject record = e.getAsJsonObject();
            JsonObject device = "session-started".equals(string(record.get("name"))) ? record.getAsJsonObject("device") : null;
            if (!session && device != null) {
                session = true;
                user = string(device.get("sharingId"));
            } else if (!session && user == null) {
                user = string(record.get("userId"));
            }
        }
        if (user == null) {
            user = newUserId();
        }
        users.add(user);
        JsonArray received = new JsonArray();
        for (JsonElement e : data) {
            JsonObject record = e.getAsJsonObject();
            events.add(record);
            // details.shareId of a link open is the referral code: sharer's user id + 8-char share id.
            String referral = record.has("details") ? string(record.getAsJsonObject("details").get("shareId")) : null;
            JsonObject share = "link-opened".equals(string(record.get("name"))) && referral != null
                    && referral.length() >= 8 ? shares.get(referral.substring(referral.length() - 8)) : null;
            String sharer = share != null ? sharerOf(share) : user;
            if (sharer.equals(user)) {
                continue;
            }
            share.addProperty("state", "opened");
            share.addProperty("updatedAt", ISO.format(Instant.now()));
            received.add(notification("receivedShareOpened", referral, share));
            queuedNotifications.computeIfAbsent(sharer, k -> new ArrayList<>())
                    .add(notification("sentShareOpened", referral, share));
        }
        JsonArray notifications = new JsonArray();
        if (includeNotifications) {
            notifications.addAll(received);
            List<JsonObject> queued = queuedNotifications.remove(user);
            if (queued != null) {
                queued.forEach(notifications::add);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("referralCode", user);
        answer.addProperty("instrumentationRate", 100);
        answer.addProperty("lfInstrumentationRate", 100);
        answer.addProperty("hfInstrumentationRate", 100);
        answer.add("notifications", notifications);
        return answer;
    }

    private JsonObject postShare(JsonObject share) {
        String code = share.get("id").getAsString();
        String sharer;
        if (code.length() == 8) {
            sharer = newUserId();
            share.addProperty("id", sharer + code);
        } else {
            sharer = code.substring(0, code.length() - 8);
        }
        users.add(sharer);
        shares.put(code.substring(code.length() - 8), share);
        JsonObject answer = new JsonObject();
        answer.add("data", new JsonObject());
        answer.getAsJsonObject("data").addProperty("id", sharer);
        return answer;
    }

    private JsonObject getShares(String idList) {
        JsonArray found = new JsonArray();
        JsonArray ids = new JsonArray();
        for (String id : idList.split(",")) {
            JsonObject share = id.length() >= 8 ? shares.get(id.substring(id.length() - 8)) : null;
            if (share != null) {
                found.add(share.deepCopy());
                ids.add(id);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("shares", found);
        answer.add("ids", ids);
        return answer;
    }

    private JsonObject notification(String type, String referral, JsonObject share) {
        JsonObject n = new JsonObject();
        n.addProperty("type", type);
        n.addProperty("shareId", referral);
        n.add("path", share.get("url"));
        n.addProperty("data", share.has("data") ? share.get("data").toString() : "{}");
        return n;
    }

    private static String sharerOf(JsonObject share) {
        String id = share.get("id").getAsString();
        return id.substring(0, id.length() - 8);
    }

    private String newUserId() {
        String id;
        do {
            id = random.ints(8, 0, ID_CHARS.length())
                    .collect(StringBuilder::new, (b, i) -> b.append(ID_CHARS.charAt(i)), StringBuilder::append).toString();
        } while (users.contains(id));
        return id;
    }

    private static String string(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
    }

    private static String mimeType(String contentType) {
        return contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return params;
    }

    /** Base64 of HmacSHA256(hawkKey, text) when keyed, else of SHA-256(text). */
    private String digest(String text, boolean keyed) {
        try {
            byte[] bytes = text.getBytes(UTF_8);
            if (!keyed) {
                return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hawkKey.getBytes(UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void respond(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
