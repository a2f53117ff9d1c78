// Stand-in server for tests and runs, not the real service: picks the route for a request.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Router {
    private static final class Route {
        final String host;
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String host, String method, Pattern path, Handler handler) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /** host "*" matches any host; the regex must match the whole path. The first matching route wins. */
    public synchronized void on(String host, String method, String pathRegex, Handler h) {
        routes.add(new Route(host, method, Pattern.compile(pathRegex), h));
    }

    void dispatch(Exchange ex) throws Exception {
        String host = ex.host();
        Route found = null;
        Matcher m = null;
        synchronized (this) {
            for (Route r : routes) {
                if (!r.host.equals("*") && !r.host.equalsIgnoreCase(host)) continue;
                if (!r.method.equalsIgnoreCase(ex.method())) continue;
                Matcher pm = r.path.matcher(ex.path());
                if (pm.matches()) {
                    found = r;
                    m = pm;
                    break;
                }
            }
        }
        if (found == null) {
            ex.reply(404, Map.of("error", "not found", "host", host, "path", ex.path()));
            return;
        }
        found.handler.handle(ex, m);
    }
}
