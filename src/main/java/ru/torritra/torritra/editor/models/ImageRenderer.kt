/*
 * Draws an image overlay by fetching its source bitmap from BitmapCache by sourceId on every draw
 * and stretching the whole bitmap into the selection rect; a missing cache entry leaves just the
 * frame.
 */
package ru.torritra.torritra.editor.models

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import ru.torritra.torritra.editor.BitmapCache
import ru.torritra.torritra.editor.overlay.EditorSourceImage

class ImageRenderer(context: Context, editorSourceImage: EditorSourceImage) : SelectionFrame(context, editorSourceImage) {
    private val paint = Paint()

    protected override fun shouldFillBackground(): Boolean {
        return false
    }

    override fun draw(canvas: Canvas) {
        val bitmap = BitmapCache.instance.get((getOverlay() as EditorSourceImage).sourceId)
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), rect, paint)
        }
        // Runs last so the frame paints over the image.
        super.draw(canvas)
    }
}
