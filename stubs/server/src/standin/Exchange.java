// Stand-in server for tests and runs, not the real service: one request and its answer.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Exchange {
    private final HttpExchange ex;
    private String body;
    private Map<String, String> query;
    boolean replied;
    boolean taken;

    Exchange(HttpExchange ex) {
        this.ex = ex;
    }

    /** The Host header without its port, lower case. */
    public String host() {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        int c = h.lastIndexOf(':');
        if (c > 0) h = h.substring(0, c);
        return h.toLowerCase(Locale.ROOT);
    }

    public String method() {
        return ex.getRequestMethod();
    }

    /** The decoded path, e.g. "/api/v2/streams/12". */
    public String path() {
        return ex.getRequestURI().getPath();
    }

    /** Query parameters of the URL plus those of an urlencoded form body; the first value of a name wins. */
    public Map<String, String> query() throws IOException {
        if (query == null) {
            query = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parseForm(body());
            }
        }
        return query;
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.putIfAbsent(k, v);
        }
    }

    public String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    public String body() throws IOException {
        if (body == null) body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return body;
    }

    /** The body parsed as JSON, or null when it is empty. */
    public Object json() throws IOException {
        String b = body();
        return b.isBlank() ? null : Json.parse(b);
    }

    public void reply(int status, Object json) throws IOException {
        replyText(status, "application/json; charset=utf-8", Json.write(json));
    }

    public void replyText(int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        send(status, bytes);
    }

    public void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(302, new byte[0]);
    }

    /** The underlying exchange, for answers the methods above cannot give (e.g. a stream of events); the caller closes it. */
    public HttpExchange raw() {
        replied = true;
        taken = true;
        return ex;
    }

    private void send(int status, byte[] bytes) throws IOException {
        if (replied) throw new IllegalStateException("already answered");
        replied = true;
        boolean empty = bytes.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
        System.out.println(method() + " https://" + host() + ex.getRequestURI() + " -> " + status);
    }
}
