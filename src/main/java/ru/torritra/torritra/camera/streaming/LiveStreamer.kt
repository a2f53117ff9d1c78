/*
 * Wraps an RtmpCamera2 that draws into the given OpenGlView and passes preview, encoder, stream
 * and audio calls straight through to it. The stream's rotation is set on the GL view, either
 * directly or from an OrientationListener callback that adds the device rotation to a 90 degree
 * base. The prepare calls return the library's success flag. getClosestSize helps pick a camera
 * size for a requested resolution.
 */
package ru.torritra.torritra.camera.streaming

import android.util.Size
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.encoder.utils.CodecUtil
import com.pedro.rtplibrary.rtmp.RtmpCamera2
import com.pedro.rtplibrary.view.GlInterface
import com.pedro.rtplibrary.view.OpenGlView
import net.ossrs.rtmp.ConnectCheckerRtmp
import kotlin.math.abs

/**
 * Camera streamer of the live camera screen: the library's RTMP camera drawing into [openGlView],
 * whose GL view has [filterSlots] filter slots for the stream overlays.
 */
class LiveStreamer(private val openGlView: OpenGlView, filterSlots: Int, connectChecker: ConnectCheckerRtmp) {
    private val camera = RtmpCamera2(openGlView, connectChecker)
    private var orientationListener: OrientationListener? = null
    private val rotationCallback = object : OrientationListener.OrientationCallback {
        // Example: device rotation 270 gives (90 + 270) % 360 = 0, and rotation 180 gives 270.
        override fun onRotationChanged(rotation: Int) {
            // The stream is upright at 90 in portrait; a turned device turns the stream with it.
            setVideoRotation((90 + rotation) % 360)
        }
    }

    init {
        // The slot count is fixed once, at construction, before any preview starts.
        openGlView.setNumFilters(filterSlots)
    }

    val isFrontCamera: Boolean get() = camera.isFrontCamera
    val isStreaming: Boolean get() = camera.isStreaming
    val isOnPreview: Boolean get() = camera.isOnPreview
    val view: GlInterface get() = camera.glInterface

    fun switchCamera() = camera.switchCamera()

    fun startPreview(facing: CameraHelper.Facing, width: Int, height: Int) = camera.startPreview(facing, width, height)

    fun startPreview(facing: CameraHelper.Facing) = camera.startPreview(facing)

    fun stopPreview() = camera.stopPreview()

    /**
     * Returns the list for the requested facing, whichever camera is active.
     */
    fun getCameraSizes(facing: CameraHelper.Facing): List<Size>? =
        if (facing == CameraHelper.Facing.FRONT) camera.resolutionsFront else camera.resolutionsBack

    fun prepareAudio(source: Int, bitrate: Int, sampleRate: Int, stereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean =
        camera.prepareAudio(source, bitrate, sampleRate, stereo, echoCanceler, noiseSuppressor)

    /** Normal latency sends a key frame every 2 s, lower latencies every second. */
    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, normalLatency: Boolean): Boolean =
        camera.prepareVideo(width, height, fps, bitrate, if (normalLatency) 2 else 1, 0)

    fun setForce(videoForce: CodecUtil.Force, audioForce: CodecUtil.Force) = camera.setForce(videoForce, audioForce)

    /** Starts the stream to [url]; the connect callbacks report the result. */
    fun startStream(url: String?) = camera.startStream(url)

    fun stopStream() = camera.stopStream()

    fun muteAudio() = camera.disableAudio()

    fun unmuteAudio() = camera.enableAudio()

    /**
     * Called both directly and by the orientation callback, so a value set by hand lasts only
     * until the next rotation change.
     */
    fun setVideoRotation(rotation: Int) = openGlView.setStreamRotation(rotation)

    /** The stream follows the device rotation while a listener is set; null stops that. */
    fun setOrientationListener(listener: OrientationListener?) {
        // The old listener is unregistered first so it stops turning the stream. The same callback
        // object is used each time, which is what lets it be removed.
        orientationListener?.unregister(rotationCallback)
        orientationListener = listener
        listener?.register(rotationCallback)
    }

    companion object {
        /** The size of [sizes] nearest to width x height, or that size itself when none are known. */
        @JvmStatic
        fun getClosestSize(sizes: List<Size>?, width: Int, height: Int): Size =
            sizes?.minByOrNull { abs(it.width - width) + abs(it.height - height) } ?: Size(width, height)
    }
}
