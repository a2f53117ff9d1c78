/*
 * Shared helpers for the platform tests, built on TestSupport: they start StandInServer, bring up
 * the stream settings screen with its fragment, tap Start on the Live screen and answer the
 * capture consent, and replay an OAuth sign-in. settings must run before fragment and signIn,
 * since both use the activity it returns, and signIn expects the settings screen to have just
 * started an activity for a result.
 */
package ru.torritra.torritra.platforms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.torritra.torritra.R;
import ru.torritra.torritra.StandInServer;
import ru.torritra.torritra.TestSupport;
import ru.torritra.torritra.live.platforms.OAuthActivity;
import ru.torritra.torritra.live.settings.StreamSettingsActivity;
import ru.torritra.torritra.live.settings.StreamSettingsFragment;

/** Test support: the stand-in server, a network, the settings screen, the sign-in page's redirect, a start on the Live screen. */
final class PlatformsTesting extends TestSupport {
    private PlatformsTesting() {
    }

    static Context setUp() {
        StandInServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx;
    }

    static StreamSettingsActivity settings() {
        StreamSettingsActivity a = Robolectric.buildActivity(StreamSettingsActivity.class).setup().get();
        // Running the main looper lets the fragment transaction commit, so fragment can then find
        // the fragment in its container.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static StreamSettingsFragment fragment(StreamSettingsActivity a) {
        return (StreamSettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.stream_settings_container);
    }

    /** Start on the Live screen: the user taps it (the microphone granted) and the host returns the capture consent. */
    static void start(Fragment live) {
        // With the microphone already granted, the tap goes straight to the consent request
        // instead of a permission prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        live.requireView().findViewById(R.id.stream_button).performClick();
        idle(300);
        Activity main = live.requireActivity();
        // The next activity started for a result is the consent request, and it is answered OK
        // with an intent that carries only an action.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent("consent"));
        idle(0);
    }

    /** GET outside the app without following redirects: the Location of a redirect, else the body. */
    static String fetch(String url) throws Exception {
        // Index 1 of the overload's result holds the Location or the body.
        return fetch(url, java.util.Map.of(), null)[1];
    }

    /**
     * The host's part of a sign-in: OAuthActivity loads the page, the page redirects (played here
     * into its WebView client), and the result goes back to the settings screen that asked for it.
     */
    static void signIn(StreamSettingsActivity settings, int requestCode) throws Exception {
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, started).setup().get();
        WebView web = oauth.findViewById(R.id.activity_oauth_webview);
        // The page's redirect target is fed to the WebView client by hand; the client must claim
        // the URL and finish the activity, or the assertions fail.
        String redirect = fetch(shadowOf(web).getLastLoadedUrl());
        Assert.assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        Assert.assertTrue(oauth.isFinishing());
        // The activity's result code and intent go back under the original request, so the
        // settings screen handles them as a normal result.
        shadowOf(settings).receiveResult(started, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
    }
}
