// Stand-in for the app's backend servers, which cannot be had here: the subscriber API,
// https://card.provider.example/mobile/api.php?action=<action>.
package backend;

import static backend.BackendServer.money;
import static backend.BackendServer.ok;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubscriberApi {
    static final Map<String, String> KINDS = Map.of("install", "تركيب جديد", "maintenance", "صيانة", "signal", "ضبط الإشارة");
    static final Map<String, String> TIMES = Map.of("any", "أي وقت", "morning", "صباحًا", "evening", "مساءً");
    static final Map<String, String> VISIT_STATES = Map.of("new", "جديد", "assigned", "تم تعيين فني", "on_the_way", "الفني في الطريق",
            "done", "تمت الزيارة", "cancelled", "ملغاة");
    private final State state;

    SubscriberApi(State state) { this.state = state; }

    JSONObject handle(Req r) throws Exception {
        if (r.action.equals("login")) return login(r);
        JSONObject s = state.account(r, "subscriber");
        return BackendServer.once(state, "subscriber:" + s.getLong("id"), r, () -> act(r, s));
    }

    private JSONObject act(Req r, JSONObject s) throws Exception {
        switch (r.action) {
            case "bootstrap": return ok().put("data", state.subscriberData(s));
            case "logout":
                state.sessions.get(r.bearer).put("revoked", "logout");
                state.devices.removeIf(d -> r.bearer.equals(d.optString("session")));
                return ok();
            case "device-register":
                state.registerDevice("subscriber:" + s.getLong("id"), r.bearer, r.str("token"));
                return ok();
            case "requests": return ok().put("requests", s.getJSONArray("requests"));
            case "fault-report": {
                if (r.str("message").length() < 3) throw new Fail(422, "اكتب وصف المشكلة.");
                long id = state.nextId();
                State.prepend(s, "requests", new JSONObject().put("id", id).put("kind", "fault").put("status", "pending")
                        .put("message", r.str("message")).put("createdAt", state.stamp()));
                return ok().put("message", "تم تسجيل طلبك رقم " + id).put("data", new JSONObject().put("requestId", id));
            }
            case "technicians": {
                JSONArray list = new JSONArray();
                for (JSONObject t : state.technicians) {
                    if (!t.optBoolean("active", true) || t.getInt("groupId") != s.getInt("groupId")) continue;
                    JSONObject d = state.dealer(t.getLong("userId"));
                    list.put(new JSONObject().put("id", t.getLong("id")).put("name", t.getString("name")).put("address", t.getString("address"))
                            .put("dealer", d == null ? "" : d.getString("name")).put("phone", t.getString("phone")));
                }
                return ok().put("technicians", list);
            }
            case "visit-request": return visitRequest(r, s);
            case "visits": {
                JSONArray list = new JSONArray();
                for (JSONObject v : state.visits) if (v.getLong("subscriberId") == s.getLong("id")) list.put(visit(v));
                return ok().put("visits", list);
            }
            case "visit-cancel": {
                JSONObject v = State.find(state.visits, "id", r.num("id"));
                if (v == null || v.getLong("subscriberId") != s.getLong("id")) throw new Fail(404, "الطلب غير موجود.");
                if (!v.getString("status").matches("new|assigned")) throw new Fail(409, "لا يمكن إلغاء الطلب بعد خروج الفني.");
                v.put("status", "cancelled");
                return ok().put("message", "تم إلغاء طلب الزيارة.");
            }
            case "notifications": {
                JSONArray list = new JSONArray(), items = s.getJSONArray("notifications");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject n = items.getJSONObject(i);
                    Object read = n.has("readAt") ? n.get("readAt") : n.optBoolean("read") ? n.getString("createdAt") : JSONObject.NULL;
                    list.put(new JSONObject().put("id", n.getLong("id")).put("title", n.getString("title")).put("body", n.getString("body"))
                            .put("created_at", n.getString("createdAt")).put("read_at", read));
                }
                return ok().put("notifications", list);
            }
            case "notification-read": {
                JSONArray items = s.getJSONArray("notifications");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject n = items.getJSONObject(i);
                    if (n.getLong("id") == r.num("id") && !n.has("readAt")) n.put("readAt", state.stamp());
                }
                return ok();
            }
            case "redeem": return redeem(r, s);
            case "buy": return buy(r, s);
            default: throw new Fail(404, "إجراء غير معروف.");
        }
    }

    private JSONObject login(Req r) throws Exception {
        String phone = BackendServer.phone(r.str("phone")), card = BackendServer.card(r.str("cardNo"));
        if (phone.isEmpty() || card.isEmpty()) throw new Fail(422, "أدخل رقم الهاتف ورقم الكرت بشكل صحيح.");
        JSONObject s = state.subscriber(card);
        if (s == null || !phone.equals(s.optString("phone"))) throw new Fail(401, "رقم الهاتف أو رقم الكرت غير صحيح.");
        state.revokeSessions("subscriber", s.getLong("id"), "session_replaced");
        String token = state.openSession("subscriber", s.getLong("id"), 0);
        state.sessions.get(token).put("deviceName", r.str("deviceName"));
        return ok().put("token", token).put("data", state.subscriberData(s));
    }

    private JSONObject visitRequest(Req r, JSONObject s) throws Exception {
        String kind = r.str("kind"), time = r.str("preferredTime"), phone = BackendServer.phone(r.str("contactPhone"));
        if (!KINDS.containsKey(kind) || !TIMES.containsKey(time)) throw new Fail(422, "اختر نوع الزيارة والوقت المناسب.");
        if (r.str("address").length() < 2) throw new Fail(422, "اكتب العنوان.");
        if (phone.isEmpty()) throw new Fail(422, "اكتب رقم هاتف صحيح.");
        long techId = r.num("technicianId");
        if (techId > 0) {
            JSONObject t = State.find(state.technicians, "id", techId);
            if (t == null || !t.optBoolean("active", true) || t.getInt("groupId") != s.getInt("groupId")) throw new Fail(422, "الفني المختار غير متاح.");
        }
        long id = state.nextId();
        JSONObject v = new JSONObject().put("id", id).put("subscriberId", s.getLong("id")).put("groupId", s.getInt("groupId"))
                .put("kind", kind).put("address", r.str("address")).put("contactPhone", phone).put("preferredTime", time)
                .put("message", r.str("message")).put("status", "new").put("createdAt", state.stamp());
        if (techId > 0) v.put("requestedTechnicianId", techId);
        state.visits.add(0, v);
        return ok().put("message", "تم إرسال طلب الزيارة رقم " + id + "، وسيتواصل معك الموزع.");
    }

    private JSONObject visit(JSONObject v) throws Exception {
        JSONObject t = v.has("technicianId") ? State.find(state.technicians, "id", v.getLong("technicianId")) : null;
        return new JSONObject().put("id", v.getLong("id")).put("kindLabel", KINDS.get(v.getString("kind")))
                .put("status", v.getString("status")).put("statusLabel", VISIT_STATES.get(v.getString("status")))
                .put("address", v.getString("address")).put("preferredTime", TIMES.get(v.getString("preferredTime")))
                .put("createdAt", v.getString("createdAt")).put("open", open(v)).put("dealerNote", v.optString("dealerNote"))
                .put("technician", t == null ? JSONObject.NULL : new JSONObject().put("name", t.getString("name")).put("phone", t.getString("phone")));
    }

    static boolean open(JSONObject v) { return v.optString("status").matches("new|assigned|on_the_way"); }

    /** A top-up code: a value code credits the wallet, a pack code renews the card. */
    private JSONObject redeem(Req r, JSONObject s) throws Exception {
        String digits = BackendServer.digits(r.str("code"));
        JSONObject code = State.find(state.codes, "code", digits);
        if (s.optBoolean("blocked")) throw new Fail(403, "الكرت موقوف، راجع الموزع.");
        if (code == null) throw new Fail(422, "رمز الشحن غير صحيح.");
        if (code.has("usedBy")) throw new Fail(409, "استُخدم رمز الشحن هذا من قبل.");
        String reference = state.ref("W");
        String message;
        if (code.getString("kind").equals("value")) {
            if (!s.optBoolean("prepaid")) throw new Fail(403, "هذا الحساب لا يدعم المحفظة.");
            BigDecimal value = money(code.getString("amount"));
            s.put("balance", money(money(s.optString("balance")).add(value)));
            State.prepend(s, "history", new JSONObject().put("kind", "credit").put("createdAt", state.stamp()).put("reference", reference).put("amount", money(value)));
            message = "تم شحن " + money(value) + " د.ل، رصيدك الآن " + s.getString("balance") + " د.ل.";
        } else {
            JSONObject pack = state.pack(code.getLong("packId"));
            String expiry = state.renew(s, pack, "0.00");
            State.prepend(s, "history", new JSONObject().put("kind", "pack_code").put("createdAt", state.stamp()).put("reference", reference).put("amount", "0.00"));
            state.notify(s, "تم تجديد اشتراكك", "تم تفعيل " + pack.getString("name") + " برمز شحن حتى " + expiry + ".");
            message = "تم تفعيل " + pack.getString("name") + "، ينتهي اشتراكك في " + expiry + ".";
        }
        code.put("usedBy", s.getLong("id")).put("usedAt", state.stamp());
        return ok().put("message", message).put("data", state.subscriberData(s));
    }

    /** A pack paid from the wallet. */
    private JSONObject buy(Req r, JSONObject s) throws Exception {
        if (!s.optBoolean("prepaid")) throw new Fail(403, "هذا الحساب لا يدعم المحفظة.");
        if (s.optBoolean("blocked")) throw new Fail(403, "الكرت موقوف، راجع الموزع.");
        JSONObject pack = state.pack(r.num("packId"));
        if (pack == null) throw new Fail(422, "الباقة غير متاحة.");
        if (!pack.getString("price").equals(r.str("expectedPrice"))) throw new Fail(409, "تغيّر سعر الباقة، حدّث الصفحة وحاول مجددًا.");
        BigDecimal price = money(pack.getString("price")), balance = money(s.optString("balance"));
        if (balance.compareTo(price) < 0) throw new Fail(422, "رصيدك لا يكفي لهذه الباقة.");
        s.put("balance", money(balance.subtract(price)));
        String expiry = state.renew(s, pack, pack.getString("price"));
        State.prepend(s, "history", new JSONObject().put("kind", "purchase").put("createdAt", state.stamp()).put("reference", state.ref("W")).put("amount", pack.getString("price")));
        return ok().put("message", "تم تجديد " + pack.getString("name") + " حتى " + expiry + ".").put("data", state.subscriberData(s));
    }
}
