/*
 * Base for text overlays whose subclasses paint the text into a bitmap, store it here and draw it.
 * Re-initialising or restyling discards that bitmap. The radial menu gets one extra button,
 * showing the overlay's text and background colours, in front of the inherited ones.
 */
package ru.torritra.torritra.editor.models

import android.content.Context
import android.graphics.Bitmap
import ru.torritra.torritra.editor.OutlineDrawable
import ru.torritra.torritra.editor.overlay.BaseOverlay
import ru.torritra.torritra.editor.overlay.BaseTextOverlay

/**
 * Caches at most one rendered bitmap. onInit and updateTextStyle recycle it and set it to null, so the
 * next getBitmap call returns null until a subclass stores a new one.
 */
abstract class BaseTextRenderer(context: Context, baseTextOverlay: BaseTextOverlay) : SelectionFrame(context, baseTextOverlay) {
    private var bitmap: Bitmap? = null

    protected fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    override fun createButtons(): MutableList<RadialMenu.RadialButton> {
        val buttons = super.createButtons()
        buttons.add(
            0,
            RadialMenu.RadialButton(
                7,
                OutlineDrawable(context, textOverlay.textColor, textOverlay.backgroundColor)
            )
        )
        return buttons
    }

    override fun getOverlay(): BaseOverlay = textOverlay

    override fun onInit() {
        super.onInit()
        if (bitmap != null) {
            bitmap!!.recycle()
            bitmap = null
        }
    }

    protected override fun shouldFillBackground(): Boolean {
        return false
    }

    /**
     * Open so subclasses can rebuild after this call; on its own it only empties the cache.
     */
    open fun updateTextStyle() {
        if (bitmap != null) {
            bitmap!!.recycle()
            bitmap = null
        }
    }

    protected fun getBitmap(): Bitmap? {
        return bitmap
    }

    /**
     * Casts the superclass's overlay rather than calling this class's getOverlay, so the getter
     * never calls itself.
     */
    open val textOverlay: BaseTextOverlay
        get() = super.getOverlay() as BaseTextOverlay
}
