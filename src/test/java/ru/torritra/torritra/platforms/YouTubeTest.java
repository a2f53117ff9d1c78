/*
 * Exercises the YouTube path through the shared YoutubeSettings and YoutubeManager singletons,
 * mostly after signedIn() has chosen YouTube and waited for the Google account. The go-live test
 * follows a fixed order: events listed, thumbnail and category set, connecting, polling to
 * success, viewer count, completion, then token refresh and revocation. Each step is awaited
 * either through status codes collected by a listener or through the recorded "platforms"
 * requests. Other tests cover the chat overlay fed by YoutubeChatController, the OAuth state
 * check, dialogs from the manager's exception handler, a revoked sign-in across two settings
 * visits, and credential refresh.
 */
package ru.torritra.torritra.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.platforms.PlatformsTesting.waitFor;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.TestSupport;
import ru.torritra.torritra.camera.YoutubeChatController;
import ru.torritra.torritra.live.platforms.youtube.YoutubeManager;
import ru.torritra.torritra.live.settings.StreamSettingsActivity;
import ru.torritra.torritra.live.settings.StreamSettingsFragment;
import ru.torritra.torritra.live.settings.data.YoutubeSettings;
import ru.torritra.torritra.utils.AppPreferences;

/** YouTube: sign-in, events, the go-live chain, viewers, the live chat, the end, and the error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private Context ctx;
    private final YoutubeSettings yt = YoutubeSettings.instance;
    /**
     * Both fields are singletons, so the credential, listener and stored ids persist between the
     * steps of a test.
     */
    private final YoutubeManager manager = YoutubeManager.instance;

    @Before
    public void setUp() {
        ctx = PlatformsTesting.setUp();
    }

    /** The settings screen with YouTube chosen and signed in to its account. */
    private StreamSettingsActivity signedIn() throws Exception {
        // The platform is chosen before signing in, and sign-in counts as done only once the
        // account address is stored.
        StreamSettingsActivity settings = PlatformsTesting.settings();
        ((ListPreference) PlatformsTesting.fragment(settings).findPreference("broadcast_output_platform")).callChangeListener("Youtube");
        PlatformsTesting.signIn(settings, 2363);
        waitFor(() -> "streamer@example.com".equals(yt.getGoogleAccount(ctx)));
        return settings;
    }

    @Test
    public void signInListsEventsGoesLiveAndEnds() throws Exception {
        StreamSettingsActivity settings = signedIn();
        StreamSettingsFragment fragment = PlatformsTesting.fragment(settings);
        ListPreference events = fragment.findPreference(ctx.getString(R.string.pref_key_youtube_events));
        waitFor(() -> events.isEnabled() && events.getEntries() != null);
        // The first entry is the default label from resources; real events such as b1 are among
        // the values after it.
        assertEquals(ctx.getString(R.string.pref_default_youtube_events), events.getEntries()[0]);
        assertTrue(List.of(events.getEntryValues()).contains("b1"));

        // A 2048-byte file serves as the thumbnail. Its bytes are not checked here, only that an
        // upload keyed by the broadcast id is recorded.
        File thumb = new File(ctx.getFilesDir(), "thumb.png");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write(new byte[2048]);
        }
        AppPreferences.setThumbnailImage(ctx, thumb.getPath());
        // A CopyOnWriteArrayList lets the status listener add entries from another thread while
        // waitFor reads the list.
        List<Integer> states = new CopyOnWriteArrayList<>();
        manager.setStatusListener(states::add);
        // The connecting status is awaited after the category is set, and only then is the
        // broadcast id read.
        manager.setCategoryId(ctx, "22");
        waitFor(() -> states.contains(R.string.msg_youtube_connecting));
        String id = yt.readBroadcastId(ctx);
        assertTrue(yt.getUrl(ctx).startsWith("rtmp://127.0.0.1:1935/live2/"));
        // The thumbnail upload is matched by the broadcast id used as the key inside "thumbnails".
        waitFor(() -> recorded().contains("\"thumbnails\":{\"" + id + "\":"));

        // Polling is what moves the status on to success, which is awaited before the viewer count
        // is read.
        manager.startPolling(ctx);
        waitFor(() -> states.contains(R.string.msg_youtube_success));
        // getConcurrentViewers is a suspend function, so runBlocking with an empty context
        // supplies its continuation; it returns the count as the string "23".
        assertEquals("23", BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> manager.getConcurrentViewers(ctx, cont)));

        // Completion both clears the stored broadcast id and sends lifeCycleStatus complete, and
        // each is awaited on its own.
        manager.completeBroadcast(ctx);
        waitFor(() -> yt.readBroadcastId(ctx) == null);
        waitFor(() -> recorded().contains("\"lifeCycleStatus\":\"complete\""));

        // A token that expires within five minutes is refreshed; signing out revokes it.
        Credential credential = (Credential) manager.getCredential();
        String old = credential.getAccessToken();
        // Sixty seconds lies inside that window, so createYouTubeBuilder must put a new access
        // token on this same Credential object.
        credential.setExpiresInSeconds(60L);
        manager.createYouTubeBuilder(ctx);
        waitFor(() -> !old.equals(credential.getAccessToken()));
        String fresh = credential.getAccessToken();
        // clearPreferences acts as the sign-out, and the fresh token, not the old one, is the one
        // whose revocation is awaited.
        yt.clearPreferences(ctx);
        waitFor(() -> !recorded().contains(fresh));
    }

    @Test
    public void liveChatMessagesReachTheOverlay() throws Exception {
        StreamSettingsActivity settings = signedIn();
        // The chat id is set directly, so the controller has a chat to poll without choosing an
        // event.
        yt.setLivechatId(ctx, "chat-b1");
        PlatformsTesting.fragment(settings).findPreference(ctx.getString(R.string.pref_stream_chat_enable_key)).performClick();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windows = Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE));
        YoutubeChatController chat = new YoutubeChatController(ctx);
        chat.start();
        try {
            // The first poll comes one full interval (30 s) after the start.
            Thread.sleep(25000);
            // The overlay text ends with the newest message, so Viewer A is seen before Viewer B.
            waitFor(() -> shown(windows).endsWith("Viewer A: first!"));
            waitFor(() -> shown(windows).endsWith("Viewer B: hi there"));
        } finally {
            // Stopping in finally keeps the polling from outliving the test even when a wait
            // fails.
            chat.stop();
        }
    }

    /**
     * Returns the first TextView attached as a window, or an empty string if none is attached yet,
     * so waitFor can poll without null checks.
     */
    private static String shown(ShadowWindowManagerImpl windows) {
        return windows.getViews().stream().filter(v -> v instanceof TextView).map(v -> ((TextView) v).getText().toString())
                .findFirst().orElse("");
    }

    @Test
    public void refusesRedirectsWithoutTheIssuedState() {
        String url = manager.buildAuthUrl();
        assertTrue(url.startsWith("https://accounts.google.com/o/oauth2/auth?"));
        // The state is one that was never issued, so the redirect is refused even though it
        // carries a code.
        assertFalse(manager.handleAuthRedirect(ctx, new Intent().putExtra("url",
                "https://streamapp.example/auth/youtube?state=forged&code=c&scope=email")));
    }

    @Test
    public void errorsBecomeDialogsOnTheSettingsScreen() {
        // The platform is stored before the screen opens, so the settings activity starts with
        // YouTube already chosen.
        AppPreferences.setPlatform(ctx, "Youtube");
        StreamSettingsActivity settings = PlatformsTesting.settings();
        // The handler is called directly. The exception's message must become the dialog text
        // while the settings screen stays open.
        manager.createExceptionHandler(ctx).handleException(EmptyCoroutineContext.INSTANCE, new IOException("quota exceeded"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "quota exceeded".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(settings.isFinishing());
        // An error answer without a JSON body: its HTTP status text.
        manager.createExceptionHandler(ctx).handleException(EmptyCoroutineContext.INSTANCE, new GoogleJsonResponseException(
                new HttpResponseException.Builder(502, "Bad Gateway", new HttpHeaders()), null));
        waitFor(() -> "Bad Gateway".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    /**
     * Counts every dialog shown so far whose message view has exactly this text; dialogs without a
     * message view are skipped.
     */
    private static long dialogs(String message) {
        return ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(android.R.id.message))
                .filter(t -> t != null && message.equals(t.getText().toString())).count();
    }

    @Test
    public void revokedSignInAfterTwoSettingsVisitsShowsEachDialogOnce() throws Exception {
        // Main is paused and stopped for each settings visit and restarted afterwards, as it would
        // be when the user goes to settings and comes back.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment live = TestSupport.choose(main.get(), R.id.nav_live);
        // Only the first of the two visits chooses YouTube, signs in and picks event b1; the
        // second just opens and closes the screen.
        for (int visit = 0; visit < 2; visit++) {
            live.requireView().findViewById(R.id.settings_button).performClick();
            // The intent that the settings button started is reused to build
            // StreamSettingsActivity.
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            main.pause().stop();
            ActivityController<StreamSettingsActivity> settings = Robolectric.buildActivity(StreamSettingsActivity.class, started).setup();
            if (visit == 0) {
                ((ListPreference) PlatformsTesting.fragment(settings.get()).findPreference("broadcast_output_platform")).callChangeListener("Youtube");
                PlatformsTesting.signIn(settings.get(), 2363);
                ListPreference events = PlatformsTesting.fragment(settings.get()).findPreference(ctx.getString(R.string.pref_key_youtube_events));
                waitFor(() -> events.isEnabled() && events.getEntries() != null);
                events.callChangeListener("b1");
            }
            // Each settings screen is destroyed before main resumes, so at the end only main is
            // alive.
            settings.pause().stop().destroy();
            main.restart().resume();
        }
        // The user takes the app's access back at Google.
        Credential credential = (Credential) manager.getCredential();
        // Both the access token and the refresh token are revoked, so a refresh cannot recover the
        // sign-in.
        for (String token : List.of(credential.getAccessToken(), credential.getRefreshToken())) {
            PlatformsTesting.fetch("https://oauth2.googleapis.com/revoke?token=" + token, Map.of(), "");
        }
        // Starting the stream must raise the initialisation error. After a further second of
        // idling, each message must have been shown exactly once despite the two visits.
        PlatformsTesting.start(live);
        waitFor(() -> dialogs(ctx.getString(R.string.error_initialisation_msg)) > 0);
        PlatformsTesting.idle(1000);
        assertEquals(1, dialogs(ctx.getString(R.string.msg_youtube_error_auth)));
        assertEquals(1, dialogs(ctx.getString(R.string.error_initialisation_msg)));
    }

    private static String recorded() {
        return PlatformsTesting.recorded("platforms");
    }

    @Test
    public void settingsRefreshStoresTheNewAccessToken() throws Exception {
        StreamSettingsActivity settings = signedIn();
        // A new auth flow is built for each read, so comparing the stored token before and after
        // shows that refreshCredential stored the new one.
        String old = yt.buildAuthFlow(ctx).loadCredential("0").getAccessToken();
        assertTrue(yt.refreshCredential(yt.buildAuthFlow(ctx).loadCredential("0")));
        String fresh = yt.buildAuthFlow(ctx).loadCredential("0").getAccessToken();
        assertTrue(fresh != null && !fresh.equals(old));
    }
}
