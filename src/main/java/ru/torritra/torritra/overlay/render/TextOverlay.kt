package ru.torritra.torritra.overlay.render

import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import d.f.a.f.b.d.f.c.a
import d.f.a.g.b.f_2
import ru.torritra.torritra.utils.BitmapUtils

class TextOverlay() :  a() {

    init {
        x =  TextFilterOverlay()
    }

    fun setText(text: String?, textSize: Int, textColor: Int, backgroundColor: Int, padding: Int = 10, font: Typeface) {
        // Null or empty text returns early and leaves the overlay unchanged.
        if (text.isNullOrEmpty()) {
            return
        }

        (x as TextFilterOverlay).updateText(text, textSize, textColor, backgroundColor, padding, font)

        w.a(x as f_2)
        A = true
    }

    fun drawInRect(viewWidth: Int, viewHeight: Int, rect: Rect?) {
        (x as f_2).a(BitmapUtils.scaleWithMargins(
            (x as f_2).d(), viewWidth, viewHeight, rect
        ))
        w.a(x as f_2)
    }

    override fun d() {
        super.d()

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, v[0])

        // When v[0] is -1 the uniform gets 0 instead of z.
        GLES20.glUniform1f(t, if (v[0] == -1) 0f else z)
    }
}
