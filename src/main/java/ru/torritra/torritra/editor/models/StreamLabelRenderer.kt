/*
 * Renders a single-line label into a bitmap as tall as its frame and draws it clipped to the
 * frame, scrolling it as a marquee when the bitmap is wider than the frame. onRectChanged builds
 * the bitmap only when none is cached, and it always recomputes the destination rects.
 * updateTextStyle and release first discard the bitmap through BaseTextRenderer and then call
 * onRectChanged, so the text is re-rendered at the current frame height. Dragging or grabbing a
 * handle stops the scroll, and release recomputes it.
 */
package ru.torritra.torritra.editor.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import ru.torritra.torritra.editor.overlay.BaseOverlay
import ru.torritra.torritra.editor.overlay.PairTextOverlay

class StreamLabelRenderer(context: Context, pairTextOverlay: PairTextOverlay) : BaseTextRenderer(context, pairTextOverlay) {
    /**
     * Horizontal padding of 4 dp, converted to pixels.
     */
    private val padding: Int = (4 * context.resources.displayMetrics.density).toInt()
    private var scrolling = false
    private lateinit var destRect: Rect
    private lateinit var secondDestRect: Rect
    private var bitmapRect: Rect? = null
    private var bounds: Rect? = null

    private fun buildTextBitmap() {
        val frame = rect
        // A tenth of the height is kept above and below the text: a 50 px frame gives an offset of
        // 5 and a text size of 40.
        val verticalOffset = (0.1f * frame.height()).toInt()
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.color = streamLabel.textColor
        textPaint.textSize = frame.height() - verticalOffset * 2

        val imageWidth = textPaint.measureText(streamLabel.text).toInt() + padding * 2
        // A frame under 10 px high rounds the offset to 0, so the method returns with no bitmap
        // and draw shows only the frame.
        if (imageWidth <= 0 || verticalOffset <= 0) {
            return
        }
        val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(streamLabel.text!!, 0, streamLabel.text!!.length, textPaint, imageWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(TextDirectionHeuristics.LTR)
                .setLineSpacing(0.0f, 1.0f)
                .setIncludePad(false)
                .build()
        } else {
            StaticLayout(streamLabel.text, textPaint, imageWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
        try {
            val bitmap = Bitmap.createBitmap(imageWidth, frame.height().toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val backgroundPaint = Paint()
            backgroundPaint.color = streamLabel.backgroundColor
            canvas.drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), backgroundPaint)
            canvas.save()
            canvas.translate(padding.toFloat(), 0f)
            layout.draw(canvas)
            canvas.restore()
            setBitmap(bitmap)
            val storedBitmap = getBitmap()
            if (storedBitmap != null) {
                bitmapRect = Rect(0, 0, storedBitmap.width, storedBitmap.height)
            }
        } catch (e: IllegalArgumentException) {
            // invalid bitmap size: the label stays without a bitmap
        }
    }

    override fun drag(x: Float, y: Float) {
        super.drag(x, y)
        scrolling = false
    }

    override fun findHandle(x: Float, y: Float, skipLocked: Boolean): Boolean {
        val result = super.findHandle(x, y, skipLocked)
        if (result) {
            scrolling = false
        }
        return result
    }

    override fun draw(canvas: Canvas) {
        val bitmap = getBitmap()
        if (bitmap != null) {
            canvas.save()
            canvas.clipRect(rect)
            canvas.drawBitmap(bitmap, bitmapRect, destRect, null)
            if (scrolling) {
                canvas.drawBitmap(bitmap, bitmapRect, secondDestRect, null)
            }
            canvas.restore()
            if (scrolling) {
                // one full marquee pass takes 200 ms per character
                val duration = streamLabel.text!!.length * 0.2 * 1000.0
                // For a 10-character text the cycle is 2000 ms; at 500 ms into it a 400 px bitmap
                // shifts by 100, so the first copy starts 100 px left of the frame and the second
                // 300 px right of it.
                val offset = (System.currentTimeMillis() % duration).toDouble()
                val shift = (bitmap.width * (offset / duration)).toInt()
                // The rects are moved after drawing, so the new position shows on the next draw.
                destRect.left = (rect.left - shift).toInt()
                destRect.right = destRect.left + bitmap.width
                secondDestRect.left = destRect.left + bitmap.width
                secondDestRect.right = secondDestRect.left + bitmap.width
            }
        }
        super.draw(canvas)
    }

    override fun onRectChanged(rectF: RectF) {
        super.onRectChanged(rectF)
        val missingBitmap = getBitmap() == null
        if (missingBitmap) {
            buildTextBitmap()
        }
        // Without a bitmap this rect has zero width and height.
        destRect = Rect(rectF.left.toInt(), rectF.top.toInt(), rectF.left.toInt() + (getBitmap()?.width ?: 0), rectF.top.toInt() + (getBitmap()?.height ?: 0))
        // The second copy sits directly right of the first, so the marquee wraps without a gap.
        secondDestRect = Rect(destRect)
        secondDestRect.left += destRect.width()
        secondDestRect.right += destRect.width()
        bounds = Rect(rectF.left.toInt() - 1, rectF.top.toInt() - 1, rectF.right.toInt() + 1, rectF.bottom.toInt() + 1)
        // Only re-evaluated after a rebuild; a resize that keeps the bitmap keeps the current
        // scrolling state.
        if (missingBitmap) {
            scrolling = rect.width() < destRect.width()
        }
    }

    override fun getOverlay(): BaseOverlay = streamLabel

    override fun shouldFillBackground(): Boolean {
        return false
    }

    override fun release() {
        super.release()
        // Dropping the bitmap and then calling onRectChanged re-renders the text for the frame
        // size the drag left behind.
        onInit()
        onRectChanged(rect)
        scrolling = rect.width() < destRect.width()
    }

    override fun updateTextStyle() {
        super.updateTextStyle()
        onRectChanged(rect)
    }

    val streamLabel: PairTextOverlay
        get() = textOverlay as PairTextOverlay

    val isScrolling: Boolean
        get() = scrolling

    fun getBounds(): Rect? {
        return bounds
    }

}
