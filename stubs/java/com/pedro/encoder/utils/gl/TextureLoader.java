// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code.
package com.pedro.encoder.utils.gl;

/**
 * Its setter drops the object passed in, where the library's loader keeps it to build textures
 * from.
 */
public class TextureLoader {
    public void setImageStreamObject(ImageStreamObject imageStreamObject) {
    }
}
