/*
 * Covers the account side of the app: the OAuth login page in a WebView, the account screen it
 * leads to, the signed statistics and donations pages, and logout. The WebView does not run the
 * page here, so tests fetch OAUTH with StartTesting.fetch to get the form and the 302 redirect,
 * then pass the redirect to the WebView client as the page would. User data is read back from
 * AppPreferences and the USER_INFO shared preferences. Server-side effects such as failed logins
 * and logouts are read from the "start" recording.
 */
package ru.torritra.torritra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torritra.torritra.start.StartTesting.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.account.AccountFragment;
import ru.torritra.torritra.account.PersonalInfoActivity;
import ru.torritra.torritra.auth.AuthFragment;
import ru.torritra.torritra.utils.AppPreferences;

/** Login, account pages, logout and the widgets token against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The login page, and also the address that the redirect returns to with user_id, private_key
     * and service_id in its query.
     */
    private static final String OAUTH = "https://service.example/mobile/oauth";
    private Context ctx;
    private SharedPreferences user;

    @Before
    public void setUp() {
        ctx = StartTesting.setUp();
        // The preferences file the app writes user fields to, read here for keys such as widget_id
        // and user_email.
        user = ctx.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE);
    }

    private static ShadowWebView web(android.app.Activity a, int id) {
        return shadowOf((WebView) a.findViewById(id));
    }

    /** The page takes no plain-HTTP content, and a confirm() left with Back gets its answer (cancel). */
    private static void pageIsGuarded(android.app.Activity a, int id) {
        WebView view = a.findViewById(id);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        // A JsResult without a receiver is enough, since only its cancelled flag is checked.
        JsResult result = new JsResult(null);
        shadowOf(view).getWebChromeClient().onJsConfirm(view, view.getUrl(), "Leave?", result);
        // Cancelling the dialog acts as Back, and idling runs the cancel handling before the flag
        // is read.
        ShadowDialog.getLatestDialog().cancel();
        StartTesting.idle(0);
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void loginPageRedirectLogsInAndShowsTheAccount() throws Exception {
        MainActivity host = StartTesting.account();
        ShadowWebView page = web(host, R.id.fragment_oauth_webview);
        assertEquals(OAUTH, page.getLastLoadedUrl());
        pageIsGuarded(host, R.id.fragment_oauth_webview);
        // What the WebView does with the page: submit its form and follow to the redirect.
        assertTrue(StartTesting.fetch(OAUTH, Map.of(), null)[1].contains("<form"));
        String[] redirect = StartTesting.fetch(OAUTH, Map.of(), "login=demo&password=demo-pass");
        assertEquals("302", redirect[0]);
        // The client must claim the redirect (true) rather than let the WebView load it, since
        // handling it is what logs the user in.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading((WebView) host.findViewById(R.id.fragment_oauth_webview), redirect[1]));

        // The login counts as finished only when the account fragment is shown and widget_id is
        // stored, which comes from a later request.
        waitFor(() -> host.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof AccountFragment
                && user.contains("widget_id"));
        assertEquals(StartTesting.USER, AppPreferences.getUserId(ctx));
        assertEquals("7", AppPreferences.getServiceId(ctx));
        assertEquals("Demo Streamer", AppPreferences.getUserName(ctx));
        assertEquals("demo@service.example", user.getString("user_email", null));
        assertEquals("https://mobapi.service.example/static/img/avatar-1001.png", AppPreferences.getAvatarUrl(ctx));
        // The username field fills asynchronously after the account data loads.
        waitFor(() -> "demo_streamer".contentEquals(((TextView) host.findViewById(R.id.fragment_account_username_tv)).getText()));
    }

    @Test
    public void failedLoginClearsTheUserAndReportsIt() throws Exception {
        MainActivity host = StartTesting.account();
        web(host, R.id.fragment_oauth_webview).getWebViewClient().shouldOverrideUrlLoading(
                (WebView) host.findViewById(R.id.fragment_oauth_webview), OAUTH + "?user_id=1002&private_key=wrong&service_id=7");
        waitFor(() -> ctx.getString(R.string.error_data_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppPreferences.getUserId(ctx));
        // The failure is reported with the user id taken from the redirect, and no user id remains
        // stored locally.
        waitFor(() -> StartTesting.recorded("start").contains("{\"host\":\"mobapi.service.example\",\"type\":\"authfail\",\"user_id\":\"1002\"}"));
    }

    @Test
    public void accountButtonsOpenSignedPagesAndLoadErrorsClose() throws Exception {
        // logIn stores credentials without the login page, so the account screen opens directly.
        StartTesting.logIn(ctx);
        MainActivity host = StartTesting.account();
        assertEquals("ID: 1001", ((TextView) host.findViewById(R.id.fragment_account_user_id_tv)).getText().toString());
        assertEquals("Demo Streamer", ((TextView) host.findViewById(R.id.fragment_account_name_tv)).getText().toString());

        host.findViewById(R.id.fragment_account_statistics_btn).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, intent).setup().get();
        ShadowWebView page = web(info, R.id.activity_personal_webview);
        String url = page.getLastLoadedUrl();
        // The URL carries user_id and the signature from AppPreferences, and the load also sends a
        // device-id header.
        assertEquals("https://mobapi.service.example/mobile/statistics?user_id=1001&sign=" + AppPreferences.getAuthSignature(ctx), url);
        assertTrue(page.getLastAdditionalHttpHeaders().containsKey("device-id"));
        pageIsGuarded(info, R.id.activity_personal_webview);
        assertTrue(StartTesting.fetch(url, Map.of(), null)[1].contains("<td>120</td>"));

        // -2 is WebViewClient's host-lookup error. The page answers it with a dialog whose
        // positive button closes the activity.
        page.getWebViewClient().onReceivedError((WebView) info.findViewById(R.id.activity_personal_webview), -2, "no host", url);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(info::isFinishing);

        // Donations: the widget endpoint's last events with the widgets token (job 9 stores it).
        AppPreferences.requestWidgetsToken(ctx);
        // The widgets token arrives asynchronously, so it is awaited before the donations button
        // is used.
        waitFor(() -> user.contains("widget_id"));
        host.findViewById(R.id.fragment_account_donates_btn).performClick();
        info = Robolectric.buildActivity(PersonalInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        url = web(info, R.id.activity_personal_webview).getLastLoadedUrl();
        // The donations page is opened with the stored widget id as its token.
        assertEquals("https://widget.service.example/last-events?token=" + AppPreferences.getWidgetId(ctx), url);
        assertTrue(StartTesting.fetch(url, Map.of(), null)[1].contains("Nice stream"));
    }

    @Test
    public void logoutTellsTheServerClearsTheUserAndShowsLogin() throws Exception {
        StartTesting.logIn(ctx);
        MainActivity host = StartTesting.account();
        host.findViewById(R.id.fragment_account_logout_btn).performClick();
        waitFor(() -> host.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof AuthFragment);
        assertFalse(AppPreferences.hasUserCredentials(ctx));
        // The logout is recorded under "logouts" with user 1001; (?s) lets the pattern span line
        // breaks in the recording.
        waitFor(() -> StartTesting.recorded("start").matches("(?s).*\"logouts\":\\[[^\\]]*\"1001\".*"));
    }
}
