// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: the camera preview view.
// Nothing is drawn; the filters are kept in their slots.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public class OpenGlView extends SurfaceView implements GlInterface {
    private final FilterSlots slots = new FilterSlots();
    private int streamRotation;

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in's form of the library's numFilters layout attribute. */
    public void setNumFilters(int numFilters) {
        slots.setNumFilters(numFilters);
    }

    public void setStreamRotation(int streamRotation) {
        this.streamRotation = streamRotation;
    }

    @Override
    public void setFilter(int filterPosition, BaseFilterRender baseFilterRender) {
        slots.set(filterPosition, baseFilterRender);
    }
}
