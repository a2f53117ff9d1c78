/*
 * Draws multi-line text into an ARGB bitmap sized to the widest line plus padding, over a filled
 * background. updateText loads that bitmap into the ImageStreamObject this class extends, so a GL
 * object filter can upload it as a texture.
 */
package ru.torritra.torritra.overlay.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import com.pedro.encoder.utils.gl.ImageStreamObject

class TextFilterOverlay : ImageStreamObject() {

    private fun renderTextBitmap(text: String, textSize: Int, color: Int, backgroundColor: Int, padding: Int, typeface: Typeface?): Bitmap {
        val textPaint = TextPaint().also {
            it.isAntiAlias = true
            it.color = color
            it.textSize = textSize.toFloat()
            it.typeface = typeface ?: Typeface.DEFAULT
        }

        val backgroundPaint = Paint().also {
            it.setColor(backgroundColor)
        }

        // Trailing empty lines are dropped, so "a\nb\n\n" gives two lines and "\n\n" none.
        val lines = text.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var maxLineIndex = 0

        // The bitmap is sized for the line that measures widest
        for (i in lines.indices) {
            // Each line is compared with the widest found so far; on equal widths the earlier line
            // is kept.
            if (textPaint.measureText(lines[i]) > textPaint.measureText(lines[maxLineIndex])) {
                maxLineIndex = i
            }
        }

        // Width is the chosen line plus padding on both sides, for example 200 + 2 * 10 = 220; with
        // no lines it is the padding alone.
        var bitmapWidth = textPaint.measureText(lines.getOrElse(maxLineIndex) { "" }).toInt()
        bitmapWidth += padding * 2

        val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The layout wraps at the full bitmap width, padding included, so the widest measured
            // line fits on one line. It lays out the whole text, trailing newlines included, so
            // those lines add to its height.
            StaticLayout.Builder.obtain(text, 0, text.length, textPaint, bitmapWidth).apply {
                setAlignment(Layout.Alignment.ALIGN_NORMAL)
                setTextDirection(TextDirectionHeuristics.LTR)
                setLineSpacing(0.0f, 1.0f)
                setIncludePad(false)
            }.build()
        } else {
            StaticLayout(text, textPaint, bitmapWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }

        // Height is the layout height plus padding above and below; for example a 96-pixel layout
        // with padding 10 gives 116.
        val bitmapHeight = layout.height + padding * 2

        val image = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        // The background fills the whole bitmap, padding included. save and restore confine the
        // padding offset to the text drawing.
        canvas.drawRect(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), backgroundPaint)
        canvas.save()
        canvas.translate(padding.toFloat(), padding.toFloat())
        layout.draw(canvas)
        canvas.restore()

        return image
    }

    fun updateText(text: String, textSize: Int, color: Int, backgroundColor: Int, padding: Int, font: Typeface) {

        // Each call renders a fresh bitmap and loads it in place of the current image.
        load(renderTextBitmap(text, textSize, color, backgroundColor, padding, font))
    }
}
