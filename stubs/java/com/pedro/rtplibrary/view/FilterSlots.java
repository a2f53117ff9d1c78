// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: the fixed filter slots
// of a GL view (the library's numFilters). A position outside the slots is ignored.
package com.pedro.rtplibrary.view;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

final class FilterSlots {
    private BaseFilterRender[] filters = new BaseFilterRender[1];

    void setNumFilters(int numFilters) {
        filters = new BaseFilterRender[Math.max(1, numFilters)];
    }

    void set(int position, BaseFilterRender filter) {
        if (position >= 0 && position < filters.length) filters[position] = filter;
    }
}
