// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: the GL surface the
// encoder draws from. Filters go into numbered slots.
package com.pedro.rtplibrary.view;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

/**
 * The library's interface declares many more members, such as init and takePhoto; this one keeps
 * only setFilter.
 */
public interface GlInterface {
    void setFilter(int filterPosition, BaseFilterRender baseFilterRender);
}
