// Stand-in server for tests and runs, not the real service: the streams list (paged by page number, filtered by
// status), one stream with its viewer count, the DonateTV video list (paged by page tokens it issues) and the
// DonateTV video records. Data: data/viewing.json. The app sends a device-id header to the DonateTV host when it has
// an FCM token; the answers do not depend on it.
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ViewingArea {
    static final String API = "mobapi.service.example";
    static final String DONATE_TV = "backend.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] STREAM_KEYS = {"id", "title", "description", "channel_name", "viewers", "stream_link", "preview", "video_id"};

    private ViewingArea() {
    }

    public static void register(Router r, Store s) {
        r.on(API, "GET", "/api/v2/streams/?", (ex, m) -> {
            synchronized (s) {
                Map<String, String> q = ex.query();
                List<Object> found = new ArrayList<>();
                for (Map<String, Object> stream : maps(s.data("viewing").get("streams"))) {
                    if (matches(stream, "status", q.get("status")) && matches(stream, "channel_name", q.get("channel"))
                            && matches(stream, "platform", q.get("platform"))) {
                        found.add(pick(stream, STREAM_KEYS));
                    }
                }
                int size = ((Number) s.data("viewing").get("page_size")).intValue();
                int page = q.get("page") == null ? 1 : Integer.parseInt(q.get("page"));
                int from = Math.min((page - 1) * size, found.size());
                int to = Math.min(from + size, found.size());
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("current_page", String.valueOf(page));
                answer.put("data", found.subList(from, to));
                String next = null;
                if (to < found.size()) {
                    next = "https://" + ex.host() + "/api/v2/streams?" + (q.get("status") == null ? "" : "status=" + q.get("status") + "&")
                            + "page=" + (page + 1);
                }
                answer.put("next_page_url", next);
                answer.put("total", String.valueOf(found.size()));
                ex.reply(200, answer);
            }
        });
        r.on(API, "GET", "/api/v2/streams/([^/]+)", (ex, m) -> {
            synchronized (s) {
                for (Map<String, Object> stream : maps(s.data("viewing").get("streams"))) {
                    if (m.group(1).equals(String.valueOf(stream.get("id")))) {
                        ex.reply(200, pick(stream, STREAM_KEYS));
                        return;
                    }
                }
                ex.reply(404, Map.of("error", "no such stream"));
            }
        });
        r.on(DONATE_TV, "GET", "/services/youtube/torriTraTV", (ex, m) -> {
            synchronized (s) {
                Map<String, Object> tv = map(s.data("viewing").get("donate_tv"));
                Map<String, Object> tokens = map(tv.computeIfAbsent("page_tokens", k -> new LinkedHashMap<>()));
                String token = ex.query().get("page");
                int from = 0;
                if (token != null) {
                    Object offset = tokens.get(token);
                    if (offset == null) {
                        ex.reply(400, Map.of("error", "unknown page token"));
                        return;
                    }
                    from = ((Number) offset).intValue();
                }
                List<Map<String, Object>> videos = maps(tv.get("videos"));
                int to = Math.min(from + ((Number) tv.get("page_size")).intValue(), videos.size());
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> v : videos.subList(Math.min(from, to), to)) {
                    data.add(pick(v, "id", "name", "description", "images"));
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("data", data);
                String next = null;
                if (to < videos.size()) {
                    next = Long.toHexString(RANDOM.nextLong());
                    tokens.put(next, (long) to);
                    s.save();
                }
                answer.put("nextPageToken", next);
                ex.reply(200, answer);
            }
        });
        r.on(DONATE_TV, "GET", "/services/youtube/([^/]+)/get", (ex, m) -> {
            synchronized (s) {
                for (Map<String, Object> v : maps(map(s.data("viewing").get("donate_tv")).get("videos"))) {
                    if (m.group(1).equals(v.get("id"))) {
                        Map<String, Object> answer = new LinkedHashMap<>();
                        answer.put("status", "success");
                        answer.put("data", pick(v, "videoUrl", "name", "description"));
                        ex.reply(200, answer);
                        return;
                    }
                }
                ex.reply(404, Map.of("status", "error", "error", "no such video"));
            }
        });
    }

    private static boolean matches(Map<String, Object> item, String key, String wanted) {
        return wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase(String.valueOf(item.get(key)));
    }

    private static Map<String, Object> pick(Map<String, Object> item, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) out.put(k, item.get(k));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object o) {
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }
}
