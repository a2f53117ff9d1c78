// Stand-in server for tests and runs, not the real service: the Firebase Realtime Database read over REST
// (GET https://torritra-db.firebase.example/<path>.json gives the value at <path> of the tree in data/firebase.json;
// PATCH /.json merges into the root).
package standin;

import java.util.Map;

public final class FirebaseArea {
    public static final String HOST = "torritra-db.firebase.example";

    public static void register(Router r, Store s) {
        r.on(HOST, "GET", "/(.*)\\.json", (ex, m) -> {
            Object node;
            synchronized (s) {
                node = s.data("firebase");
                for (String key : m.group(1).split("/")) {
                    if (key.isEmpty()) continue;
                    node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
                }
                ex.reply(200, node);
            }
        });
        // PATCH merges the body's children into the root, as the REST API does for a path.
        r.on(HOST, "PATCH", "/\\.json", (ex, m) -> {
            synchronized (s) {
                // A child set to null is stored as a null entry here, whereas Firebase deletes any
                // child written as null.
                s.data("firebase").putAll((Map<String, Object>) ex.json());
                s.save();
                ex.reply(200, ex.json());
            }
        });
    }
}
