/*
 * Shows the login web page in a WebView and watches for the navigation back to OAUTH_URL followed
 * by "?". That URL is passed to LoginViewModel instead of being loaded. setupWebView wipes cookies
 * and cache, sets up the WebView and calls loadPage, which installs a WebViewClient that shows or
 * hides the Lottie progress view and catches the redirect. onResume runs setupWebView only while
 * the WebView has no URL, and otherwise resumes it. User data published by the view model is saved
 * to AppPreferences and the fragment is replaced with AccountFragment; null data shows a toast and
 * clears stored data. All view lookups go through findCachedView, whose cache is emptied in
 * onDestroyView.
 */
package ru.torritra.torritra.auth;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.account.AccountFragment;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.ToastHelper;
import ru.torritra.torritra.utils.UiUtils;

public final class AuthFragment extends Fragment {
    /**
     * Base address of the login page; any URL that starts with this value followed by "?" is
     * treated as the redirect that carries the login result.
     */
    private static final String OAUTH_URL = "https://service.example/mobile/oauth";
    /**
     * Starts true, is set true in onPageStarted and false on a load error; onPageFinished changes
     * the UI only while it is true.
     */
    private boolean loading = true;
    private static final String TAG = AuthFragment.class.getSimpleName();
    private LoginViewModel viewModel;

    public final boolean isLoading() {
        return loading;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Removing cookies before loading means each login starts with no earlier session; flush
        // writes the removal to storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        // findCachedView returns null before the fragment view exists; this method relies on being
        // called from onResume, when the view is present.
        WebView webView = (WebView) findCachedView(R.id.fragment_oauth_webview);

        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // A 1 percent initial scale together with the wide viewport shows the page zoomed out to
        // fit the screen width.
        webView.setInitialScale(1);
        webView.getSettings().setUseWideViewPort(true);


        // HTTP subresources are never loaded inside an HTTPS page.
        webView.getSettings().setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);


        final WebSettings webSettings = webView.getSettings();

        // Drop the WebView marker and use full Chrome version numbers in the user agent
        String customUserAgent = webSettings.getUserAgentString();
        customUserAgent = customUserAgent.replace("; wv)", ")");
        customUserAgent = customUserAgent.replace("Chrome/39.0.0.0", "Chrome/39.0.2171.65");
        customUserAgent = customUserAgent.replace("Chrome/33.0.0.0", "Chrome/33.0.1750.152");
        customUserAgent = customUserAgent.replace("Chrome/30.0.0.0", "Chrome/30.0.1599.101");
        webSettings.setUserAgentString(customUserAgent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // JavaScript confirm() prompts from the page are shown as native dialogs by
        // JsDialogChromeClient.
        webView.setWebChromeClient(new JsDialogChromeClient());

        loadPage(OAUTH_URL);
    }

    /**
     * Installs a new WebViewClient on every call, so a pull-to-refresh reload also replaces the
     * client before loading the URL.
     */
    private void loadPage(String url) {
        WebView webView = (WebView) findCachedView(R.id.fragment_oauth_webview);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every navigation, redirects included, marks the page as loading and shows the
                // spinner.
                loading = true;
                LottieAnimationView progressView = (LottieAnimationView) findCachedView(R.id.fragment_oauth_pb);
                if (progressView != null) progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Skipped after onReceivedError, so a failed page is neither faded in nor has its
                // spinner hidden here.
                if (loading) {
                    WebView webView = (WebView) findCachedView(R.id.fragment_oauth_webview);
                    // Ordinary pages fade the WebView back in over 500 ms, undoing the alpha 0 set
                    // by refresh or onLoginRedirect. The login redirect (OAUTH_URL, then "?", then
                    // any query) is stopped instead, so it is never shown while login completes.
                    if (!url.startsWith(OAUTH_URL + "?")) {
                        if (webView != null)
                            webView.animate().alpha(1f).setDuration(500).start();
                        LottieAnimationView progressView = (LottieAnimationView) findCachedView(R.id.fragment_oauth_pb);
                        if(progressView != null)
                            progressView.setVisibility(View.GONE);
                    } else if (webView != null) webView.stopLoading();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override;

                // Returning true cancels the WebView navigation, and login continues in
                // onLoginRedirect; any other URL gets the default answer, so the WebView loads it
                // itself.
                if (url != null && url.startsWith(OAUTH_URL + "?")) {
                    override = true;
                    onLoginRedirect(url);
                } else {
                    override = super.shouldOverrideUrlLoading(view, url);
                }
                return override;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loading = false;

                // A failed host lookup shows the no-internet dialog; every other error code shows
                // the generic error dialog.
                if (errorCode == ERROR_HOST_LOOKUP) {
                    UiUtils.showNoInternetDialog(getActivity());
                } else {
                    UiUtils.showErrorDialog(getActivity());
                }
            }

            // Certificate errors are handled by the platform default
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view model is scoped to this fragment, so a login started before a configuration
        // change still delivers its result afterwards.
        viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        if (viewModel != null && viewModel.getUserData() != null)
            viewModel.getUserData().observe(getViewLifecycleOwner(), userData -> {
                LottieAnimationView progressView = (LottieAnimationView) findCachedView(R.id.fragment_oauth_pb);
                if (progressView != null) progressView.setVisibility(View.INVISIBLE);
                if (userData != null) {
                    // Stores the received user data, then asks MainActivity to refresh its
                    // navigation header.
                    AppPreferences.INSTANCE.saveUserData(getContext(), userData);

                    FragmentActivity activity = getActivity();
                    if(activity!=null && activity instanceof MainActivity){
                        ((MainActivity) activity).setupNavHeader();
                    }
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        if (fragmentTransaction != null) {
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            // Swaps in AccountFragment and adds the swap to the back stack, so
                            // Back returns here. commitAllowingStateLoss lets the commit run even
                            // after the activity state was saved.
                            fragmentTransaction.replace(R.id.fragment_main, new AccountFragment());
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    }
                } else {
                    // When the fragment is detached, ToastHelper receives a null context.
                    ToastHelper.showToast(getActivity() != null ? getActivity().getApplicationContext() : null,
                            R.string.error_try_again);
                    AppPreferences.INSTANCE.clearUserData(getContext());
                }
            });

        if (savedInstanceState != null) {
            WebView webView = (WebView) findCachedView(R.id.fragment_oauth_webview);
            if (webView != null) webView.restoreState(savedInstanceState);
        }
        SwipeRefreshLayout swipeRefreshLayout =
                (SwipeRefreshLayout) findCachedView(R.id.fragment_oauth_swipe_refresh_layout);
        // Pull-to-refresh hides the WebView, drops the refresh indicator at once and reloads the
        // login page; the fade-in in onPageFinished shows the WebView again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            WebView webView = (WebView) findCachedView(R.id.fragment_oauth_webview);
            webView.setAlpha(0f);
            swipeRefreshLayout.setRefreshing(false);
            loadPage(OAUTH_URL);
        });
    }

    /**
     * Called from shouldOverrideUrlLoading with the full redirect URL. It hides the keyboard,
     * shows the spinner, hides the WebView and hands the URL to the view model, whose result
     * reaches the userData observer.
     */
    public void onLoginRedirect(String url) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).hideKeyboard();
        }
        LottieAnimationView progressView = (LottieAnimationView) findCachedView(R.id.fragment_oauth_pb);
        if (progressView != null) progressView.setVisibility(View.VISIBLE);
        WebView webView = (WebView) findCachedView(R.id.fragment_oauth_webview);
        if (webView != null) webView.setAlpha(0f);

        if (viewModel != null) viewModel.handleLoginUri(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any login still running, so no result arrives for a fragment that is gone.
        if (viewModel != null) viewModel.cancelLogIn();

        WebView webView = (WebView) findCachedView(R.id.fragment_oauth_webview);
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops references to the destroyed views, so the next view is looked up fresh instead of
        // returning stale instances.
        clearViewCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if(activity!=null && activity instanceof MainActivity){
            ((MainActivity) activity).setToolbarTitle(R.string.menu_account);
        }

        WebView webView = (WebView) findCachedView(R.id.fragment_oauth_webview);
        // A null or empty URL means nothing has been loaded yet, so the full setup runs; otherwise
        // the WebView already holds a page and is only resumed.
        if (webView.getUrl() == null || webView.getUrl().isEmpty()) {
            setupWebView();
        } else {
            webView.onResume();
        }
    }

    /**
     * Maps view id to View; created lazily by findCachedView and can also hold null entries.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Clear cached views
     */
    public void clearViewCache() {
        if (viewCache != null) viewCache.clear();
    }

    /**
     * Find view by id
     *
     * @param viewId id for view search
     * @return View
     */
    public View findCachedView(int viewId) {
        if (viewCache == null) viewCache = new HashMap<>();

        View view = null;

        // A null entry counts as a miss, so a view not found before is searched for again; if
        // findViewById returned null, null is stored and the next call retries.
        if (viewCache.get(viewId) != null) {
            view = viewCache.get(viewId);
        } else {
            View rootView = getView();
            // Before onCreateView or after onDestroyView there is no root view; null is returned
            // and nothing is cached.
            if (rootView == null) return null;

            view = rootView.findViewById(viewId);

            viewCache.put(viewId, view);
        }
        return view;
    }

}
