/*
 * Drives the Facebook platform against StandInServer: sign-in through the SDK's login activity,
 * page listing and live-video creation through FacebookLiveApi's suspend functions, the comment
 * stream through FacebookChatClient, and full starts from the Live screen through
 * ScreenLiveService. Every test begins signed in because setUp stores a token, and tests that need
 * the signed-out path clear it first. Dialogs are found through ShadowDialog and awaited with
 * waitFor, since the app shows them after background work finishes.
 */
package ru.torritra.torritra.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.torritra.torritra.platforms.PlatformsTesting.waitFor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ru.torritra.torritra.R;
import ru.torritra.torritra.TestSupport;
import ru.torritra.torritra.live.overlay.MessageListener;
import ru.torritra.torritra.live.overlay.ResultListener;
import ru.torritra.torritra.live.platforms.facebook.FacebookAccount;
import ru.torritra.torritra.live.platforms.facebook.FacebookChatClient;
import ru.torritra.torritra.live.platforms.facebook.FacebookLiveApi;
import ru.torritra.torritra.live.platforms.facebook.LoginHelper;
import ru.torritra.torritra.live.service.ScreenLiveService;
import ru.torritra.torritra.live.settings.StreamSettingsActivity;
import ru.torritra.torritra.live.settings.StreamSettingsFragment;
import ru.torritra.torritra.live.settings.data.FacebookSettings;
import ru.torritra.torritra.utils.AppPreferences;

/** Facebook: pages, the live video, its comment stream, viewers and the sign-error relay. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private Context ctx;
    private final FacebookLiveApi api = FacebookLiveApi.INSTANCE;
    /**
     * FacebookSettings holds what createBroadcast stores: the live video id, the ingest URL and
     * the owner id that the tests read back.
     */
    private final FacebookSettings fb = FacebookSettings.instance;

    @Before
    public void setUp() {
        ctx = PlatformsTesting.setUp();
        // What LoginHelper keeps from a successful SDK login.
        FacebookLiveApi.setAccessToken("fb-user-token-standin");
    }

    @Test
    public void signsInThroughTheSdkAndKeepsTheToken() {
        // The SDK must be initialized before its login activity and AccessToken can be used; the
        // token is cleared so that choosing Facebook starts a sign-in instead of reusing the one
        // from setUp.
        FacebookSdk.sdkInitialize(ctx);
        FacebookLiveApi.setAccessToken(null);
        StreamSettingsActivity settings = PlatformsTesting.settings();
        StreamSettingsFragment fragment = PlatformsTesting.fragment(settings);
        fragment.findPreference("broadcast_output_platform").callChangeListener("Facebook");
        Intent login = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // The token the SDK would hand back carries the app id, the permissions LoginHelper asks
        // for and an expiry one hour ahead.
        AccessToken token = new AccessToken("fb-user-token-standin", FacebookSdk.getApplicationId(), "90001",
                LoginHelper.INSTANCE.readPermissions(), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        // Delivering the login result to the settings activity is what makes the app save the
        // platform and the token and show the privacy setting.
        shadowOf(settings).receiveResult(login, Activity.RESULT_OK, LoginResults.tokenResult(login, token));
        assertEquals("Facebook", AppPreferences.getPlatform(ctx));
        assertEquals("fb-user-token-standin", FacebookLiveApi.getAccessToken());
        assertTrue(fragment.findPreference(ctx.getString(R.string.pref_key_facebook_privacy)).isVisible());
    }

    @Test
    public void createsLiveVideoOnAPageReadsCommentsAndViewers() throws Exception {
        // runBlocking lets Java call the suspend functions: each lambda receives a scope and the
        // continuation it passes on.
        List<FacebookAccount> pages = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> api.fetchAccounts(ctx, c));
        assertEquals("Standin Page", pages.get(0).getName());
        assertTrue(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> api.createBroadcast(ctx, pages.get(0), c)));
        String live = fb.getLiveVideoId(ctx);
        // The ingest URL is built from the id that createBroadcast stored, so that id is read back
        // before the check.
        assertTrue(fb.getUrl(ctx).startsWith("rtmps://live-api-s.facebook.com:443/rtmp/" + live));
        assertEquals("90101", fb.getChannelId(ctx));
        assertEquals("9", BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> api.fetchLiveStream(ctx, c)));

        List<String> lines = new ArrayList<>();
        // A one-element array is used because the anonymous listener can only change state that it
        // reaches through a final reference.
        boolean[] open = {false};
        FacebookChatClient chat = new FacebookChatClient(live, new ResultListener() {
            @Override
            public void onDisconnected(boolean failed, int attempts) {
            }

            @Override
            public void onConnected() {
                open[0] = true;
            }
        });
        chat.addListener((MessageListener) lines::add);
        chat.start();
        // The client delivers messages off the test thread, so the test polls until two have
        // arrived; each line is the author in bold, a colon, then the text.
        waitFor(() -> lines.size() == 2);
        assertTrue(open[0]);
        assertEquals("<b>Fan One</b>: Great stream", lines.get(0));
        chat.stop();
    }

    private static AlertDialog dialog() {
        // Returns null unless the latest dialog is an AlertDialog that is showing, so waitFor can
        // poll for the next one and a dismissed dialog is never returned.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** The dialog's message, or "" for one without (the page picker). */
    private static String message(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void twoStreamsFromTheLiveScreenGoToThePageWithCommentsAndViewers() throws Exception {
        AppPreferences.setPlatform(ctx, "Facebook");
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windows = Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE));
        Fragment live = TestSupport.open(R.id.nav_live);
        // Chat is switched on so that the overlay window with comments appears during the stream.
        TestSupport.streamSettings(live).findPreference(ctx.getString(R.string.pref_stream_chat_enable_key)).performClick();
        // Two rounds check that a second start, made after the first round's service has stopped,
        // behaves the same way.
        for (int i = 1; i <= 2; i++) {
            PlatformsTesting.start(live);
            waitFor(() -> dialog() != null);
            // Confirming the page picker starts the broadcast; Robolectric only records the
            // started service, so the test builds ScreenLiveService from the recorded intent and
            // runs its start command itself.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> shadowOf((Application) ctx).peekNextStartedService() != null);
            ServiceController<ScreenLiveService> service = Robolectric.buildService(ScreenLiveService.class,
                    shadowOf((Application) ctx).getNextStartedService()).create().startCommand(0, 1);
            String video = fb.getLiveVideoId(ctx);
            // Waits until the server has seen the new live video with the page as its owner.
            waitFor(() -> PlatformsTesting.recorded("platforms").contains("\"" + video + "\":{\"owner\":\"90101\""));
            // The chat overlay is a TextView added to the window manager, and it shows the comment
            // once the stream is reading chat.
            waitFor(() -> windows.getViews().stream().anyMatch(v -> v instanceof TextView
                    && ((TextView) v).getText().toString().endsWith("Fan One: Great stream")));
            // i is copied because the lambda needs an effectively final value.
            int streams = i;
            // Each stream adds capture records that carry the page name and a viewer list starting
            // at 9; more than i pieces after splitting on that pattern means the record for this
            // round has arrived.
            waitFor(() -> PlatformsTesting.recorded("capture").split("\"username\":\"Standin Page\"[^}]*\"viewers\":\\[9").length > streams);
            // Tapping the button again ends the stream; the service stops itself, then it is
            // destroyed and the looper is idled so the next round starts clean.
            live.requireView().findViewById(R.id.stream_button).performClick();
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            PlatformsTesting.idle(300);
        }
        // A token that Facebook refuses now: the sign-in dialog shows once, not again for the earlier start's receiver.
        FacebookLiveApi.setAccessToken("expired");
        PlatformsTesting.start(live);
        String auth = ctx.getString(R.string.msg_facebook_error_auth);
        waitFor(() -> dialog() != null && message(dialog()).equals(auth));
        // The extra second gives a receiver left over from an earlier start time to show a second
        // dialog, which the count then rules out.
        PlatformsTesting.idle(1000);
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && message((AlertDialog) d).equals(auth)).count());
    }

    @Test
    public void otherGraphErrorShowsFacebooksMessage() {
        AppPreferences.setPlatform(ctx, "Facebook");
        PlatformsTesting.start(TestSupport.open(R.id.nav_live));
        waitFor(() -> dialog() != null);
        ListView pages = dialog().getListView();
        // Choosing the second page, at position 1, before confirming makes the server answer with
        // an error other than a sign-in one, and the dialog shows the server's own message.
        pages.performItemClick(pages.getAdapter().getView(1, null, pages), 1, pages.getItemIdAtPosition(1));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog() != null && message(dialog()).startsWith("(#200) "));
    }

    @Test
    public void startWithoutSignInShowsTheSignInDialog() {
        // With no token at all, the start stops at the same sign-in message that a refused token
        // produces.
        FacebookLiveApi.setAccessToken(null);
        AppPreferences.setPlatform(ctx, "Facebook");
        PlatformsTesting.start(TestSupport.open(R.id.nav_live));
        waitFor(() -> dialog() != null);
        assertEquals(ctx.getString(R.string.msg_facebook_error_auth), message(dialog()));
    }
}
