/*
 * Hosts a web page in a window of its own, sized and placed from percentage margins on the stream
 * canvas. updateSize must run before attachToWindow, which uses the size and offset it stores;
 * without it the window is added at 0 by 0. attachToWindow adds the window and then moves it to
 * the stored offset, detachFromWindow takes it away, and release also destroys the web view, which
 * cannot be used after that.
 */
package ru.torritra.torritra.editor.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.WindowManager
import android.webkit.WebView
import ru.torritra.torritra.hover.permission.OverlayPermissionChecker
import ru.torritra.torritra.hover.window.OverlayWindowManager

/**
 * A web page shown in its own overlay window, sized to an overlay's box on the stream. It stays
 * transparent on screen (it is drawn into the stream by TextureRenderer) unless its alpha is
 * raised for the preview.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class OverlayWebView(context: Context) : WebView(context) {

    private val windowManager = OverlayWindowManager(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
    private var windowX = 0
    private var windowY = 0

    var widgetWidth = 0
        private set
    var widgetHeight = 0
        private set

    init {
        settings.javaScriptEnabled = true
        setBackgroundColor(Color.TRANSPARENT)
        // Alpha 0 makes the page invisible on screen while it stays laid out at the window's size.
        alpha = 0f
    }

    /**
     * The box is the canvas minus the margins (percent). Rotated, the stream is turned by 90
     * degrees, so the box's width runs along the canvas height.
     */
    fun updateSize(margins: Rect?, canvasWidth: Int, canvasHeight: Int, rotated: Boolean) {
        // Null margins count as all zero, so the box is then the whole canvas.
        val marginRect = margins ?: Rect()
        windowX = canvasWidth * marginRect.left / 100
        windowY = canvasHeight * marginRect.top / 100
        // A 1920 by 1080 canvas with margins left 10, right 10, top 20 and bottom 0 gives an
        // offset of 192, 216 and a box of 1536 by 864; rotated, the widget is 864 wide and 1536
        // high. Integer division truncates.
        val width = canvasWidth * (100 - marginRect.left - marginRect.right) / 100
        val height = canvasHeight * (100 - marginRect.top - marginRect.bottom) / 100
        widgetWidth = if (rotated) height else width
        widgetHeight = if (rotated) width else height
    }

    /**
     * False without the overlay permission.
     */
    fun attachToWindow(): Boolean {
        // Without the permission no window is added, and the stored size and offset stay for a
        // later try.
        if (!OverlayPermissionChecker.hasPermission(context)) {
            return false
        }
        windowManager.addOverlay(widgetWidth, widgetHeight, false, this)
        // The move comes after the add, since the offset is applied to a window that already
        // exists.
        windowManager.moveView(this, windowX, windowY)
        return true
    }

    fun detachFromWindow() {
        windowManager.removeOverlay(this)
    }

    fun release() {
        detachFromWindow()
        destroy()
    }
}
