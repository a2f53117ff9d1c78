// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: the off-screen GL the
// screen stream draws from. Nothing is drawn and nothing is kept.
package com.pedro.rtplibrary.view;

import android.content.Context;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public class OffScreenGlThread implements GlInterface {
    public OffScreenGlThread(Context context) {
    }

    @Override
    public void setFilter(int filterPosition, BaseFilterRender baseFilterRender) {
    }
}
