/*
 * Covers StreamPlayerActivity, which picks its player from the stream_link extra. YouTube links
 * get a YouTubePlayerView, Twitch links get a TwitchPlayerView, and any other link shows an error
 * dialog. Each test builds the activity through watch and then plays the web page's side by
 * calling the player's JavaScript bridge with pageReports. Connectivity broadcasts and orientation
 * changes are then sent to check the viewer count, the fullscreen switch, and reloading after
 * errors.
 */
package ru.torritra.torritra.viewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.viewing.ViewingTesting.pageReports;
import static ru.torritra.torritra.viewing.ViewingTesting.waitFor;
import static ru.torritra.torritra.viewing.ViewingTesting.webView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.torritra.torritra.R;
import ru.torritra.torritra.androidtwitchplayer.player.views.TwitchPlayerView;
import ru.torritra.torritra.streams.StreamPlayerActivity;

/** The watch screen: the link picks the player, the viewer count, fullscreen and errors. */
@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = ViewingTesting.setUp();
    }

    /**
     * Builds the intent with the four extras the screen reads, with the description always "About
     * <channel>". It runs the activity through setup (create, start, resume) and then sends a
     * connectivity broadcast. It returns the controller so tests can deliver configuration changes
     * later.
     */
    private ActivityController<StreamPlayerActivity> watch(String link, String channel, String id) {
        Intent intent = new Intent(ctx, StreamPlayerActivity.class).putExtra("stream_link", link)
                .putExtra("channel_name", channel).putExtra("id", id).putExtra("description", "About " + channel);
        ActivityController<StreamPlayerActivity> controller = Robolectric.buildActivity(StreamPlayerActivity.class, intent).setup();
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return controller;
    }

    @Test
    public void youTubeLinkPlaysItsVideoAndShowsTheViewerCountAtOnce() throws Exception {
        StreamPlayerActivity activity = watch("https://www.youtube.com/live/yt1stream01", "runner_one", "101").get();
        View player = activity.findViewById(R.id.player_view);
        // A youtube.com/live link picks the YouTube player, and the path segment after live is the
        // video id that loadVideo receives below.
        assertTrue(player instanceof YouTubePlayerView);
        assertEquals("runner_one", ((TextView) activity.findViewById(R.id.app_main_toolbar_title)).getText().toString());
        WebView web = webView(player);
        waitFor(() -> shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") != null);
        pageReports(web, "YouTubePlayerBridge", "sendReady");
        waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("loadVideo('yt1stream01'"));

        TextView viewers = activity.findViewById(R.id.activity_watch_stream_player_viewers);
        waitFor(() -> viewers.getVisibility() == View.VISIBLE);
        assertEquals("1520", viewers.getText().toString());
        assertEquals("About runner_one", ((TextView) activity.findViewById(R.id.activity_watch_stream_player_description)).getText().toString());
    }

    @Test
    public void twitchLinkLoadsTheChannelAndLandscapeGoesFullscreenUntilBack() throws Exception {
        ActivityController<StreamPlayerActivity> controller = watch("https://www.twitch.tv/chess_corner", "chess_corner", "102");
        StreamPlayerActivity activity = controller.get();
        View player = activity.findViewById(R.id.player_view);
        assertTrue(player instanceof TwitchPlayerView);
        WebView web = webView(player);
        // The Twitch player loads its page through loadDataWithBaseURL, with the channel taken
        // from the link's path embedded in the page data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("channel: \"chess_corner\""));
        pageReports(web, "TwitchPlayerBridge", "sendReady");
        // The progress bar is removed once the player reports ready.
        waitFor(() -> activity.findViewById(R.id.activity_watch_stream_player_pb).getVisibility() == View.GONE);

        // "+land" changes only the orientation qualifier, and configurationChange hands the new
        // configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_watch_stream_player_description).getVisibility());
        // Landscape enters fullscreen: the description is hidden and the orientation is locked to
        // sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        activity.onBackPressed();
        // Back in fullscreen returns to portrait instead of closing the screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_watch_stream_player_description).getVisibility());
    }

    @Test
    public void anUnknownLinkOrAPlayerErrorShowsTheErrorDialog() throws Exception {
        StreamPlayerActivity other = watch("https://radio.example/live", "radio_hour", "106").get();
        // A host that is neither YouTube nor Twitch gets no player view at all, only the error
        // dialog.
        assertNull(other.findViewById(R.id.player_view));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        StreamPlayerActivity twitch = watch("https://www.twitch.tv/pixel_street", "pixel_street", "104").get();
        pageReports(webView(twitch.findViewById(R.id.player_view)), "TwitchPlayerBridge", "sendError", "VIDEO_NOT_FOUND");
        // The player's error report opens a new dialog, distinct from the one dismissed above.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void twitchPlayerErrorReloadsTheChannelWhenTheNetworkReturnsButAPauseDoesNot() throws Exception {
        WebView web = webView(watch("https://www.twitch.tv/chess_corner", "chess_corner", "102").get().findViewById(R.id.player_view));
        Object loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        // After the HTML_5_PLAYER error, the next connectivity broadcast makes the player load the
        // channel page again.
        pageReports(web, "TwitchPlayerBridge", "sendError", "HTML_5_PLAYER");
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Each load leaves a new record on the shadow, so a different instance means the page was
        // reloaded.
        assertNotSame(loaded, shadowOf(web).getLastLoadDataWithBaseURL());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("channel: \"chess_corner\""));

        Object reloaded = shadowOf(web).getLastLoadDataWithBaseURL();
        pageReports(web, "TwitchPlayerBridge", "sendStateChange", "PLAYING");
        // After the stream has played and then paused, a network change leaves the page as it is:
        // the same load record stays the latest.
        pageReports(web, "TwitchPlayerBridge", "sendStateChange", "PAUSE");
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, shadowOf(web).getLastLoadDataWithBaseURL());
    }
}
