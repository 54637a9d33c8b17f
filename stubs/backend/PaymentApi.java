// Stand-in for the app's backend servers, which cannot be had here: electronic payment for
// subscribers (card.portal.example/mobile/electronic.php) and dealers
// (www.portal.example/mobile-electronic.php), and the EzonePay checkout page (ezonepay.ly).
package backend;

import static backend.BackendServer.money;
import static backend.BackendServer.ok;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;
import backend.BackendServer.Res;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;

final class PaymentApi {
    static final String CHECKOUT = "https://ezonepay.ly/checkout/";
    private final State state;

    PaymentApi(State state) { this.state = state; }

    JSONObject handle(Req r, boolean dealer) throws Exception {
        JSONObject who = state.account(r, dealer ? "dealer" : "subscriber");
        String owner = (dealer ? "dealer:" + who.getLong("userId") : "subscriber:" + who.getLong("id"));
        return BackendServer.once(state, owner, r, () -> act(r, dealer, who, owner));
    }

    private JSONObject act(Req r, boolean dealer, JSONObject who, String owner) throws Exception {
        boolean otp = who.optBoolean("paymentOtp");
        switch (r.action) {
            case "bootstrap": {
                JSONArray orders = new JSONArray();
                for (JSONObject o : state.orders) if (o.getString("owner").equals(owner)) { state.expire(o); orders.put(view(o)); }
                JSONObject profile = new JSONObject().put("id", dealer ? who.getLong("userId") : who.getLong("id")).put("name", who.getString("name"))
                        .put("phone", who.optString("phone")).put("cardNo", who.optString("cardNo"));
                return ok().put("data", new JSONObject().put("profile", profile).put("otp", otp).put("enabled", state.payment.optBoolean("enabled"))
                        .put("packs", dealer ? new JSONArray() : state.packList(false, false)).put("orders", orders));
            }
            case "methods": {
                if (!otp) throw new Fail(403, "الدفع برمز التأكيد غير متاح لحسابك.");
                BigDecimal base = price(r, dealer);
                JSONArray list = new JSONArray();
                for (JSONObject m : state.methods) list.put(new JSONObject(m.toString()).put("pay", money(withFee(base, m))));
                return ok().put("amount", money(base)).put("methods", list);
            }
            case "create": {
                BigDecimal base = price(r, dealer);
                if (r.str("firstName").isEmpty() || r.str("lastName").isEmpty() || BackendServer.digits(r.str("phone")).length() < 9)
                    throw new Fail(422, "أكمل الاسم ورقم الهاتف.");
                JSONObject o = open(r, owner, base, dealer);
                String sig = BackendServer.token();
                o.put("direct", false).put("sig", sig).put("checkoutUrl", CHECKOUT + o.getString("id") + "?sig=" + sig).put("amount", money(base))
                        .put("expiresAt", state.now() / 1000 + state.payment.optLong("checkoutMinutes", 15) * 60).put("methodName", "EzonePay")
                        .put("methodLogo", "https://content.example/logos/ezonepay.png")
                        .put("payer", new JSONObject().put("firstName", r.str("firstName")).put("lastName", r.str("lastName")).put("phone", r.str("phone")));
                return ok().put("order", view(o));
            }
            case "otp-start": {
                if (!otp) throw new Fail(403, "الدفع برمز التأكيد غير متاح لحسابك.");
                BigDecimal base = price(r, dealer);
                JSONObject m = State.find(state.methods, "key", r.str("method"));
                if (m == null) throw new Fail(422, "اختر طريقة الدفع.");
                String number = m.optString("input").equals("mobile") ? BackendServer.phone(r.str("number")) : BackendServer.digits(r.str("number"));
                if (number.length() < 6) throw new Fail(422, m.optString("input").equals("mobile") ? "اكتب رقم هاتف صحيح." : "اكتب " + m.optString("hint") + ".");
                int year = (int) r.num("birthYear");
                if (m.optBoolean("birth") && (year < 1900 || year > state.today().getYear() - 10)) throw new Fail(422, "اكتب سنة الميلاد.");
                JSONObject o = open(r, owner, base, dealer);
                o.put("direct", true).put("checkoutUrl", "").put("amount", money(withFee(base, m))).put("number", number)
                        .put("otp", String.format("%06d", BackendServer.RANDOM.nextInt(1_000_000))).put("attempts", 0)
                        .put("expiresAt", state.now() / 1000 + 600).put("methodName", m.getString("label")).put("methodLogo", m.optString("logo"));
                return ok().put("message", "أرسلنا رمز التأكيد إلى " + number + ".").put("order", view(o));
            }
            case "otp-confirm": {
                JSONObject o = own(r, owner);
                state.expire(o);
                if (!o.optBoolean("direct")) throw new Fail(422, "هذه العملية لا تحتاج رمز تأكيد.");
                if (o.getString("paymentState").equals("pending")) {
                    if (!BackendServer.digits(r.str("code")).equals(o.getString("otp"))) {
                        o.put("attempts", o.getInt("attempts") + 1);
                        if (o.getInt("attempts") >= 3) o.put("paymentState", "failed").put("fulfilmentState", "none");
                        if (o.getInt("attempts") >= 3) throw new Fail(422, "تجاوزت عدد المحاولات، أُلغيت العملية ولم يُخصم شيء.");
                        throw new Fail(422, "رمز التأكيد غير صحيح.");
                    }
                    state.settle(o);
                }
                return ok().put("order", view(o));
            }
            case "status": {
                JSONObject o = own(r, owner);
                state.expire(o);
                return ok().put("order", view(o));
            }
            default: throw new Fail(404, "إجراء غير معروف.");
        }
    }

    /** The amount to pay: a dealer types it; a subscriber's pack price must be the one shown. */
    private BigDecimal price(Req r, boolean dealer) throws Exception {
        if (!state.payment.optBoolean("enabled")) throw new Fail(403, "الدفع الإلكتروني غير متاح حاليًا.");
        if (dealer) {
            String amount = r.str("amount");
            if (!amount.matches("[0-9]{1,5}(\\.[0-9]{1,2})?") || new BigDecimal(amount).compareTo(BigDecimal.ONE) < 0 || new BigDecimal(amount).compareTo(new BigDecimal(10000)) > 0)
                throw new Fail(422, "أدخل مبلغًا بين 1 و10,000 د.ل.");
            return new BigDecimal(amount);
        }
        JSONObject pack = state.pack(r.num("packId"));
        if (pack == null) throw new Fail(422, "اختر باقة.");
        if (!pack.getString("price").equals(r.str("expectedAmount"))) throw new Fail(409, "تغيّر سعر الباقة، اختر الباقة من جديد.");
        return money(pack.getString("price"));
    }

    private static BigDecimal withFee(BigDecimal base, JSONObject method) {
        return base.multiply(BigDecimal.valueOf(100 + method.optInt("percent"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    /** A new pending order; an open checkout blocks it (409), an unconfirmed OTP order is dropped. */
    private JSONObject open(Req r, String owner, BigDecimal base, boolean dealer) throws Exception {
        for (JSONObject o : state.orders) {
            if (!o.getString("owner").equals(owner)) continue;
            state.expire(o);
            if (!o.getString("paymentState").equals("pending")) continue;
            if (!o.optBoolean("direct")) throw new Fail(409, "لديك عملية دفع لم تكتمل، أكملها أو انتظر انتهاء مهلتها.");
            o.put("paymentState", "cancelled").put("fulfilmentState", "none");
        }
        JSONObject o = new JSONObject().put("id", "EZ" + state.nextId()).put("owner", owner).put("base", money(base))
                .put("paymentState", "pending").put("fulfilmentState", "waiting").put("createdAt", state.stamp());
        if (!dealer) o.put("packId", r.num("packId"));
        state.orders.add(0, o);
        return o;
    }

    private JSONObject own(Req r, String owner) {
        JSONObject o = state.order(r.str("orderId"));
        if (o == null || !o.optString("owner").equals(owner)) throw new Fail(404, "العملية غير موجودة.");
        return o;
    }

    /** The order as the app reads it. */
    static JSONObject view(JSONObject o) throws Exception {
        JSONObject v = new JSONObject();
        for (String key : new String[]{"id", "amount", "paymentState", "fulfilmentState", "checkoutUrl", "expiresAt", "direct", "methodName", "methodLogo", "receipt", "paidAt", "createdAt"})
            if (o.has(key)) v.put(key, o.get(key));
        return v;
    }

    /** ezonepay.ly/checkout/{id}[/pay|/cancel|/done]?sig=…: the hosted page and its two links. */
    Res checkout(Req r) throws Exception {
        String[] part = r.path.split("/");
        JSONObject o = part.length >= 3 && part[1].equals("checkout") ? state.order(part[2]) : null;
        if (o == null || !o.optString("sig").equals(r.query.get("sig"))) return Res.html(404, page("الرابط غير صالح", "<p>لم نجد عملية الدفع هذه.</p>"));
        String step = part.length > 3 ? part[3] : "", base = CHECKOUT + o.getString("id");
        state.expire(o);
        boolean pending = o.getString("paymentState").equals("pending");
        if (step.equals("pay") || step.equals("cancel")) {
            if (pending && step.equals("pay")) state.completeCheckout(o.getString("id"));
            if (pending && step.equals("cancel")) o.put("paymentState", "cancelled").put("fulfilmentState", "none");
            Res res = new Res(303, "text/plain", new byte[0]);
            res.headers.put("Location", base + "/done?sig=" + o.getString("sig"));
            return res;
        }
        if (pending) {
            return Res.html(200, page("الدفع عبر EzonePay", "<p>المرجع: " + o.getString("id") + "</p><p class=amount>" + o.getString("amount") + " د.ل</p>"
                    + "<p><a id=pay class=button href=\"" + base + "/pay?sig=" + o.getString("sig") + "\">ادفع الآن</a></p>"
                    + "<p><a id=cancel href=\"" + base + "/cancel?sig=" + o.getString("sig") + "\">إلغاء</a></p>"));
        }
        String result = o.getString("fulfilmentState").equals("completed") ? "تم الدفع بنجاح"
                : o.getString("paymentState").equals("paid") ? "تم الدفع، جارٍ التنفيذ" : "لم تكتمل عملية الدفع";
        return Res.html(200, page(result, "<p id=result data-state=\"" + o.getString("paymentState") + "\">المرجع: " + o.getString("id")
                + "</p><p>يمكنك العودة إلى التطبيق.</p>"));
    }

    static String page(String title, String body) {
        return "<!doctype html><html lang=ar dir=rtl><head><meta charset=utf-8><meta name=viewport content=\"width=device-width\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }
}
