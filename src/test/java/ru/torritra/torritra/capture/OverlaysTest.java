/*
 * Exercises three overlay windows under Robolectric: the chat bubble, the floating camera preview
 * opened by a screen stream, and the hover widget. Each test drives views with synthetic
 * MotionEvents from touch and advances queued work with CaptureTesting.idle. A window counts as
 * shown or removed by its presence in the shadow window manager's view list. The camera test must
 * accept the service's connection on the ingest socket before the service sets its floatingCamera
 * field, which the test then reads by reflection.
 */
package ru.torritra.torritra.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.capture.CaptureTesting.idle;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import ru.torritra.torritra.R;
import ru.torritra.torritra.callback.CameraSettings;
import ru.torritra.torritra.callback.FloatingCameraManager;
import ru.torritra.torritra.camera.StreamBroadcastReceiver;
import ru.torritra.torritra.hover.DismissTargetView;
import ru.torritra.torritra.hover.HoverService;
import ru.torritra.torritra.hover.HoverTab;
import ru.torritra.torritra.live.overlay.ChatOverlayView;
import ru.torritra.torritra.live.overlay.Notification;
import ru.torritra.torritra.live.service.ScreenLiveService;

/** Jobs 8, 9 and 10: the chat bubble, the floating camera and the hover widget, each in its overlay window. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
    /**
     * Replaced in setUp before every test; windows() and the views built here all use it.
     */
    private Context ctx;

    @Before
    public void setUp() {
        ctx = CaptureTesting.setUp();
    }

    /**
     * Lists the views currently added to the window manager, in the order they were added, so
     * contains and indexOf show whether a window is up and which was added before it.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * The DOWN, MOVE and UP of one gesture must share the same downTime, because gesture handling
     * ties them together by it; the event time gives the speed of a fling and the length of a tap.
     */
    private static void touch(View view, int action, long downTime, long time, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        e.setLocation(x, y);
        view.dispatchTouchEvent(e);
    }

    @Test
    public void chatBubbleShowsEachMessageThenHidesOrIsFlungAway() {
        // Building the view is enough to add its window, as the next assertion checks.
        ChatOverlayView chat = new ChatOverlayView(ctx);
        assertTrue(windows().contains(chat));
        // The first message is a Notification in string form, and the bubble shows it as "viewer:
        // hello"; the plain "second" waits in a queue behind it.
        chat.onMessage(new Notification("viewer", "hello", 0L).toString());
        chat.onMessage("second");
        // idle(0) runs the posted work that shows the first queued message.
        idle(0);
        assertEquals(View.VISIBLE, chat.getVisibility());
        assertTrue(chat.getText().toString().endsWith("viewer: hello"));
        // Each message stays for the delay (3 s by default), then the bubble slides out and shows the next.
        idle(3000 + 400);
        assertTrue(chat.getText().toString().endsWith("second"));
        // After the second message's delay and slide-out the queue is empty, so the bubble hides
        // instead of showing another.
        idle(3000 + 400);
        assertEquals(View.GONE, chat.getVisibility());

        chat.onMessage("third");
        idle(0);
        long t = SystemClock.uptimeMillis();
        // Horizontal fling: 390 px to the right in 40 ms with only 4 px of vertical drift, well
        // inside the 3 s display time, so it is the swipe and not the delay that hides the bubble.
        touch(chat, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        touch(chat, MotionEvent.ACTION_MOVE, t, t + 20, 200, 12);
        touch(chat, MotionEvent.ACTION_UP, t, t + 40, 400, 14);
        idle(400);
        assertEquals(View.GONE, chat.getVisibility());
        // release takes the bubble's window off the window manager.
        chat.release();
        assertFalse(windows().contains(chat));
    }

    @Test
    public void floatingCameraShowsOnAScreenStreamResizesOnATapAndClosesOnTheTarget() throws Exception {
        // Turns the floating camera on through the settings screen, as a user does, before the
        // stream starts.
        CaptureTesting.streamSettings(CaptureTesting.open(R.id.nav_live)).findPreference(CameraSettings.KEY_ENABLED).performClick();
        ServerSocket ingest = CaptureTesting.ingest(ctx);
        ServiceController<ScreenLiveService> stream = CaptureTesting.startScreen(ctx);
        // accept blocks until the service connects; the peer stays open so the stream keeps
        // running until the end of the test.
        Socket peer = ingest.accept();
        // The service sets this field only after it is streaming, so the test polls for it by
        // reflection.
        CaptureTesting.waitFor(() -> ReflectionHelpers.getField(stream.get(), "floatingCamera") != null);
        FloatingCameraManager camera = ReflectionHelpers.getField(stream.get(), "floatingCamera");
        View preview = camera.getPreview();
        assertTrue(windows().contains(preview));
        int width = camera.getCurrentWidth();

        long t = SystemClock.uptimeMillis();
        touch(preview, MotionEvent.ACTION_DOWN, t, t, 5, 5);
        touch(preview, MotionEvent.ACTION_UP, t, t + 50, 5, 5);
        // A single tap is confirmed only once the double-tap timeout has passed; then the width
        // grows by half, for example 200 becomes 200 * 3 / 2 = 300 with integer division.
        idle(ViewConfiguration.getDoubleTapTimeout() + 300);
        assertEquals(width * 3 / 2, camera.getCurrentWidth());

        // Robolectric puts every window at the screen's corner, so the target is made to cover it.
        DismissTargetView target = (DismissTargetView) windows().get(windows().indexOf(preview) - 1);
        // A radius this large puts any release point inside the target.
        target.setExitRadius(10000);
        // A second tap, started 500 ms after the first, lands on the target and closes both the
        // preview and the target windows.
        touch(preview, MotionEvent.ACTION_DOWN, t + 500, t + 500, 5, 5);
        touch(preview, MotionEvent.ACTION_UP, t + 500, t + 550, 5, 5);
        idle(400);
        assertFalse(windows().contains(preview));
        assertFalse(windows().contains(target));
        // The service is destroyed before its sockets are closed.
        stream.destroy();
        peer.close();
        ingest.close();
    }

    @Test
    public void hoverWidgetShowsRecentEventsForALoggedInUserUntilTheStreamStops() {
        // A logged-in user; the widget_id "w-1" is the token expected at the end of the loaded
        // URL.
        ctx.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putString("user_id", "1001").putString("private_key", "key").putString("service_id", "7")
                .putString("widget_id", "w-1").commit();
        ServiceController<HoverService> hover = Robolectric.buildService(HoverService.class, new Intent()).create().startCommand(0, 1);
        // get() fails the test if no HoverTab window was added.
        HoverTab tab = (HoverTab) windows().stream().filter(v -> v instanceof HoverTab).findFirst().get();
        long t = SystemClock.uptimeMillis();
        // A tap on the tab opens the window that holds the WebView.
        touch(tab, MotionEvent.ACTION_DOWN, t, t, 5, 5);
        touch(tab, MotionEvent.ACTION_UP, t, t + 50, 5, 5);
        // Searches every window for the content container; windows without it map to null and are
        // filtered out.
        WebView page = windows().stream().map(v -> (WebView) v.findViewById(R.id.view_content_container))
                .filter(v -> v != null).findFirst().get();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/last-events?token=w-1"));
        // The device id is the instance-ID token that Play services left for the app.
        assertNotNull(FirebaseInstanceId.getInstance().getToken());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), shadowOf(page).getLastAdditionalHttpHeaders().get("device-id"));

        // The stop broadcast makes the service stop itself and remove the tab's window.
        ctx.sendBroadcast(StreamBroadcastReceiver.Companion.getStopIntent());
        idle(0);
        assertTrue(shadowOf(hover.get()).isStoppedBySelf());
        assertFalse(windows().contains(tab));

        // Without the overlay permission a fresh service stops itself right at start.
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<HoverService> refused = Robolectric.buildService(HoverService.class, new Intent()).create().startCommand(0, 1);
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
    }
}
