package ru.torritra.torritra.viewing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.torritra.torritra.StandInServer;

/** Test support: the stand-in server, a network, a browser, Retrofit answering on the main thread as on a device. */
final class ViewingTesting {
    private ViewingTesting() {
    }

    static Context setUp() {
        StandInServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("test.browser", "test.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        try {
            shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return ctx;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 30 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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
        host.getSupportFragmentManager().beginTransaction().replace(Host.CONTENT, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** The first WebView under the view, or null. */
    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Plays the web page's part: its script reports the player ready through the bridge the player set up. */
    static void pageReports(WebView webView, String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        target.getClass().getMethod(method, types).invoke(target, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static class Host extends AppCompatActivity {
        static final int CONTENT = View.generateViewId();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(ru.torritra.torritra.R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout main = new FrameLayout(this);
            main.setId(CONTENT);
            setContentView(main);
        }
    }
}
