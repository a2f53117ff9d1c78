/*
 * Static helpers the Robolectric tests share: driving the main looper by fake time or until a
 * condition holds, starting MainActivity and working its drawer, reaching the stream settings
 * screen, reading the server's recorded data, registering fake apps and making raw HTTP calls. The
 * class can be extended so that area helpers such as CaptureTesting carry these methods along with
 * their own.
 */
package ru.torritra.torritra;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;

import ru.torritra.torritra.live.settings.StreamSettingsActivity;
import ru.torritra.torritra.live.settings.StreamSettingsFragment;

/** What the area tests share: running the main looper, the app's main screen and its drawer, installed apps, plain GETs. */
public class TestSupport {
    /**
     * Protected rather than private so area helpers can extend the class.
     */
    protected TestSupport() {
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due; 0 runs only
     * what is already due.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall time: each round advances the looper 100 ms and sleeps 20 ms, so
        // there are at most about 1500 rounds, about 150 s of looper time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            try {
                // The real sleep gives background threads time to make progress between looper
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Taps the Live screen's settings button and returns the stream settings screen it starts. */
    public static StreamSettingsFragment streamSettings(Fragment live) {
        live.requireView().findViewById(R.id.settings_button).performClick();
        // The click must have started an activity; its intent is replayed to build the settings
        // activity.
        Intent started = shadowOf(live.requireActivity()).getNextStartedActivity();
        StreamSettingsActivity settings = Robolectric.buildActivity(StreamSettingsActivity.class, started).setup().get();
        // Lets the settings activity's fragment transaction commit before the fragment is looked
        // up.
        idle(0);
        return (StreamSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.stream_settings_container);
    }

    /** Starts MainActivity with the intent that Splash (or a push) hands it, or none. */
    public static MainActivity startMain(Intent intent) {
        StandInServer.start();
        // setup() takes the activity through create, start and resume; the 300 ms idle lets its
        // first screen settle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(300);
        return main;
    }

    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /** Chooses the drawer item, as a user does, and returns the screen then shown. */
    public static Fragment choose(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view_left);
        // Calls the activity's listener directly with the menu item, as the drawer does on a tap,
        // without opening the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle(300);
        return shown(main);
    }

    /** Opens the screen of the drawer item in a new MainActivity. */
    public static Fragment open(int itemId) {
        // Each call builds a new MainActivity, so the screen starts from the drawer's default
        // state.
        return choose(startMain(null), itemId);
    }

    /** What the stand-in server recorded for the area: its working data file, saved with each change it makes. */
    public static String recorded(String area) {
        try {
            // Reads standin.dir/data/<area>.json; a read failure is rethrown unchecked so callers
            // need not declare it.
            return Files.readString(new File(System.getProperty("standin.dir"), "data/" + area + ".json").toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Installs an app that handles the action for the scheme (a browser, a mail app). */
    public static void install(Context ctx, String name, String action, String scheme) {
        // The package and class names are made up under "test.", so they cannot clash with the
        // app's own.
        ComponentName c = new ComponentName("test." + name, "test." + name + ".Main");
        IntentFilter f = new IntentFilter(action);
        // Implicit intents only resolve to activities whose filter has the DEFAULT category, so
        // without it the app would not find the handler.
        f.addCategory("android.intent.category.DEFAULT");
        f.addDataScheme(scheme);
        try {
            shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(c, f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET (or POST a form) outside the app, without following redirects: {status, body or Location}. */
    public static String[] fetch(String url, Map<String, String> headers, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 comes back as is.
        c.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The form body is written before getResponseCode, which sends the request.
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Only 302 returns the Location header; any other status returns the body.
        if (code == 302) return new String[]{"302", c.getHeaderField("Location")};
        // Bodies of 400 and above come from the error stream, since getInputStream throws for
        // them.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new String[]{String.valueOf(code), out.toString("UTF-8")};
    }
}
