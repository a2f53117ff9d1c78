// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: the off-screen GL the
// screen stream draws from.
package com.pedro.rtplibrary.view;

import android.content.Context;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public class OffScreenGlThread implements GlInterface {
    private final FilterSlots slots = new FilterSlots();

    public OffScreenGlThread(Context context) {
    }

    public void setNumFilters(int numFilters) {
        slots.setNumFilters(numFilters);
    }

    @Override
    public void setFilter(int filterPosition, BaseFilterRender baseFilterRender) {
        slots.set(filterPosition, baseFilterRender);
    }
}
