/*
 * Test helpers for the capture tests, built on TestSupport: setUp gives the app its permissions,
 * platform and preferences; ingest opens a local socket and points the RTMP URL at it; startScreen
 * and whenStopped start and end the screen service as the system would; and two helpers read and
 * tap a notification's action buttons. setUp is meant to run before ingest, since it starts the
 * server and network setup the rest relies on.
 */
package ru.torritra.torritra.capture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import ru.torritra.torritra.R;
import ru.torritra.torritra.StandInServer;
import ru.torritra.torritra.TestSupport;
import ru.torritra.torritra.live.service.LiveStreamService;
import ru.torritra.torritra.live.service.ScreenLiveService;
import ru.torritra.torritra.live.settings.data.RtmpStorage;
import ru.torritra.torritra.utils.AppPreferences;

/** Test support: the stand-in server, a network, granted permissions and a local RTMP ingest port. */
final class CaptureTesting extends TestSupport {
    private CaptureTesting() {
    }

    /** The host's part: network, microphone, camera and overlay permission granted; streams go to the "RTMP Server" platform. */
    static Context setUp() {
        // Sets the platform to "RTMP Server", unmutes audio, turns on the immediate start
        // preference and clears the static streaming flag, which would otherwise carry over from
        // an earlier test.
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.setPlatform(app, "RTMP Server");
        AppPreferences.setStreamAudioMute(app, false);
        startImmediately(app, true);
        LiveStreamService.Companion.setStreaming(false);
        return app;
    }

    static void startImmediately(Context ctx, boolean immediately) {
        // Writes into the file named after the package with "_preferences", where the app's
        // preference screens keep their values, under the key from the resource string.
        ctx.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean(ctx.getString(R.string.pref_start_stream_immediately_key), immediately).commit();
    }

    /** A local port standing in for the RTMP server; the platform's URL points at it. */
    static ServerSocket ingest(Context ctx) throws IOException {
        // Port 0 takes any free port; the socket listens on loopback only, with a backlog of 5.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // accept() gives up after 10 s with a SocketTimeoutException instead of blocking a test
        // forever.
        server.setSoTimeout(10000);
        // The URL carries the chosen port, so each test streams to its own socket.
        RtmpStorage.INSTANCE.setUrl(ctx, "rtmp://localhost:" + server.getLocalPort() + "/live/key");
        return server;
    }

    /** Starts the screen service the way LiveFragment does, with the granted capture consent. */
    static ServiceController<ScreenLiveService> startScreen(Context ctx) {
        // The consent is a bare intent passed as EXTRA_INTENT; startCommand passes flags 0 and
        // start id 1.
        Intent intent = new Intent(ctx, ScreenLiveService.class).putExtra(Intent.EXTRA_INTENT, new Intent("consent"));
        return Robolectric.buildService(ScreenLiveService.class, intent).create().startCommand(0, 1);
    }

    /** What the host does with a service that stopped itself. */
    static void whenStopped(ServiceController<?> service) {
        // Waits until the service has called stopSelf, then destroys it as the system would after
        // that.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    static List<String> actions(Notification n) {
        List<String> titles = new ArrayList<>();
        // A notification without actions gives an empty list.
        if (n.actions != null) for (Notification.Action a : n.actions) titles.add(a.title.toString());
        return titles;
    }

    static void tap(Notification n, String title) throws Exception {
        // Sends the pending intent of every action whose title matches exactly, then runs the
        // looper once so its work is done on return.
        for (Notification.Action a : n.actions) if (a.title.toString().equals(title)) a.actionIntent.send();
        idle(0);
    }

}
