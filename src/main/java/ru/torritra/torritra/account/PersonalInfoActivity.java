/*
 * Shows one account page in a WebView. The "title" extra from the launching intent sets the
 * toolbar title and also decides which URL is built: either a widget events page or a signed API
 * section. onResume drives the flow: it sets up the toolbar and, while the WebView has no URL yet,
 * calls loadContent. loadContent configures the WebView, installs a handler for confirm dialogs
 * and, if the network is available, loads the page with a device-id header. A finished load fades
 * the WebView in and hides the spinner; a load error or no connection shows a dialog whose action
 * closes the activity.
 */
package ru.torritra.torritra.account;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.Map;

import ru.torritra.torritra.R;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.UiUtils;

public final class PersonalInfoActivity extends AppCompatActivity {

    /**
     * The title string resource, which buildUrl also switches on, so setupToolbar must set it
     * before buildUrl runs.
     */
    private int titleRes;

    /**
     * Cache from view id to view, created on first use by findCachedView.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Calls findViewById only on the first request for an id. A null result is stored too, but get
     * returns null either way, so that lookup simply runs again next time.
     */
    public View findCachedView(int id) {
        if (viewCache == null) viewCache = new HashMap<>();

        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }


    /**
     * Installs a new WebViewClient and starts the load; the client also handles later navigations
     * inside the WebView.
     */
    private final void loadPage(String pageUrl) {
        WebView webView = (WebView) findCachedView(R.id.activity_personal_webview);
        webView.setWebViewClient(new WebViewClient() {
            // Runs after every finished page load: it fades the WebView to full opacity over 500
            // ms and hides the spinner.
            @Override
            public void onPageFinished(WebView view, String url) {
                ((WebView) findCachedView(R.id.activity_personal_webview))
                        .animate()
                        .alpha(1.0f)
                        .setDuration(500L)
                        .start();
                ImageView progressBar = (LottieAnimationView) findCachedView(R.id.activity_personal_pb);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    int errorCode,
                    String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failed host lookup is shown as no connection; every other code gets the
                // generic load error. Both dialogs close the activity.
                if (errorCode == ERROR_HOST_LOOKUP) {
                    UiUtils.INSTANCE.showNoConnectionError(PersonalInfoActivity.this,
                            new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    finish();
                                }
                            });
                } else {
                    UiUtils.INSTANCE.showLoadError(PersonalInfoActivity.this,
                            new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    finish();
                                }
                            });
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate that failed validation is never accepted.
                handler.cancel();
            }
        });
        // The extra headers go only with this request; pages reached from it are requested without
        // them.
        webView.loadUrl(pageUrl, buildHeaders());
    }

    /**
     * Headers for the first request: a single device-id entry read from AppPreferences.
     */
    private final Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("device-id",
                AppPreferences.INSTANCE.getDeviceId(getApplicationContext()));
        return headers;
    }

    /**
     * The donates title gives <widget endpoint>/last-events?token=<widget id>. Withdrawals,
     * statistics and transactions give <api
     * endpoint>/mobile/<section>?user_id=<id>&sign=<signature>. For example, the statistics title
     * gives .../mobile/statistics?user_id=...&sign=..., with query values encoded by Uri.Builder.
     */
    private final String buildUrl() {
        Uri.Builder uriBuilder;
        String section;
        if (titleRes == R.string.title_account_donates) {
            uriBuilder = Uri.parse(AppPreferences.INSTANCE.getWidgetEndpoint(
                            getApplicationContext())).buildUpon()
                    .appendPath("last-events")
                    .appendQueryParameter("token",
                            AppPreferences.INSTANCE.getWidgetId(getApplicationContext()));
        } else {
            uriBuilder = Uri.parse(AppPreferences.INSTANCE.getApiEndpoint(
                    getApplicationContext())).buildUpon();
            switch (titleRes) {
                case R.string.title_account_withdrawals:
                    section = "withdraws";
                    break;
                case R.string.title_account_statistics:
                    section = "statistics";
                    break;
                case R.string.title_account_transactions:
                    section = "transactions";
                    break;
                // Any other title, including the fallback menu_user_account, leaves section null.
                default:
                    section = null;
            }
            uriBuilder
                    .appendPath("mobile")
                    .appendPath(section)
                    .appendQueryParameter("user_id",
                            AppPreferences.INSTANCE.getUserId(getApplicationContext()))
                    .appendQueryParameter("sign",
                            AppPreferences.INSTANCE.getAuthSignature(getApplicationContext()));
        }
        return uriBuilder.build().toString();
    }

    /**
     * Must run before loadContent, because it sets titleRes for buildUrl. Without a "title" extra,
     * menu_user_account is used.
     */
    private final void setupToolbar() {
        setSupportActionBar((MaterialToolbar) findCachedView(R.id.app_main_toolbar));
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        titleRes = getIntent().hasExtra("title")
                ? getIntent().getIntExtra("title", R.string.menu_user_account)
                : R.string.menu_user_account;
        ((TextView) findCachedView(R.id.app_main_toolbar_title))
                .setText(titleRes);
        ((MaterialToolbar) findCachedView(R.id.app_main_toolbar))
                .setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called only from onResume, and only while the WebView reports no URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private final void loadContent() {
        ImageView progressBar = (LottieAnimationView) findCachedView(R.id.activity_personal_pb);
        // The spinner stays until onPageFinished hides it.
        progressBar.setVisibility(View.VISIBLE);
        String pageUrl = buildUrl();
        WebView webView = (WebView) findCachedView(R.id.activity_personal_webview);
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setInitialScale(1);
        settings.setUseWideViewPort(true);
        // A page loaded over HTTPS may not load resources over plain HTTP.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Uses a hardware layer from API 16 (Jelly Bean) on, and a software layer on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true means the app owns the dialog, so the page's confirm() waits until
            // one of the two buttons confirms or cancels result; leaving the dialog cancels it.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new MaterialAlertDialogBuilder(PersonalInfoActivity.this, R.style.MaterialAlertDialogTheme)
                        .setTitle(R.string.title_js_dialog)
                        .setMessage(message)
                        .setPositiveButton(R.string.msg_ok, new JsConfirmListener(result))
                        .setNegativeButton(R.string.cancel, new JsCancelListener(result))
                        .setOnCancelListener(dialog -> result.cancel())
                        .create()
                        .show();
                return true;
            }
        });
        // Without a connection no request is made, and the dialog's action closes the activity.
        if (UiUtils.INSTANCE.isNetworkAvailable(getApplicationContext())) {
            loadPage(pageUrl);
        } else {
            UiUtils.INSTANCE.showNoConnectionError(this,
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            finish();
                        }
                    });
        }
    }

    /**
     * Only lays out the screen and restores saved WebView state; the page is loaded later, in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        getWindow().setBackgroundDrawable(null);
        // Saved history goes back into the WebView; onResume reloads only if getUrl still returns
        // null or an empty string.
        if (savedInstanceState != null) {
            ((WebView) findCachedView(R.id.activity_personal_webview))
                    .restoreState(savedInstanceState);
        }
    }

    /**
     * Stops loading, drops the history and child views, then destroys the WebView, which must not
     * be used after that; it then asks for finalization and a garbage collection run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebView webView = (WebView) findCachedView(R.id.activity_personal_webview);
        if (webView != null) {
            webView.setTag(null);
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
    }

    /**
     * Tells the WebView it is paused; overridePendingTransition(0, 0) removes the exit animation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        WebView webView = (WebView) findCachedView(R.id.activity_personal_webview);
        if (webView != null) {
            webView.onPause();
        }

        overridePendingTransition(0, 0);
    }

    /**
     * Runs on every resume. setupToolbar comes first so titleRes is set before loadContent builds
     * the URL; a WebView that already has a URL is only resumed, not reloaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupToolbar();
        WebView webView = (WebView) findCachedView(R.id.activity_personal_webview);
        String url = webView.getUrl();
        if (url == null || url.length() == 0) {
            loadContent();
        } else {
            webView.onResume();
        }
    }

    /**
     * Saves the WebView state into outState so that onCreate can hand it to restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        WebView webView = (WebView) findCachedView(R.id.activity_personal_webview);
        if (webView != null) {
            webView.saveState(outState);
        }
    }
}
