// Stand-in server for tests and runs, not the real service: the overlay editor's API (the account's statistics
// widgets and fundraising widgets, signed with the user's private key from data/start.json) and the widget host's
// pages that the stream overlays load (found by the user's widgets token). Data: data/editor.json.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EditorArea {
    private EditorArea() {
    }

    public static void register(Router r, Store s) {
        r.on(StartArea.API, "GET", "/api/mobile/statistic_widgets", (ex, m) -> listOfUser(ex, s, "statistic_widgets"));
        r.on(StartArea.API, "GET", "/api/mobile/fundraising_widgets", (ex, m) -> listOfUser(ex, s, "fundraising_widgets"));
        r.on(StartArea.WIDGET, "GET", "/widgets/statistics/([^/]+)/([^/?]+)", (ex, m) -> {
            synchronized (s) {
                String owner = StartArea.ownerOfToken(s, m.group(2));
                Object widget = owner == null ? null : find(list(map(s.data("editor").get("statistic_widgets")).get(owner)), m.group(1));
                if (widget == null) {
                    ex.replyText(404, "text/html", "<html><body>unknown widget</body></html>");
                    return;
                }
                ex.replyText(200, "text/html", "<html><body>" + map(widget).get("name") + "</body></html>");
            }
        });
        r.on(StartArea.WIDGET, "GET", "/(alert-box/widget|widgets/page|donation/alerts/event/widget|followers/widget|widgets/boss|widgets/jar)/([^/?]+)", (ex, m) -> {
            synchronized (s) {
                String owner = StartArea.ownerOfToken(s, m.group(2));
                String title = (String) map(s.data("editor").get("widget_pages")).get(m.group(1));
                if (owner == null) {
                    ex.replyText(404, "text/html", "<html><body>unknown token</body></html>");
                    return;
                }
                String goal = ex.query().get("widget_id");
                ex.replyText(200, "text/html", "<html><body>" + title + (goal != null ? " #" + goal : "") + "</body></html>");
            }
        });
    }

    private static void listOfUser(Exchange ex, Store s, String key) throws java.io.IOException {
        synchronized (s) {
            if (StartArea.signedUser(ex, s) == null) {
                ex.reply(403, Map.of("status", "error", "message", "wrong signature"));
                return;
            }
            ex.reply(200, list(map(s.data("editor").get(key)).get(ex.query().get("user_id"))));
        }
    }

    private static Object find(List<Object> items, String id) {
        for (Object o : items) {
            if (id.equals(map(o).get("id"))) return o;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o == null ? new java.util.LinkedHashMap<>() : (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }
}
