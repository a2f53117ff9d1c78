/*
 * Sizes a multi-line text label so its on-screen box fits its text, expressed as percentage
 * margins of the stream resolution. Both sizing paths split the text into lines, pick the widest
 * line with a paint at the overlay's text size and build a StaticLayout at that width to get the
 * text height. The pixel size is then turned into percentages of StreamQualitySettings'
 * resolution, clamped, and written into the margins, while the aspect ratio is locked to the
 * text's width over height. layoutText keeps the label's current left and top corner, and
 * fitToText centers it.
 */
package ru.torritra.torritra.editor.overlay

import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import androidx.annotation.Keep
import ru.torritra.torritra.live.settings.StreamQualitySettings
import kotlin.math.roundToInt

/**
 * A text overlay whose font type is stored alongside the text and whose box is sized from the
 * text.
 */
class EditorTextLabel(text: String) : BaseTextOverlay(3, text) {

    @Keep
    private var fontType = 0

    /**
     * Stores the new text, then resizes the label while keeping its existing left and top margins
     * (0 when no margins are set yet).
     */
    fun layoutText(text: String) {
        setText(text)
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.textSize = getTextSize().toFloat()
        // trailing empty lines are dropped, keeping one line when all are empty
        val lines = getText().toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.ifEmpty { listOf("") }.toTypedArray()
        // The longest line is picked by drawn width, and the first of equally wide lines wins. Its
        // measured width becomes the layout width.
        var longest = 0
        for (i in lines.indices) {
            if (textPaint.measureText(lines[i]) > textPaint.measureText(lines[longest])) {
                longest = i
            }
        }
        val layoutWidth = textPaint.measureText(lines[longest]).toInt()
        // Both branches build the same layout: normal alignment, no extra line spacing and no font
        // padding, so the height covers only the text lines.
        val staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(getText()!!, 0, getText()!!.length, textPaint, layoutWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(TextDirectionHeuristics.LTR)
                .setLineSpacing(0f, 1f)
                .setIncludePad(false)
                .build()
        } else {
            StaticLayout(
                getText(),
                textPaint,
                layoutWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                false
            )
        }
        val resolution = StreamQualitySettings.getResolution()
        val widthPercent =
            (textPaint.measureText(lines[longest]) * 100 / resolution.width).roundToInt()
        // For example, 540 px wide text on a 1080 px wide resolution gives 50, and a 108 px tall
        // layout on a 1920 px high resolution gives 5.625, rounded to 6.
        val heightPercent = (staticLayout.height.toFloat() * 100 / resolution.height).roundToInt()

        // size of the label in percent of the screen is kept between these bounds
        val minSizePercent = 5
        val maxSizePercent = 90
        var marginLeft = margins?.left ?: 0
        var marginTop = margins?.top ?: 0
        // The right and bottom margins are whatever remains after the left or top margin and the
        // clamped size; with marginLeft 10 and widthPercent 50, marginRight is 100 - 10 - 50 = 40.
        var marginRight = 100 - marginLeft - widthPercent.coerceIn(minSizePercent, maxSizePercent)
        var marginBottom = 100 - marginTop - heightPercent.coerceIn(minSizePercent, maxSizePercent)

        margins = Rect(marginLeft, marginTop, marginRight, marginBottom)
        isLockedAspectRatio = true
        // The aspect ratio uses the unclamped pixel sizes, so it still matches the text when the
        // percentages were clamped.
        aspectRatio = textPaint.measureText(lines[longest]) / staticLayout.height
    }

    fun setFontType(fontType: Int) {
        this.fontType = fontType
    }

    fun getFontType(): Int {
        return fontType
    }

    /**
     * Resizes the label to its current text without changing the text and places it in the middle
     * of the screen.
     */
    fun fitToText() {
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.textSize = getTextSize().toFloat()
        // trailing empty lines are dropped, keeping one line when all are empty
        val lines = getText().toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.ifEmpty { listOf("") }.toTypedArray()

        var longest = 0
        for (i in lines.indices) {
            if (textPaint.measureText(lines[i]) > textPaint.measureText(lines[longest])) {
                longest = i
            }
        }

        val layoutWidth = textPaint.measureText(lines[longest]).toInt()
        val staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(getText()!!, 0, getText()!!.length, textPaint, layoutWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(TextDirectionHeuristics.LTR)
                .setLineSpacing(0f, 1f)
                .setIncludePad(false)
                .build()
        } else {
            StaticLayout(
                getText(),
                textPaint,
                layoutWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                false
            )
        }

        val resolution = StreamQualitySettings.getResolution()
        val widthPercent =
            (layoutWidth.toFloat() * 100 / resolution.width).roundToInt()
        val heightPercent = (staticLayout.height.toFloat() * 100 / resolution.height).roundToInt()

        // size of the label in percent of the screen is kept between these bounds
        val minSizePercent = 5
        val maxSizePercent = 90
        // centers the label on the screen
        val horizontalMargin = (100 - widthPercent.coerceIn(minSizePercent, maxSizePercent)) / 2
        // For example, widthPercent 50 gives a horizontal margin of (100 - 50) / 2 = 25 on each
        // side, and widthPercent 97 is clamped to 90, giving 5.
        val verticalMargin = (100 - heightPercent.coerceIn(minSizePercent, maxSizePercent)) / 2

        margins = Rect(
            horizontalMargin, verticalMargin,
            horizontalMargin, verticalMargin
        )
        isLockedAspectRatio = true
        aspectRatio = layoutWidth.toFloat() / staticLayout.height
    }
}
