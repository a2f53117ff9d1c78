/*
 * Builds the stream's overlay layers on a GlInterface from the saved overlay list, one GL filter
 * per overlay, in the slot given by its position in that list. configure stores the canvas size
 * and the rotation flag in this singleton before anything is added, and every add method reads
 * those values, as addBackground does. Image and text overlays become bitmap-backed object
 * filters. URL, widget and statistics overlays become OverlayWebView instances attached to a
 * window, and when they are encoded TextureRenderer draws them into the stream. Attached web views
 * collect in activeWidgets until releaseWidgets detaches them.
 */
package ru.torritra.torritra.overlay.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Typeface
import android.widget.Toast
import com.pedro.encoder.input.gl.render.filters.NoFilterRender
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.utils.gl.TranslateTo
import com.pedro.rtplibrary.view.GlInterface
import ru.torritra.torritra.R
import ru.torritra.torritra.editor.BitmapCache
import ru.torritra.torritra.editor.overlay.EditorSourceImage
import ru.torritra.torritra.editor.overlay.EditorSourceUrl
import ru.torritra.torritra.editor.overlay.EditorSourceWidget
import ru.torritra.torritra.editor.overlay.EditorTextLabel
import ru.torritra.torritra.editor.overlay.OverlaysManager
import ru.torritra.torritra.editor.overlay.PairTextOverlay
import ru.torritra.torritra.editor.widget.OverlayWebView
import ru.torritra.torritra.hover.permission.OverlayPermissionChecker
import ru.torritra.torritra.live.settings.StreamQualitySettings
import ru.torritra.torritra.utils.AppPreferences
import ru.torritra.torritra.utils.BitmapUtils
import ru.torritra.torritra.utils.FontCatalog
import ru.torritra.torritra.utils.ToastHelper

object OverlayRenderer {

    private var canvasWidth = 0
    private var canvasHeight = 0
    /**
     * Created on the first attached web view and null until then; releaseWidgets empties it but
     * keeps the list, so later add calls append to the same instance.
     */
    private var activeWidgets: ArrayList<OverlayWebView?>? = null
    /**
     * When true, the add methods swap canvas width and height for scaling and take the x position
     * from the bottom margin and y from the left margin.
     */
    private var rotated = false

    /**
     * Returns null when neither the custom scene nor the bundled asset loads.
     */
    private fun loadScreensaver(context: Context): Bitmap? {
        val resolution = StreamQualitySettings.getResolution()
        var bitmap: Bitmap?

        // A custom waiting scene replaces the bundled screensaver when set
        val scenePath = AppPreferences.getBroadcastWaitingScene(context)
        if (scenePath.isNullOrEmpty()) {
            bitmap = BitmapUtils.loadScaledBitmapFromAssets(context, "images/screensaver.png", resolution.width, resolution.height)
        } else {
            bitmap = BitmapUtils.loadScaledBitmapFromFile(scenePath, resolution.width, resolution.height)
        }

        if (bitmap != null) {
            // The loaders' output is forced to the exact stream resolution regardless of aspect
            // ratio, and with filtering off.
            bitmap = Bitmap.createScaledBitmap(bitmap, resolution.width, resolution.height, false)
        }

        return bitmap
    }

    /**
     * Returns a new bitmap turned by angle degrees; at 90 degrees the sides swap, so 100x40
     * becomes 40x100.
     */
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun addAllOverlays(context: Context, openGlView: GlInterface) {
        val overlays = OverlaysManager.loadOverlays().toList()

        if (overlays.isEmpty()) {
            return
        }

        // Overlay ids start at 0, in list order
        var id = -1
        // Slot ids follow list order, so the third overlay gets slot 2. An mType outside 0..4
        // throws and stops the remaining overlays. A subtype that does not match its mType fails
        // the cast.
        for (overlayBase in overlays) {
            id++
            when (overlayBase.mType) {
                0 -> addWidgetOverlay(context, overlayBase as EditorSourceWidget, openGlView, id)
                1 -> addUrlOverlay(context, overlayBase as EditorSourceUrl, openGlView, id)
                2 -> addImageOverlay(context, overlayBase as EditorSourceImage, openGlView, id)
                3 -> addTextOverlay(context, overlayBase as EditorTextLabel, openGlView, id)
                4 -> addStatisticsOverlay(context, overlayBase as PairTextOverlay, openGlView, id)
                else -> throw IllegalArgumentException("cannot create base editor for overlay: $overlayBase")
            }
        }
    }

    /**
     * Tries the bitmap cache first and only then decodes the file at 75% of the stream resolution,
     * so 1280x720 gives at most 960x540. If both return null, no filter is set for this slot.
     */
    private fun addImageOverlay(context: Context, overlay: EditorSourceImage, view: GlInterface, id: Int) {
        var bitmap = BitmapCache.instance.fetch(overlay.sourceId, true)
        if (bitmap == null) {
            val resolution = StreamQualitySettings.getResolution()
            bitmap = BitmapUtils.loadScaledBitmapFromFile(overlay.sourceId, (resolution.width * 0.75f).toInt(), (resolution.height * 0.75f).toInt())
        }

        if (bitmap != null) {
            val filter = ImageObjectFilterRender()

            var translateX = 0f
            var translateY = 0f

            // In rotated mode width and height are swapped and the image is turned by 90 degrees
            if (this.rotated) {
                // scaleWithMargins may return null, and the null is passed on to setImage
                // unchanged.
                val scaledBitmap = BitmapUtils.scaleWithMargins(bitmap, canvasWidth, canvasHeight, overlay.margins)
                filter.setImage(scaledBitmap?.let { rotateBitmap(it, 90f) })
                filter.setDefaultScale(canvasHeight, canvasWidth)
                // The margins!! reads throw if the overlay has no margins, after the image has
                // already been set on the filter.
                translateX = overlay.margins!!.bottom.toFloat()
                translateY = overlay.margins!!.left.toFloat()
            } else {
                val scaledBitmap = BitmapUtils.scaleWithMargins(bitmap, canvasWidth, canvasHeight, overlay.margins)
                filter.setImage(scaledBitmap)
                filter.setDefaultScale(canvasWidth, canvasHeight)
                translateX = overlay.margins!!.left.toFloat()
                translateY = overlay.margins!!.top.toFloat()
            }

            filter.setPosition(translateX, translateY)
            view.setFilter(id, filter)
        }
    }

    private fun addUrlOverlay(context: Context, overlay: EditorSourceUrl, view: GlInterface, id: Int) {
        val overlayWebView = OverlayWebView(context)

        // Sizing happens before attaching, so the view already has its margin-based size when
        // attachToWindow runs.
        overlayWebView.updateSize(overlay.margins, canvasWidth, canvasHeight, rotated = this.rotated)

        // Only attached views are tracked for releaseWidgets, and only they go to the stream as a
        // texture below.
        val hasAttached = overlayWebView.attachToWindow()
        if (hasAttached) {
            if (activeWidgets == null) {
                activeWidgets = ArrayList()
            }

            activeWidgets?.add(overlayWebView)
            overlayWebView.loadUrl(overlay.link)
        }

        // Preview wins over encode: a preview overlay is only made opaque and gets no stream
        // filter, even if isShowOnEncode is also set. A view that failed to attach still gets its
        // alpha changed but loads nothing.
        if (overlay.isShowOnPreview) {
            overlayWebView.alpha = 1f
        } else if (overlay.isShowOnEncode && hasAttached) {
            val textureRenderer = TextureRenderer(overlayWebView)
            // This path uses the unswapped canvas size and the left/top margins whatever the
            // rotation flag says.
            textureRenderer.setViewSize(canvasWidth, canvasHeight)
            textureRenderer.setPosition(overlay.margins!!.left.toFloat(), overlay.margins!!.top.toFloat())
            view.setFilter(id, textureRenderer)
        }
    }

    /**
     * Returns without setting the slot when no widget id is stored or the URL comes out empty.
     * Widget type 1 also needs a stored goal id, which is appended to the built URL.
     */
    private fun addWidgetOverlay(context: Context, overlay: EditorSourceWidget, view: GlInterface, id: Int) {
        val widgetId = AppPreferences.getWidgetId(context)
        if (widgetId.isNullOrEmpty()) {
            return
        }

        val widgetUrl: String?
        if (overlay.widgetId == 1) {
            val goalId = AppPreferences.getGoalWidgetId(context)
            if (goalId.isEmpty()) {
                return
            }
            widgetUrl = overlay.buildWidgetUrl(context, widgetId) + goalId
        } else {
            widgetUrl = overlay.buildWidgetUrl(context, widgetId)
        }

        if (widgetUrl.isNullOrEmpty()) return

        val overlayWebView = OverlayWebView(context)

        if (this.rotated) {
            overlayWebView.updateSize(overlay.margins, canvasWidth, canvasHeight, rotated = true)
        } else {
            overlayWebView.updateSize(overlay.margins, canvasWidth, canvasHeight, rotated = false)
        }

        val hasAttached = overlayWebView.attachToWindow()
        if (hasAttached) {
            overlayWebView.loadUrl(widgetUrl)

            if (activeWidgets == null) {
                activeWidgets = ArrayList()
            }

            activeWidgets?.add(overlayWebView)

            // In rotated mode the encode branch runs first and returns, so a widget marked for
            // both preview and encode is streamed and not made opaque. Size and position use the
            // swapped canvas and the bottom/left margins.
            if (this.rotated && overlay.isShowOnEncode) {
                val textureRenderer = TextureRenderer(overlayWebView)
                textureRenderer.setViewSize(canvasHeight, canvasWidth)
                textureRenderer.setPosition(overlay.margins!!.bottom.toFloat(), overlay.margins!!.left.toFloat())
                view.setFilter(id, textureRenderer)
                return
            }

            if (overlay.isShowOnPreview) {
                overlayWebView.alpha = 1f
            } else if (overlay.isShowOnEncode) {
                val textureRenderer = TextureRenderer(overlayWebView)
                textureRenderer.setViewSize(canvasWidth, canvasHeight)
                textureRenderer.setPosition(overlay.margins!!.left.toFloat(), overlay.margins!!.top.toFloat())
                view.setFilter(id, textureRenderer)
            }
        }

    }

    private fun addTextOverlay(context: Context, overlay: EditorTextLabel, view: GlInterface, id: Int) {
        // Falls back to the default typeface when FontCatalog has no asset path for the font type.
        val typeface = FontCatalog.fontPath(overlay.getFontType())?.let { Typeface.createFromAsset(context.assets, it) } ?: Typeface.DEFAULT

        val textOverlay = TextOverlay()
        // The filter goes into its slot before any text is set. setText ignores null or empty
        // text, so in that case nothing is rendered before drawInRect runs.
        view.setFilter(id, textOverlay)
        textOverlay.setText(overlay.text, overlay.textSize, overlay.textColor, overlay.backgroundColor, font = typeface)
        // Rescales the rendered text bitmap into the margin rectangle of the unswapped canvas,
        // before the scale and position are chosen below.
        textOverlay.drawInRect(canvasWidth, canvasHeight, overlay.margins)

        if (this.rotated) {
            textOverlay.setDefaultScale(canvasHeight, canvasWidth)
            textOverlay.setPosition(overlay.margins!!.bottom.toFloat(), overlay.margins!!.left.toFloat())
        } else {
            textOverlay.setDefaultScale(canvasWidth, canvasHeight)
            val translateX = overlay.margins!!.left.toFloat()
            val translateY = overlay.margins!!.top.toFloat()
            textOverlay.setPosition(translateX, translateY)
        }
    }

    /**
     * Needs a stored widget id. When the view attaches, it is always streamed, with no preview or
     * encode flags checked.
     */
    private fun addStatisticsOverlay(context: Context, overlay: PairTextOverlay, view: GlInterface, id: Int) {
        val widgetId = AppPreferences.getWidgetId(context)
        if (widgetId.isNullOrEmpty()) {
            return
        }

        val overlayWebView = OverlayWebView(context)

        overlayWebView.updateSize(overlay.margins, canvasWidth, canvasHeight, rotated = this.rotated)

        val hasAttached = overlayWebView.attachToWindow()
        if (hasAttached) {
            var widgetUrl = AppPreferences.getWidgetEndpoint(context)
            // The URL is the stored endpoint followed by widgets/statistics/, the pair's second
            // value, a slash and the widget id.
            widgetUrl += "widgets/statistics/" + overlay.pair?.second + '/' + widgetId
            overlayWebView.loadUrl(widgetUrl)

            if (activeWidgets == null) {
                activeWidgets = ArrayList()
            }

            activeWidgets?.add(overlayWebView)

            val textureRenderer = TextureRenderer(overlayWebView)

            if (this.rotated) {
                textureRenderer.setViewSize(canvasHeight, canvasWidth)
                textureRenderer.setPosition(overlay.margins!!.bottom.toFloat(), overlay.margins!!.left.toFloat())
            } else {
                textureRenderer.setViewSize(canvasWidth, canvasHeight)
                textureRenderer.setPosition(overlay.margins!!.left.toFloat(), overlay.margins!!.top.toFloat())
            }

            view.setFilter(id, textureRenderer)
        }
    }

    /**
     * Detaches the views and empties the list.
     */
    fun releaseWidgets() {
        // Reads the field into a local so the null-or-empty check smart-casts the list.
        val webViews = activeWidgets
        if (webViews.isNullOrEmpty()) {
            return
        }

        for (webView in webViews) {
            webView?.detachFromWindow()
        }
        webViews.clear()
    }

    fun addBackground(context: Context?, openGlView: GlInterface?, id: Int) {
        if (openGlView == null || context == null) {
            return
        }

        // The background sits one slot below the given id
        val screensaverOverlay = ImageObjectFilterRender()
        // The filter is installed before the bitmap loads, so if loading fails the slot keeps an
        // image filter with no image. The size comes from the last configure call, and is 0x0 if
        // configure never stored one.
        openGlView.setFilter(id - 1, screensaverOverlay)

        val screenSaverBitmap = loadScreensaver(context)
        if (screenSaverBitmap != null) {
            screensaverOverlay.setImage(screenSaverBitmap)
            screensaverOverlay.setDefaultScale(canvasWidth, canvasHeight)
            screensaverOverlay.setPosition(TranslateTo.TOP_LEFT)
        }
    }

    fun configure(context: Context?, openGlView: GlInterface?, canvasWidth: Int?, canvasHeight: Int?, rotated: Boolean) {
        if (context == null || openGlView == null) {
            return
        }

        // The rotation flag is stored before the null checks, so it changes even when no overlays
        // are added.
        this.rotated = rotated

        // A missing overlay permission only shows a toast; setup carries on regardless.
        if (!OverlayPermissionChecker.hasPermission(context)) {
            ToastHelper.showToast(context, R.string.msg_overlays_disabled, Toast.LENGTH_LONG, 1500)
        }

        // A null width returns before anything is stored. A null height returns after the width is
        // stored, leaving the old height in place. In both cases no overlays are added.
        if (canvasWidth == null) {
            return
        }

        this.canvasWidth = canvasWidth

        if (canvasHeight == null) {
            return
        }

        this.canvasHeight = canvasHeight

        addAllOverlays(context, openGlView)
    }

    /**
     * Clears slot id - 1, the same offset addBackground uses, by installing a pass-through filter
     * there.
     */
    fun removeOverlay(view: GlInterface?, id: Int) {
        view?.setFilter(id - 1, NoFilterRender())
    }
}
