// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: screen capture and its
// encoders. Nothing is captured or encoded: it keeps the video size, frame rate and bitrate it is given
// (audio settings are accepted and dropped), and the RTMP part
// connects through SrsFlvMuxer (see there).
package com.pedro.rtplibrary.base;

import android.content.Context;
import android.content.Intent;

import com.pedro.encoder.utils.CodecUtil;
import com.pedro.rtplibrary.view.GlInterface;
import com.pedro.rtplibrary.view.OffScreenGlThread;

public abstract class DisplayBase {
    private final OffScreenGlThread glInterface;
    private boolean streaming;
    private boolean audioMuted;
    private int streamWidth = 640;
    private int streamHeight = 480;
    private int fps;
    private int bitrate;

    public DisplayBase(Context context, boolean useOpengl) {
        glInterface = useOpengl ? new OffScreenGlThread(context) : null;
    }

    protected abstract void startStreamRtp(String url);

    protected abstract void stopStreamRtp();

    /**
     * The capture permission result is dropped here; the library keeps it to create the
     * MediaProjection that screen capture needs.
     */
    public void setIntentResult(int resultCode, Intent data) {
    }

    public GlInterface getGlInterface() {
        return glInterface;
    }

    public int getStreamWidth() {
        return streamWidth;
    }

    public int getStreamHeight() {
        return streamHeight;
    }

    public void setForce(CodecUtil.Force forceVideo, CodecUtil.Force forceAudio) {
    }

    /**
     * prepareAudio and prepareVideo always return true here; the library returns false when an
     * encoder cannot be prepared.
     */
    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo) {
        return true;
    }

    public boolean prepareAudio(int audioSource, int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        return true;
    }

    /** The last value is the number of GL filter slots of the off-screen view. */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi, int numFilters) {
        streamWidth = width;
        streamHeight = height;
        this.fps = fps;
        this.bitrate = bitrate;
        return true;
    }

    public void disableAudio() {
        audioMuted = true;
    }

    public void enableAudio() {
        audioMuted = false;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void startStream(String url) {
        streaming = true;
        startStreamRtp(url);
    }

    public void stopStream() {
        if (streaming) {
            streaming = false;
            stopStreamRtp();
        }
    }

    public boolean isStreaming() {
        return streaming;
    }
}
