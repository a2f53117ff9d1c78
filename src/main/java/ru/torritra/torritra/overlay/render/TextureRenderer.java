/*
 * Draws an OverlayWebView over the stream as a GL filter. On the main thread the view is drawn
 * into a Surface backed by a SurfaceTexture over one external OES texture, and drawFilter latches
 * that texture and binds it beside the previous filter's output. initGlFilter has to run on the GL
 * thread before drawFilter, because it creates the program, attribute handles, texture and
 * surface. setPosition and setViewSize move and scale a Sprite and refill the object-coordinate
 * buffer the shader uses to place the view. release deletes the program and hands the widget's
 * release to the main thread.
 */
package ru.torritra.torritra.overlay.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.webkit.WebView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.pedro.encoder.input.gl.Sprite;
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import com.pedro.encoder.utils.gl.GlUtil;

import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.widget.OverlayWebView;

public final class TextureRenderer extends BaseFilterRender {
    /**
     * Holds the single external texture name that initGlFilter creates.
     */
    private final int[] textureIds;
    private OverlayWebView widget;
    private Handler handler;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Interleaved per vertex as x, y, z, u, v, which is five floats and a 20-byte stride, for four
     * vertices of a full-screen strip.
     */
    private final float[] vertexData;
    /**
     * This handle and the ones below stay -1 until initGlFilter looks them up.
     */
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int objectCoordHandle;
    private int mvpMatrixHandle;
    private int stMatrixHandle;
    private int samplerHandle;
    private int samplerViewHandle;
    /**
     * Its transformed vertices are the per-vertex object coordinates, so its translation and scale
     * decide where the view lands.
     */
    private final Sprite transform;
    private final FloatBuffer texCoordBuffer;


    public TextureRenderer(OverlayWebView widget) {
        this.vertexData = new float[]{-1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F};
        this.program = -1;
        this.positionHandle = -1;
        this.texCoordHandle = -1;
        this.objectCoordHandle = -1;
        this.mvpMatrixHandle = -1;
        this.stMatrixHandle = -1;
        this.samplerHandle = -1;
        this.samplerViewHandle = -1;
        this.textureIds = new int[1];
        // GL reads client-side vertex arrays from direct buffers in native byte order; 20 floats
        // times 4 bytes gives 80 bytes.
        this.squareVertex = ByteBuffer.allocateDirect(this.vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer(); squareVertex.put(this.vertexData).position(0);
        this.transform = new Sprite();
        float[] coords = this.transform.getTransformedVertices();
        this.texCoordBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Buffer coordData = this.texCoordBuffer.put(coords);
        coordData.position(0);
        // MVPMatrix and STMatrix are uploaded as uMVPMatrix and uSTMatrix; identity until changed.
        Matrix.setIdentityM(MVPMatrix, 0);
        Matrix.setIdentityM(STMatrix, 0);
        this.widget = widget;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static final OverlayWebView getWidget(TextureRenderer renderer) {
        return renderer.widget;
    }

    // Moves the view to x, y in percent of the stream.
    public final void setPosition(float x, float y) {
        transform.translate(x, y);
        // put writes from position 0 and leaves the position at the end, so it is reset before GL
        // reads the buffer.
        Buffer coordData = this.texCoordBuffer.put(transform.getTransformedVertices());
        coordData.position(0);
    }

    @Override
    protected void initGlFilter(Context context) {
        this.program = GlUtil.createProgram(GlUtil.getStringFromRaw(context, R.raw.android_simple_vertex), GlUtil.getStringFromRaw(context, R.raw.android_simple_fragment));
        this.positionHandle = GLES20.glGetAttribLocation(this.program, "aPosition");
        this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
        this.objectCoordHandle = GLES20.glGetAttribLocation(this.program, "aTextureObjectCoord");
        this.mvpMatrixHandle = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
        this.stMatrixHandle = GLES20.glGetUniformLocation(this.program, "uSTMatrix");
        this.samplerHandle = GLES20.glGetUniformLocation(this.program, "uSampler");
        this.samplerViewHandle = GLES20.glGetUniformLocation(this.program, "uSamplerView");
        // Anything drawn into the Surface built on this texture's SurfaceTexture becomes the
        // content of the external texture.
        GlUtil.createExternalTextures(1, this.textureIds, 0);
        this.surfaceTexture = new SurfaceTexture(this.textureIds[0]);
        this.surface = new Surface(this.surfaceTexture);
    }

    @Override
    public void release() {
        GLES20.glDeleteProgram(this.program);
        // The view is released on the main looper because Android views may only be touched on the
        // UI thread.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                OverlayWebView current = widget;
                if (current != null) {
                    current.release();
                }
                widget = null;
            }
        });
    }

    public final void setViewSize(int width, int height) {
        if (this.widget != null) {
            // The scale is the widget's share of the stream in percent, and the integer division
            // truncates before the cast: a 300-wide widget in a 1280-wide stream gives 30000 /
            // 1280 = 23, not 23.4. Width and height must be non-zero.
            this.transform.scale((float)(this.widget.getWidgetWidth() * 100 / width), (float)(this.widget.getWidgetHeight() * 100 / height));
            Buffer coordData = this.texCoordBuffer.put(this.transform.getTransformedVertices());
            coordData.position(0);
        }
    }

    @Override
    protected void drawFilter() {
        if (this.surfaceTexture != null) {
            SurfaceTexture texture = this.surfaceTexture;
            OverlayWebView widthSource = this.widget;
            int bufferWidth;
            if (widthSource != null) {
                bufferWidth = widthSource.getWidgetWidth();
            } else {
                bufferWidth = 0;
            }

            OverlayWebView heightSource = this.widget;
            int bufferHeight;
            if (heightSource != null) {
                bufferHeight = heightSource.getWidgetHeight();
            } else {
                bufferHeight = 0;
            }

            // The buffer follows the widget's size, and becomes 0 by 0 once release has cleared
            // the widget.
            texture.setDefaultBufferSize(bufferWidth, bufferHeight);
        }

        // Draw the web view into the surface that feeds the external texture.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                Canvas canvas;
                // lockHardwareCanvas exists only from API 23; older devices fall back to a
                // software canvas.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Surface hardwareSurface = surface;
                    if (hardwareSurface != null) {
                        canvas = hardwareSurface.lockHardwareCanvas();
                    } else {
                        canvas = null;
                    }
                } else {
                    Surface softwareSurface = surface;
                    if (softwareSurface != null) {
                        canvas = softwareSurface.lockCanvas(null);
                    } else {
                        canvas = null;
                    }
                }

                if (canvas != null) {
                    // The surface is cleared first so that parts of the view that are transparent
                    // do not keep pixels from the previous frame.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }

                WebView view = widget;
                if (view != null && canvas != null) {
                    view.draw(canvas);
                }

                Surface targetSurface = surface;
                if (targetSurface != null && canvas != null) {
                    // Posting the canvas queues a frame to the SurfaceTexture, and updateTexImage
                    // picks it up later.
                    targetSurface.unlockCanvasAndPost(canvas);
                }

            }
        });
        // The drawing above is only posted, so this latches whichever frame was queued last, and
        // that may come from an earlier call. updateTexImage has to run on the GL thread that owns
        // the texture.
        if (this.surfaceTexture != null) {
            SurfaceTexture texture = this.surfaceTexture;
            texture.updateTexImage();
        }

        GLES20.glUseProgram(this.program);
        squareVertex.position(0);
        // Positions are read as three floats from offset 0 with the 20-byte stride of the
        // interleaved array.
        GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, 20, squareVertex);
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        // Texture coordinates start three floats into each vertex.
        squareVertex.position(3);
        GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 20, squareVertex);
        GLES20.glEnableVertexAttribArray(this.texCoordHandle);
        this.texCoordBuffer.position(0);
        // The Sprite's coordinates are packed as two floats per vertex, hence the 8-byte stride.
        GLES20.glVertexAttribPointer(this.objectCoordHandle, 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.objectCoordHandle);
        GLES20.glUniformMatrix4fv(this.mvpMatrixHandle, 1, false, MVPMatrix, 0);
        GLES20.glUniformMatrix4fv(this.stMatrixHandle, 1, false, STMatrix, 0);
        // The previous filter's output goes on unit 4 as a 2D texture; the view goes on unit 5 as
        // an external texture, and each sampler is pointed at its own unit.
        GLES20.glUniform1i(this.samplerHandle, 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.previousTexId);
        GLES20.glUniform1i(this.samplerViewHandle, 5);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureIds[0]);
    }
}
