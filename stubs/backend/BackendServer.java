// Stand-in for the app's backend servers (portal, card provider, payment, content and stream hosts),
// which cannot be had here. Transport, routing, sessions, idempotency and the test hooks.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * One HTTPS server on 127.0.0.1:443 answering every host the app names, routed on Host + path.
 * The socket is bound once per JVM; the server is kept in the system properties, so a copy of this
 * class in another class loader (a new Robolectric sandbox) takes the routing over instead of
 * binding again.
 */
public final class BackendServer implements HttpHandler {
    static final String SERVER_KEY = "backend.server.instance";
    static final SecureRandom RANDOM = new SecureRandom();
    static final Set<String> ONCE = Set.of("fault-report", "visit-request", "redeem", "buy", "renew", "activate",
            "replace-card", "transfer", "refund", "credit-request", "create", "otp-start");
    private static BackendServer instance;

    public final State state = new State();
    final SubscriberApi subscribers = new SubscriberApi(state);
    final DealerApi dealers = new DealerApi(state);
    final PaymentApi payments = new PaymentApi(state);
    final ContentApi content = new ContentApi(state);
    private String faultAction;
    private int faultStatus = -1;
    private boolean faultAfter;
    private String dropped;
    private long droppedAt;

    /** Binds the server once per JVM and routes it to this class loader's state. */
    public static synchronized BackendServer start() {
        BackendServer backend = instance();
        HttpServer server = (HttpServer) System.getProperties().get(SERVER_KEY);
        try {
            if (server == null) {
                server = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.address", "127.0.0.1"), Integer.getInteger("backend.port", 443)), 0);
                ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.setExecutor(Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "backend"); t.setDaemon(true); return t; }));
                server.createContext("/", backend);
                // Started from a daemon thread so that the dispatcher thread is a daemon too.
                HttpServer bound = server;
                Thread starter = new Thread(bound::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                System.getProperties().put(SERVER_KEY, server);
            } else if (System.getProperties().get(SERVER_KEY + ".handler") != backend) {
                server.removeContext("/");
                server.createContext("/", backend);
            }
            System.getProperties().put(SERVER_KEY + ".handler", backend);
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot start", e);
        }
        return backend;
    }

    /** Starts the server if needed, then reloads every record and clears sessions, orders and faults. */
    public static synchronized void reset() {
        BackendServer backend = start();
        synchronized (backend.state) {
            backend.state.load();
            backend.faultStatus = -1;
            backend.dropped = null;
        }
    }

    public static State state() { return instance().state; }

    /** The next API request fails with this status (0 = connection closed) and changes nothing. */
    public static void failNext(int status) { failNext(null, status); }

    /** Same, for the next request of this action only (null = any API request). */
    public static void failNext(String action, int status) { instance().fault(action, status, false); }

    /** The next request of this action is carried out, but its answer is lost (status, 0 = closed). */
    public static void loseNextAnswer(String action, int status) { instance().fault(action, status, true); }

    private static synchronized BackendServer instance() {
        if (instance == null) { instance = new BackendServer(); instance.state.load(); }
        return instance;
    }

    private void fault(String action, int status, boolean after) {
        synchronized (state) { faultAction = action; faultStatus = status; faultAfter = after; }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend-keys/backend.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) {
        try (exchange) {
            Req req = new Req(exchange);
            Res res;
            synchronized (state) {
                boolean api = req.path.endsWith(".php");
                String key = req.host + req.path + req.body;
                boolean fault = api && faultStatus >= 0 && (faultAction == null || faultAction.equals(req.action));
                if (dropped != null && dropped.equals(key) && System.currentTimeMillis() - droppedAt < 3000) {
                    dropped = null; // the JDK client re-sends a POST once when the connection drops
                    return;
                }
                if (fault) {
                    int status = faultStatus;
                    faultStatus = -1;
                    if (faultAfter) route(req);
                    if (status == 0) { dropped = key; droppedAt = System.currentTimeMillis(); return; }
                    res = Res.json(status, error("الخدمة غير متاحة مؤقتًا، حاول لاحقًا.", null, false));
                } else {
                    res = route(req);
                }
            }
            for (Map.Entry<String, String> h : res.headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            exchange.getResponseHeaders().set("Content-Type", res.type);
            exchange.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            if (res.body.length > 0) exchange.getResponseBody().write(res.body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Res route(Req r) {
        try {
            switch (r.host + r.path) {
                case "card.provider.example/mobile/api.php": return Res.json(200, subscribers.handle(r));
                case "www.portal.example/mobile-dealer.php": return Res.json(200, dealers.handle(r));
                case "www.portal.example/mobile-electronic.php": return Res.json(200, payments.handle(r, true));
                case "card.portal.example/mobile/electronic.php": return Res.json(200, payments.handle(r, false));
                case "portal.example/mobile/channels.php":
                case "card.sahel.example/mobile/channels.php": return Res.json(200, content.channels(r));
                case "portal.example/mobile/football.php": return Res.json(200, content.football());
                case "portal.example/mobile/update.php": return Res.json(200, state.policy);
                case "card.provider.example/mobile/banners.json": return Res.json(200, content.banners());
                case "card.portal.example/directory.html": return Res.html(200, content.directory());
                default:
            }
            if (r.host.equals(ContentApi.STREAM_HOST)) return content.stream(r);
            if (r.host.equals("content.example") || r.host.endsWith(".content.example")) return content.image(r);
            if (r.host.equals("ezonepay.ly") || r.host.endsWith(".ezonepay.ly")) return payments.checkout(r);
            throw new Fail(404, "غير موجود");
        } catch (Fail f) {
            return Res.json(f.status, error(f.getMessage(), f.reason, f.safe));
        } catch (Exception e) {
            e.printStackTrace();
            return Res.json(500, error("خطأ في الخادم.", null, false));
        }
    }

    /**
     * Runs a money or record action once per (account, requestKey); a replay gets the first answer.
     * A refusal changed nothing, so it keeps nothing: the same key may be sent again, corrected.
     */
    static JSONObject once(State state, String scope, Req r, Action action) throws Exception {
        if (!ONCE.contains(r.action)) return action.run();
        String requestKey = r.str("requestKey");
        if (!requestKey.matches("[A-Za-z0-9_-]{8,64}")) throw new Fail(422, "مفتاح الطلب مفقود.", true);
        String key = scope + "/" + requestKey;
        String first = state.replies.get(key);
        if (first == null) state.replies.put(key, first = action.run().toString());
        return new JSONObject(first);
    }

    static JSONObject error(String message, String reason, boolean safe) {
        try {
            JSONObject body = new JSONObject().put("ok", false).put("message", message);
            if (reason != null) body.put("reason", reason);
            if (safe) body.put("safeToDiscard", true);
            return body;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    /** 43 base64url characters: 32 random bytes, no padding. */
    static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Latin digits only: "٠٩١٢ ٣٤" gives "091234". */
    static String digits(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c >= '0' && c <= '9') out.append(c);
            else if (c >= '\u0660' && c <= '\u0669') out.append((char) ('0' + c - '\u0660'));
            else if (c >= '\u06F0' && c <= '\u06F9') out.append((char) ('0' + c - '\u06F0'));
        }
        return out.toString();
    }

    /** A 6-digit card number ("42" gives "000042"), or "" when it is not one. */
    static String card(String text) {
        String d = digits(text);
        return d.matches("[0-9]{1,6}") && Integer.parseInt(d) != 0 ? String.format("%06d", Integer.parseInt(d)) : "";
    }

    /** A Libyan mobile number as 09xxxxxxxx, or "". */
    static String phone(String text) {
        String d = digits(text);
        if (d.startsWith("00218")) d = d.substring(5); else if (d.startsWith("218")) d = d.substring(3); else if (d.startsWith("0")) d = d.substring(1);
        return d.matches("9[0-9]{8}") ? "0" + d : "";
    }

    /** A positive amount with at most two decimals, or a 422. */
    static BigDecimal amount(String text) {
        String d = text == null ? "" : text.trim();
        if (!d.matches("[0-9]{1,7}(\\.[0-9]{1,2})?") || new BigDecimal(d).signum() <= 0) throw new Fail(422, "أدخل مبلغًا صحيحًا.", true);
        return new BigDecimal(d);
    }

    static BigDecimal money(String text) { return new BigDecimal(text == null || text.isEmpty() ? "0" : text); }

    static String money(BigDecimal value) { return value.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    interface Action { JSONObject run() throws Exception; }

    /** An answer other than 2xx: the app shows message; reason and safeToDiscard are read too. */
    static final class Fail extends RuntimeException {
        final int status;
        final String reason;
        final boolean safe;

        Fail(int status, String message) { this(status, message, null, false); }
        Fail(int status, String message, boolean safe) { this(status, message, null, safe); }
        Fail(int status, String message, String reason, boolean safe) {
            super(message);
            this.status = status; this.reason = reason; this.safe = safe;
        }
    }

    static final class Req {
        final String host, path, method, action, bearer, body;
        final Headers headers;
        final Map<String, String> query = new HashMap<>();
        final JSONObject json;

        Req(HttpExchange exchange) throws Exception {
            headers = exchange.getRequestHeaders();
            String h = headers.getFirst("Host") == null ? "" : headers.getFirst("Host").toLowerCase();
            host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
            path = exchange.getRequestURI().getRawPath();
            method = exchange.getRequestMethod();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            try (InputStream in = exchange.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            JSONObject parsed;
            try { parsed = body.isBlank() ? new JSONObject() : new JSONObject(body); } catch (Exception e) { parsed = new JSONObject(); }
            json = parsed;
            action = query.containsKey("action") ? query.get("action") : json.optString("action");
            String auth = headers.getFirst("Authorization");
            bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }

        String str(String key) { return json.isNull(key) ? "" : json.optString(key).trim(); }
        long num(String key) { return json.optLong(key); }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Res json(int status, JSONObject body) { return new Res(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8)); }
        static Res html(int status, String body) { return new Res(status, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8)); }
    }
}
