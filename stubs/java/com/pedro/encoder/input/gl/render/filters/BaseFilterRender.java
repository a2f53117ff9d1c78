// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: a GL filter. The
// stand-in views keep filters in their slots and never run GL, so these hooks are not called here.
package com.pedro.encoder.input.gl.render.filters;

import android.content.Context;

import java.nio.FloatBuffer;

public abstract class BaseFilterRender {
    protected FloatBuffer squareVertex;
    protected float[] MVPMatrix = new float[16];
    protected float[] STMatrix = new float[16];
    protected int previousTexId;

    protected abstract void initGlFilter(Context context);

    protected abstract void drawFilter();

    public abstract void release();
}
