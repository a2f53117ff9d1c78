package ru.torritra.torritra.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.torritra.torritra.platforms.PlatformsTesting.waitFor;

import android.content.Context;
import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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

import ru.torritra.torritra.R;
import ru.torritra.torritra.live.overlay.ChatOverlayView;
import ru.torritra.torritra.live.platforms.twitch.TwitchManager;
import ru.torritra.torritra.live.service.ScreenLiveService;
import ru.torritra.torritra.live.settings.StreamSettingsActivity;
import ru.torritra.torritra.live.settings.StreamSettingsFragment;
import ru.torritra.torritra.live.settings.data.TwitchSettings;
import ru.torritra.torritra.utils.AppPreferences;

/** Twitch: sign-in, channel and key, ingests, title push, chat and sign-out against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TwitchTest {
    private Context ctx;
    /**
     * TwitchSettings is a shared singleton, so what sign-in stores is read back through it with
     * the context from setUp.
     */
    private final TwitchSettings twitch = TwitchSettings.INSTANCE;

    @Before
    public void setUp() {
        ctx = PlatformsTesting.setUp();
    }

    @Test
    public void signInFetchesChannelKeyAndIngestsAndSignOutRevokes() throws Exception {
        StreamSettingsFragment fragment = PlatformsTesting.streamSettings(PlatformsTesting.open(R.id.nav_live));
        StreamSettingsActivity settings = (StreamSettingsActivity) fragment.requireActivity();
        ListPreference platform = fragment.findPreference("broadcast_output_platform");
        // callChangeListener runs the preference's listener as a user choice would; the sign-in
        // that follows relies on Twitch being the chosen platform.
        platform.callChangeListener("Twitch");
        PlatformsTesting.signIn(settings, 3263);

        // Sign-in finishes asynchronously, so the key is awaited first, and the channel fields are
        // asserted only after it appears.
        waitFor(() -> "live_70001_standinkey".equals(twitch.getStreamKey(ctx)));
        assertEquals("Twitch", AppPreferences.getPlatform(ctx));
        assertEquals("70001", twitch.getChannelId(ctx));
        assertEquals("StandinStreamer", twitch.getChannelName(ctx));
        // Only available, non-deprecated ingests are offered; the list is cached.
        ListPreference ingests = fragment.findPreference(ctx.getString(R.string.pref_key_twitch_ingest));
        waitFor(() -> ingests.isEnabled() && ingests.getEntries() != null);
        assertEquals(1, ingests.getEntries().length);
        // The stored cache still holds all three ingests, while the list above offers one, so the
        // filtering applies to what is shown and not to what is kept.
        assertEquals(3, twitch.getIngests(ctx).size());
        ingests.callChangeListener(ingests.getEntryValues()[0].toString());
        assertEquals("rtmp://127.0.0.1:1935/app/live_70001_standinkey", twitch.getUrl(ctx));

        // With the chat row on, a stream to that ingest shows the channel's chat in the overlay.
        Preference chat = fragment.findPreference(ctx.getString(R.string.pref_stream_chat_enable_key));
        assertTrue(chat.isShown());
        chat.performClick();
        // The chat is drawn as a window over other apps, so that permission is granted in the
        // shadow settings before the stream starts.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windows = Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE));
        try (ServerSocket ingest = new ServerSocket(1935, 5, InetAddress.getByName("127.0.0.1"))) {
            ServiceController<ScreenLiveService> stream = Robolectric.buildService(ScreenLiveService.class,
                    new Intent().putExtra(Intent.EXTRA_INTENT, new Intent())).create().startCommand(0, 1);
            // accept blocks until the service connects, so the overlay checks run only once the
            // stream has reached the ingest.
            try (Socket peer = ingest.accept()) {
                waitFor(() -> windows.getViews().stream().anyMatch(v -> v instanceof ChatOverlayView
                        && ((ChatOverlayView) v).getText().toString().endsWith("viewer_one: hello stream")));
                // The channel's viewer count is reported with the app's device id (the instance-ID token).
                waitFor(() -> PlatformsTesting.recorded("capture").contains("\"viewers\":[17],\"device\":\""
                        + FirebaseInstanceId.getInstance().getToken() + "\""));
                // The service is destroyed while the peer socket is still open, and then both
                // sockets close as their blocks end.
                stream.destroy();
            }
        }

        // Title and category are pushed when the screen resumes.
        twitch.setTitle(ctx, "Just Chatting");
        twitch.setDescription(ctx, "Evening stream");
        // The recorded body puts the description, "Evening stream", in its "title" field, and the
        // game id comes from fetchGame.
        TwitchManager.INSTANCE.fetchGame(ctx);
        waitFor(() -> recordedContains("\"title\":\"Evening stream\",\"game_id\":\"509658\""));

        // The token is read before the switch so that its absence from the recording can be
        // awaited afterwards.
        String token = twitch.getApiToken(ctx);
        // Choosing another platform signs Twitch out. The wait ends once no recorded request holds
        // the token, and the local token must then be null.
        platform.callChangeListener("RTMP Server");
        waitFor(() -> !recordedContains(token));
        assertNull(twitch.getApiToken(ctx));
    }

    @Test
    public void redirectWithAnotherStateOrNoTokenIsRefused() {
        // Replacing '?' with '&' lets parseFragment read the query of the authorize URL, which
        // yields the state that was issued.
        String url = TwitchManager.INSTANCE.buildAuthorizeUrl();
        String state = TwitchManager.INSTANCE.parseFragment(url.replace('?', '&')).get("state");
        // A token with a state other than the issued one must be refused.
        assertFalse(TwitchManager.INSTANCE.handleAuthRedirect(ctx, new Intent().putExtra("url",
                "http://app.example/auth/twitch#access_token=t&scope=chat%3Aread&state=other")));
        // The issued state without access_token is refused too, and neither attempt may leave a
        // token stored.
        assertFalse(TwitchManager.INSTANCE.handleAuthRedirect(ctx, new Intent().putExtra("url",
                "http://app.example/auth/twitch#scope=chat%3Aread&state=" + state)));
        assertNull(twitch.getApiToken(ctx));
    }

    /**
     * Searches the "platforms" recording, unlike the viewer check above, which reads "capture".
     */
    private static boolean recordedContains(String s) {
        return PlatformsTesting.recorded("platforms").contains(s);
    }
}
