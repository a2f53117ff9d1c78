/*
 * Tests the screen-streaming service against a local ServerSocket from CaptureTesting.ingest. It
 * covers connecting, the notification's actions and their changing labels, muting around the
 * waiting scene, encoder settings chosen in preferences, and stopping on network or server
 * failures. streaming() starts the service, accepts its connection and waits for the shared
 * streaming flag. tearDown closes the socket and clears that flag, since it lives in a companion
 * object and would otherwise carry over into the next test. States the service reports are checked
 * in the text from CaptureTesting.recorded.
 */
package ru.torritra.torritra.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.capture.CaptureTesting.actions;
import static ru.torritra.torritra.capture.CaptureTesting.idle;
import static ru.torritra.torritra.capture.CaptureTesting.tap;
import static ru.torritra.torritra.capture.CaptureTesting.waitFor;
import static ru.torritra.torritra.capture.CaptureTesting.whenStopped;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pedro.rtplibrary.base.DisplayBase;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.camera.StreamBroadcastReceiver;
import ru.torritra.torritra.live.service.CameraLiveService;
import ru.torritra.torritra.live.service.LiveStreamService;
import ru.torritra.torritra.live.service.ScreenLiveService;
import ru.torritra.torritra.live.settings.StreamSettingsFragment;
import ru.torritra.torritra.utils.AppPreferences;

/** Jobs 1, 4, 5, 6, 7 and 11 on the screen service: RTMP connect, notification actions, waiting scene, statistics, failures. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStreamTest {
    private Context ctx;
    /**
     * Opened fresh in setUp; peer is the connection accepted by the latest streaming() call and is
     * overwritten by each call.
     */
    private ServerSocket ingest;
    private Socket peer;

    @Before
    public void setUp() throws Exception {
        ctx = CaptureTesting.setUp();
        ingest = CaptureTesting.ingest(ctx);
    }

    @After
    public void tearDown() throws Exception {
        ingest.close();
        // The flag is static state in the companion, so a test that stops early would otherwise
        // leave it set for the next one.
        LiveStreamService.Companion.setStreaming(false);
    }

    /**
     * The order matters: accept blocks until the service connects, and the streaming flag may be
     * set only after that, so it is waited for last.
     */
    private ServiceController<ScreenLiveService> streaming() throws Exception {
        ServiceController<ScreenLiveService> service = CaptureTesting.startScreen(ctx);
        peer = ingest.accept();
        waitFor(LiveStreamService.Companion::isStreaming);
        return service;
    }

    /**
     * The last foreground notification carries the current action set, so it is read again after
     * every tap.
     */
    private static Notification notification(ServiceController<ScreenLiveService> service) {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /**
     * Reads the encoder's own mute state, not the stored preference, through its private "encoder"
     * field.
     */
    private static boolean muted(ServiceController<ScreenLiveService> service) {
        return ((DisplayBase) ReflectionHelpers.getField(service.get(), "encoder")).isAudioMuted();
    }

    @Test
    public void streamsToTheStoredUrlWithStatisticsUntilStopped() throws Exception {
        // nanoTime makes the account name unique, so records left by earlier runs cannot match.
        String account = "capture-" + System.nanoTime();
        ctx.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putString("user_name", account).commit();
        ServiceController<ScreenLiveService> service = streaming();
        // A fresh stream offers these three actions in this order.
        assertEquals(List.of("Stop", "Pause", "Mute"), actions(notification(service)));
        // The service reports the account with state "live" once it is streaming, and "ended"
        // after Stop.
        waitFor(() -> recorded(account, "live"));

        tap(notification(service), "Stop");
        whenStopped(service);
        assertFalse(LiveStreamService.Companion.isStreaming());
        waitFor(() -> recorded(account, "ended"));
    }

    /** Picks the value in the row's list dialog, as a user does. */
    private static void select(Preference row, String value) {
        // The click opens the list dialog and idle(0) shows it, so getLatestDialog returns it;
        // findIndexOfValue turns the value into its row position.
        row.performClick();
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, ((ListPreference) row).findIndexOfValue(value), 0);
        idle(0);
    }

    /**
     * The qualifier sets a 1280 x 720 dp screen, and the expected 854 x 480 for "480p" keeps
     * roughly that 16:9 shape.
     */
    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    public void chosenQualityShowsOnTheLiveScreenAndReachesTheEncoder() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment live = CaptureTesting.choose(main.get(), R.id.nav_live);
        StreamSettingsFragment settings = CaptureTesting.streamSettings(live);
        select(settings.findPreference("broadcast_output_resolution"), "480p");
        select(settings.findPreference("broadcast_output_max_bitrate"), "2000");
        select(settings.findPreference("broadcast_output_expected_framerate"), "24");
        // The summary is read only after a pause and resume pass, once the three choices have been
        // made.
        main.pause().resume();
        TextView summary = live.requireView().findViewById(R.id.stream_screen_stream_settings);
        assertEquals("480p \u2219 24 fps \u2219 2000 kbps\nRTMP Server", summary.getText().toString());

        ServiceController<ScreenLiveService> service = streaming();
        DisplayBase encoder = ReflectionHelpers.getField(service.get(), "encoder");
        assertEquals(854, encoder.getStreamWidth());
        assertEquals(480, encoder.getStreamHeight());
        assertEquals(24, (int) ReflectionHelpers.getField(encoder, "fps"));
        // The bitrate chosen in kbps reaches the encoder multiplied by 1024: 2000 becomes
        // 2,048,000.
        assertEquals(2000 * 1024, (int) ReflectionHelpers.getField(encoder, "bitrate"));
        service.destroy();
    }

    @Test
    public void notificationMutesAndPausesWithTheWaitingScene() throws Exception {
        // Opens the waiting-scene sub-screen, which is placed in stream_settings_container, and
        // sets its delay to 5 s.
        StreamSettingsFragment settings = CaptureTesting.streamSettings(CaptureTesting.open(R.id.nav_live));
        settings.findPreference("pref_waiting_scene_key").performClick();
        idle(0);
        PreferenceFragmentCompat waiting = (PreferenceFragmentCompat) settings.getParentFragmentManager().findFragmentById(R.id.stream_settings_container);
        select(waiting.findPreference(ctx.getString(R.string.pref_waiting_scene_delay_key)), "5");
        ServiceController<ScreenLiveService> service = streaming();
        // Mute stores the preference, and the action's label flips to Unmute.
        tap(notification(service), "Mute");
        assertTrue(AppPreferences.isStreamAudioMuted(ctx));
        assertEquals(List.of("Stop", "Pause", "Unmute"), actions(notification(service)));
        tap(notification(service), "Unmute");
        assertFalse(muted(service));

        // Pause mutes the encoder and leaves only Stop and Resume; Resume brings the Pause and
        // Mute actions back.
        tap(notification(service), "Pause");
        assertTrue(muted(service));
        assertEquals(List.of("Stop", "Resume"), actions(notification(service)));
        tap(notification(service), "Resume");
        assertEquals(List.of("Stop", "Pause", "Mute"), actions(notification(service)));
        // Sound comes back one second after the chosen waiting-scene delay of 5 s.
        idle(5000 + 900);
        // At 5.9 s the sound is still off and at 6.1 s it is back on, which brackets the 6 s
        // point.
        assertTrue(muted(service));
        idle(200);
        assertFalse(muted(service));
        tap(notification(service), "Stop");
        whenStopped(service);

        // Without "start immediately" the stream opens on the waiting scene.
        CaptureTesting.startImmediately(ctx, false);
        // The deferred stream starts paused, so its notification offers Resume instead of Pause.
        ServiceController<ScreenLiveService> deferred = streaming();
        assertEquals(List.of("Stop", "Resume"), actions(notification(deferred)));
        deferred.destroy();
    }

    @Test
    public void networkLossRtmpFailureAndDisconnectStopTheStream() throws Exception {
        // Network loss is simulated by calling onLost on every registered network callback.
        ServiceController<ScreenLiveService> lost = streaming();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(cm.getActiveNetwork());
        whenStopped(lost);

        ServiceController<ScreenLiveService> dropped = streaming();
        // Closing the server side of the connection drops the stream.
        peer.close();
        whenStopped(dropped);

        // With the ingest socket closed the connection cannot be made, so the service stops
        // without ever streaming.
        ingest.close();
        whenStopped(CaptureTesting.startScreen(ctx));
        assertFalse(LiveStreamService.Companion.isStreaming());
    }

    @Test
    public void cameraNotificationConnectsThenOffersNoPause() {
        // Before the start broadcast the camera service's notification has no actions.
        ServiceController<CameraLiveService> camera = Robolectric.buildService(CameraLiveService.class).create().startCommand(0, 1);
        assertEquals(List.of(), actions(shadowOf(camera.get()).getLastForegroundNotification()));
        // After the start broadcast it offers Stop and Mute but never Pause.
        ctx.sendBroadcast(new StreamBroadcastReceiver(null).getStart());
        idle(0);
        assertEquals(List.of("Stop", "Mute"), actions(shadowOf(camera.get()).getLastForegroundNotification()));
        camera.destroy();
    }

    /**
     * Spaces are removed so the regex does not depend on how the JSON was spaced.
     */
    private static String recordedText() {
        return CaptureTesting.recorded("capture").replace(" ", "");
    }

    private static boolean recorded(String account, String state) {
        // (?s) lets . match line breaks, and [^}]* keeps the account and the state in the same
        // object, with the account first.
        return recordedText().matches("(?s).*\"account\":\"" + account + "\"[^}]*\"state\":\"" + state + "\".*");
    }
}
