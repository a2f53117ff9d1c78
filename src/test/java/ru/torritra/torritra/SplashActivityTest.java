/*
 * Tests SplashActivity's start-up route: it reads a route document from the database, saves the
 * API endpoint and opens MainActivity, asks for an update when minVersionCode is newer than the
 * build, and falls through to MainActivity from the no-internet dialog when offline. The route is
 * written to the server with patchRoute before the activity is built, and nextActivity runs the
 * looper until the splash starts its next screen.
 */
package ru.torritra.torritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.torritra.torritra.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Sends the JSON synchronously as an HTTP PATCH to the database root and closes the response;
     * it needs StandInServer.start() to have run first, as both callers do.
     */
    private static void patchRoute(String json) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url("https://torritra-db.firebase.example/.json")
                .patch(RequestBody.create(MediaType.get("application/json"), json)).build()).execute().close();
    }

    /**
     * Up to 200 rounds, each running the looper once and then checking for a started activity;
     * returns null if none was started by then.
     */
    private static Intent nextActivity(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Launcher.runLooper();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void routeFromDatabaseIsSavedThenMainOpens() throws Exception {
        StandInServer.start();
        // The endpoint has no trailing slash here, yet the saved endpoint read back below ends in
        // "/".
        patchRoute("{\"endpoint_api\":\"https://mobapi.service.example\",\"minVersionCode\":1}");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextActivity(splash);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://mobapi.service.example/", AppPreferences.getApiEndpoint(RuntimeEnvironment.getApplication()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void newerMinVersionAsksForUpdateInsteadOfMain() throws Exception {
        StandInServer.start();
        // One above this build's version code, so the build counts as too old.
        patchRoute("{\"minVersionCode\":" + (BuildConfig.VERSION_CODE + 1) + "}");
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            for (int i = 0; i < 100; i++) Launcher.runLooper();
            // After 100 looper rounds the splash has still not started any activity.
            assertEquals(null, shadowOf(splash).getNextStartedActivity());
            // Play's update service is not on this host, so the update-required dialog sends the user to the store.
            String text = splash.getString(R.string.update_required_message);
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && Launcher.shows(d.getWindow().getDecorView(), text)));
        } finally {
            // Puts the minimum back in finally, since the server's data outlives this test and a
            // later splash would otherwise be held back too.
            patchRoute("{\"minVersionCode\":1}");
        }
    }

    @Test
    public void offlineNoInternetDialogGoesOnToMain() throws Exception {
        // StandInServer.start() is not called here, so the network is never given the internet
        // capability and the splash sees itself offline.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This host has no Play services: the resume check shows Google's error dialog.
        String noPlay = splash.getString(com.google.android.gms.base.R.string.common_google_play_services_unsupported_text,
                splash.getString(R.string.app_name));
        Launcher.runLooper();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> Launcher.shows(d.getWindow().getDecorView(), noPlay)));
        // Robolectric's network has no internet capability: the no-internet dialog's button goes on to main.
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(Launcher.shows(offline.getWindow().getDecorView(), splash.getString(R.string.msg_no_internet_connection)));
        // button1 is the dialog's positive button.
        offline.findViewById(android.R.id.button1).performClick();
        Intent next = nextActivity(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
