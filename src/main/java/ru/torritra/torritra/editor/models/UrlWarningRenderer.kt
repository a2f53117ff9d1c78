/*
 * Draws a URL source as its frame plus the link text, ellipsized to the frame width. When filtered
 * is set and the frame is large enough, a warning icon appears above the text. updateLayout
 * computes the clip bounds, icon bounds, text and baseline, and it runs on rect change, reset and
 * setFiltered. draw relies on it having run, since drawWarning dereferences bounds and
 * displayText.
 */
package ru.torritra.torritra.editor.models

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import ru.torritra.torritra.R
import ru.torritra.torritra.editor.EditorStyle
import ru.torritra.torritra.editor.overlay.BaseOverlay
import ru.torritra.torritra.editor.overlay.BaseWebViewOverlay
import ru.torritra.torritra.editor.overlay.EditorSourceUrl

class UrlWarningRenderer(context: Context, editorSourceUrl: EditorSourceUrl) : SelectionFrame(context, editorSourceUrl) {
    /**
     * Its bounds are set only in updateLayout, and only when the icon is to be shown.
     */
    private val warningIcon: Drawable = ContextCompat.getDrawable(context, R.drawable.editor_warning)!!
    private val textPaint: TextPaint = TextPaint()
    private val sourceOverlay: BaseOverlay = editorSourceUrl
    private var displayText: String? = null
    private var textBaseline = 0f
    private var bounds: RectF? = null
    private var showWarning = false
    private var filtered = false

    init {
        textPaint.color = Color.WHITE
        textPaint.textSize = EditorStyle.instance.textSize
        textPaint.isAntiAlias = true
        // With centred alignment, the x passed to drawText is the middle of the text.
        textPaint.textAlign = Paint.Align.CENTER
    }

    private fun requireValidSize(rect: RectF) {
        // roundToInt throws on NaN sizes
        rect.width().roundToInt()
        rect.height().roundToInt()
    }

    private fun drawWarning(canvas: Canvas) {
        canvas.save()
        // Clipping keeps a long link or the icon inside the frame.
        canvas.clipRect(bounds!!)
        if (showWarning && filtered) {
            warningIcon.draw(canvas)
        }
        canvas.drawText(displayText!!, bounds!!.centerX(), textBaseline, textPaint)
        canvas.restore()
    }

    private fun updateLayout() {
        val inset = frameStyle.strokeWidth
        val rect = selection.rect
        // Half the stroke width is inset so the content stays inside the frame line.
        rect.inset(inset / 2.0f, inset / 2.0f)
        bounds = rect
        val padding = EditorStyle.instance.smallPadding
        val textSize = EditorStyle.instance.largeTextSize
        val iconSize = EditorStyle.instance.keyWidth
        // A locked position reserves a third of iconPadding in both fit checks.
        val lockPadding = if (sourceUrl.isLockedPosition) EditorStyle.instance.iconPadding / 3.0f else 0.0f
        showWarning = true
        // With iconSize 48, padding 8 and no lock, the icon is hidden when the width is below 72
        // px.
        if (iconSize + padding * 2.0f + lockPadding > rect.width() - padding) {
            showWarning = false
        }
        // Likewise, with textSize 20 the icon is hidden when the height is below 100 px.
        if (iconSize + textSize + padding * 3.0f + lockPadding > rect.height() - padding) {
            showWarning = false
        }
        displayText = sourceUrl.link
        // The link is shortened to the width minus padding on both sides only when the large text
        // size is smaller than the width; otherwise the full link is used.
        if (textSize < rect.width()) {
            displayText = TextUtils.ellipsize(
                sourceUrl.link,
                textPaint,
                rect.width() - padding * 2.0f,
                TextUtils.TruncateAt.END
            ).toString()
        }
        // The icon and text are centred as one block. For example, iconSize 48, textSize 20,
        // padding 8 and centerY 200 put the icon at 162–210 and the baseline at 238.
        val textTop = if (showWarning && filtered) {
            val iconTopMargin = (iconSize + textSize + padding) / 2.0f
            val halfIcon = iconSize / 2.0f
            val left = (rect.centerX() - halfIcon).toInt()
            val top = (rect.centerY() - iconTopMargin).toInt()
            val right = (rect.centerX() + halfIcon).toInt()
            val bottom = (rect.centerY() - iconTopMargin + iconSize).toInt()
            warningIcon.bounds = Rect(left, top, right, bottom)
            warningIcon.bounds.bottom + textSize
        } else {
            rect.centerY()
        }
        // Without the icon the baseline sits one padding below the centre.
        textBaseline = textTop + padding
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawWarning(canvas)
    }

    override fun onRectChanged(rectF: RectF) {
        super.onRectChanged(rectF)
        updateLayout()
        // Runs after updateLayout, so a NaN size throws only once the layout has been computed.
        requireValidSize(rectF)
    }

    fun setFiltered(filtered: Boolean) {
        this.filtered = filtered
        sourceUrl.setVisibility(this.filtered)
        // The icon's position depends on filtered, so the layout is recomputed.
        updateLayout()
    }

    /**
     * Returns the overlay captured in the constructor.
     */
    override fun getOverlay(): BaseOverlay = sourceOverlay

    override fun onReset() {
        super.onReset()
        updateLayout()
    }

    val sourceUrl: EditorSourceUrl
        get() = getOverlay() as EditorSourceUrl

    // show-on-stream and show-on-preview flags of the overlay, edited by OptionsPopup
    val visibility: BaseWebViewOverlay
        get() = sourceUrl
}
