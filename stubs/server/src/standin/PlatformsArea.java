// Stand-in server for tests and runs, not the real service: the parts of Twitch (id, helix, ingest, IRC
// over a WebSocket), Google OAuth, the YouTube Data API and the Facebook Graph API (with its comment
// stream) that the stream settings and the live screens call. Data in data/platforms.json; tokens,
// codes, broadcasts and streams are issued here and kept in that tree. Client ids are those of the native
// stand-in: NATIVE_B (Google client id), NATIVE_C (Google client secret), NATIVE_D (Twitch client id).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.SSLServerSocket;

public final class PlatformsArea {
    private static final String API = "/youtube/v3/";

    private static String client(String name) {
        String v = System.getenv(name);
        return v == null ? "" : v;
    }

    private static String token(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> parent, String key) {
        return (List<Object>) parent.computeIfAbsent(key, k -> new ArrayList<Object>());
    }

    private static String bearer(Exchange ex) {
        String auth = ex.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    public static void register(Router r, Store s) {
        twitch(r, s);
        google(r, s);
        youtube(r, s);
        facebook(r, s);
        startIrc(s);
    }

    // ---- Twitch ----------------------------------------------------------------------------------

    private static void twitch(Router r, Store s) {
        // The authorize page: an implicit grant answered at once with a redirect carrying the token.
        r.on("id.twitch.tv", "GET", "/oauth2/authorize", (ex, m) -> {
            Map<String, String> q = ex.query();
            if (!client("NATIVE_D").equals(q.get("client_id")) || !"token".equals(q.get("response_type"))) {
                ex.reply(400, Map.of("status", 400, "message", "invalid client"));
                return;
            }
            String token = token("tw");
            synchronized (s) {
                list(map(s.data("platforms"), "twitch"), "tokens").add(token);
                s.save();
            }
            // Any redirect_uri is accepted here, while Twitch redirects only to a URI registered
            // for the client id.
            ex.redirect(q.get("redirect_uri") + "#access_token=" + token + "&scope="
                    + q.get("scope").replace(" ", "+").replace(":", "%3A") + "&state=" + q.get("state") + "&token_type=bearer");
        });
        r.on("id.twitch.tv", "POST", "/oauth2/revoke", (ex, m) -> {
            Map<String, String> q = ex.query();
            synchronized (s) {
                boolean known = list(map(s.data("platforms"), "twitch"), "tokens").remove(q.get("token"));
                s.save();
                ex.reply(known && client("NATIVE_D").equals(q.get("client_id")) ? 200 : 400, Map.of());
            }
        });
        r.on("ingest.twitch.tv", "GET", "/ingests", (ex, m) -> {
            if (!client("NATIVE_D").equals(ex.header("Client-ID"))) {
                ex.reply(401, Map.of("message", "missing client id"));
                return;
            }
            synchronized (s) {
                ex.reply(200, Map.of("ingests", list(map(s.data("platforms"), "twitch"), "ingests")));
            }
        });
        r.on("api.twitch.tv", "GET", "/helix/(users|streams/key|streams|games)", (ex, m) -> helix(ex, m.group(1), s));
        r.on("api.twitch.tv", "PATCH", "/helix/channels", (ex, m) -> helix(ex, "channels", s));
    }

    @SuppressWarnings("unchecked")
    private static void helix(Exchange ex, String what, Store s) throws IOException {
        synchronized (s) {
            Map<String, Object> tw = map(s.data("platforms"), "twitch");
            if (!list(tw, "tokens").contains(bearer(ex)) || !client("NATIVE_D").equals(ex.header("Client-ID"))) {
                ex.reply(401, Map.of("status", 401, "message", "invalid oauth token"));
                return;
            }
            Map<String, Object> user = map(tw, "user");
            Map<String, String> q = ex.query();
            List<Object> data = new ArrayList<>();
            switch (what) {
                case "users":
                    data.add(user);
                    break;
                case "streams/key":
                    if (!String.valueOf(user.get("id")).equals(q.get("broadcaster_id"))) {
                        ex.reply(403, Map.of("status", 403, "message", "not the broadcaster"));
                        return;
                    }
                    data.add(Map.of("stream_key", tw.get("stream_key")));
                    break;
                case "streams":
                    if (String.valueOf(user.get("id")).equals(q.get("user_id"))) {
                        // The stored user counts as live whenever asked, with only id, user_id and
                        // viewer_count, where Helix lists a stream only while the channel is live
                        // and adds fields such as title and started_at.
                        data.add(Map.of("id", "s" + user.get("id"), "user_id", user.get("id"), "viewer_count", tw.get("viewer_count")));
                    }
                    break;
                case "games":
                    for (Object g : list(tw, "games")) {
                        if (((Map<String, Object>) g).get("name").toString().equalsIgnoreCase(q.get("name"))) data.add(g);
                    }
                    break;
                default: // channels
                    if (!String.valueOf(user.get("id")).equals(q.get("broadcaster_id"))) {
                        ex.reply(403, Map.of("status", 403, "message", "not the broadcaster"));
                        return;
                    }
                    Map<String, Object> body = (Map<String, Object>) ex.json();
                    Map<String, Object> channel = map(tw, "channel");
                    // Both fields are overwritten, with null when the body leaves one out, whereas
                    // Helix changes only the fields sent.
                    channel.put("title", body.get("title"));
                    channel.put("game_id", body.get("game_id"));
                    s.save();
                    ex.replyText(204, "text/plain", "");
                    return;
            }
            ex.reply(200, Map.of("data", data));
        }
    }

    // ---- Google OAuth ----------------------------------------------------------------------------

    private static void google(Router r, Store s) {
        // The consent page: issues a code for the client and redirects back with it and the state.
        r.on("accounts.google.com", "GET", "/o/oauth2/auth", (ex, m) -> {
            Map<String, String> q = ex.query();
            if (!client("NATIVE_B").equals(q.get("client_id")) || !"code".equals(q.get("response_type"))) {
                ex.reply(400, Map.of("error", "invalid_client"));
                return;
            }
            // The code is issued for any redirect_uri and lasts until used, where Google shows a
            // consent screen, accepts only registered redirect URIs and makes codes short-lived.
            String code = token("code");
            synchronized (s) {
                map(map(s.data("platforms"), "google"), "codes").put(code, q.get("redirect_uri"));
                s.save();
            }
            ex.redirect(q.get("redirect_uri") + "?state=" + q.get("state") + "&code=" + code
                    + "&scope=" + q.get("scope").replace(" ", "%20").replace(":", "%3A").replace("/", "%2F"));
        });
        r.on("oauth2.googleapis.com", "POST", "/token", (ex, m) -> {
            Map<String, String> q = ex.query();
            if (!client("NATIVE_B").equals(q.get("client_id")) || !client("NATIVE_C").equals(q.get("client_secret"))) {
                ex.reply(401, Map.of("error", "invalid_client"));
                return;
            }
            synchronized (s) {
                Map<String, Object> g = map(s.data("platforms"), "google");
                Map<String, Object> answer = new LinkedHashMap<>();
                if ("authorization_code".equals(q.get("grant_type"))) {
                    Object redirect = map(g, "codes").remove(q.get("code"));
                    if (redirect == null || !redirect.equals(q.get("redirect_uri"))) {
                        ex.reply(400, Map.of("error", "invalid_grant"));
                        return;
                    }
                    String refresh = token("rt");
                    list(g, "refresh_tokens").add(refresh);
                    answer.put("refresh_token", refresh);
                    String payload = Json.write(Map.of("iss", "https://accounts.google.com", "aud", client("NATIVE_B"),
                            "sub", "1", "email", g.get("email"), "iat", System.currentTimeMillis() / 1000,
                            "exp", System.currentTimeMillis() / 1000 + 3600));
                    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
                    // The signature part is a fixed string rather than an RS256 signature, so a
                    // client that verifies it against Google's keys rejects this token.
                    answer.put("id_token", b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                            + "." + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln");
                } else if (!"refresh_token".equals(q.get("grant_type")) || !list(g, "refresh_tokens").contains(q.get("refresh_token"))) {
                    ex.reply(400, Map.of("error", "invalid_grant"));
                    return;
                }
                String access = token("ya");
                list(g, "tokens").add(access);
                s.save();
                answer.put("access_token", access);
                // Issued access tokens are never pruned, so they stay valid past expires_in until
                // revoked, unlike Google's, which stop working when they expire.
                answer.put("expires_in", 3600);
                answer.put("token_type", "Bearer");
                ex.reply(200, answer);
            }
        });
        r.on("oauth2.googleapis.com", "POST", "/revoke", (ex, m) -> {
            String t = ex.query().get("token");
            synchronized (s) {
                Map<String, Object> g = map(s.data("platforms"), "google");
                // Only the named token is removed, whereas Google, given an access token that has
                // a refresh token, revokes that refresh token too.
                boolean known = list(g, "tokens").remove(t) | list(g, "refresh_tokens").remove(t);
                s.save();
                ex.reply(known ? 200 : 400, Map.of());
            }
        });
    }

    // ---- YouTube Data API ------------------------------------------------------------------------

    private static void youtube(Router r, Store s) {
        for (String method : new String[]{"GET", "POST", "PUT"}) {
            r.on("www.googleapis.com", method, "(/upload)?/youtube/v3/(.+)", (ex, m) -> {
                synchronized (s) {
                    Map<String, Object> root = s.data("platforms");
                    if (!list(map(root, "google"), "tokens").contains(bearer(ex))) {
                        ex.reply(401, error(401, "authError", "Invalid Credentials"));
                        return;
                    }
                    youtubeCall(ex, m.group(1) != null, m.group(2), map(root, "youtube"));
                    s.save();
                }
            });
        }
    }

    private static Map<String, Object> error(int code, String reason, String message) {
        return Map.of("error", Map.of("code", code, "message", message,
                "errors", List.of(Map.of("reason", reason, "message", message))));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(List<Object> items, String id) {
        for (Object o : items) {
            if (((Map<String, Object>) o).get("id").equals(id)) return (Map<String, Object>) o;
        }
        return null;
    }

    private static String nextId(Map<String, Object> yt, String prefix) {
        long n = ((Number) yt.getOrDefault("next_id", 1L)).longValue();
        yt.put("next_id", n + 1);
        return prefix + n;
    }

    @SuppressWarnings("unchecked")
    private static void youtubeCall(Exchange ex, boolean upload, String what, Map<String, Object> yt) throws IOException {
        Map<String, String> q = ex.query();
        List<Object> broadcasts = list(yt, "broadcasts");
        List<Object> streams = list(yt, "streams");
        Map<String, Object> channel = map(yt, "channel");
        String method = ex.method();
        if (upload && what.equals("thumbnails/set")) {
            if (q.containsKey("upload_id")) {
                byte[] bytes = ex.body().getBytes(StandardCharsets.ISO_8859_1);
                // Only the byte count is kept and any body is accepted, where YouTube requires a
                // JPEG or PNG image of at most 2 MB.
                map(yt, "thumbnails").put(q.get("upload_id"), bytes.length);
                ex.reply(200, Map.of("kind", "youtube#thumbnailSetResponse",
                        "items", List.of(Map.of("default", Map.of("url", "https://i.ytimg.example/" + q.get("upload_id"))))));
            } else if (find(broadcasts, q.get("videoId")) == null) {
                ex.reply(404, error(404, "videoNotFound", "video not found"));
            } else {
                HttpExchange raw = ex.raw();
                raw.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/youtube/v3/thumbnails/set?upload_id="
                        + q.get("videoId"));
                raw.sendResponseHeaders(200, -1);
                raw.close();
            }
            return;
        }
        Map<String, Object> body = "GET".equals(method) ? null : (Map<String, Object>) ex.json();
        switch (method + " " + what) {
            case "GET liveBroadcasts": {
                List<Object> items = new ArrayList<>();
                for (Object o : broadcasts) {
                    Map<String, Object> b = (Map<String, Object>) o;
                    String life = (String) ((Map<String, Object>) b.get("status")).get("lifeCycleStatus");
                    boolean persistent = Boolean.TRUE.equals(b.get("persistent"));
                    // The part parameter is ignored and whole stored resources come back, and with
                    // no filter every broadcast matches, where the API requires one.
                    if (q.containsKey("id") ? b.get("id").equals(q.get("id"))
                            : "persistent".equals(q.get("broadcastType")) ? persistent
                            : "upcoming".equals(q.get("broadcastStatus")) ? ("created".equals(life) || "ready".equals(life)) && !persistent
                            : true) {
                        items.add(b);
                    }
                }
                ex.reply(200, Map.of("kind", "youtube#liveBroadcastListResponse", "items", items));
                return;
            }
            case "POST liveBroadcasts": {
                body.put("id", nextId(yt, "b"));
                Map<String, Object> snippet = (Map<String, Object>) body.get("snippet");
                snippet.put("channelId", channel.get("id"));
                snippet.put("liveChatId", "chat-" + body.get("id"));
                map(body, "status").put("lifeCycleStatus", "ready");
                broadcasts.add(body);
                ex.reply(200, body);
                return;
            }
            case "PUT liveBroadcasts": {
                Map<String, Object> b = find(broadcasts, (String) body.get("id"));
                if (b == null) {
                    ex.reply(404, error(404, "liveBroadcastNotFound", "broadcast not found"));
                    return;
                }
                // Top-level parts in the body replace the stored ones and omitted parts are kept,
                // where liveBroadcasts.update replaces the parts named in part and clears
                // properties missing from them.
                b.putAll(body);
                ex.reply(200, b);
                return;
            }
            case "POST liveBroadcasts/bind":
            case "POST liveBroadcasts/transition": {
                Map<String, Object> b = find(broadcasts, q.get("id"));
                if (b == null) {
                    ex.reply(404, error(404, "liveBroadcastNotFound", "broadcast not found"));
                    return;
                }
                if (what.endsWith("bind")) {
                    // A missing streamId gives 404 here, where the API unbinds the broadcast when
                    // streamId is left out.
                    if (find(streams, q.get("streamId")) == null) {
                        ex.reply(404, error(404, "liveStreamNotFound", "stream not found"));
                        return;
                    }
                    map(b, "contentDetails").put("boundStreamId", q.get("streamId"));
                } else {
                    Map<String, Object> status = map(b, "status");
                    String to = q.get("broadcastStatus");
                    if (to.equals(status.get("lifeCycleStatus"))) {
                        ex.reply(403, error(403, "redundantTransition", "redundant transition"));
                        return;
                    }
                    // Any status other than the current one is set at once, with no check of the
                    // testing, live, complete order, unlike YouTube.
                    status.put("lifeCycleStatus", to);
                }
                ex.reply(200, b);
                return;
            }
            case "GET liveStreams": {
                Map<String, Object> st = find(streams, q.get("id"));
                ex.reply(200, Map.of("kind", "youtube#liveStreamListResponse", "items", st == null ? List.of() : List.of(st)));
                return;
            }
            case "POST liveStreams": {
                String id = nextId(yt, "st");
                body.put("id", id);
                Map<String, Object> cdn = map(body, "cdn");
                cdn.put("ingestionInfo", Map.of("ingestionAddress", yt.get("ingestion_address"), "streamName", Sign.md5(id).substring(0, 16)));
                body.put("status", Map.of("streamStatus", "ready"));
                streams.add(body);
                ex.reply(200, body);
                return;
            }
            case "GET videos":
            case "PUT videos": {
                String id = body == null ? q.get("id") : (String) body.get("id");
                Map<String, Object> b = find(broadcasts, id);
                if (b == null) {
                    ex.reply(404, error(404, "videoNotFound", "video not found"));
                    return;
                }
                Map<String, Object> video = map(map(yt, "videos"), id);
                // The sent snippet is merged into the stored one, whereas videos.update replaces
                // it and requires a title and a categoryId.
                if (body != null) video.putAll((Map<String, Object>) body.get("snippet"));
                Map<String, Object> snippet = new LinkedHashMap<>(video);
                snippet.put("channelTitle", channel.get("title"));
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", id);
                item.put("snippet", snippet);
                Object viewers = yt.get("concurrent_viewers");
                // Viewers are reported whenever a stream is bound, even before going live, where
                // YouTube gives concurrentViewers only while the broadcast is live.
                if (map(b, "contentDetails").get("boundStreamId") != null) {
                    item.put("liveStreamingDetails", Map.of("concurrentViewers", String.valueOf(viewers)));
                }
                ex.reply(200, body == null ? Map.of("items", List.of(item)) : item);
                return;
            }
            case "GET liveChat/messages": {
                List<Object> all = list(map(yt, "chat"), q.getOrDefault("liveChatId", ""));
                // maxResults is ignored and pages hold at most 20 messages, with the page token a
                // plain index: 45 stored messages come back as 0 to 20, 20 to 40 and 40 to 45,
                // then polls give no items and token 45.
                int from = q.containsKey("pageToken") && !q.get("pageToken").isEmpty() ? Integer.parseInt(q.get("pageToken")) : 0;
                int to = Math.min(all.size(), from + 20);
                ex.reply(200, Map.of("items", all.subList(Math.min(from, to), to), "nextPageToken", String.valueOf(to),
                        "pollingIntervalMillis", 1000));
                return;
            }
            default:
                ex.reply(404, error(404, "notFound", method + " " + what));
        }
    }

    // ---- Facebook Graph and comment stream -------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static void facebook(Router r, Store s) {
        r.on("graph.facebook.com", "GET", "/v[0-9.]+/me/accounts", (ex, m) -> {
            synchronized (s) {
                Map<String, Object> fb = map(s.data("platforms"), "facebook");
                if (!map(fb, "user").get("access_token").equals(ex.query().get("access_token"))) {
                    ex.reply(400, Map.of("error", Map.of("code", 190, "message", "Invalid OAuth access token.")));
                    return;
                }
                ex.reply(200, Map.of("data", list(fb, "pages")));
            }
        });
        r.on("graph.facebook.com", "POST", "/v[0-9.]+/([^/]+)/live_videos", (ex, m) -> {
            synchronized (s) {
                Map<String, Object> fb = map(s.data("platforms"), "facebook");
                String owner = owner(fb, ex.query().get("access_token"));
                if (owner == null || !(owner.equals(m.group(1)) || "me".equals(m.group(1)) && owner.equals(map(fb, "user").get("id")))) {
                    ex.reply(400, Map.of("error", Map.of("code", 190, "message", "Invalid OAuth access token.")));
                    return;
                }
                // A page goes live only for a user who may create content on it.
                Map<String, Object> page = page(fb, owner);
                if (page != null && !((List<Object>) page.get("tasks")).contains("CREATE_CONTENT")) {
                    ex.reply(403, Map.of("error", Map.of("code", 200, "message",
                            "(#200) You need the create-content task on this page to go live.")));
                    return;
                }
                long n = ((Number) fb.getOrDefault("next_id", 1L)).longValue();
                fb.put("next_id", n + 1);
                String id = "lv" + n;
                Map<String, Object> live = new LinkedHashMap<>();
                live.put("owner", owner);
                live.put("title", ex.query().get("title"));
                live.put("description", ex.query().get("description"));
                live.put("video", Map.of("id", "v" + n));
                live.put("live_views", fb.get("live_views"));
                map(fb, "live_videos").put(id, live);
                s.save();
                String url = "rtmps://live-api-s.facebook.com:443/rtmp/" + id + "?s_key=" + Sign.md5(id).substring(0, 12);
                ex.reply(200, Map.of("id", id, "stream_url", url, "secure_stream_url", url));
            }
        });
        r.on("graph.facebook.com", "GET", "/v[0-9.]+/(lv[0-9]+)", (ex, m) -> {
            synchronized (s) {
                Map<String, Object> fb = map(s.data("platforms"), "facebook");
                Map<String, Object> live = (Map<String, Object>) map(fb, "live_videos").get(m.group(1));
                if (live == null || owner(fb, ex.query().get("access_token")) == null) {
                    ex.reply(400, Map.of("error", Map.of("code", 100, "message", "Unsupported get request.")));
                    return;
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("id", m.group(1));
                // Unknown or unstored fields are dropped silently and no default fields are added,
                // where the Graph API rejects a nonexistent field with error 100.
                for (String f : ex.query().getOrDefault("fields", "").split(",")) {
                    if (live.containsKey(f)) answer.put(f, live.get(f));
                }
                ex.reply(200, answer);
            }
        });
        // The live comments as server-sent events: each stored comment once, then the stream ends.
        r.on("streaming-graph.facebook.com", "GET", "/(lv[0-9]+)/live_comments", (ex, m) -> {
            List<Object> comments;
            synchronized (s) {
                Map<String, Object> fb = map(s.data("platforms"), "facebook");
                if (!map(fb, "live_videos").containsKey(m.group(1)) || owner(fb, ex.query().get("access_token")) == null) {
                    ex.reply(400, Map.of("error", Map.of("code", 190, "message", "Invalid OAuth access token.")));
                    return;
                }
                comments = new ArrayList<>(list(fb, "comments"));
            }
            HttpExchange raw = ex.raw();
            raw.getResponseHeaders().set("Content-Type", "text/event-stream");
            // The response ends after the stored comments, whereas Facebook's stream stays open
            // for new ones; every video gets the same comments, with ids like lv3_1.
            raw.sendResponseHeaders(200, 0);
            try (OutputStream out = raw.getResponseBody()) {
                int i = 0;
                for (Object c : comments) {
                    Map<String, Object> comment = new LinkedHashMap<>((Map<String, Object>) c);
                    comment.put("id", m.group(1) + "_" + (++i));
                    out.write(("data: " + Json.write(comment) + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
            raw.close();
        });
    }

    @SuppressWarnings("unchecked")
    private static String owner(Map<String, Object> fb, String accessToken) {
        Map<String, Object> user = map(fb, "user");
        if (user.get("access_token").equals(accessToken)) return (String) user.get("id");
        for (Object p : list(fb, "pages")) {
            Map<String, Object> page = (Map<String, Object>) p;
            if (page.get("access_token").equals(accessToken)) return (String) page.get("id");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> page(Map<String, Object> fb, String id) {
        for (Object p : list(fb, "pages")) {
            if (((Map<String, Object>) p).get("id").equals(id)) return (Map<String, Object>) p;
        }
        return null;
    }

    // ---- Twitch IRC over a TLS WebSocket on 127.0.0.2:443 ------------------------------------------

    private static void startIrc(Store s) {
        try {
            SSLServerSocket server = (SSLServerSocket) Server.ssl.getServerSocketFactory()
                    .createServerSocket(443, 50, InetAddress.getByName("127.0.0.2"));
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> irc(socket, s)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "irc-ws");
            t.setDaemon(true);
            t.start();
            System.out.println("stand-in: Twitch IRC WebSocket on wss://127.0.0.2:443");
        } catch (Exception e) {
            System.out.println("stand-in: no Twitch IRC WebSocket: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void irc(Socket socket, Store s) {
        try (Socket sock = socket) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) return;
                head.append((char) c);
            }
            String key = null;
            String protocol = null;
            for (String line : head.toString().split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase();
                if (name.equals("sec-websocket-key")) key = line.substring(colon + 1).trim();
                if (name.equals("sec-websocket-protocol")) protocol = line.substring(colon + 1).trim();
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n" + (protocol != null ? "Sec-WebSocket-Protocol: " + protocol + "\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String pass = null;
            String nick = null;
            String text;
            while ((text = readFrame(in)) != null) {
                // Lines other than PASS, NICK and JOIN, such as CAP REQ or PONG, get no reply,
                // where Twitch answers CAP REQ with CAP ACK.
                for (String line : text.split("\r\n")) {
                    if (line.startsWith("PASS oauth:")) pass = line.substring(11);
                    else if (line.startsWith("NICK ")) nick = line.substring(5);
                    else if (line.startsWith("JOIN #")) {
                        List<Object> messages;
                        boolean ok;
                        synchronized (s) {
                            Map<String, Object> tw = map(s.data("platforms"), "twitch");
                            ok = list(tw, "tokens").contains(pass);
                            messages = new ArrayList<>(list(tw, "chat"));
                        }
                        // The token is checked only at JOIN and no welcome replies follow NICK,
                        // whereas Twitch checks it at login and sends 001 and the other welcome
                        // numerics.
                        if (!ok) {
                            writeFrame(out, ":tmi.twitch.tv NOTICE * :Login authentication failed");
                            return;
                        }
                        String channel = line.substring(6);
                        writeFrame(out, ":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv JOIN #" + channel);
                        for (Object o : messages) {
                            Map<String, Object> msg = (Map<String, Object>) o;
                            Object u = msg.get("user");
                            writeFrame(out, ":" + u + "!" + u + "@" + u + ".tmi.twitch.tv PRIVMSG #" + channel + " :" + msg.get("text"));
                        }
                        writeFrame(out, "PING :tmi.twitch.tv");
                    }
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readFrame(InputStream in) throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        if (b0 < 0 || b1 < 0 || (b0 & 0x0f) == 8) return null;
        long len = b1 & 0x7f;
        if (len == 126) len = (in.read() << 8) | in.read();
        else if (len == 127) {
            len = 0;
            for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
        }
        byte[] mask = new byte[4];
        if ((b1 & 0x80) != 0) in.readNBytes(mask, 0, 4);
        byte[] data = in.readNBytes((int) len);
        for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
        // Ping and other non-text frames give an empty string with no pong sent, and continuation
        // frames are not joined to their message, unlike RFC 6455 endpoints.
        return (b0 & 0x0f) == 1 ? new String(data, StandardCharsets.UTF_8) : "";
    }

    private static void writeFrame(OutputStream out, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        out.write(0x81);
        if (data.length < 126) out.write(data.length);
        else {
            out.write(126);
            out.write(data.length >> 8);
            out.write(data.length & 0xff);
        }
        out.write(data);
        out.flush();
    }
}
