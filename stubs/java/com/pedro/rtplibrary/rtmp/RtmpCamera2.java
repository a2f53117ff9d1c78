// Stand-in for the streaming library (rtmp-rtsp-stream-client-java 1.x), not the real code: camera stream over RTMP
// into an OpenGlView. No camera is opened: the preview and the chosen camera are only flags, and
// the RTMP part connects through SrsFlvMuxer (see there).
package com.pedro.rtplibrary.rtmp;

import android.util.Size;

import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.encoder.utils.CodecUtil;
import com.pedro.rtplibrary.view.GlInterface;
import com.pedro.rtplibrary.view.OpenGlView;

import net.ossrs.rtmp.ConnectCheckerRtmp;
import net.ossrs.rtmp.SrsFlvMuxer;

import java.util.Arrays;
import java.util.List;

public class RtmpCamera2 {
    private final OpenGlView openGlView;
    private final SrsFlvMuxer srsFlvMuxer;
    private CameraHelper.Facing facing = CameraHelper.Facing.BACK;
    private boolean onPreview;
    private boolean streaming;

    public RtmpCamera2(OpenGlView openGlView, ConnectCheckerRtmp connectChecker) {
        this.openGlView = openGlView;
        srsFlvMuxer = new SrsFlvMuxer(connectChecker);
    }

    public GlInterface getGlInterface() {
        return openGlView;
    }

    public List<Size> getResolutionsBack() {
        // Fixed lists here for both cameras; the library reads the sizes the device camera
        // reports, so they differ by device.
        return Arrays.asList(new Size(1920, 1080), new Size(1280, 720), new Size(640, 480));
    }

    public List<Size> getResolutionsFront() {
        return Arrays.asList(new Size(1280, 720), new Size(640, 480));
    }

    /**
     * Width and height are ignored here, where the library starts the preview at that size.
     */
    public void startPreview(CameraHelper.Facing cameraFacing, int width, int height) {
        facing = cameraFacing;
        onPreview = true;
    }

    public void startPreview(CameraHelper.Facing cameraFacing) {
        startPreview(cameraFacing, 640, 480);
    }

    public void stopPreview() {
        onPreview = false;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public boolean isFrontCamera() {
        return facing == CameraHelper.Facing.FRONT;
    }

    public void switchCamera() {
        if (onPreview || streaming) {
            facing = isFrontCamera() ? CameraHelper.Facing.BACK : CameraHelper.Facing.FRONT;
        }
    }

    public void setForce(CodecUtil.Force forceVideo, CodecUtil.Force forceAudio) {
    }

    public boolean prepareAudio(int audioSource, int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        return true;
    }

    /**
     * Always true and every argument ignored; the library returns false when the video encoder
     * cannot be prepared.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval, int rotation) {
        return true;
    }

    public void disableAudio() {
    }

    public void enableAudio() {
    }

    public void startStream(String url) {
        streaming = true;
        srsFlvMuxer.start(url);
    }

    public void stopStream() {
        if (streaming) {
            streaming = false;
            srsFlvMuxer.stop();
        }
    }

    public boolean isStreaming() {
        return streaming;
    }
}
