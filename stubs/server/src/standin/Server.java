// Stand-in server for tests and runs, not the real service: serves HTTPS on 127.0.0.1:443 for every host in
// stubs/server/hosts, with the routes of the standin.*Area classes and the data in stubs/server/data/*.json.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    private static final String[] AREAS = {"Start", "Viewing", "Editor", "Capture", "Platforms", "Firebase"};
    /** The server's TLS context (its key from server.p12), set before the areas register. */
    static SSLContext ssl;

    /** args: data source dir (stubs/server/data), working dir (holds server.p12; the data copies go to data/). */
    public static void main(String[] args) throws Exception {
        Path source = Paths.get(args[0]);
        Path work = Paths.get(args[1]);
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(work.resolve("server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Store store = new Store(source, work);
        Router router = new Router();
        for (String area : AREAS) {
            Class<?> c;
            try {
                c = Class.forName("standin." + area + "Area");
            } catch (ClassNotFoundException e) {
                continue;
            }
            Method register = c.getMethod("register", Router.class, Store.class);
            register.invoke(null, router, store);
            System.out.println("stand-in: routes of " + c.getSimpleName());
        }

        int port = Integer.getInteger("standin.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", http -> {
            Exchange ex = new Exchange(http);
            try {
                router.dispatch(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                if (!ex.replied) {
                    ex.reply(500, Map.of("error", String.valueOf(t)));
                }
            } finally {
                if (!ex.taken) http.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in: listening on https://127.0.0.1:" + port);
    }
}
