// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: the empty filter.
package com.pedro.encoder.input.gl.render.filters;

public class NoFilterRender extends BaseFilterRender {
}
