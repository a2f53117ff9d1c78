package ru.torritra.torritra.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ru.torritra.torritra.R;
import ru.torritra.torritra.StandInServer;

/** Test support: the stand-in server, a network, installed browser/mail apps and a screen hosting fragment_main. */
final class StartTesting {
    static final String USER = "1001";
    static final String KEY = "k3y-1001-c0ffee";

    private StartTesting() {
    }

    static Context setUp() {
        StandInServer.start();
        // Retrofit picks its Android platform (answers on the main looper) from java.vm.name, as on a device.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, StartTesting.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // On a device the view-model factory's static application is the one application; here each test has its own.
        try {
            Field app = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            app.setAccessible(true);
            app.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        install(ctx, "browser", "android.intent.action.VIEW", "https");
        install(ctx, "mail", "android.intent.action.SENDTO", "mailto");
        return ctx;
    }

    private static void install(Context ctx, String name, String action, String scheme) {
        ComponentName c = new ComponentName("test." + name, "test." + name + ".Main");
        IntentFilter f = new IntentFilter(action);
        f.addCategory("android.intent.category.DEFAULT");
        f.addDataScheme(scheme);
        try {
            shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(c, f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void logIn(Context ctx) {
        ctx.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putString("user_id", USER).putString("private_key", KEY).putString("service_id", "7")
                .putString("user_name", "Demo Streamer").putString("user_username", "demo_streamer").commit();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 15 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static Host show(Fragment fragment) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** GET (or POST a form) outside the app, without following redirects: {status, body or Location}. */
    static String[] fetch(String url, Map<String, String> headers, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        int code = c.getResponseCode();
        if (code == 302) return new String[]{"302", c.getHeaderField("Location")};
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new String[]{String.valueOf(code), out.toString("UTF-8")};
    }

    /** What the stand-in server recorded for this area. */
    static String recorded() throws Exception {
        return fetch("https://mobapi.service.example/standin/start", Map.of(), null)[1];
    }

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout main = new FrameLayout(this);
            main.setId(R.id.fragment_main);
            setContentView(main);
        }
    }
}
