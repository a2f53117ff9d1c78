package ru.torritra.torritra;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.firebase.FirebaseApp;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server for tests (stubs/server; it stands in for the real services, it is not them) as its own
 * process on 127.0.0.1:443, or reuses one that is already listening there. The process ends with the test JVM.
 * It also sets up the default FirebaseApp from the app's resources (values/google_services.xml), as the manifest's
 * FirebaseInitProvider does on a device: Robolectric does not run content providers. And it stands in for Google Play
 * services, which on a device register the app and leave its instance-ID token where firebase-iid reads it.
 */
public final class StandInServer {
    /**
     * The last process this JVM started; left null when a server was already listening.
     */
    private static Process process;

    private StandInServer() {
    }

    /**
     * Synchronized so two callers cannot both find the port closed and launch two servers.
     */
    public static synchronized void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Initialising the default app a second time throws, so it is done only when no app exists
        // yet.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        SharedPreferences iid = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // The token key is built from the sender id in the app's resources; it is written only
        // when missing, so one token is kept for the whole test run.
        String tokenKey = "|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*";
        if (!iid.contains(tokenKey)) {
            long versionCode;
            try {
                // The app's own package is always installed, so a NameNotFoundException means the
                // environment is broken and is rethrown unchecked.
                versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // A JSON record with a random UUID token, the installed version code and the current
            // time in milliseconds.
            iid.edit().putString(tokenKey, "{\"token\":\"" + UUID.randomUUID() + "\",\"appVersion\":\"" + versionCode
                    + "\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
        }
        // Retrofit picks its Android platform (answers on the main looper) from java.vm.name, as on a device; its
        // class is loaded once per test JVM, so this runs before any test reaches Retrofit without it.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, StandInServer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // The device is online: Robolectric's active network has no internet capability by default.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Runs on every call, even when the server is already up, because the network state has to
        // be set in each test.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // An already listening server is reused; nothing below runs then.
        if (listening()) return;
        // standin.dir is required and holds the server's classes, data and log; basedir falls back
        // to user.dir for finding stubs/server/data.
        String dir = System.getProperty("standin.dir");
        String base = System.getProperty("basedir", System.getProperty("user.dir"));
        if (dir == null) throw new IllegalStateException("-Dstandin.dir is not set");
        File log = new File(dir, "server.log");
        // Runs standin.Server on the same JDK with the data directory and the working directory as
        // its two arguments.
        ProcessBuilder pb = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File(dir, "classes").getPath(),
                "standin.Server", new File(base, "stubs/server/data").getPath(), dir);
        pb.redirectErrorStream(true);
        // stdout and stderr both go to server.log, in append mode, so the failure message below
        // can point at it.
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        try {
            process = pb.start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
        final Process started = process;
        // Destroys the child when the test JVM exits, so no server outlives the run.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Polls every 100 ms for up to 30 s, and gives up early if the process has already died.
        long end = System.currentTimeMillis() + 30000;
        while (!listening()) {
            if (!started.isAlive() || System.currentTimeMillis() > end) {
                started.destroy();
                throw new IllegalStateException("the stand-in server did not start; see " + log);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so callers up the stack still see
                // the interrupt.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
