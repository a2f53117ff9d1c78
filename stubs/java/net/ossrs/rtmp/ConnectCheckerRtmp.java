// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: RTMP connection callbacks.
package net.ossrs.rtmp;

public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onNewBitrateRtmp(long bitrate);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
