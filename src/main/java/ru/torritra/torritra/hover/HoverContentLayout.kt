/*
 * Shows the hover widget's body as a WebView page at the "last-events" path of the stored widget
 * endpoint, with the widget id as a token and the device id sent as a header. setContent releases
 * the previous HoverContent and attaches the new one. It then configures the WebView and loads the
 * URL only when it differs from the last one loaded. Finally it makes the container either fill
 * the layout's height or wrap its content. selectTab moves a position listener from the old tab to
 * the new one so the content's top padding follows the tab. The page starts transparent and fades
 * in once loading finishes.
 */
package ru.torritra.torritra.hover

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import ru.torritra.torritra.R
import ru.torritra.torritra.utils.AppPreferences

/**
 * Отображение тела виджета
 */
class HoverContentLayout(context: Context) : RelativeLayout(context) {
    /**
     * Compared by equality in setContent, so passing the same content again does nothing.
     */
    private var content: HoverContent? = null
    private val container: View
    private val contentView: WebView
    private var visibleFlag: Boolean = false
    var selectedTab: HoverTab? = null
    private val tabListener: HoverTabListener

    /**
     * Last URL given to loadUrl, so a repeated setContent with an unchanged endpoint and token
     * does not reload the page.
     */
    private var loadedUrl: String? = null

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_hover_menu_content, this, true)
        container = findViewById(R.id.container)
        // The container starts stretched to full height until content chooses otherwise.
        adjustHeightToFill()
        val borderRadius = resources.getDimension(R.dimen.hover_navigator_corner_radius)
        contentView = findViewById(R.id.view_content_container)
        contentView.background = ContextCompat.getDrawable(context, R.drawable.background_hover_content)
        viewTreeObserver.addOnGlobalLayoutListener {
            visibleFlag = !visibleFlag || this.visibility == View.VISIBLE
        }

        // Registered only on the selected tab; it keeps the content's top edge at the tab's
        // vertical centre.
        tabListener = object : HoverTabListener {
            override fun onTabPositionChanged(position: Point) {
                refreshPosition()
                selectedTab?.let { tab ->
                    val paddingTop = position.y + tab.tabSize / 2
                    setPadding(0, paddingTop, 0, 0)
                }
            }

            override fun onDockPositionChanged(position: Point) {
            }
        }
    }

    private fun adjustHeightToFill() {
        val lp = container.layoutParams as LayoutParams
        // A height of 0 together with both parent-edge rules lets the RelativeLayout stretch the
        // container from top to bottom.
        lp.height = 0
        lp.addRule(ALIGN_PARENT_TOP)
        lp.addRule(ALIGN_PARENT_BOTTOM)
        container.layoutParams = lp
    }

    private fun wrapContentHeight() {
        val lp = container.layoutParams as LayoutParams
        lp.height = LayoutParams.WRAP_CONTENT
        lp.addRule(ALIGN_PARENT_TOP)
        // Anchor 0 removes the bottom rule, so the container stays at the top and takes only its
        // content's height.
        lp.addRule(ALIGN_PARENT_BOTTOM, 0)
        container.layoutParams = lp
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setContent(content: HoverContent?) {
        if (this.content == content) {
            return
        }
        // The old content is released before the new one is stored; passing null only releases it
        // and leaves the WebView as it is.
        this.content?.release()
        this.content = content
        if (content != null) {
            // Kept invisible until onPageFinished fades it in.
            contentView.alpha = 0F
            content.attach()
            val settings = contentView.settings
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            // Initial scale 1, together with overview mode and a wide viewport, zooms the page out
            // to fit the view's width.
            contentView.setInitialScale(1)
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            contentView.webViewClient = HoverContentWebViewClient()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            } else {
                contentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }

            // Appends the path segment and an encoded token query parameter holding the widget id
            // to the stored endpoint.
            val uri = Uri.parse(AppPreferences.getWidgetEndpoint(context)).buildUpon()
                .appendPath("last-events")
                .appendQueryParameter("token", AppPreferences.getWidgetId(context))
                .build()
                .toString()

            if (loadedUrl != uri) {
                loadedUrl = uri
                // The device-id header goes only with this request, not with requests the page
                // makes later.
                contentView.loadUrl(uri, getHeaders())
            }

            // The height mode is chosen again for each new content.
            if (content.fillsHeight()) {
                adjustHeightToFill()
            } else {
                wrapContentHeight()
            }
        }
    }

    private fun getHeaders(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        headers["device-id"] = AppPreferences.getDeviceId(context)
        return headers
    }

    fun selectTab(tab: HoverTab?) {
        // Detached first so a replaced tab no longer changes this layout's padding.
        selectedTab?.removeListener(tabListener)
        selectedTab = tab
        tab?.let { t ->
            refreshPosition()
            t.addListener(tabListener)
        }
    }

    fun refreshPosition() {
        selectedTab?.position
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Overrides whatever size the parent assigned so the layout covers the whole parent.
        val lp = layoutParams
        lp.width = LayoutParams.MATCH_PARENT
        lp.height = LayoutParams.MATCH_PARENT
        layoutParams = lp
    }

    private class HoverContentWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Fades from the alpha 0 set in setContent to fully visible over 200 ms.
            view?.animate()?.setDuration(200L)?.alpha(1F)?.start()
        }

        /**
         * Returning true cancels every navigation the page starts, so the WebView stays on the
         * loaded URL.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
    }
}
