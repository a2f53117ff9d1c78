// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: a filter for a stream
// object (an image). Nothing is drawn, so its position and scale are not kept.
package com.pedro.encoder.input.gl.render.filters.object;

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

    public void setDefaultScale(int streamWidth, int streamHeight) {
    }

    public void setPosition(float x, float y) {
    }

    public void setPosition(TranslateTo positionTo) {
    }
}
