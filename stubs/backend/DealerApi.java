// Stand-in for the app's backend servers, which cannot be had here: the dealer API,
// POST https://www.portal.example/mobile-dealer.php with {"action": ...}.
package backend;

import static backend.BackendServer.money;
import static backend.BackendServer.ok;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DealerApi {
    static final Map<String, String> OP_KINDS = Map.of("renewal", "تجديد", "activation", "تفعيل مشترك", "replace", "استبدال كرت", "transfer", "تحويل رصيد");
    private final State state;

    DealerApi(State state) { this.state = state; }

    JSONObject handle(Req r) throws Exception {
        if (r.action.equals("login")) return login(r);
        JSONObject d = state.account(r, "dealer");
        return BackendServer.once(state, "dealer:" + d.getLong("userId"), r, () -> act(r, d));
    }

    private JSONObject act(Req r, JSONObject d) throws Exception {
        long me = d.getLong("userId");
        switch (r.action) {
            case "bootstrap": return ok().put("data", state.dealerData(d));
            case "logout":
                state.sessions.get(r.bearer).put("revoked", "logout");
                state.devices.removeIf(x -> r.bearer.equals(x.optString("session")));
                return ok();
            case "device-register": state.registerDevice("dealer:" + me, r.bearer, r.str("token")); return ok();
            case "device-unregister": state.devices.removeIf(x -> x.optString("token").equals(r.str("token")) && x.optString("owner").equals("dealer:" + me)); return ok();
            case "today": {
                int renewals = 0, activations = 0;
                BigDecimal spent = BigDecimal.ZERO, commission = BigDecimal.ZERO;
                for (JSONObject o : state.ops) {
                    if (o.getLong("userId") != me || !o.getString("date").startsWith(state.today().toString()) || o.optBoolean("refunded")) continue;
                    if (o.getString("kind").equals("renewal")) renewals++;
                    else if (o.getString("kind").equals("activation")) activations++;
                    else continue;
                    spent = spent.add(money(o.getString("dealerCost")));
                    if (o.has("sale")) commission = commission.add(money(o.getString("sale")).subtract(money(o.getString("dealerCost"))));
                }
                return ok().put("today", new JSONObject().put("renewals", renewals).put("activations", activations).put("spent", money(spent)).put("commission", money(commission)));
            }
            case "history": {
                JSONArray list = new JSONArray();
                for (JSONObject o : state.ops) {
                    if (o.getLong("userId") != me || list.length() == 30) continue;
                    JSONObject item = new JSONObject().put("party", o.getString("party")).put("dealerCost", o.getString("dealerCost"))
                            .put("kind", OP_KINDS.get(o.getString("kind")) + (o.optBoolean("refunded") ? " (مُرجَع)" : ""))
                            .put("card", o.optString("card")).put("date", o.getString("date")).put("ref", o.getString("ref"));
                    if (o.has("newExpiry")) item.put("newExpiry", o.getString("newExpiry"));
                    list.put(item);
                }
                return ok().put("history", list);
            }
            case "activation-options": {
                need(d.optBoolean("canAddSubscriber"));
                JSONArray towerList = new JSONArray();
                for (JSONObject t : state.towers) towerList.put(new JSONObject().put("id", t.getLong("id")).put("name", t.getString("name")));
                return ok().put("packs", state.packList(true, true)).put("towers", towerList);
            }
            case "lookup": return ok().put("subscriber", card(subscriberInGroup(d, r.str("card"))));
            case "lookup-phone": {
                String phone = BackendServer.phone(r.str("phone"));
                JSONArray list = new JSONArray();
                for (JSONObject s : state.subscribers) if (!phone.isEmpty() && phone.equals(s.optString("phone")) && s.getInt("groupId") == d.getInt("groupId")) list.put(card(s));
                if (list.length() == 0) throw new Fail(404, "لا يوجد مشترك بهذا الرقم في مجموعتك.");
                return ok().put("subscribers", list);
            }
            case "quote": return quote(d, subscriberInGroup(d, r.str("card")), r.num("packId"));
            case "activation-quote": return activationQuote(r, d);
            case "renew": case "activate": return execute(r, d);
            case "ops-options": {
                need(has(d, "transfer_balance"));
                JSONArray list = new JSONArray();
                for (JSONObject o : state.dealers) {
                    if (o.getLong("userId") == me || o.getInt("groupId") != d.getInt("groupId") || !o.optBoolean("active", true)) continue;
                    list.put(new JSONObject().put("id", o.getLong("userId")).put("name", o.getString("name")));
                }
                return ok().put("dealers", list);
            }
            case "transfer": return transfer(r, d);
            case "replace-card": return replaceCard(r, d);
            case "refund-list": {
                need(has(d, "refund_renewal"));
                JSONArray list = new JSONArray();
                for (JSONObject o : state.ops) {
                    if (refundable(o, me)) list.put(new JSONObject().put("id", o.getLong("id")).put("party", o.getString("party")).put("card", o.getString("card"))
                            .put("kind", OP_KINDS.get("renewal")).put("dealerCost", o.getString("dealerCost")));
                }
                return ok().put("renewals", list);
            }
            case "refund": {
                need(has(d, "refund_renewal"));
                if (r.str("note").isEmpty()) throw new Fail(422, "اكتب سبب الإرجاع.");
                JSONObject o = State.find(state.ops, "id", r.num("invoiceId"));
                if (o == null || !refundable(o, me)) throw new Fail(409, "لا يمكن إرجاع هذه العملية.");
                JSONObject s = state.subscriber(o.getString("card"));
                if (s != null) s.put("expiresOn", s.getString("expiresOn").equals(o.optString("newExpiry")) && o.has("oldExpiry") ? o.getString("oldExpiry")
                        : LocalDate.parse(s.getString("expiresOn")).minusDays(o.getLong("days")).toString());
                d.put("balance", money(money(d.getString("balance")).add(money(o.getString("dealerCost")))));
                o.put("refunded", true).put("refundNote", r.str("note"));
                return ok().put("result", new JSONObject().put("message", "تم إرجاع التجديد واسترداد " + o.getString("dealerCost") + " د.ل إلى رصيدك."));
            }
            case "credit-list": need(has(d, "request_credit")); return ok().put("requests", d.getJSONArray("credits"));
            case "credit-request": {
                need(has(d, "request_credit"));
                BigDecimal amount = BackendServer.amount(r.str("amount"));
                if (!r.str("method").matches("cash|bank|check|other")) throw new Fail(422, "اختر طريقة السداد.");
                String ref = state.ref("C");
                State.prepend(d, "credits", new JSONObject().put("amount", money(amount)).put("ref", ref).put("createdAt", state.stamp()).put("state", "new")
                        .put("method", r.str("method")).put("expectedDate", r.str("expectedDate")).put("note", r.str("note")));
                return ok().put("result", new JSONObject().put("message", "تم إرسال طلب الرصيد " + ref + " وسيُراجع قريبًا."));
            }
            case "tech-list": return ok().put("technicians", technicians(me));
            case "tech-save": return techSave(r, d);
            case "tech-delete": {
                JSONObject t = State.find(state.technicians, "id", r.num("id"));
                if (t == null || t.getLong("userId") != me) throw new Fail(404, "الفني غير موجود.");
                state.technicians.remove(t);
                return ok().put("message", "تم حذف الفني.").put("technicians", technicians(me));
            }
            case "visit-list": return visits(d);
            case "visit-update": return visitUpdate(r, d);
            default: throw new Fail(404, "إجراء غير معروف.");
        }
    }

    private JSONObject login(Req r) throws Exception {
        JSONObject d = state.dealer(r.str("username"));
        if (r.str("username").isEmpty() || r.str("password").isEmpty()) throw new Fail(422, "أدخل اسم المستخدم وكلمة المرور.");
        if (d == null || !d.getString("password").equals(r.json.optString("password"))) throw new Fail(401, "اسم المستخدم أو كلمة المرور غير صحيحة.");
        if (!d.optBoolean("active", true)) throw new Fail(403, "الحساب موقوف، راجع الإدارة.");
        String token = state.openSession("dealer", d.getLong("userId"), State.DEALER_SESSION_MS);
        return ok().put("token", token).put("data", state.dealerData(d));
    }

    private static void need(boolean allowed) { if (!allowed) throw new Fail(403, "ليست لديك صلاحية لهذه العملية."); }

    private static boolean has(JSONObject d, String permission) {
        JSONArray list = d.optJSONArray("permissions");
        for (int i = 0; list != null && i < list.length(); i++) if (permission.equals(list.optString(i))) return true;
        return false;
    }

    private JSONObject subscriberInGroup(JSONObject d, String typed) {
        String card = BackendServer.card(typed);
        if (card.isEmpty()) throw new Fail(422, "رقم الكرت غير صحيح.");
        JSONObject s = state.subscriber(card);
        if (s == null || s.optInt("groupId") != d.optInt("groupId")) throw new Fail(404, "الكرت " + card + " غير مسجل في مجموعتك.");
        return s;
    }

    private JSONObject card(JSONObject s) throws Exception {
        String status = state.status(s);
        return new JSONObject().put("card_no", s.getString("cardNo")).put("name", s.getString("name"))
                .put("source_status", status.equals("blocked") ? "suspended" : status).put("expires_on", s.getString("expiresOn"));
    }

    private JSONObject quote(JSONObject d, JSONObject s, long packId) throws Exception {
        need(d.optBoolean("canRenew"));
        if (s.optBoolean("blocked")) throw new Fail(409, "الكرت موقوف ولا يمكن تجديده.");
        JSONObject pack = state.pack(packId);
        if (pack == null) throw new Fail(422, "اختر باقة.");
        LocalDate expiry = LocalDate.parse(s.getString("expiresOn"));
        String next = (expiry.isBefore(state.today()) ? state.today() : expiry).plusDays(pack.getLong("days")).toString();
        JSONObject tower = state.tower(s.optLong("towerId"));
        JSONObject q = new JSONObject().put("kind", "renewal").put("name", s.getString("name")).put("card", s.getString("cardNo"))
                .put("packName", pack.getString("name")).put("towerName", tower == null ? "" : tower.getString("name"))
                .put("cost", pack.getString("dealerPrice")).put("sale", pack.getString("price")).put("oldExpiry", s.getString("expiresOn")).put("newExpiry", next);
        return saveQuote(d, q, pack, null);
    }

    private JSONObject activationQuote(Req r, JSONObject d) throws Exception {
        need(d.optBoolean("canAddSubscriber"));
        String name = r.str("name").replaceAll("\\s+", " "), card = BackendServer.card(r.str("card")), phone = BackendServer.phone(r.str("phone"));
        if (name.split(" ").length < 2) throw new Fail(422, "اكتب الاسم الثنائي على الأقل.");
        if (card.isEmpty() || !card.equals(BackendServer.card(r.str("confirmCard")))) throw new Fail(422, "رقما الكرت غير متطابقين.");
        if (phone.isEmpty()) throw new Fail(422, "رقم الهاتف غير صحيح.");
        JSONObject pack = state.pack(r.num("packId")), tower = state.tower(r.num("towerId"));
        if (pack == null || !pack.optBoolean("activatable") || tower == null) throw new Fail(422, "اختر الباقة والبرج.");
        if (state.subscriber(card) != null) throw new Fail(409, "الكرت " + card + " مفعّل لمشترك آخر.");
        JSONObject q = new JSONObject().put("kind", "activation").put("name", name).put("card", card).put("packName", pack.getString("name"))
                .put("towerName", tower.getString("name")).put("phone", phone).put("cost", pack.getString("dealerPrice"))
                .put("sale", pack.getString("price")).put("oldExpiry", "").put("newExpiry", state.today().plusDays(pack.getLong("days")).toString());
        return saveQuote(d, q, pack, new JSONObject().put("name", name).put("cardNo", card).put("phone", phone).put("towerId", tower.getLong("id")));
    }

    private JSONObject saveQuote(JSONObject d, JSONObject q, JSONObject pack, JSONObject draft) throws Exception {
        String confirmation = BackendServer.token();
        state.quotes.add(new JSONObject().put("confirmation", confirmation).put("userId", d.getLong("userId")).put("packId", pack.getLong("id"))
                .put("quote", q).put("draft", draft == null ? JSONObject.NULL : draft).put("expiresAt", state.now() + State.QUOTE_MS));
        return ok().put("quote", q).put("confirmation", confirmation);
    }

    /** renew / activate a quote: valid 5 minutes and once; every refusal here charged nothing. */
    private JSONObject execute(Req r, JSONObject d) throws Exception {
        JSONObject q = State.find(state.quotes, "confirmation", r.str("confirmation"));
        boolean activate = r.action.equals("activate");
        if (q == null || q.getLong("userId") != d.getLong("userId") || activate != q.getJSONObject("quote").getString("kind").equals("activation"))
            throw new Fail(422, "التسعيرة غير صالحة، اطلب تسعيرة جديدة.", true);
        if (q.optBoolean("used")) throw new Fail(409, "استُخدمت هذه التسعيرة من قبل، اطلب تسعيرة جديدة.", true);
        if (state.now() >= q.getLong("expiresAt")) throw new Fail(409, "انتهت صلاحية التسعيرة (5 دقائق)، اطلب تسعيرة جديدة.", true);
        need(activate ? d.optBoolean("canAddSubscriber") : d.optBoolean("canRenew"));
        JSONObject pack = state.pack(q.getLong("packId"));
        BigDecimal cost = money(pack.getString("dealerPrice")), balance = money(d.getString("balance"));
        if (balance.compareTo(cost) < 0) throw new Fail(422, "رصيدك لا يكفي لهذه العملية.", true);
        JSONObject s;
        if (activate) {
            JSONObject draft = q.getJSONObject("draft");
            if (state.subscriber(draft.getString("cardNo")) != null) throw new Fail(409, "الكرت مفعّل لمشترك آخر.", true);
            long id = 1000;
            for (JSONObject x : state.subscribers) id = Math.max(id, x.getLong("id"));
            s = new JSONObject(draft.toString()).put("id", id + 1).put("groupId", d.getInt("groupId")).put("packId", pack.getInt("id"))
                    .put("expiresOn", state.today().minusDays(1).toString()).put("prepaid", false)
                    .put("history", new JSONArray()).put("notifications", new JSONArray()).put("requests", new JSONArray());
            state.subscribers.add(s);
        } else {
            s = state.subscriber(q.getJSONObject("quote").getString("card"));
            if (s == null || s.optBoolean("blocked")) throw new Fail(409, "لا يمكن تجديد هذا الكرت الآن.", true);
        }
        String oldExpiry = s.getString("expiresOn");
        String newExpiry = state.renew(s, pack, pack.getString("price"));
        d.put("balance", money(balance.subtract(cost)));
        q.put("used", true);
        String ref = state.ref("D");
        state.ops.add(0, new JSONObject().put("id", state.nextId()).put("ref", ref).put("userId", d.getLong("userId")).put("kind", activate ? "activation" : "renewal")
                .put("party", s.getString("name")).put("card", s.getString("cardNo")).put("dealerCost", money(cost)).put("sale", pack.getString("price"))
                .put("days", pack.getInt("days")).put("oldExpiry", oldExpiry).put("newExpiry", newExpiry).put("date", state.stamp()));
        state.notify(s, activate ? "مرحبًا بك" : "تم تجديد اشتراكك", pack.getString("name") + " عبر " + d.getString("name") + "، ينتهي في " + newExpiry + ".");
        String message = (activate ? "تم تفعيل الكرت " : "تم تجديد الكرت ") + s.getString("cardNo") + " حتى " + newExpiry + ".";
        return ok().put("message", message).put("result", new JSONObject().put("message", message).put("ref", ref).put("newExpiry", newExpiry).put("balance", d.getString("balance")))
                .put("data", state.dealerData(d));
    }

    private JSONObject transfer(Req r, JSONObject d) throws Exception {
        need(has(d, "transfer_balance"));
        JSONObject to = state.dealer(r.num("toId"));
        if (to == null || to == d || to.getInt("groupId") != d.getInt("groupId") || !to.optBoolean("active", true)) throw new Fail(422, "اختر موزعًا من مجموعتك.");
        BigDecimal amount = BackendServer.amount(r.str("amount")), balance = money(d.getString("balance"));
        if (balance.compareTo(amount) < 0) throw new Fail(422, "رصيدك لا يكفي للتحويل.");
        d.put("balance", money(balance.subtract(amount)));
        to.put("balance", money(money(to.getString("balance")).add(amount)));
        state.ops.add(0, new JSONObject().put("id", state.nextId()).put("ref", state.ref("D")).put("userId", d.getLong("userId")).put("kind", "transfer")
                .put("party", to.getString("name")).put("card", "").put("dealerCost", money(amount)).put("note", r.str("note")).put("date", state.stamp()));
        return ok().put("result", new JSONObject().put("message", "تم تحويل " + money(amount) + " د.ل إلى " + to.getString("name") + "."));
    }

    private JSONObject replaceCard(Req r, JSONObject d) throws Exception {
        need(has(d, "replace_cards"));
        JSONObject s = subscriberInGroup(d, r.str("oldCard"));
        String next = BackendServer.card(r.str("newCard"));
        if (next.isEmpty() || !next.equals(BackendServer.card(r.str("confirmNewCard")))) throw new Fail(422, "رقما الكرت الجديد غير متطابقين.");
        if (r.str("note").isEmpty()) throw new Fail(422, "اكتب سبب الاستبدال.");
        if (state.subscriber(next) != null) throw new Fail(409, "الكرت " + next + " مستخدم.");
        String old = s.getString("cardNo");
        s.put("cardNo", next).put("replacedCard", old);
        state.revokeSessions("subscriber", s.getLong("id"), "card_replaced");
        state.ops.add(0, new JSONObject().put("id", state.nextId()).put("ref", state.ref("D")).put("userId", d.getLong("userId")).put("kind", "replace")
                .put("party", s.getString("name")).put("card", old + " ← " + next).put("dealerCost", "0.00").put("note", r.str("note")).put("date", state.stamp()));
        return ok().put("result", new JSONObject().put("message", "تم نقل الاشتراك من الكرت " + old + " إلى " + next + "."));
    }

    private boolean refundable(JSONObject o, long me) {
        return o.optLong("userId") == me && o.optString("kind").equals("renewal") && !o.optBoolean("refunded") && o.optString("date").startsWith(state.today().toString());
    }

    private JSONArray technicians(long me) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject t : state.technicians) {
            if (t.getLong("userId") == me) list.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name")).put("phone", t.getString("phone"))
                    .put("address", t.getString("address")).put("active", t.optBoolean("active", true)));
        }
        return list;
    }

    private JSONObject techSave(Req r, JSONObject d) throws Exception {
        String phone = BackendServer.phone(r.str("phone"));
        if (r.str("name").length() < 2 || r.str("address").length() < 2 || phone.isEmpty()) throw new Fail(422, "أكمل الاسم والهاتف والعنوان.");
        JSONObject t = null;
        if (r.json.has("id")) {
            t = State.find(state.technicians, "id", r.num("id"));
            if (t == null || t.getLong("userId") != d.getLong("userId")) throw new Fail(404, "الفني غير موجود.");
        }
        JSONObject same = State.find(state.technicians, "phone", phone);
        if (same != null && same != t) throw new Fail(409, "رقم الهاتف مسجل لفني آخر.");
        if (t == null) {
            long id = 0;
            for (JSONObject x : state.technicians) id = Math.max(id, x.getLong("id"));
            t = new JSONObject().put("id", id + 1).put("userId", d.getLong("userId")).put("groupId", d.getInt("groupId"));
            state.technicians.add(t);
        }
        t.put("name", r.str("name")).put("phone", phone).put("address", r.str("address")).put("active", r.json.optBoolean("active", true));
        return ok().put("message", "تم حفظ الفني.").put("technicians", technicians(d.getLong("userId")));
    }

    private JSONObject visits(JSONObject d) throws Exception {
        long me = d.getLong("userId");
        JSONArray list = new JSONArray(), techs = new JSONArray();
        for (JSONObject v : state.visits) {
            if (v.getInt("groupId") != d.getInt("groupId")) continue;
            JSONObject s = state.subscriberById(v.getLong("subscriberId"));
            JSONObject t = v.has("technicianId") ? State.find(state.technicians, "id", v.getLong("technicianId")) : null;
            String status = v.getString("status");
            list.put(new JSONObject().put("id", v.getLong("id")).put("kindLabel", SubscriberApi.KINDS.get(v.getString("kind")))
                    .put("subscriberName", s.getString("name")).put("status", status).put("statusLabel", SubscriberApi.VISIT_STATES.get(status))
                    .put("cardNo", s.getString("cardNo")).put("address", v.getString("address")).put("preferredTime", SubscriberApi.TIMES.get(v.getString("preferredTime")))
                    .put("message", v.optString("message")).put("technician", t == null ? JSONObject.NULL : new JSONObject().put("id", t.getLong("id")).put("name", t.getString("name")))
                    .put("claimed", v.has("claimedBy")).put("createdAt", v.getString("createdAt")).put("contactPhone", v.getString("contactPhone"))
                    .put("open", SubscriberApi.open(v) && v.optLong("claimedBy", me) == me));
        }
        for (JSONObject t : state.technicians) {
            if (t.getLong("userId") == me && t.optBoolean("active", true)) techs.put(new JSONObject().put("id", t.getLong("id")).put("name", t.getString("name")));
        }
        return ok().put("visits", list).put("technicians", techs);
    }

    private JSONObject visitUpdate(Req r, JSONObject d) throws Exception {
        JSONObject v = State.find(state.visits, "id", r.num("id"));
        long me = d.getLong("userId");
        if (v == null || v.getInt("groupId") != d.getInt("groupId")) throw new Fail(404, "طلب الزيارة غير موجود.");
        if (!SubscriberApi.open(v) || v.optLong("claimedBy", me) != me) throw new Fail(409, "الطلب مغلق أو يتابعه موزع آخر.");
        String status = r.str("status");
        if (!status.matches("assigned|on_the_way|done|cancelled")) throw new Fail(422, "حالة غير معروفة.");
        if (!status.equals("cancelled")) {
            JSONObject t = State.find(state.technicians, "id", r.num("technicianId"));
            if (t == null || t.getLong("userId") != me || !t.optBoolean("active", true)) throw new Fail(422, "اختر فنيًا من فنييك.");
            v.put("technicianId", t.getLong("id"));
        }
        v.put("status", status).put("claimedBy", me);
        if (!r.str("note").isEmpty()) v.put("dealerNote", r.str("note"));
        JSONObject s = state.subscriberById(v.getLong("subscriberId"));
        state.notify(s, "تحديث طلب الزيارة", "طلب " + SubscriberApi.KINDS.get(v.getString("kind")) + ": " + SubscriberApi.VISIT_STATES.get(status)
                + (r.str("note").isEmpty() ? "" : " — " + r.str("note")));
        return visits(d).put("message", "تم تحديث الطلب.");
    }
}
