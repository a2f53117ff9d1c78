// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: the camera preview view.
// Nothing is drawn and nothing is kept.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public class OpenGlView extends SurfaceView implements GlInterface {
    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in's form of the library's numFilters layout attribute. */
    public void setNumFilters(int numFilters) {
    }

    public void setStreamRotation(int streamRotation) {
    }

    @Override
    public void setFilter(int filterPosition, BaseFilterRender baseFilterRender) {
    }
}
