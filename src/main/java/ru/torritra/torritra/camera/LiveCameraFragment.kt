/*
 * Runs a portrait-locked camera live stream over RTMP using a LiveStreamer that draws into an
 * OpenGlView, and starts or stops its preview from surface and lifecycle callbacks. The base-class
 * hooks drive the flow: checkStreamReady binds the view and asks for the camera permission, and
 * onStreamReady starts a foreground service and then startStream. startStream picks the audio
 * codec, prepares audio and then video from stored preferences, applies the mute preference and
 * connects to the selected platform URL. RTMP callbacks broadcast start, stop or error intents and
 * attach or detach the orientation listener. The streamer exists only while the camera permission
 * is granted and a surface is alive, and previewSize must be set by updateCameraSize before
 * anything reads it.
 */
package ru.torritra.torritra.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.SensorManager
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Size
import android.view.SurfaceHolder
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pedro.rtplibrary.view.OpenGlView
import com.pedro.encoder.input.video.CameraHelper.Facing
import com.pedro.encoder.input.video.CameraOpenException
import com.pedro.encoder.utils.CodecUtil
import com.pedro.encoder.utils.CodecUtil.Force
import net.ossrs.rtmp.ConnectCheckerRtmp
import ru.torritra.torritra.R
import ru.torritra.torritra.overlay.render.OverlayRenderer
import ru.torritra.torritra.camera.streaming.LiveStreamer
import ru.torritra.torritra.camera.streaming.OrientationListener
import ru.torritra.torritra.editor.overlay.OverlaysManager
import ru.torritra.torritra.hover.HoverService
import ru.torritra.torritra.live.service.CameraLiveService
import ru.torritra.torritra.live.settings.StreamQualitySettings
import ru.torritra.torritra.live.settings.data.YoutubeSettings
import ru.torritra.torritra.utils.AppPreferences
import ru.torritra.torritra.utils.DialogHelper
import ru.torritra.torritra.utils.ToastHelper
import ru.torritra.torritra.utils.UiUtils

class LiveCameraFragment : BaseLiveFragment(),
    OrientationListener.OrientationCallback,
    SurfaceHolder.Callback,
    ConnectCheckerRtmp {

    /**
     * lateinit and assigned only in checkStreamReady, so onPause, onResume or the surface
     * callbacks throw if they touch it before that call.
     */
    private lateinit var surfaceView: OpenGlView
    /**
     * Camera size in portrait order, written only by updateCameraSize; null until the first
     * update.
     */
    private var previewSize: Size? = null
    /**
     * Created by createStreamer once the camera permission is granted, and set back to null in
     * surfaceDestroyed and onDestroyView; every use goes through a null-safe call.
     */
    private var streamer: LiveStreamer? = null
    private var orientationListener: OrientationListener? = null
    private var isNormalLatency = false
    /**
     * Starts as FRONT. switchCamera flips it, and updateCameraSize, restartPreview and
     * getSourceIconResId read it.
     */
    private var cameraFacing: Facing = Facing.FRONT
    /**
     * View bounds captured in surfaceCreated. adjustSurfaceSize uses them as the source rect, and
     * as the swapped target size while previewSize is null.
     */
    private val previewRect: RectF = RectF()
    private var overlayCount = 1


    override fun getLayoutResId() = R.layout.fragment_live_camera

    /**
     * The icon follows cameraFacing, which switchCamera updates before the click handler in
     * startStreaming asks for the icon, so the button shows the camera just switched to.
     */
    override fun getSourceIconResId(): Int {
        return when (cameraFacing) {
            Facing.FRONT -> {
                R.drawable.ic_toggle_btn_front_camera
            }
            Facing.BACK -> {
                R.drawable.ic_toggle_btn_back_camera
            }
            else -> {
                // Any facing other than FRONT or BACK is rejected.
                throw IllegalStateException("Unknown camera facing type")
            }
        }
    }

    override fun getYoutubeCategoryId(): String {
        return "22"
    }

    override fun findView(idRes: Int): View? = view?.findViewById(idRes)

    /**
     * Only the listener reference is dropped here; the streamer is released in surfaceDestroyed
     * and onDestroyView.
     */
    override fun releaseResources() {
        orientationListener = null
    }

    /**
     * While live, the source button switches cameras, and the settings button fades and shrinks to
     * zero over 200 ms after a 200 ms delay; stopStreaming reverses this without the delay.
     */
    override fun startStreaming() {
        findView(R.id.source_button)?.apply {
            setOnClickListener { buttonView ->
                switchCamera()
                (buttonView as FloatingActionButton).setImageResource(getSourceIconResId())
            }
        }

        findView(R.id.settings_button)?.animate()
            ?.setDuration(200)
            ?.alpha(0f)
            ?.scaleX(0f)
            ?.scaleY(0f)
            ?.setStartDelay(200)
            ?.start()
    }

    /**
     * Returns true even when the permission is still missing; the answer to the request comes back
     * in onRequestPermissionsResult under the same code 1632.
     */
    override fun checkStreamReady(): Boolean {
        surfaceView = findView(R.id.fragment_live_camera_surface_view) as OpenGlView

        val act = activity
        if (act != null && ContextCompat.checkSelfPermission(
                act,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(act,
                arrayOf(Manifest.permission.CAMERA), 1632)
        }

        return true
    }

    override fun onStreamStarted() {
        startSelectedPlatform()
    }

    override fun stopStreaming() {
        setupSourceButton()

        findView(R.id.settings_button)?.animate()
            ?.setDuration(200)
            ?.alpha(1f)
            ?.scaleX(1f)
            ?.scaleY(1f)
            ?.start()
    }

    /**
     * Nothing happens until a streamer exists. The foreground service is started before
     * startStream prepares the encoders.
     */
    override fun onStreamReady() {
        streamer?.also {
            val intent = Intent(
                context,
                CameraLiveService::class.java
            )
            ContextCompat.startForegroundService(activity?.applicationContext!!, intent)
            startStream()
        }
    }

    fun switchCamera() {
        streamer?.let {
            // The new facing comes from the streamer's own state rather than from cameraFacing.
            // For example, a streamer on the front camera gives BACK.
            cameraFacing = if (!it.isFrontCamera) {
                Facing.FRONT
            } else {
                Facing.BACK
            }

            // The size and the surface layout are recomputed for the new facing before the camera
            // itself is switched.
            updateCameraSize()
            adjustSurfaceSize()

            try {
                it.switchCamera()
            } catch (e: RuntimeException) {
                // A CameraOpenException with a non-empty message shows that message. Every other failure shows the
                // generic camera error.
                if (e is CameraOpenException) {
                    val message = e.message
                    if (message != null && message.isNotEmpty()) {
                        DialogHelper.showErrorDialog(activity, message)
                        return@let
                    }
                }
                DialogHelper.showErrorDialog(activity, R.string.camera_failed_message)
            }
        }
    }

    /**
     * Each of the four buttons is counter-rotated through rotateView, so a null view is skipped.
     */
    override fun onRotationChanged(rotation: Int) {
        rotateView(findView(R.id.stream_button), rotation)
        rotateView(findView(R.id.source_button), rotation)
        rotateView(findView(R.id.mute_unmute), rotation)
        rotateView(findView(R.id.settings_button), rotation)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only 1632 and RC_AUDIO reach restartPreview; a denied camera request and any other code
        // return early.
        when (requestCode) {
            1632 -> {
                // When permission is granted, the streamer is created and then restartPreview
                // starts the preview. When it is denied, the dialog offers to leave, and nothing
                // is reset.
                if (grantResults.size == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    createStreamer()
                } else {
                    showCameraPermissionDialog()
                    return
                }
            }
            // RC_AUDIO stops the stream and preview, then falls through to restartPreview.
            RC_AUDIO -> {
                stopStreamAndPreview()
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                return
            }
        }

        restartPreview()
    }

    override fun onNewBitrateRtmp(value: Long) {

    }

    /**
     * The window background removed here is restored in onDestroyView. The listener is only built
     * here; onResume registers it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.apply {
            window.setBackgroundDrawable(null)
            orientationListener =
                OrientationListener(getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        }
    }

    /**
     * Ending the stream is done through the stop broadcast, not by calling the streamer directly.
     */
    override fun onAuthErrorRtmp() {
        activity?.sendBroadcast(broadcasts.stop)
        ToastHelper.showToast(context, "Auth error", Toast.LENGTH_SHORT)
    }

    /**
     * The RTMP stream is stopped before the base class handles the stop, and only if it is still
     * running.
     */
    override fun onStopStream() {
        streamer?.also {
            if (it.isStreaming) it.stopStream()
        }
        super.onStopStream()
    }

    /**
     * An error dialog that cannot be cancelled shows the reason when a network is available;
     * otherwise the no-internet dialog is shown. The stop broadcast is sent in both cases.
     */
    override fun onConnectionFailedRtmp(reason: String) {
        if (UiUtils.isNetworkAvailable(context)) {
            DialogHelper.showErrorDialog(activity, reason, cancelable = false)
        } else {
            UiUtils.showNoInternetDialog(activity)
        }
        activity?.sendBroadcast(broadcasts.stop)
    }

    override fun onError() {
        streamer?.stopStream()
        super.onError()
    }

    /**
     * Dropping the streamer here means later callbacks that use the null-safe calls do nothing.
     */
    override fun onDestroyView() {
        streamer = null
        activity?.apply {
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.background_gradient)
            }
        }
        super.onDestroyView()
    }

    override fun onAuthSuccessRtmp() {
        ToastHelper.showToast(context, "Auth success", Toast.LENGTH_SHORT)
    }

    /**
     * Order: stop broadcast, orientation unlocked, surface callback removed so surfaceCreated
     * cannot restart the preview, stream and preview stopped, listener detached from the sensors
     * and from the streamer, then overlay widgets released.
     */
    override fun onPause() {
        super.onPause()
        activity?.sendBroadcast(broadcasts.stop)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        surfaceView.holder?.removeCallback(this)
        stopStreamAndPreview()
        orientationListener?.unregister(this)
        streamer?.setOrientationListener(null)

        OverlayRenderer.releaseWidgets()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()
        val act = activity
        if (act != null && ContextCompat.checkSelfPermission(
                act,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            createStreamer()
        }

        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        orientationListener?.register(this)
        surfaceView.holder?.addCallback(this)
    }

    /**
     * Announces the start, shows a toast, and starts HoverService only when user credentials are
     * stored.
     */
    override fun onConnectionSuccessRtmp() {
        activity?.let {
            it.sendBroadcast(broadcasts.start)
            ToastHelper.showToast(it.applicationContext, R.string.msg_connection_success, Toast.LENGTH_SHORT)
            if (AppPreferences.hasUserCredentials(context)) {
                it.startService(
                    Intent(
                        it.applicationContext,
                        HoverService::class.java
                    )
                )
            }
        }
        // The video is rotated 90 degrees to match the portrait lock. The orientation listener is
        // attached only outside normal-latency mode.
        streamer?.setVideoRotation(90)
        if (!isNormalLatency) {
            streamer?.setOrientationListener(orientationListener)
        }
    }

    /**
     * Detaching the orientation listener undoes the attach done in onConnectionSuccessRtmp.
     */
    override fun onDisconnectRtmp() {
        activity?.sendBroadcast(broadcasts.stop)
        streamer?.setOrientationListener(null)
    }

    override fun onMicOn() {
        super.onMicOn()
        // The audio is unmuted only when the audio permission check passes and a stream is
        // running; otherwise only the base class sees the change.
        if (checkAudioPermission(false)) {
            streamer?.let {
                if (it.isStreaming) it.unmuteAudio()
            }
        }
    }

    override fun onMicOff() {
        super.onMicOff()
        streamer?.let {
            if (it.isStreaming) it.muteAudio()
        }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
    }

    /**
     * Records the new view bounds first, so adjustSurfaceSize in restartPreview fits against the
     * current surface. restartPreview does nothing while the streamer is null.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        previewRect.set(0f, 0f, surfaceView.width.toFloat(), surfaceView.height.toFloat())

        streamer.let {
            if (it == null || !it.isOnPreview) {
                restartPreview()
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        stopStreamAndPreview()
        // The streamer is dropped with its surface. onResume or the permission result builds a new
        // one through createStreamer.
        streamer = null
    }

    /**
     * An existing streamer is kept. If building it fails, the error dialog is shown and the
     * streamer stays null.
     */
    private fun createStreamer() {
        // One GL filter slot per overlay plus one. It is read only when a new LiveStreamer is
        // built.
        overlayCount = 1
        // A null or empty overlay list keeps the count at 1; for example, three stored overlays
        // give 4.
        OverlaysManager.loadOverlays()?.apply {
            if (isNotEmpty()) {
                overlayCount = 1 + size
            }
        }
        try {
            if (streamer == null) {
                streamer = LiveStreamer(
                    surfaceView,
                    overlayCount,
                    this
                )
            }
        } catch (e: RuntimeException) {
            if (e is CameraOpenException) {
                val message = e.message
                if (message != null && message.isNotEmpty()) {
                    DialogHelper.showErrorDialog(activity, message)
                    return
                }
            }
            DialogHelper.showErrorDialog(activity, R.string.camera_failed_message)
        }
    }

    private fun showCameraPermissionDialog() {
        // The dialog cannot be cancelled, and its action replaces this fragment in fragment_main
        // with LiveFragment.
        DialogHelper.showActionDialog(activity, R.string.msg_permissions_live_camera_not_granted,
            listener = View.OnClickListener {
                val act = activity
                val fm = act?.supportFragmentManager
                val ft = fm?.beginTransaction()
                ft?.replace(R.id.fragment_main, LiveFragment())
                ft?.commit()
            },
            cancelable = false
        )
    }

    /**
     * Stops any running stream and preview, then, with a streamer, recomputes previewSize and
     * passes height before width to the overlay renderer and to startPreview, which gives the
     * camera its landscape order back.
     */
    private fun restartPreview() {
        stopStreamAndPreview()
        streamer?.let {
            updateCameraSize()
            OverlayRenderer.configure(
                context,
                streamer?.view,
                previewSize!!.height,
                previewSize!!.width,
                true
            )
            if (previewSize != null) {
                adjustSurfaceSize()
                it.startPreview(cameraFacing, previewSize!!.height, previewSize!!.width)
            } else {
                it.startPreview(cameraFacing)
            }
        }
    }

    /**
     * YouTube goes through its own capped settings. For other platforms the stored bitrate is
     * multiplied by 1024, so 128 gives 131072. Returns false when there is no streamer.
     */
    private fun prepareAudio(): Boolean {
        if (AppPreferences.getPlatform(context) == YoutubeSettings.LABEL) {
            return prepareYoutubeAudio()
        }

        val channelCount = if (AppPreferences.isAudioStereoEnabled(context)) 2 else 1
        var audioSource = AppPreferences.getAudioSource(context)
        // -1 means no source is stored yet. CAMCORDER is substituted and written back so later reads get
        // the same value.
        if (audioSource == -1) {
            audioSource = MediaRecorder.AudioSource.CAMCORDER
            AppPreferences.setAudioSource(context, audioSource)
        }

        val sampleRate = AppPreferences.getAudioSampleRate(context)
        val audioNoiseSuppressionEnabled =
            AppPreferences.isAudioNoiseCancellationEnabled(context)
        val audioEchoCancellationEnabled =
            AppPreferences.isAudioEchoCancellationEnabled(context)
        val bitrate = AppPreferences.getAudioBitrate(context) * 1024

        return streamer?.prepareAudio(
            audioSource,
            bitrate,
            sampleRate,
            channelCount == 2,
            audioEchoCancellationEnabled,
            audioNoiseSuppressionEnabled
        ) ?: false
    }

    @SuppressLint("NewApi")
    private fun prepareYoutubeAudio(): Boolean {
        var audioSource = AppPreferences.getAudioSource(context)
        if (audioSource == -1) {
            audioSource = MediaRecorder.AudioSource.CAMCORDER
            AppPreferences.setAudioSource(context, audioSource)
        }

        val audioLatency = YoutubeSettings.instance.getLatencyPreference(context)
        val sampleRate = if (audioLatency == "normal") {
            val userChoice = AppPreferences.getAudioSampleRate(context)
            if (userChoice <= 44100) {
                userChoice
            } else {
                44100
            }
        } else {
            16000
        }
        val bitrate = if (audioLatency == "normal") {
            val userChoice = AppPreferences.getAudioBitrate(context)
            if (userChoice <= 128) {
                userChoice * 1024
            } else {
                128 * 1024
            }
        } else {
            64 * 1024
        }

        val audioNoiseSuppressionEnabled =
            AppPreferences.isAudioNoiseCancellationEnabled(context)
        val audioEchoCancellationEnabled =
            AppPreferences.isAudioEchoCancellationEnabled(context)

        return streamer?.prepareAudio(
            audioSource,
            bitrate,
            sampleRate,
            false,
            audioEchoCancellationEnabled,
            audioNoiseSuppressionEnabled
        ) ?: false
    }

    /**
     * The first argument is always HARDWARE. The second is HARDWARE only when at least one
     * hardware AAC encoder is listed; a null or empty list gives FIRST_COMPATIBLE_FOUND.
     */
    private fun selectAudioCodec() {
        val audioEncoders = CodecUtil.getAllHardwareEncoders(MediaFormat.MIMETYPE_AUDIO_AAC)
        streamer?.setForce(
            Force.HARDWARE,
            when {
                audioEncoders == null || audioEncoders.isEmpty() -> Force.FIRST_COMPATIBLE_FOUND
                else -> Force.HARDWARE
            }
        )
    }

    private fun prepareVideo(): Boolean {
        // Reset on every prepare. It becomes true only for YouTube with "normal" latency, and onConnectionSuccessRtmp()
        // reads it to decide whether to attach the orientation listener.
        isNormalLatency = false
        // The stored bitrate is multiplied by 1024 (for example, 2500 gives 2560000). previewSize
        // must already be set by updateCameraSize, and height is passed first to restore the
        // camera's landscape order.
        val bitrate = StreamQualitySettings.getBitrate() * 1024
        val height = previewSize!!.height
        val width = previewSize!!.width

        if (AppPreferences.getPlatform(context) == YoutubeSettings.LABEL) {
            isNormalLatency =
                YoutubeSettings.instance.getLatencyPreference(context) == "normal"
        }

        return streamer?.prepareVideo(
            height,
            width,
            StreamQualitySettings.getFramerate(),
            bitrate,
            isNormalLatency
        ) ?: false
    }

    /**
     * The stream is stopped before the preview. A null streamer makes this do nothing, so it can
     * be called at any time.
     */
    private fun stopStreamAndPreview() {
        streamer?.let {
            if (it.isStreaming) it.stopStream()
            if (it.isOnPreview) it.stopPreview()
        }
    }

    /**
     * Builds a target rect from previewSize, or from the view bounds with width and height
     * swapped. Mapping that rect back through the inverse of the view-to-target START fit gives
     * its size in view coordinates. The layout is changed when height or width differs from the
     * current params.
     */
    private fun adjustSurfaceSize() {
        val targetRect = RectF()

        targetRect.set(0f, 0f,
            previewSize?.width?.toFloat() ?: previewRect.bottom,
            previewSize?.height?.toFloat() ?: previewRect.right)

        val matrix = Matrix()
        // Example: with view bounds 1080x2000 and previewSize 720x1280, START scales by min(0.667,
        // 0.64) = 0.64. The inverse maps the target to 1125x2000, so the surface grows wider than
        // the view and keeps the camera aspect ratio. Both rects start at the origin, so the
        // mapped rect starts there too.
        matrix.setRectToRect(previewRect, targetRect, Matrix.ScaleToFit.START)
        matrix.invert(matrix)
        matrix.mapRect(targetRect)

        // requestLayout runs only when a dimension actually changes, which avoids a layout pass on
        // every preview restart.
        if (surfaceView.layoutParams.height != targetRect.bottom.toInt() ||
            surfaceView.layoutParams.width != targetRect.right.toInt()) {
            surfaceView.layoutParams.height = targetRect.bottom.toInt()
            surfaceView.layoutParams.width = targetRect.right.toInt()
            surfaceView.requestLayout()
        }
    }

    private fun updateCameraSize() {
        // The target comes from the configured stream resolution and is matched against the sizes
        // of the current facing; with no streamer, getClosestSize receives null.
        val size = LiveStreamer.getClosestSize(
            streamer?.getCameraSizes(cameraFacing),
            StreamQualitySettings.getResolution().width,
            StreamQualitySettings.getResolution().height
        )
        // Width and height are stored swapped, so previewSize is portrait. For example, 1280x720
        // from getClosestSize becomes width 720 and height 1280. Callers pass height first, which hands the
        // camera the unswapped order again.
        previewSize = Size(size.height, size.width)
    }

    private fun startStream() {
        selectAudioCodec()
        // Audio is prepared before video. Either failure broadcasts the error intent, shows a dialog
        // and stops before the URL is set; a URL the streamer rejects does the same.
        if (!prepareAudio()) {
            activity?.sendBroadcast(broadcasts.error)
            DialogHelper.showErrorDialog(activity, R.string.msg_audio_failed_error)
            return
        }
        try {
            if (!prepareVideo()) {
                activity?.sendBroadcast(broadcasts.error)
                DialogHelper.showErrorDialog(activity, R.string.msg_stream_failed_error)
                return
            }
            // The stored mute preference is applied after the encoders are ready and before
            // connecting, so the stream starts in the state the user last chose.
            if (AppPreferences.isStreamAudioMuted(context)) {
                streamer?.muteAudio()
            } else {
                streamer?.unmuteAudio()
            }
            ToastHelper.showToast(context, R.string.msg_try_to_connect, Toast.LENGTH_SHORT)
            val selectedPlatform = AppPreferences.getStreamPlatformSettings(context)

            // A null platform setting passes a null URL to the streamer.
            streamer?.startStream(selectedPlatform?.getUrl(context))

            // The overlay renderer is configured again with height before width once the stream
            // has been started.
            OverlayRenderer.configure(
                context,
                streamer?.view,
                previewSize!!.height,
                previewSize!!.width,
                true
            )
        } catch (e: IllegalArgumentException) {
            activity?.sendBroadcast(broadcasts.error)
            DialogHelper.showErrorDialog(activity, R.string.msg_stream_failed_error)
        }
    }

    /**
     * Counter-rotates a view over 200 ms: a rotation of 90 animates to 270 degrees, and zero or a
     * negative value returns to 0. A null view is skipped.
     */
    private fun rotateView(view: View?, rotation: Int) {
        view ?: return
        view.animate()
            .setDuration(200L)
            .run {
                if (rotation > 0) {
                    rotation((360 - rotation).toFloat())
                } else {
                    rotation(0f)
                }
            }
            .start()
    }

}
