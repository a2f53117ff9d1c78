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
    private static final String OAUTH_URL = "https://service.example/mobile/oauth";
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
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        WebView fragment_oauth_webview = (WebView) findCachedView(R.id.fragment_oauth_webview);

        fragment_oauth_webview.clearCache(true);
        fragment_oauth_webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        fragment_oauth_webview.setInitialScale(1);
        fragment_oauth_webview.getSettings().setUseWideViewPort(true);


        fragment_oauth_webview.getSettings().setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        fragment_oauth_webview.getSettings().setJavaScriptEnabled(true);
        fragment_oauth_webview.getSettings().setDomStorageEnabled(true);


        final WebSettings localWebSettings = fragment_oauth_webview.getSettings();

        // Drop the WebView marker and use full Chrome version numbers in the user agent
        String customUserAgent = localWebSettings.getUserAgentString();
        customUserAgent = customUserAgent.replace("; wv)", ")");
        customUserAgent = customUserAgent.replace("Chrome/39.0.0.0", "Chrome/39.0.2171.65");
        customUserAgent = customUserAgent.replace("Chrome/33.0.0.0", "Chrome/33.0.1750.152");
        customUserAgent = customUserAgent.replace("Chrome/30.0.0.0", "Chrome/30.0.1599.101");
        localWebSettings.setUserAgentString(customUserAgent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            fragment_oauth_webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else {
            fragment_oauth_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        fragment_oauth_webview.setWebChromeClient(new JsDialogChromeClient());

        loadPage(OAUTH_URL);
    }

    private void loadPage(String url) {
        WebView fragment_oauth_webview = (WebView) findCachedView(R.id.fragment_oauth_webview);
        fragment_oauth_webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading = true;
                LottieAnimationView fragment_oauth_pb = (LottieAnimationView) findCachedView(R.id.fragment_oauth_pb);
                if (fragment_oauth_pb != null) fragment_oauth_pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loading) {
                    WebView fragment_oauth_webview = (WebView) findCachedView(R.id.fragment_oauth_webview);
                    if (!url.startsWith(OAUTH_URL + "?")) {
                        if (fragment_oauth_webview != null)
                            fragment_oauth_webview.animate().alpha(1f).setDuration(500).start();
                        LottieAnimationView fragment_oauth_pb = (LottieAnimationView) findCachedView(R.id.fragment_oauth_pb);
                        if(fragment_oauth_pb != null)
                            fragment_oauth_pb.setVisibility(View.GONE);
                    } else if (fragment_oauth_webview != null) fragment_oauth_webview.stopLoading();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override;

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

                if (errorCode == ERROR_HOST_LOOKUP) {
                    UiUtils.showNoInternetSnackbar$default(UiUtils.INSTANCE, getActivity(), null, 2, null);
                } else {
                    UiUtils.showErrorSnackbar$default(UiUtils.INSTANCE, getActivity(), null, 2, null);
                }
            }

            // Certificate errors are handled by the platform default
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
        fragment_oauth_webview.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        if (viewModel != null && viewModel.getUserData() != null)
            viewModel.getUserData().observe(getViewLifecycleOwner(), userData -> {
                LottieAnimationView fragment_oauth_pb = (LottieAnimationView) findCachedView(R.id.fragment_oauth_pb);
                if (fragment_oauth_pb != null) fragment_oauth_pb.setVisibility(View.INVISIBLE);
                if (userData != null) {
                    AppPreferences.INSTANCE.saveUserData(getContext(), userData);

                    FragmentActivity activity = getActivity();
                    if(activity!=null && activity instanceof MainActivity){
                        ((MainActivity) activity).setupNavHeader();
                    }
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        if (fragmentTransaction != null) {
                            // fragment open transition
                            fragmentTransaction.setTransition(4097);
                            fragmentTransaction.replace(R.id.fragment_main, new AccountFragment());
                            fragmentTransaction.addToBackStack((String)null);
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    }
                } else {
                    ToastHelper.showToast$default(ToastHelper.INSTANCE, getActivity() != null ? getActivity().getApplicationContext() : null,
                            Integer.valueOf(R.string.error_try_again), null, 0L, 12, null);
                    AppPreferences.INSTANCE.clearUserData(getContext());
                }
            });

        if (savedInstanceState != null) {
            WebView fragment_oauth_webview = (WebView) findCachedView(R.id.fragment_oauth_webview);
            if (fragment_oauth_webview != null) fragment_oauth_webview.restoreState(savedInstanceState);
        }
        SwipeRefreshLayout fragment_oauth_swipe_refresh_layout =
                (SwipeRefreshLayout) findCachedView(R.id.fragment_oauth_swipe_refresh_layout);
        fragment_oauth_swipe_refresh_layout.setOnRefreshListener(() -> {
            WebView fragment_oauth_webview = (WebView) findCachedView(R.id.fragment_oauth_webview);
            fragment_oauth_webview.setAlpha(0f);
            fragment_oauth_swipe_refresh_layout.setRefreshing(false);
            loadPage(OAUTH_URL);
        });
    }

    public void onLoginRedirect(String url) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).hideKeyboard();
        }
        LottieAnimationView fragment_oauth_pb = (LottieAnimationView) findCachedView(R.id.fragment_oauth_pb);
        if (fragment_oauth_pb != null) fragment_oauth_pb.setVisibility(View.VISIBLE);
        WebView fragment_oauth_webview = (WebView) findCachedView(R.id.fragment_oauth_webview);
        if (fragment_oauth_webview != null) fragment_oauth_webview.setAlpha(0f);

        if (viewModel != null) viewModel.handleLoginUri(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewModel != null) viewModel.cancelLogIn();

        WebView fragment_oauth_webview = (WebView) findCachedView(R.id.fragment_oauth_webview);
        if (fragment_oauth_webview != null) {
            fragment_oauth_webview.setTag(null);
            fragment_oauth_webview.stopLoading();
            fragment_oauth_webview.clearHistory();
            fragment_oauth_webview.removeAllViews();
            fragment_oauth_webview.destroy();
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        clearViewCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if(activity!=null && activity instanceof MainActivity){
            ((MainActivity) activity).setToolbarTitle(R.string.menu_account);
        }

        WebView fragment_oauth_webview = (WebView) findCachedView(R.id.fragment_oauth_webview);
        if (fragment_oauth_webview.getUrl() == null || fragment_oauth_webview.getUrl().isEmpty()) {
            setupWebView();
        } else {
            fragment_oauth_webview.onResume();
        }
    }

    private HashMap viewCache;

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
        if (viewCache == null) viewCache = new HashMap();

        View rootView = null;

        if (viewCache.get(viewId) != null) {
            rootView = (View) viewCache.get(viewId);
        } else {
            View v = getView();
            if (v == null) return null;

            rootView = v.findViewById(viewId);

            viewCache.put(viewId, rootView);
        }
        return rootView;
    }

}
