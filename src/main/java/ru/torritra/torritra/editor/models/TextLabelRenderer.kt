/*
 * Renders a text label, which may span several lines, into a bitmap using the label's font, size
 * and colours plus a 10 px margin. On each draw it stretches that bitmap into the selection rect.
 * The bitmap is built in the constructor and rebuilt by refresh and updateTextStyle, and the
 * inherited menu gets one more button in front.
 */
package ru.torritra.torritra.editor.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import androidx.core.content.ContextCompat
import ru.torritra.torritra.R
import ru.torritra.torritra.editor.overlay.BaseOverlay
import ru.torritra.torritra.editor.overlay.EditorTextLabel
import ru.torritra.torritra.utils.FontCatalog

class TextLabelRenderer(context: Context, editorSourceTextLabel: EditorTextLabel) : BaseTextRenderer(context, editorSourceTextLabel) {
    private var paint: Paint? = null
    private var bitmapRect: Rect? = null

    init {
        buildBitmap(context)
    }

    private fun buildBitmap(context: Context) {
        // With null text no bitmap is built, and draw paints only the frame.
        if (textLabel.text == null) {
            return
        }

        val fontPath = FontCatalog.fontPath(textLabel.getFontType())
        // A font type with no catalog path falls back to the default typeface.
        val typeface = if (fontPath != null) {
            Typeface.createFromAsset(context.assets, fontPath)
        } else {
            Typeface.DEFAULT
        }
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.color = textLabel.textColor
        textPaint.textSize = textLabel.textSize.toFloat()
        textPaint.typeface = typeface

        val backgroundPaint = Paint()
        backgroundPaint.color = textLabel.backgroundColor
        val lines = textLabel.text!!.split("\n")
        // The longest line is picked by measured width.
        var longest = 0
        // For lines "ab" and "abcdef" the loop ends with longest at 1, since it only moves on a
        // strictly wider line.
        for (i in lines.indices) {
            if (textPaint.measureText(lines[i]) > textPaint.measureText(lines[longest])) {
                longest = i
            }
        }
        // The extra 20 px covers the 10 px translation plus 10 px on the right; even empty text
        // gives a width of 20, so createBitmap gets a positive size.
        val textWidth = textPaint.measureText(lines[longest]).toInt() + 20
        val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(textLabel.text!!, 0, textLabel.text!!.length, textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(TextDirectionHeuristics.LTR)
                .setLineSpacing(0.0f, 1.0f)
                .setIncludePad(false)
                .build()
        } else {
            StaticLayout(textLabel.text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
        // A layout 60 px high gives an 80 px bitmap, with 10 px above and below.
        val textHeight = layout.height + 20
        val bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawRect(0f, 0f, textWidth.toFloat(), textHeight.toFloat(), backgroundPaint)
        canvas.save()
        canvas.translate(10f, 10f)
        layout.draw(canvas)
        canvas.restore()
        setBitmap(bitmap)
        val storedBitmap = getBitmap()!!
        bitmapRect = Rect(0, 0, storedBitmap.width, storedBitmap.height)
        paint = Paint()
    }

    fun refresh(context: Context) {
        buildBitmap(context)
    }

    override fun draw(canvas: Canvas) {
        val bitmap = getBitmap()
        if (bitmap != null) {
            // The bitmap is scaled to the rect, so resizing the frame stretches the text instead
            // of laying it out again.
            canvas.drawBitmap(bitmap, bitmapRect, rect, paint)
        }
        super.draw(canvas)
    }

    override fun createButtons(): MutableList<RadialMenu.RadialButton> {
        val buttons = super.createButtons()
        buttons.add(0, RadialMenu.RadialButton(8, ContextCompat.getDrawable(context, R.drawable.ic_editor_menu_update_text)))
        return buttons
    }

    override fun getOverlay(): BaseOverlay = textLabel

    override fun updateTextStyle() {
        // The base call drops the old bitmap before refresh builds one with the new style.
        super.updateTextStyle()
        refresh(context)
    }

    val textLabel: EditorTextLabel
        get() = super.textOverlay as EditorTextLabel

}
