/*
 * GL object filter that draws a TextFilterOverlay. setText renders the text and flags the texture
 * for loading, drawInRect rescales the bitmap into a margin rectangle, and drawFilter binds the
 * texture and passes the alpha.
 */
package ru.torritra.torritra.overlay.render

import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import com.pedro.encoder.input.gl.render.filters.`object`.BaseObjectFilterRender
import com.pedro.encoder.utils.gl.ImageStreamObject
import ru.torritra.torritra.utils.BitmapUtils

class TextOverlay() :  BaseObjectFilterRender() {

    init {
        // Assigned at construction, so the casts to TextFilterOverlay and ImageStreamObject in the
        // methods below always hold.
        streamObject =  TextFilterOverlay()
    }

    fun setText(text: String?, textSize: Int, textColor: Int, backgroundColor: Int, padding: Int = 10, font: Typeface) {
        if (text.isNullOrEmpty()) {
            return
        }

        (streamObject as TextFilterOverlay).updateText(text, textSize, textColor, backgroundColor, padding, font)

        textureLoader.setImageStreamObject(streamObject as ImageStreamObject)
        // Sets the base filter's shouldLoad flag for the new bitmap; drawInRect only swaps the
        // stream object and leaves the flag as it is.
        shouldLoad = true
    }

    fun drawInRect(viewWidth: Int, viewHeight: Int, rect: Rect?) {
        (streamObject as ImageStreamObject).load(BitmapUtils.scaleWithMargins(
            (streamObject as ImageStreamObject).getImageBitmap(), viewWidth, viewHeight, rect
        ))
        textureLoader.setImageStreamObject(streamObject as ImageStreamObject)
    }

    override fun drawFilter() {
        super.drawFilter()

        // Binds the stream object's texture after the base filter has drawn.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, streamObjectTextureId[0])

        // When the texture id is -1 the uniform gets 0 instead of alpha.
        GLES20.glUniform1f(uAlphaHandle, if (streamObjectTextureId[0] == -1) 0f else alpha)
    }
}
