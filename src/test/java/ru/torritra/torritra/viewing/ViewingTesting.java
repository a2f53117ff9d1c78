package ru.torritra.torritra.viewing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import ru.torritra.torritra.StandInServer;
import ru.torritra.torritra.TestSupport;

/** Test support: the stand-in server (which also brings the network and Retrofit's device platform), a browser. */
final class ViewingTesting extends TestSupport {
    private ViewingTesting() {
    }

    /** The number of items the list's adapter holds (0 before it has one). */
    static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static Context setUp() {
        StandInServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        install(ctx, "browser", Intent.ACTION_VIEW, "https");
        return ctx;
    }

    /** The first WebView under the view, or null. */
    static WebView webView(View view) {
        // Searches depth-first in child order, so the first WebView in layout order wins.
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
        // Every argument is typed as String, so only bridge methods taking String parameters alone
        // can be called; getMethod also finds only public methods.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        target.getClass().getMethod(method, types).invoke(target, args);
        // Idling the main looper runs the work the bridge posted, so the caller sees its effects
        // as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
