// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: holds one bitmap.
package com.pedro.encoder.utils.gl;

import android.graphics.Bitmap;

public class ImageStreamObject extends StreamObjectBase {
    private Bitmap imageBitmap;

    public void load(Bitmap bitmap) {
        imageBitmap = bitmap;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

}
