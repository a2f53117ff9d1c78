// Stand-in server for tests and runs, not the real service: the app API's streaming statistics and
// viewer-count reporting. Streams live in data/capture.json under "streams", keyed by the id the
// "start" statistic issued.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class CaptureArea {
    public static void register(Router r, Store s) {
        // POST /api/v2/statistics/mobile/{name}: a JSON object of strings signed with "sign" = md5 of
        // the other non-empty values, ordered by key and joined with "|". "start" opens a stream and
        // answers its id; "end" closes the user's newest open stream of that channel.
        r.on("*", "POST", "/api/v2/statistics/mobile/([a-z_]+)", (ex, m) -> {
            Map<?, ?> body = (Map<?, ?>) ex.json();
            TreeMap<String, String> values = new TreeMap<>();
            for (Map.Entry<?, ?> e : body.entrySet()) {
                if (!"sign".equals(e.getKey()) && e.getValue() != null && !String.valueOf(e.getValue()).isEmpty()) {
                    values.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            if (!Sign.md5(String.join("|", values.values())).equals(body.get("sign"))) {
                ex.reply(403, Map.of("error", "bad sign"));
                return;
            }
            String action = values.get("action");
            synchronized (s) {
                Map<String, Object> data = s.data("capture");
                Map<String, Object> streams = streams(data);
                if ("start".equals(action)) {
                    long id = ((Number) data.getOrDefault("next_stream_id", 1L)).longValue();
                    data.put("next_stream_id", id + 1);
                    Map<String, Object> stream = new LinkedHashMap<>();
                    stream.put("statistic", m.group(1));
                    stream.put("channel", values.get("channel"));
                    stream.put("username", values.get("username"));
                    stream.put("account", values.get("account"));
                    stream.put("system", values.get("system"));
                    stream.put("stream_info", values.get("stream_info"));
                    stream.put("state", "live");
                    stream.put("viewers", new ArrayList<>());
                    streams.put(String.valueOf(id), stream);
                    s.save();
                    ex.reply(200, Map.of("id", id));
                } else if ("end".equals(action)) {
                    String ended = null;
                    for (Map.Entry<String, Object> e : streams.entrySet()) {
                        Map<?, ?> stream = (Map<?, ?>) e.getValue();
                        if ("live".equals(stream.get("state")) && Objects.equals(stream.get("channel"), values.get("channel"))
                                && Objects.equals(stream.get("account"), values.get("account"))) {
                            ended = e.getKey();
                        }
                    }
                    if (ended == null) {
                        ex.reply(404, Map.of("error", "no live stream"));
                        return;
                    }
                    ((Map<String, Object>) streams.get(ended)).put("state", "ended");
                    s.save();
                    ex.reply(200, Map.of("id", Long.parseLong(ended), "state", "ended"));
                } else {
                    ex.reply(400, Map.of("error", "unknown action"));
                }
            }
        });

        // POST /api/v2/streams/{id}?viewers=N&sign=md5(id|N) with header device-id: records the
        // viewer count of a live stream.
        r.on("*", "POST", "/api/v2/streams/(\\d+)", (ex, m) -> {
            String id = m.group(1);
            String viewers = ex.query().get("viewers");
            String device = ex.header("device-id");
            if (viewers == null || !viewers.matches("\\d+") || device == null || device.isEmpty()) {
                ex.reply(400, Map.of("error", "viewers and device-id are required"));
                return;
            }
            if (!Sign.md5(id + "|" + viewers).equals(ex.query().get("sign"))) {
                ex.reply(403, Map.of("error", "bad sign"));
                return;
            }
            synchronized (s) {
                Map<?, ?> stream = (Map<?, ?>) streams(s.data("capture")).get(id);
                if (stream == null || !"live".equals(stream.get("state"))) {
                    ex.reply(404, Map.of("error", "no live stream " + id));
                    return;
                }
                List<Object> counts = (List<Object>) stream.get("viewers");
                counts.add(Long.parseLong(viewers));
                ((Map<String, Object>) stream).put("device", device);
                s.save();
                ex.reply(200, Map.of("id", Long.parseLong(id), "viewers", Long.parseLong(viewers), "reports", counts.size()));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> streams(Map<String, Object> data) {
        return (Map<String, Object>) data.get("streams");
    }
}
