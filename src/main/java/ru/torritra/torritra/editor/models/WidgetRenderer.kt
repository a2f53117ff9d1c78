/*
 * Extends SelectionFrame to draw a source widget's title, icon and lock badge inside the frame.
 * updateLayout runs after every reset and rect change. It insets the selection rect by half the
 * frame stroke, decides whether the icon fits, ellipsizes the title, and places the icon, the
 * badge and the text baseline. draw only paints from those results. The paint's text size is set
 * at construction to the same largeTextSize the layout maths uses.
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
import ru.torritra.torritra.R
import ru.torritra.torritra.editor.EditorStyle
import ru.torritra.torritra.editor.overlay.BaseWebViewOverlay
import ru.torritra.torritra.editor.overlay.EditorSourceWidget

/**
 * Draws the widget's title in the selection frame, with its icon above it only when both fit.
 */
class WidgetRenderer(context: Context, editorSourceWidget: EditorSourceWidget) : SelectionFrame(context, editorSourceWidget) {
    /**
     * Looked up once, at construction, from the widget id.
     */
    private val label: String = WidgetType.instance.getTitle(context, editorSourceWidget.widgetId)
    /**
     * The `!!` makes construction throw if either drawable resource can't be loaded.
     */
    private var icon: Drawable = ContextCompat.getDrawable(context, WidgetType.instance.getIconRes(editorSourceWidget.widgetId))!!
    private var lockIcon: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_widget_locked)!!

    private val paint = TextPaint()
    private var baseline = 0f
    private lateinit var text: String
    private lateinit var bounds: RectF

    /**
     * Recomputed on every layout: it starts true and either size check clears it.
     */
    private var fits = false

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawContents(canvas)
    }

    private fun drawContents(canvas: Canvas) {
        canvas.save()
        // Clipping to the inset bounds keeps long text and the icon from painting over the frame
        // stroke.
        canvas.clipRect(bounds)
        if (fits) {
            icon.draw(canvas)
            // The badge is drawn only with the icon, since its bounds are set only in the branch
            // that places the icon.
            if (this.widget.isLockedPosition) lockIcon.draw(canvas)
        }
        // The paint uses CENTER alignment, so x is the horizontal centre rather than the left
        // edge.
        canvas.drawText(text, bounds.centerX(), baseline, paint)
        canvas.restore()
    }

    /**
     * Casts overlay on every read and throws ClassCastException if the frame holds any other
     * overlay.
     */
    val widget: EditorSourceWidget
        get() = overlay as EditorSourceWidget

    // show-on-stream and show-on-preview flags of the overlay, edited by OptionsPopup
    val visibility: BaseWebViewOverlay
        get() = widget

    private fun updateLayout() {
        val style = EditorStyle.instance
        bounds = frameStyle.run {
            // Half the stroke is removed on each side because a stroke is centred on the rect's
            // edge.
            selection.rect.apply {
                val halfStroke = strokeWidth / 2
                inset(halfStroke, halfStroke)
            }
        }
        val smallPadding = style.smallPadding.toFloat()
        val largeTextSize = style.largeTextSize.toFloat()
        val iconSize = style.keyWidth
        val iconPadding = style.iconPadding.toFloat()
        // Example: iconPadding 24 gives negPadding 8, so the badge starts 8 px up and left of the
        // icon and is 24 px square.
        val negPadding = iconPadding / 3f
        // The lock icon sits negPadding up and left of the main icon, so both fit checks reserve
        // that extra space.
        val shiftLeftIfLocked = if (widget.isLockedPosition) negPadding else 0f
        // the icon is only drawn when it fits into the frame together with the text
        fits = true
        // Example unlocked, with smallPadding 8, iconSize 48 and largeTextSize 32: the icon needs
        // width ≥ 72 (48 + 16 + 8) and height ≥ 112 (32 + 48 + 24 + 8).
        if (iconSize.toFloat() + 2 * smallPadding + shiftLeftIfLocked > bounds.width() - smallPadding) fits = false
        if (largeTextSize + iconSize + 3 * smallPadding + shiftLeftIfLocked > bounds.height() - smallPadding) fits = false
        text = label
        // Ellipsizes to the width minus padding on both sides, and only when the frame is wider
        // than one text size.
        if (largeTextSize < bounds.width())
            text = TextUtils
                    .ellipsize(label, paint,
                            bounds.width() - 2 * smallPadding,
                            TextUtils.TruncateAt.END)
                    .toString()

        baseline = (if (fits) {
            val textBoundsHeight = largeTextSize
            val halfIcon = iconSize / 2f
            // Example with centerY 100, icon 48, text 32, padding 8: margin 44, icon spans 56–104,
            // baseline 104 + 32 + 8 = 144.
            val iconTopMargin = (iconSize + textBoundsHeight + smallPadding) / 2
            // toInt truncates, so fractional positions move toward zero.
            val iconLeft = (bounds.centerX() - halfIcon).toInt()
            val iconTop = (bounds.centerY() - iconTopMargin).toInt()
            val iconRight = (bounds.centerX() + halfIcon).toInt()
            val iconBottom = (bounds.centerY() - iconTopMargin + iconSize).toInt()
            val iconBounds = Rect(iconLeft, iconTop, iconRight, iconBottom)
            icon.bounds = iconBounds
            if (widget.isLockedPosition) lockIcon.setBounds(
                    (iconBounds.left - negPadding).toInt(),
                    (iconBounds.top - negPadding).toInt(),
                    (iconBounds.left - negPadding + iconPadding).toInt(),
                    (iconBounds.top - negPadding + iconPadding).toInt()
            )
            // With the icon, the baseline is one text size below the icon's bottom, and
            // smallPadding is added after the branch.
            icon.bounds.bottom + largeTextSize
        } else {
            // Without an icon, the text sits just below the vertical centre.
            bounds.centerY()
        }) + smallPadding
    }

    override fun onReset() {
        super.onReset()
        // text and bounds are lateinit, so a draw before the first reset or rect change throws.
        updateLayout()
    }

    override fun onRectChanged(rectF: RectF) {
        super.onRectChanged(rectF)
        updateLayout()
    }

    init {
        paint.color = Color.WHITE
        // Must equal largeTextSize, which the layout maths uses as the text height.
        paint.textSize = EditorStyle.instance.largeTextSize.toFloat()
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
    }
}
