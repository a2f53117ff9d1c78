// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: screen stream over RTMP.
package com.pedro.rtplibrary.rtmp;

import android.content.Context;

import com.pedro.rtplibrary.base.DisplayBase;

import net.ossrs.rtmp.ConnectCheckerRtmp;
import net.ossrs.rtmp.SrsFlvMuxer;

public class RtmpDisplay extends DisplayBase {
    private final SrsFlvMuxer srsFlvMuxer;

    public RtmpDisplay(Context context, boolean useOpengl, ConnectCheckerRtmp connectChecker) {
        super(context, useOpengl);
        srsFlvMuxer = new SrsFlvMuxer(connectChecker);
    }

    @Override
    protected void startStreamRtp(String url) {
        srsFlvMuxer.start(url);
    }

    @Override
    protected void stopStreamRtp() {
        srsFlvMuxer.stop();
    }
}
