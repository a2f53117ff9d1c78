// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: a filter that draws a
// stream object (an image) at a position and scale given in percent of the stream.
package com.pedro.encoder.input.gl.render.filters.object;

import android.content.Context;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import com.pedro.encoder.utils.gl.StreamObjectBase;
import com.pedro.encoder.utils.gl.TextureLoader;
import com.pedro.encoder.utils.gl.TranslateTo;

public class BaseObjectFilterRender extends BaseFilterRender {
    protected StreamObjectBase streamObject;
    protected TextureLoader textureLoader = new TextureLoader();
    protected boolean shouldLoad;
    protected int[] streamObjectTextureId = new int[] {-1};
    protected int uAlphaHandle = -1;
    protected float alpha = 1f;
    private int streamWidth;
    private int streamHeight;
    private float positionX;
    private float positionY;

    @Override
    protected void initGlFilter(Context context) {
    }

    @Override
    protected void drawFilter() {
    }

    @Override
    public void release() {
    }

    public void setDefaultScale(int streamWidth, int streamHeight) {
        this.streamWidth = streamWidth;
        this.streamHeight = streamHeight;
    }

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    public void setPosition(TranslateTo positionTo) {
        if (positionTo == TranslateTo.TOP_LEFT) setPosition(0f, 0f);
    }
}
