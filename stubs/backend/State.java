// Stand-in for the app's backend servers, which cannot be had here: the in-memory records,
// seeded from the data file and changed by the actions.
package backend;

import static backend.BackendServer.money;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records are the data file's JSON objects, changed in place. In the data file a key
 * {@code <name>InDays: n} becomes {@code <name>} = today + n days (yyyy-MM-dd), {@code daysAgo: n}
 * becomes {@code createdAt} (yyyy-MM-dd HH:mm, n days ago) and {@code <name>InMinutes: n} becomes
 * {@code <name>} = epoch seconds now + n minutes. Tests may read and change any record; all access
 * is under this object's lock.
 */
public final class State {
    public static final ZoneId ZONE = ZoneId.of("Africa/Tripoli");
    public static final long DEALER_SESSION_MS = 6 * 3600_000L, QUOTE_MS = 5 * 60_000L, STREAM_TOKEN_MS = 5 * 60_000L;

    public List<JSONObject> subscribers, packs, codes, dealers, towers, technicians, channels, methods, banners, fixtures;
    public List<JSONObject> visits, ops, quotes, orders = new ArrayList<>(), devices = new ArrayList<>();
    public JSONObject policy, payment;
    /** token → {kind: subscriber|dealer, id, expiresAt (ms, dealers), revoked (reason)} */
    public final Map<String, JSONObject> sessions = new HashMap<>();
    final Map<String, String> replies = new HashMap<>();
    private long clockSkew, seq;

    synchronized void load() {
        try {
            String path = System.getProperty("backend.data", "stubs/backend/data.json");
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            clockSkew = 0;
            seq = 5000;
            resolve(data);
            subscribers = list(data, "subscribers"); packs = list(data, "packs"); codes = list(data, "codes");
            dealers = list(data, "dealers"); towers = list(data, "towers"); technicians = list(data, "technicians");
            channels = list(data, "channels"); methods = list(data, "methods"); banners = list(data, "banners");
            fixtures = list(data, "fixtures"); visits = list(data, "visits"); ops = list(data, "ops");
            policy = data.getJSONObject("policy");
            payment = data.getJSONObject("payment");
            quotes = new ArrayList<>(); orders = new ArrayList<>(); devices = new ArrayList<>();
            sessions.clear();
            replies.clear();
            for (JSONObject s : subscribers) {
                for (String key : new String[]{"history", "notifications", "requests"}) if (!s.has(key)) s.put(key, new JSONArray());
                JSONArray history = s.getJSONArray("history");
                for (int i = 0; i < history.length(); i++) history.getJSONObject(i).put("reference", ref("W"));
            }
            for (JSONObject d : dealers) if (!d.has("credits")) d.put("credits", new JSONArray());
            for (JSONObject v : visits) v.put("groupId", subscriberById(v.getLong("subscriberId")).getInt("groupId")).put("status", v.optString("status", "new"));
            for (JSONObject o : ops) o.put("ref", ref("D")).put("date", o.getString("createdAt"));
            for (JSONObject c : channels) c.put("streamToken", BackendServer.token()).put("rotatedAt", now());
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot load data file", e);
        }
    }

    /** Turns the day and minute offsets of the data file into dates, and gives ids to records. */
    private void resolve(Object value) throws Exception {
        if (value instanceof JSONArray array) {
            for (int i = 0; i < array.length(); i++) resolve(array.get(i));
        } else if (value instanceof JSONObject object) {
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            for (String key : keys) {
                if (key.endsWith("InDays")) object.put(key.substring(0, key.length() - 6), today().plusDays(object.getLong(key)).toString());
                else if (key.endsWith("InMinutes")) object.put(key.substring(0, key.length() - 9), now() / 1000 + object.getLong(key) * 60);
                else if (key.equals("daysAgo")) object.put("createdAt", stamp(now() - object.getLong(key) * 86_400_000L)).put("id", object.optLong("id", nextId()));
                else { resolve(object.get(key)); continue; }
                object.remove(key);
            }
        }
    }

    private static List<JSONObject> list(JSONObject data, String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    // ---- time

    public long now() { return System.currentTimeMillis() + clockSkew; }

    /** Moves the server's clock forward (session, quote, order and stream-token expiry). */
    public synchronized void advanceClock(long millis) { clockSkew += millis; }

    public LocalDate today() { return Instant.ofEpochMilli(now()).atZone(ZONE).toLocalDate(); }

    public String stamp() { return stamp(now()); }

    static String stamp(long millis) { return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZONE)); }

    long nextId() { return ++seq; }

    String ref(String prefix) { return prefix + "-" + nextId(); }

    // ---- lookups

    static JSONObject find(List<JSONObject> records, String key, Object value) {
        for (JSONObject r : records) if (String.valueOf(value).equals(r.optString(key))) return r;
        return null;
    }

    public synchronized JSONObject subscriber(String cardNo) { return find(subscribers, "cardNo", cardNo); }
    public synchronized JSONObject subscriberById(long id) { return find(subscribers, "id", id); }
    public synchronized JSONObject dealer(long userId) { return find(dealers, "userId", userId); }
    public synchronized JSONObject dealer(String username) { return find(dealers, "username", username); }
    public synchronized JSONObject order(String id) { return find(orders, "id", id); }
    public synchronized JSONObject channel(String id) { return find(channels, "id", id); }
    JSONObject pack(long id) { return find(packs, "id", id); }
    JSONObject tower(long id) { return find(towers, "id", id); }

    // ---- sessions

    String openSession(String kind, long id, long ttl) throws Exception {
        String token = BackendServer.token();
        sessions.put(token, new JSONObject().put("kind", kind).put("id", id).put("createdAt", now()).put("expiresAt", ttl > 0 ? now() + ttl : 0));
        return token;
    }

    void revokeSessions(String kind, long id, String reason) throws Exception {
        for (JSONObject s : sessions.values()) if (kind.equals(s.optString("kind")) && s.optLong("id") == id && !s.has("revoked")) s.put("revoked", reason);
    }

    /** The subscriber or dealer record behind the bearer token, or a 401. */
    JSONObject account(BackendServer.Req r, String kind) {
        JSONObject s = r.bearer == null ? null : sessions.get(r.bearer);
        if (s == null || !kind.equals(s.optString("kind"))) throw new BackendServer.Fail(401, "سجّل الدخول من جديد.", "unauthenticated", false);
        if ("session_replaced".equals(s.optString("revoked"))) throw new BackendServer.Fail(401, "تم فتح هذا الحساب من جهاز آخر.", "session_replaced", false);
        if (s.has("revoked")) throw new BackendServer.Fail(401, "انتهت الجلسة، سجّل الدخول من جديد.", s.optString("revoked"), false);
        if (s.optLong("expiresAt") > 0 && now() >= s.optLong("expiresAt"))
            throw new BackendServer.Fail(401, "انتهت الجلسة (6 ساعات)، سجّل الدخول من جديد.", "session_expired", false);
        JSONObject who = kind.equals("subscriber") ? subscriberById(s.optLong("id")) : dealer(s.optLong("id"));
        if (who == null) throw new BackendServer.Fail(401, "الحساب غير موجود.", "unauthenticated", false);
        return who;
    }

    /** Push-token registrations: {token, owner (subscriber:id | dealer:id), session, at}. */
    public synchronized List<JSONObject> devices() { return new ArrayList<>(devices); }

    void registerDevice(String owner, String session, String token) throws Exception {
        if (token.isEmpty()) throw new BackendServer.Fail(422, "رمز الجهاز مفقود.");
        devices.removeIf(d -> d.optString("token").equals(token) && d.optString("owner").equals(owner));
        devices.add(new JSONObject().put("token", token).put("owner", owner).put("session", session).put("at", stamp()));
    }

    // ---- subscriber records

    public String status(JSONObject s) {
        if (s.optBoolean("blocked")) return "blocked";
        return LocalDate.parse(s.optString("expiresOn")).isBefore(today()) ? "expired" : "active";
    }

    JSONObject profile(JSONObject s) throws Exception {
        JSONObject pack = pack(s.optLong("packId"));
        long days = ChronoUnit.DAYS.between(today(), LocalDate.parse(s.getString("expiresOn")));
        return new JSONObject().put("subscriberId", s.getLong("id")).put("cardNo", s.getString("cardNo"))
                .put("name", s.getString("name")).put("phone", s.optString("phone")).put("status", status(s))
                .put("daysRemaining", Math.max(0, days)).put("packName", pack == null ? "" : pack.getString("name"))
                .put("expiresOn", s.getString("expiresOn"))
                .put("lastRenewal", s.has("lastRenewal") ? s.get("lastRenewal") : JSONObject.NULL);
    }

    /** The subscriber bootstrap data (also returned by login, redeem and buy). */
    JSONObject subscriberData(JSONObject s) throws Exception {
        boolean prepaid = s.optBoolean("prepaid");
        return new JSONObject().put("profile", profile(s)).put("balance", prepaid ? s.optString("balance", "0.00") : JSONObject.NULL)
                .put("capabilities", new JSONObject().put("prepaid", prepaid)).put("packs", packList(false, false))
                .put("history", s.getJSONArray("history"));
    }

    /** Extends the card by the pack's days from today or its expiry, whichever is later. */
    String renew(JSONObject s, JSONObject pack, String amount) throws Exception {
        LocalDate expiry = LocalDate.parse(s.getString("expiresOn"));
        LocalDate next = (expiry.isBefore(today()) ? today() : expiry).plusDays(pack.getLong("days"));
        s.put("expiresOn", next.toString()).put("packId", pack.getInt("id"))
                .put("lastRenewal", new JSONObject().put("date", today().toString()).put("amount", amount));
        return next.toString();
    }

    void notify(JSONObject s, String title, String body) throws Exception {
        prepend(s, "notifications", new JSONObject().put("id", nextId()).put("title", title).put("body", body).put("createdAt", stamp()));
    }

    static void prepend(JSONObject record, String key, JSONObject item) throws Exception {
        JSONArray old = record.optJSONArray(key), next = new JSONArray().put(item);
        for (int i = 0; old != null && i < old.length(); i++) next.put(old.get(i));
        record.put(key, next);
    }

    // ---- dealer records

    /** The dealer bootstrap data (also returned by login, renew and activate). */
    JSONObject dealerData(JSONObject d) throws Exception {
        return new JSONObject().put("userId", d.getLong("userId")).put("name", d.getString("name")).put("groupId", d.getInt("groupId"))
                .put("balance", d.getString("balance")).put("canAddSubscriber", d.optBoolean("canAddSubscriber"))
                .put("canRenew", d.optBoolean("canRenew")).put("permissions", d.optJSONArray("permissions") == null ? new JSONArray() : d.getJSONArray("permissions"))
                .put("packs", packList(true, false));
    }

    /** Packs as the app lists them: {id, name, days, price} or, for dealers, {id, name, days, dealer_price}. */
    JSONArray packList(boolean dealer, boolean activatableOnly) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject p : packs) {
            if (activatableOnly && !p.optBoolean("activatable")) continue;
            list.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")).put("days", p.getInt("days"))
                    .put(dealer ? "dealer_price" : "price", p.getString(dealer ? "dealerPrice" : "price")));
        }
        return list;
    }

    // ---- payment orders

    /** Marks a pending order paid and carries it out: a subscriber pack renews, a dealer amount credits. */
    void settle(JSONObject o) throws Exception {
        o.put("paymentState", "paid").put("paidAt", stamp());
        JSONObject receipt = new JSONObject();
        String[] owner = o.getString("owner").split(":");
        if (owner[0].equals("subscriber")) {
            JSONObject s = subscriberById(Long.parseLong(owner[1]));
            if (s == null || s.optBoolean("blocked")) { o.put("fulfilmentState", "review"); return; }
            JSONObject pack = pack(o.getLong("packId"));
            receipt.put("newExpiry", renew(s, pack, o.getString("base")));
            notify(s, "تم تجديد اشتراكك", "تم الدفع الإلكتروني وتجديد " + pack.getString("name") + " حتى " + s.getString("expiresOn") + ".");
        } else {
            JSONObject d = dealer(Long.parseLong(owner[1]));
            d.put("balance", money(money(d.getString("balance")).add(money(o.getString("base")))));
            receipt.put("balanceAfter", d.getString("balance"));
        }
        o.put("fulfilmentState", "completed").put("receipt", receipt);
    }

    /** What the checkout page's pay link does: the order is paid and carried out. */
    public synchronized JSONObject completeCheckout(String orderId) throws Exception {
        JSONObject o = order(orderId);
        if (o == null) return null;
        expire(o);
        if ("pending".equals(o.optString("paymentState")) && !o.optBoolean("direct")) settle(o);
        return o;
    }

    /** An unpaid order past its expiry is cancelled (checkout) or failed (OTP). */
    void expire(JSONObject o) throws Exception {
        if ("pending".equals(o.optString("paymentState")) && now() / 1000 >= o.getLong("expiresAt")) {
            o.put("paymentState", o.optBoolean("direct") ? "failed" : "cancelled").put("fulfilmentState", "none");
        }
    }

    // ---- stream tokens

    /** Rotates a channel's token when it is older than STREAM_TOKEN_MS; the previous one stays valid as long. */
    void rotateIfDue(JSONObject c) throws Exception {
        if (now() - c.getLong("rotatedAt") >= STREAM_TOKEN_MS) rotateStreamToken(c.getString("id"));
    }

    public synchronized void rotateStreamToken(String channelId) throws Exception {
        JSONObject c = channel(channelId);
        c.put("previousToken", c.getString("streamToken")).put("streamToken", BackendServer.token()).put("rotatedAt", now());
    }
}
