package app.glview.recorder;

import android.content.Context;
import android.media.MediaCodec;

import app.glview.core.base.CameraBase;
import net.stream.muxer.ConnectionListener;
import net.stream.muxer.StreamMuxer;

import java.nio.ByteBuffer;

/**
 * Forwards camera frames, encoded video and audio samples to a StreamMuxer instead of handling the
 * output itself.
 */
public class CameraRecorder extends CameraBase {
    private StreamMuxer renderer;

    public CameraRecorder(Context context, boolean recordMic, ConnectionListener connectionListener) {
        super(context, recordMic);
        renderer = new StreamMuxer(connectionListener);
    }

    @Override
    protected void setOrientation(boolean shouldInvertRotatedDimensions, int orientation) {
        // Both values go straight to the muxer and are not stored in this class.
        renderer.setInvertRotatedDimensions(shouldInvertRotatedDimensions);
        renderer.setOrientationDegrees(orientation);
    }

    @Override
    protected void setFilter(String filterClassName) {
        // Width and height are swapped when the video is rotated by 90 or 270 degrees
        if (videoEncoder.getRotation() == 90 || videoEncoder.getRotation() == 270) {
            // For example, a 1280x720 encoder rotated by 90 degrees passes 720x1280.
            renderer.setVideoSize(videoEncoder.getHeight(), videoEncoder.getWidth());
        } else {
            renderer.setVideoSize(videoEncoder.getWidth(), videoEncoder.getHeight());
        }
        renderer.start(filterClassName);
    }

    @Override
    protected void drawYuvFrame(ByteBuffer y, ByteBuffer uv, ByteBuffer uvSp) {
        renderer.drawYuv(y, uv);
    }

    @Override
    protected void writeFrame(ByteBuffer outputByteBufferFrame, MediaCodec.BufferInfo videoBufferInfo) {
        renderer.writeVideo(outputByteBufferFrame, videoBufferInfo);
    }

    @Override
    protected void writeSampleData(ByteBuffer buf, MediaCodec.BufferInfo mAudioBufferInfo) {
        renderer.writeAudio(buf, mAudioBufferInfo);
    }

    @Override
    protected void release() {
        // Stopping the muxer is the only cleanup here, and the renderer field keeps its reference.
        renderer.stop();
    }

}
