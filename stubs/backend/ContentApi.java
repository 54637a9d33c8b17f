// Stand-in for the app's backend servers, which cannot be had here: channels, football fixtures,
// banners, the towers and dealers directory page, images on content.example and the live streams.
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;
import backend.BackendServer.Res;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentApi {
    static final String STREAM_HOST = "stream.content.example";
    private final State state;

    ContentApi(State state) { this.state = state; }

    /** channels.php on both hosts: needs a subscriber session with an active card. */
    JSONObject channels(Req r) throws Exception {
        JSONObject s = state.account(r, "subscriber");
        if (!state.status(s).equals("active")) throw new Fail(403, "اشتراكك غير فعّال، جدّد الاشتراك لمشاهدة القنوات.");
        JSONArray list = new JSONArray();
        for (JSONObject c : state.channels) {
            state.rotateIfDue(c);
            list.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("category", c.getString("category"))
                    .put("url", c.getString("url")).put("streamToken", c.getString("streamToken")));
        }
        return ok().put("channels", list);
    }

    /** Today's fixtures; each match's state follows the clock from its kickoff time. */
    JSONObject football() throws Exception {
        long now = state.now() / 1000;
        boolean live = false;
        JSONArray matches = new JSONArray();
        for (JSONObject f : state.fixtures) {
            long played = (now - f.getLong("kickoff")) / 60;
            String status = f.optString("status", played < 0 ? "NS" : played < 45 ? "1H" : played < 60 ? "HT" : played < 110 ? "2H" : "FT");
            boolean started = !status.matches("NS|PST|CANC|TBD");
            live |= status.matches("1H|HT|2H");
            double part = status.equals("1H") ? played / 90.0 : status.equals("HT") ? 0.5 : status.equals("2H") ? Math.min(1, (played - 15) / 90.0) : 1;
            JSONObject penalties = f.optJSONObject("penalties");
            matches.put(new JSONObject().put("home", f.getString("home")).put("away", f.getString("away")).put("competition", f.getString("competition"))
                    .put("status", status).put("kickoff", f.getLong("kickoff"))
                    .put("minute", status.equals("1H") ? (Object) (played + 1) : status.equals("2H") ? (Object) Math.min(90, played - 14) : JSONObject.NULL)
                    .put("homeGoals", started ? (Object) (int) (f.optInt("homeGoals") * part) : JSONObject.NULL)
                    .put("awayGoals", started ? (Object) (int) (f.optInt("awayGoals") * part) : JSONObject.NULL)
                    .put("penalties", penalties != null ? penalties : new JSONObject().put("home", JSONObject.NULL).put("away", JSONObject.NULL)));
        }
        return ok().put("date", state.today().toString()).put("updatedAt", now).put("stale", false).put("refreshAfter", live ? 60 : 600).put("matches", matches);
    }

    JSONObject banners() throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject b : state.banners) list.put(b);
        return new JSONObject().put("banners", list);
    }

    /** https://card.portal.example/directory.html, in the markup app.ui.DirectoryLoader reads. */
    String directory() {
        StringBuilder html = new StringBuilder("<section id=frequencies><h2>الترددات</h2>\n");
        for (JSONObject t : state.towers) {
            // A tower without a name gets no <summary> (the loader drops such towers).
            html.append("<details class=result>").append(t.has("name") ? "<summary>" + esc(t.optString("name")) + "</summary>" : "").append("<dl>");
            JSONArray fields = t.optJSONArray("fields");
            for (int i = 0; fields != null && i < fields.length(); i++) {
                JSONObject f = fields.optJSONObject(i);
                html.append("<dt>").append(esc(f.optString("label"))).append("</dt><dd>").append(esc(f.optString("value"))).append("</dd>");
            }
            html.append("</dl></details>\n");
        }
        html.append("</section>\n<section id=dealers><h2>الموزعون</h2>\n");
        for (JSONObject d : state.dealers) {
            if (!d.optBoolean("active", true)) continue;
            String phone = esc(d.optString("phone"));
            html.append("<article class=dealer-card><h3>").append(esc(d.optString("name"))).append("</h3><p>").append(esc(d.optString("area"))).append("</p>")
                    .append(phone.isEmpty() ? "" : "<a href=\"tel:" + phone + "\">" + phone + "</a>").append("</article>\n");
        }
        return PaymentApi.page("دليل الترددات والموزعين", html.append("</section>").toString());
    }

    /** Any *.png on content.example: a small image whose colour comes from its path. */
    Res image(Req r) throws Exception {
        if (!r.path.endsWith(".png")) throw new Fail(404, "غير موجود");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(r.path.hashCode() & 0xFFFFFF);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, (x - 32) * (x - 32) + (y - 32) * (y - 32) < 900 ? color.getRGB() : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Res(200, "image/png", out.toByteArray());
    }

    /**
     * A channel's stream URL, or anything below its folder (segments): 200 only with the channel's
     * current or just-replaced token, as header X-Stream-Token or query parameter token.
     */
    Res stream(Req r) throws Exception {
        for (JSONObject c : state.channels) {
            String path = c.getString("url").substring(("https://" + STREAM_HOST).length());
            if (!r.path.equals(path) && !r.path.startsWith(path.substring(0, path.lastIndexOf('/') + 1))) continue;
            state.rotateIfDue(c);
            String token = r.headers.getFirst("X-Stream-Token") != null ? r.headers.getFirst("X-Stream-Token") : r.query.get("token");
            boolean valid = token != null && (token.equals(c.getString("streamToken"))
                    || token.equals(c.optString("previousToken")) && state.now() - c.getLong("rotatedAt") < State.STREAM_TOKEN_MS);
            if (!valid) return new Res(401, "text/plain; charset=utf-8", "stream token missing or expired".getBytes(StandardCharsets.UTF_8));
            if (r.path.endsWith(".m3u8")) {
                long n = state.now() / 6000;
                String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + n + "\n#EXTINF:6.0,\nseg-" + n + ".ts\n";
                return new Res(200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
            }
            // Each segment in this stub is four 188-byte MPEG-TS packets. Every packet has the
            // 0x47 sync byte, the null PID 0x1FFF and a zero-filled payload, so it carries no
            // picture or sound, unlike the segments of a real live stream.
            byte[] packets = new byte[188 * 4];
            for (int i = 0; i < packets.length; i += 188) { packets[i] = 0x47; packets[i + 1] = 0x1F; packets[i + 2] = (byte) 0xFF; packets[i + 3] = 0x10; }
            return new Res(200, "video/mp2t", packets);
        }
        throw new Fail(404, "القناة غير موجودة");
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
