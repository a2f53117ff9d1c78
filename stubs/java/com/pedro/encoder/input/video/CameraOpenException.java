// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code.
package com.pedro.encoder.input.video;

public class CameraOpenException extends RuntimeException {
    public CameraOpenException(String message) {
        super(message);
    }
}
