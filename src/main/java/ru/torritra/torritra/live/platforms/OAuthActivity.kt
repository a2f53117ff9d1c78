/*
 * Runs an OAuth sign-in in a full-screen WebView and hands the redirect URL back to the caller.
 * onCreate calls loadAuthPage, which reads the url, ru and platform extras set by the companion's
 * intent builders and loads the start page. Any navigation whose URL starts with the ru prefix
 * finishes the activity with RESULT_OK, the full URL and the platform. A reported load error
 * finishes with RESULT_CANCELED. Popups opened by page script are stacked as extra WebViews above
 * the root layout's first two children, and back presses close them before they walk the main
 * WebView's history.
 */
package ru.torritra.torritra.live.platforms

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import ru.torritra.torritra.R
import ru.torritra.torritra.R.id.activity_oauth_pb
import ru.torritra.torritra.R.id.activity_oauth_root
import ru.torritra.torritra.R.id.activity_oauth_webview
import ru.torritra.torritra.utils.DialogHelper
import ru.torritra.torritra.utils.UiUtils

class OAuthActivity : Activity() {

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadAuthPage() {
        if (UiUtils.isNetworkAvailable(applicationContext)) {
            val data = this.intent
            val url = data.getStringExtra("url")
            val redirectUrl = data.getStringExtra("ru")
            val platform = data.getStringExtra("platform")

            // For Youtube only, all WebView cookies are wiped and flushed first, so the sign-in
            // does not start inside a previous session.
            if(platform == "Youtube") {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            }

            findViewById<WebView>(activity_oauth_webview).settings.javaScriptEnabled = true
            // Drop the WebView marker and pin full Chrome versions in the user agent
            findViewById<WebView>(activity_oauth_webview).settings.userAgentString = findViewById<WebView>(activity_oauth_webview).settings.userAgentString
                    .replace("; wv)", ")")
                    .replace("Chrome/39.0.0.0", "Chrome/39.0.2171.65")
                    .replace("Chrome/33.0.0.0", "Chrome/33.0.1750.152")
                    .replace("Chrome/30.0.0.0", "Chrome/30.0.1599.101")
            findViewById<WebView>(activity_oauth_webview).webChromeClient = ChromeClient()
            findViewById<WebView>(activity_oauth_webview).webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Each finished page fades the WebView to full opacity and hides the Lottie
                    // loading animation.
                    findViewById<WebView>(activity_oauth_webview).animate().alpha(1.0f)
                    this@OAuthActivity.findViewById<LottieAnimationView>(activity_oauth_pb).visibility = View.GONE
                }

                // Any error reported here cancels the whole flow, and the caller gets
                // RESULT_CANCELED with no data.
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    this@OAuthActivity.setResult(RESULT_CANCELED)
                    this@OAuthActivity.finish()
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (url.startsWith(redirectUrl!!)) {
                        val intent = Intent()
                                .putExtra("url", url)
                                .putExtra("platform", platform)

                        finishWithResult(intent)

                        return true
                    }
                    // URLs outside the redirect prefix get the default WebView handling.
                    return super.shouldOverrideUrlLoading(view, url)
                }
            }
            findViewById<WebView>(activity_oauth_webview).loadUrl(url)
        } else {
            // Without a network connection no page loads, and tapping the dialog finishes the
            // activity with no result set, which the caller receives as canceled.
            UiUtils.showNoInternetDialog(this, View.OnClickListener { this@OAuthActivity.finish() })
        }
    }

    fun finishWithResult(intent: Intent) {
        this.setResult(RESULT_OK, intent)
        this.finish()
    }

    /**
     * Reports every console message as handled. Only an ERROR whose text contains this
     * syntax-error phrase shows a non-cancelable dialog, stops loading and reruns loadAuthPage,
     * which reloads the start URL and, for Youtube, clears cookies again.
     */
    fun handleConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            if (consoleMessage.message().contains("Uncaught Syntax Error: Unexpected identifier")) {
                DialogHelper.showMessage(this@OAuthActivity, consoleMessage.message(), cancelable = false)
                findViewById<WebView>(activity_oauth_webview).stopLoading()
                loadAuthPage()
            }
        }
        return true
    }

    inner class ChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            return this@OAuthActivity.handleConsoleMessage(consoleMessage)
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(webView: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val newWebView = WebView(baseContext)
            newWebView.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.color_violet_accent))
            newWebView.webViewClient = WebViewClient()
            newWebView.webChromeClient = object : WebChromeClient() {
                // A popup that closes itself from script is taken out of the root layout and
                // destroyed.
                override fun onCloseWindow(webView: WebView) {
                    super.onCloseWindow(webView)
                    findViewById<FrameLayout>(activity_oauth_root).removeView(webView)
                    webView.destroy()
                }

                // Console errors from popups go through the same reload check as those from the
                // main page.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    return this@OAuthActivity.handleConsoleMessage(consoleMessage)
                }
            }
            newWebView.settings.javaScriptEnabled = true
            // The popup becomes the last child of the root, covering the main WebView, and
            // onBackPressed relies on that order.
            findViewById<FrameLayout>(activity_oauth_root).addView(newWebView)
            // Handing the new WebView to the transport and sending the message lets the opener's
            // window.open load into it, and returning true tells the WebView that a window was
            // created.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()
            return true
        }
    }

    override fun onBackPressed() {
        // More than two children means at least one popup is open, and the most recent one, the
        // last child, is closed first. Without popups, back steps through the main WebView's
        // history, and only when that is exhausted does the activity close.
        if (findViewById<FrameLayout>(activity_oauth_root).childCount > 2) {
            val web = findViewById<FrameLayout>(activity_oauth_root).getChildAt(findViewById<FrameLayout>(activity_oauth_root).childCount - 1) as WebView
            findViewById<FrameLayout>(activity_oauth_root).removeViewAt(findViewById<FrameLayout>(activity_oauth_root).childCount - 1)
            web.stopLoading()
            web.removeAllViews()
            web.destroy()
        } else if (!findViewById<WebView>(activity_oauth_webview).canGoBack()) {
            super.onBackPressed()
        } else {
            findViewById<WebView>(activity_oauth_webview).goBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_oauth)
        // The sign-in is shown full screen, and onDestroy reverses these two flags at its end.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        loadAuthPage()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops, clears and destroys the main WebView whenever the layout still provides it.
        if(findViewById<WebView>(activity_oauth_webview) != null)
            findViewById<WebView>(activity_oauth_webview).stopLoading()
        if(findViewById<WebView>(activity_oauth_webview) != null)
            findViewById<WebView>(activity_oauth_webview).removeAllViews()
        if(findViewById<WebView>(activity_oauth_webview) != null)
            findViewById<WebView>(activity_oauth_webview).destroy()
        // Popups from onCreateWindow still open follow the first two children.
        for (i in 2 until findViewById<FrameLayout>(activity_oauth_root).childCount)
            (findViewById<FrameLayout>(activity_oauth_root).getChildAt(i) as WebView).destroy()
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    companion object {

        /**
         * Returns null when context or url is null. Otherwise it sets the redirect prefix that
         * shouldOverrideUrlLoading matches and the platform name that is echoed back in the
         * result.
         */
        fun createTwitchIntent(context: Context?, url: String?): Intent? {
            return if (context != null && url != null) {
                Intent(context, OAuthActivity::class.java)
                        .putExtra("url", url)
                        .putExtra("ru", "http://app.example/auth/")
                        .putExtra("platform", "Twitch")
            } else null
        }

        /**
         * The Youtube platform name also makes loadAuthPage clear all cookies before loading.
         */
        fun createYoutubeIntent(context: Context?, url: String?): Intent? {
            return if (context != null && url != null) {
                Intent(context, OAuthActivity::class.java)
                        .putExtra("url", url)
                        .putExtra("ru", "https://streamapp.example/auth/youtube")
                        .putExtra("platform", "Youtube")
            } else null
        }
    }
}
