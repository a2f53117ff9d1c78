/*
 * Tests the Live screen and its camera screen end to end: checks made before a stream starts, the
 * screen capture consent path, a camera stream reaching a local ingest socket, the source button
 * cycle, mute, the error dialogs from platform broadcasts, closing right after a start, and how
 * the camera preview is sized. Each test gets the permissions and platform from
 * CaptureTesting.setUp and a fresh ingest socket, and most reach the Live screen through
 * CaptureTesting.open, which starts a new MainActivity.
 */
package ru.torritra.torritra.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.capture.CaptureTesting.idle;
import static ru.torritra.torritra.capture.CaptureTesting.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.camera.LiveCameraFragment;
import ru.torritra.torritra.camera.LiveFragment;
import ru.torritra.torritra.editor.overlay.EditorTextLabel;
import ru.torritra.torritra.editor.overlay.OverlaysManager;
import ru.torritra.torritra.live.platforms.facebook.FacebookErrorReceiver;
import ru.torritra.torritra.live.service.CameraLiveService;
import ru.torritra.torritra.live.service.LiveStreamService;
import ru.torritra.torritra.live.service.ScreenLiveService;
import ru.torritra.torritra.live.settings.data.FacebookSettings;
import ru.torritra.torritra.live.settings.data.RtmpStorage;
import ru.torritra.torritra.utils.AppPreferences;

/** Jobs 1 to 4 and 12 from the Live screen: start checks, consent, camera stream, source cycle, mute, platform dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {
    /**
     * The application, cast from the Context that CaptureTesting.setUp returns.
     */
    private Application ctx;
    /**
     * The local socket the RTMP URL points at; a new one for every test.
     */
    private ServerSocket ingest;

    @Before
    public void setUp() throws Exception {
        ctx = (Application) CaptureTesting.setUp();
        ingest = CaptureTesting.ingest(ctx);
    }

    @After
    public void tearDown() throws Exception {
        // Closes the socket and clears the static streaming flag, so neither leaks into the next
        // test.
        ingest.close();
        LiveStreamService.Companion.setStreaming(false);
    }

    private static void click(Fragment f, int id) {
        // idle(0) runs the work the click posts before the caller checks the result.
        f.requireView().findViewById(id).performClick();
        idle(0);
    }

    /** The host's part: the preview surface exists. */
    private static SurfaceHolder holder(Fragment camera) {
        return ((SurfaceView) camera.requireView().findViewById(R.id.fragment_live_camera_surface_view)).getHolder();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads the message view of the most recent dialog, so the dialog asserted on must be the
        // last one shown.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startChecksPlatformUrlAndMicrophone() {
        LiveFragment live = (LiveFragment) CaptureTesting.open(R.id.nav_live);
        Activity host = live.requireActivity();
        // With the broadcast output cleared, the stream button does not start a stream.
        AppPreferences.clearBroadcastOutput(ctx);
        click(live, R.id.stream_button);
        assertFalse(live.streaming);

        AppPreferences.setPlatform(ctx, "RTMP Server");
        RtmpStorage.INSTANCE.setUrl(ctx, "rtmp://");
        click(live, R.id.stream_button);
        assertFalse(live.streaming);

        // YouTube makes its own ingest URL; the microphone is still asked for.
        AppPreferences.setPlatform(ctx, "Youtube");
        // With the microphone denied, the tap requests it under request code 1810 instead of
        // streaming.
        shadowOf(ctx).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(live, R.id.stream_button);
        assertFalse(live.streaming);
        assertEquals(1810, shadowOf(host).getLastRequestedPermission().requestCode);

        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(live, R.id.stream_button);
        assertTrue(live.streaming);
    }

    @Test
    public void screenStreamStartsTheServiceAfterConsent() {
        LiveFragment live = (LiveFragment) CaptureTesting.open(R.id.nav_live);
        Activity host = live.requireActivity();
        click(live, R.id.stream_button);
        // The extra 200 ms lets the start path post the consent request.
        idle(200);
        // The activity tags a fragment's request code in its upper bits.
        assertEquals(1791, shadowOf(host).getNextStartedActivityForResult().requestCode & 0xffff);

        Intent consent = new Intent("consent");
        // RESULT_OK starts ScreenLiveService and hands over the same consent intent as
        // EXTRA_INTENT.
        live.onActivityResult(1791, Activity.RESULT_OK, consent);
        Intent started = shadowOf(ctx).getNextStartedService();
        assertEquals(ScreenLiveService.class.getName(), started.getComponent().getClassName());
        assertEquals(consent, started.getParcelableExtra(Intent.EXTRA_INTENT));

        // A cancelled consent leaves the screen not streaming and shows the permissions error
        // dialog.
        live.onActivityResult(1791, Activity.RESULT_CANCELED, null);
        idle(0);
        assertFalse(live.streaming);
        assertEquals(ctx.getString(R.string.msg_stream_permissions_denied_error), dialogText());
    }

    @Test
    public void cameraStreamsAndADeniedCameraOffersTheScreen() throws Exception {
        MainActivity host = (MainActivity) CaptureTesting.open(R.id.nav_live).requireActivity();
        click(CaptureTesting.shown(host), R.id.source_button);
        LiveCameraFragment camera = (LiveCameraFragment) CaptureTesting.shown(host);
        // The preview surface has to exist before a camera stream can start.
        camera.surfaceCreated(holder(camera));
        click(camera, R.id.stream_button);
        assertEquals(CameraLiveService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        // Blocks for up to 10 s until the service connects to the ingest socket; the success toast
        // follows.
        ingest.accept();
        waitFor(() -> ctx.getString(R.string.msg_connection_success).equals(ShadowToast.getTextOfLatestToast()));

        // A second tap stops the stream; 300 ms of looper time lets it finish.
        click(camera, R.id.stream_button);
        idle(300);
        assertFalse(camera.streaming);

        // -1 is PERMISSION_DENIED; request code 1632 is the camera request, and the dialog's
        // positive button goes back to the screen source.
        camera.onRequestPermissionsResult(1632, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(CaptureTesting.shown(host) instanceof LiveFragment);
    }

    @Test
    public void sourceButtonCyclesScreenFrontCameraBackCamera() {
        MainActivity host = (MainActivity) CaptureTesting.open(R.id.nav_live).requireActivity();
        // First tap goes from the screen source to the camera screen, showing the front camera
        // icon.
        click(host.getSupportFragmentManager().findFragmentById(R.id.fragment_main), R.id.source_button);
        LiveCameraFragment camera = (LiveCameraFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        assertEquals(R.drawable.ic_toggle_btn_front_camera, camera.getSourceIconResId());
        camera.surfaceCreated(holder(camera));

        // The second tap switches to the back camera inside the same fragment instance.
        click(camera, R.id.source_button);
        assertEquals(camera, host.getSupportFragmentManager().findFragmentById(R.id.fragment_main));
        assertEquals(R.drawable.ic_toggle_btn_back_camera, camera.getSourceIconResId());

        // The third tap closes the cycle back on the screen source.
        click(camera, R.id.source_button);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof LiveFragment);
    }

    @Test
    public void muteButtonFlipsTheMicrophoneAndKeepsTheChoice() {
        LiveFragment live = (LiveFragment) CaptureTesting.open(R.id.nav_live);
        // Each tap flips both the fragment's field and the saved preference.
        click(live, R.id.mute_unmute);
        assertTrue(live.muted);
        assertTrue(AppPreferences.isStreamAudioMuted(ctx));
        click(live, R.id.mute_unmute);
        assertFalse(AppPreferences.isStreamAudioMuted(ctx));
    }

    @Test
    public void platformStepsShowTheirDialogs() {
        AppPreferences.setPlatform(ctx, "Youtube");
        // The title is set before the sign error so the assertion below shows the sign error
        // leaves it unchanged.
        FacebookSettings.instance.setTitle(ctx, "facebook title");
        LiveFragment live = (LiveFragment) CaptureTesting.open(R.id.nav_live);
        Activity host = live.requireActivity();
        ctx.sendBroadcast(new Intent("TORRITRA_YOUTUBE_SIGN_ERROR"));
        // idle(0) delivers the broadcast to the registered receivers before the dialog is read.
        idle(0);
        assertEquals(ctx.getString(R.string.msg_youtube_error_auth), dialogText());
        assertEquals("facebook title", FacebookSettings.instance.getTitle(ctx));
        ctx.sendBroadcast(new Intent("TORRITRA_YOUTUBE_FATAL_ERROR").putExtra("message", "boom").putExtra("code", 503));
        idle(0);
        // The code goes in as the string's first argument and the message as its second.
        assertEquals(ctx.getString(R.string.msg_youtube_server_error_500, 503, "boom"), dialogText());

        // This receiver is registered by the test on the host activity, unlike the ones opening
        // the screen sets up.
        new FacebookErrorReceiver(live).registerReceivers(host);
        ctx.sendBroadcast(new Intent("TORRITRA_FACEBOOK_ERROR").putExtra("errorMessage", "no live permission"));
        idle(0);
        assertEquals("no live permission", dialogText());

        AppPreferences.setPlatform(ctx, "WASD.TV");
        // The dialog shown by onStreamStart depends only on the saved platform.
        live.onStreamStart(null);
        assertEquals(ctx.getString(R.string.wasd_tv_publish_dialog_text), dialogText());
    }

    @Test
    public void closingTheAppRightAfterStartAsksForNoConsent() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Back is pressed before the button has faded out (the looper does not run in between).
        CaptureTesting.choose(main.get(), R.id.nav_live).requireView().findViewById(R.id.stream_button).performClick();
        // The activity is destroyed before the looper runs, so the posted start work finds no live
        // screen and no consent request is made.
        main.pause().stop().destroy();
        idle(300);
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    public void cameraPreviewTakesALineBreakLabelAndRefitsToAChosenResolution() {
        EditorTextLabel label = new EditorTextLabel("breaks");
        // A label made only of line breaks, with a 30 text size and margins on every side.
        label.setText("\n\n");
        label.setTextSize(30);
        label.setMargins(new Rect(40, 45, 40, 45));
        OverlaysManager.initialize(ctx);
        // The overlays are saved before MainActivity starts, so the camera screen loads this
        // label.
        OverlaysManager.saveOverlays(List.of(label));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(CaptureTesting.choose(main.get(), R.id.nav_live), R.id.source_button);
        LiveCameraFragment camera = (LiveCameraFragment) CaptureTesting.shown(main.get());
        TextView summary = camera.requireView().findViewById(R.id.stream_screen_stream_settings);
        // The settings summary fills in only after setup work on the looper; the preview is
        // measured after that.
        waitFor(() -> summary.length() > 0);
        SurfaceView view = camera.requireView().findViewById(R.id.fragment_live_camera_surface_view);
        int width = view.getWidth();
        camera.surfaceCreated(view.getHolder());
        // Height is the width times 1280/720, within 1 pixel; a width of 720 gives a height of
        // 1280.
        assertEquals(width * 1280 / 720.0, view.getLayoutParams().height, 1);

        // 480p takes the camera's 640x480 size: the preview keeps the screen's width and gets shorter.
        ListPreference resolution = CaptureTesting.streamSettings(camera).findPreference("broadcast_output_resolution");
        // callChangeListener comes first, so the screen's listener can refuse the value before it
        // is stored, as with a user's pick.
        if (resolution.callChangeListener("480p")) resolution.setValue("480p");
        // Pausing and resuming reloads the settings, and surfaceCreated refits the preview to
        // them.
        main.pause().resume();
        camera.surfaceCreated(view.getHolder());
        assertEquals(width, view.getLayoutParams().width, 1);
        // A width of 720 gives 720 × 640 / 480 = 960.
        assertEquals(width * 640 / 480.0, view.getLayoutParams().height, 1);
    }
}
