// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code.
package com.pedro.encoder.utils.gl;

public enum TranslateTo {
    CENTER, LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
