// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: a GL filter. The
// stand-in views never run GL, so these hooks do nothing unless a subclass draws.
package com.pedro.encoder.input.gl.render.filters;

import android.content.Context;

import java.nio.FloatBuffer;

public class BaseFilterRender {
    protected FloatBuffer squareVertex;
    protected float[] MVPMatrix = new float[16];
    protected float[] STMatrix = new float[16];
    protected int previousTexId;

    protected void initGlFilter(Context context) {
    }

    protected void drawFilter() {
    }

    public void release() {
    }
}
