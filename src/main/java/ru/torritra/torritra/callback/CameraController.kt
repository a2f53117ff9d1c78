/*
 * Opens a camera through CameraManager once the texture view's surface exists. That happens at
 * construction if the surface is already available, otherwise from a surface listener installed
 * then. The camera then runs a repeating preview request into that surface. The Builder supplies
 * the view, rotation, optional callback and manager, and build throws if the view or manager was
 * never set. device and session hold the opened camera and its session until release. The released
 * flag makes release run once and stops a later open, or a late onOpened, from starting a preview.
 */
package ru.torritra.torritra.callback

import android.annotation.SuppressLint
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.view.Surface
import android.view.TextureView
import com.pedro.rtplibrary.view.AutoFitTextureView

/**
 * Shows the front camera (or the first one) in a texture view through camera2. Reports through
 * [LoadCallback]: onLoaded when the preview runs, onFailed with code "04" (no camera), "05" (the
 * camera could not be opened) or "06" (no preview session), onFinished when the camera closes.
 */
class CameraController private constructor(
    private val textureView: AutoFitTextureView,
    private var rotation: Int,
    private val callback: LoadCallback?,
    private val cameraManager: CameraManager
) {
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /**
     * Once true it stays true, so a controller can't be reopened; only a newly built one can.
     */
    private var released = false

    class Builder {
        private var textureView: AutoFitTextureView? = null
        private var rotation = 0
        private var callback: LoadCallback? = null
        private var cameraManager: CameraManager? = null

        fun setTextureView(view: AutoFitTextureView) = apply { textureView = view }
        fun setRotation(rotation: Int) = apply { this.rotation = rotation }
        fun setCallback(callback: LoadCallback) = apply { this.callback = callback }
        fun setCameraManager(manager: CameraManager) = apply { cameraManager = manager }
        fun build() = CameraController(textureView!!, rotation, callback, cameraManager!!)
    }

    init {
        if (textureView.isAvailable) {
            open()
        } else {
            // This listener is installed only on this path. When the view was already available,
            // size changes and destruction aren't watched, so the owner must call setRotation and
            // release itself.
            textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = open()
                // The transform pivots on the view's centre, so a new size needs the matrix
                // rebuilt.
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = applyRotation()
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    release()
                    // Returning true lets the texture view release the SurfaceTexture itself.
                    return true
                }
                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }
        }
    }

    /** The display rotation (Surface.ROTATION_*); the preview is turned to stay upright. */
    fun setRotation(rotation: Int) {
        this.rotation = rotation
        applyRotation()
    }

    private fun applyRotation() {
        val matrix = Matrix()
        // Example: Surface.ROTATION_90 is 1, so the preview turns -90 degrees about the view's
        // centre; ROTATION_0 gives no turn.
        matrix.postRotate(-90f * rotation, textureView.width / 2f, textureView.height / 2f)
        textureView.setTransform(matrix)
    }

    @SuppressLint("MissingPermission")
    private fun open() {
        if (released) return
        // Prefers a front-facing lens, else the first camera. Any exception while listing or
        // querying yields no id, which is reported as 04.
        val id = try {
            cameraManager.cameraIdList.firstOrNull {
                cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            } ?: cameraManager.cameraIdList.firstOrNull()
        } catch (e: Exception) {
            null
        }
        if (id == null) {
            callback?.onFailed(null, "04")
            return
        }
        try {
            cameraManager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // The controller may have been released while the camera was opening, so the
                    // new device is closed rather than kept.
                    if (released) return camera.close()
                    device = camera
                    startPreview(camera)
                }

                // A disconnect closes everything and reports onFinished, but no failure code.
                override fun onDisconnected(camera: CameraDevice) {
                    release()
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    // release runs first, so the callback gets onFinished before onFailed with 05.
                    release()
                    callback?.onFailed(null, "05")
                }
            }, null)
        } catch (e: Exception) {
            callback?.onFailed(e, "05")
        }
    }

    @Suppress("DEPRECATION")
    private fun startPreview(camera: CameraDevice) {
        // The session outputs to, and the request targets, this one surface made from the view's
        // SurfaceTexture.
        val surface = Surface(textureView.surfaceTexture)
        applyRotation()
        camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(captureSession: CameraCaptureSession) {
                session = captureSession
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                request.addTarget(surface)
                // Frames keep flowing until the session closes; no capture callback or handler is
                // passed.
                captureSession.setRepeatingRequest(request.build(), null, null)
                callback?.onLoaded()
            }

            override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                // The opened device stays in device, so after a failed session it is closed only
                // by release.
                callback?.onFailed(null, "06")
            }
        }, null)
    }

    /** Closes the camera; safe to call more than once. */
    fun release() {
        if (released) return
        released = true
        // The session is closed before its device, and both fields are nulled so nothing holds
        // them afterwards.
        session?.close()
        device?.close()
        session = null
        device = null
        callback?.onFinished()
    }
}
