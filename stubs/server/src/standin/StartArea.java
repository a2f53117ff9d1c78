// Stand-in server for tests and runs, not the real service: the app's own API (news, FAQ, login, logout, widgets
// token, account pages), the widget host's last-events page, the login page, the push/settings host and the
// report host. Data: data/start.json (users with their private keys, news, FAQ; sessions, tokens, settings and
// reports it records). Every signed request is checked against the user's stored private key.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class StartArea {
    static final String API = "mobapi.service.example";
    static final String WIDGET = "widget.service.example";
    static final String LOGIN = "service.example";
    static final String OAUTH_URL = "https://service.example/mobile/oauth";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StartArea() {
    }

    public static void register(Router r, Store s) {
        r.on(API, "GET", "/page/news/?", (ex, m) -> {
            synchronized (s) {
                ex.reply(200, s.data("start").get("news"));
            }
        });
        r.on(API, "GET", "/page/faq/?", (ex, m) -> {
            synchronized (s) {
                ex.reply(200, s.data("start").get("faq"));
            }
        });
        r.on(API, "POST", "/mobile/auth", (ex, m) -> {
            synchronized (s) {
                Map<String, Object> user = signedUser(ex, s);
                if (user == null) {
                    ex.reply(403, status("error", "wrong signature"));
                    return;
                }
                String device = ex.header("device-id");
                if (device != null) map(s, "sessions").put(device, ex.query().get("user_id"));
                s.save();
                Map<String, Object> data = new LinkedHashMap<>();
                for (String k : new String[]{"avatar_url", "name", "userName", "email"}) data.put(k, user.get(k));
                Map<String, Object> answer = status("ok", null);
                answer.put("data", data);
                ex.reply(200, answer);
            }
        });
        r.on(API, "POST", "/mobile/logout", (ex, m) -> {
            synchronized (s) {
                if (signedUser(ex, s) == null) {
                    ex.reply(403, status("error", "wrong signature"));
                    return;
                }
                String device = ex.header("device-id");
                if (device != null) map(s, "sessions").remove(device);
                list(s.data("start").computeIfAbsent("logouts", k -> new ArrayList<Object>())).add(ex.query().get("user_id"));
                s.save();
                ex.reply(200, status("ok", null));
            }
        });
        r.on(API, "GET", "/api/mobile/user", (ex, m) -> {
            synchronized (s) {
                Map<String, Object> user = signedUser(ex, s);
                if (user == null) {
                    ex.reply(403, status("error", "wrong signature"));
                    return;
                }
                String token = (String) user.get("widgets_token");
                if (token == null) {
                    token = randomHex(16);
                    user.put("widgets_token", token);
                    s.save();
                }
                Map<String, Object> answer = status("ok", null);
                answer.put("widgets_token", token);
                ex.reply(200, answer);
            }
        });
        r.on(API, "GET", "/mobile/(statistics|transactions|withdraws)", (ex, m) -> {
            synchronized (s) {
                Map<String, Object> user = signedUser(ex, s);
                if (user == null) {
                    ex.replyText(403, "text/html; charset=utf-8", page("Access denied", List.of()));
                    return;
                }
                ex.replyText(200, "text/html; charset=utf-8", page(m.group(1), list(user.get(m.group(1)))));
            }
        });
        r.on(WIDGET, "GET", "/last-events", (ex, m) -> {
            synchronized (s) {
                String owner = ownerOfToken(s, ex.query().get("token"));
                Map<String, Object> user = owner == null ? null : cast(map(s, "users").get(owner));
                if (user == null) {
                    ex.replyText(404, "text/html; charset=utf-8", page("Unknown widget token", List.of()));
                    return;
                }
                ex.replyText(200, "text/html; charset=utf-8", page("last events", list(user.get("events"))));
            }
        });
        // Pictures (avatars, news images): a plain square whose colour follows the name.
        r.on(API, "GET", "/static/img/([\\w-]+)\\.png", (ex, m) -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Math.abs(m.group(1).hashCode()) & 0xffffff));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bytes);
            com.sun.net.httpserver.HttpExchange raw = ex.raw();
            raw.getResponseHeaders().set("Content-Type", "image/png");
            raw.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = raw.getResponseBody()) {
                out.write(bytes.toByteArray());
            }
            raw.close();
        });
        r.on(LOGIN, "GET", "/mobile/oauth", (ex, m) -> {
            if (ex.query().containsKey("user_id")) {
                ex.replyText(200, "text/html; charset=utf-8", "<html><body>Signed in</body></html>");
            } else {
                ex.replyText(200, "text/html; charset=utf-8", loginForm(""));
            }
        });
        r.on(LOGIN, "POST", "/mobile/oauth", (ex, m) -> {
            synchronized (s) {
                String login = ex.query().get("login");
                String password = ex.query().get("password");
                for (Map.Entry<String, Object> e : map(s, "users").entrySet()) {
                    Map<String, Object> u = cast(e.getValue());
                    if (login != null && login.equals(u.get("login")) && password != null && password.equals(u.get("password"))) {
                        ex.redirect(OAUTH_URL + "?user_id=" + enc(e.getKey()) + "&private_key=" + enc((String) u.get("private_key"))
                                + "&service_id=" + enc(String.valueOf(u.get("service_id"))));
                        return;
                    }
                }
                ex.replyText(200, "text/html; charset=utf-8", loginForm("<p>Wrong login or password</p>"));
            }
        });
        r.on("api.example", "GET", "/mobile/push/settings/save", (ex, m) -> {
            synchronized (s) {
                Map<String, String> q = ex.query();
                String uid = q.get("user_id");
                Map<String, Object> user = cast(map(s, "users").get(uid == null ? "" : uid));
                String type = q.get("type");
                String value = q.get("value");
                if (user == null || !String.valueOf(user.get("service_id")).equals(q.get("service_id"))
                        || !Sign.md5("service_id=" + q.get("service_id") + "type=" + type + "user_id=" + uid + "value=" + value
                        + user.get("private_key")).equals(q.get("sign"))) {
                    ex.reply(403, status("error", "wrong signature"));
                    return;
                }
                Map<String, Object> settings = cast(map(s, "push_settings").computeIfAbsent(uid, k -> new LinkedHashMap<String, Object>()));
                settings.put(type, value);
                s.save();
                ex.reply(200, status("ok", null));
            }
        });
        r.on("push.example", "POST", "/mobile/push/saveToken", (ex, m) -> {
            synchronized (s) {
                String token = ex.query().get("token");
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("system", ex.query().get("system"));
                entry.put("device_id", ex.header("device-id"));
                map(s, "push_tokens").put(token, entry);
                s.save();
                ex.reply(200, status("ok", null));
            }
        });
        // The report host is the "host" of the database route; any host the hosts file names will do.
        r.on("*", "POST", "/report", (ex, m) -> {
            synchronized (s) {
                Map<String, Object> report = new LinkedHashMap<>();
                report.put("host", ex.host());
                report.put("type", ex.query().get("type"));
                report.put("user_id", ex.query().get("user_id"));
                list(s.data("start").computeIfAbsent("reports", k -> new ArrayList<Object>())).add(report);
                s.save();
                ex.reply(200, status("ok", null));
            }
        });
    }

    /** The user named by user_id when sign is md5("user_id=" + user_id + private_key), else null. */
    static Map<String, Object> signedUser(Exchange ex, Store s) throws java.io.IOException {
        String uid = ex.query().get("user_id");
        String sign = ex.query().get("sign");
        Map<String, Object> user = cast(map(s, "users").get(uid == null ? "" : uid));
        if (user == null || sign == null) return null;
        return Sign.md5("user_id=" + uid + user.get("private_key")).equals(sign) ? user : null;
    }

    /** The id of the user the widgets token was issued to, else null. */
    static String ownerOfToken(Store s, String token) {
        for (Map.Entry<String, Object> e : map(s, "users").entrySet()) {
            if (token != null && token.equals(cast(e.getValue()).get("widgets_token"))) return e.getKey();
        }
        return null;
    }

    private static Map<String, Object> map(Store s, String key) {
        return cast(s.data("start").computeIfAbsent(key, k -> new LinkedHashMap<String, Object>()));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    private static Map<String, Object> status(String status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        if (message != null) m.put("message", message);
        return m;
    }

    private static String page(String title, List<Object> rows) {
        StringBuilder b = new StringBuilder("<html><body><h1>").append(esc(title)).append("</h1><table>");
        for (Object row : rows) {
            b.append("<tr>");
            for (Object v : ((Map<?, ?>) row).values()) b.append("<td>").append(esc(String.valueOf(v))).append("</td>");
            b.append("</tr>");
        }
        return b.append("</table></body></html>").toString();
    }

    private static String loginForm(String error) {
        return "<html><body>" + error + "<form method=\"post\" action=\"" + OAUTH_URL + "\">"
                + "<input name=\"login\"><input name=\"password\" type=\"password\"><button type=\"submit\">Log in</button>"
                + "</form></body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String randomHex(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
