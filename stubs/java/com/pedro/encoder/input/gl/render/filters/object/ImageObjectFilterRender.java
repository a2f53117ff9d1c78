// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: draws a bitmap.
package com.pedro.encoder.input.gl.render.filters.object;

import android.graphics.Bitmap;

import com.pedro.encoder.utils.gl.ImageStreamObject;

public class ImageObjectFilterRender extends BaseObjectFilterRender {
    public ImageObjectFilterRender() {
        streamObject = new ImageStreamObject();
    }

    public void setImage(Bitmap bitmap) {
        ((ImageStreamObject) streamObject).load(bitmap);
        textureLoader.setImageStreamObject((ImageStreamObject) streamObject);
        shouldLoad = true;
    }
}
