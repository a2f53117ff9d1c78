// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: the quad an object
// filter is drawn on, scaled and moved in percent of the stream.
package com.pedro.encoder.input.gl;

public class Sprite {
    private float scaleX = 100f;
    private float scaleY = 100f;
    private float positionX;
    private float positionY;

    public void scale(float deltaX, float deltaY) {
        scaleX = deltaX;
        scaleY = deltaY;
    }

    public void translate(float deltaX, float deltaY) {
        positionX = deltaX;
        positionY = deltaY;
    }

    public float[] getTransformedVertices() {
        float left = positionX / 100f;
        float top = positionY / 100f;
        float right = left + scaleX / 100f;
        float bottom = top + scaleY / 100f;
        return new float[] {left, bottom, right, bottom, left, top, right, top};
    }
}
