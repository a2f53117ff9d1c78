/*
 * Hosts a camera preview inside a shaped frame. On construction it adds a texture view sized to
 * the requested width and height. It then builds a camera controller bound to that texture, the
 * current display rotation and this view as its load callback. Afterwards callers resize the
 * texture, pass rotation changes through, animate or hide the view, and release the controller.
 * When the controller reports a failure, a toast shows its error code.
 */
package ru.torritra.torritra.callback

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.hardware.camera2.CameraManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.pedro.rtplibrary.view.AutoFitTextureView
import kotlin.math.abs
import ru.torritra.torritra.R
import ru.torritra.torritra.utils.ToastHelper

class CameraPreviewView(context: Context, width: Int, height: Int, shape: String, borderColor: Int) : ShapeFrameLayout(context, null, shape, borderColor), LoadCallback {
  /**
   * Starts at 200 and is overwritten in init by the constructor arguments; both track the texture
   * view's layout size.
   */
  var previewWidth: Int = 200
  var previewHeight: Int = 200
  /**
   * Set to null by release, so later rotation changes become no-ops.
   */
  private var cameraController: CameraController? = null
  private lateinit var textureView: AutoFitTextureView

  init {
    previewWidth = width
    previewHeight = height
    // Runs after both sizes are assigned, because the texture layout reads them.
    initView()
  }

  private fun initView() {
    setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // The texture view must exist before initCamera hands it to the builder, or the lateinit
    // access would throw.
    initTextureView()
    initCamera()
  }

  private fun initCamera() {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val builder = CameraController.Builder()
    builder.setTextureView(textureView)
    builder.setRotation(windowManager.defaultDisplay.rotation)
    builder.setCallback(this)
    builder.setCameraManager(cameraManager)
    cameraController = builder.build()
  }

  private fun initTextureView() {
    textureView = AutoFitTextureView(context)
    textureView.layoutParams = ViewGroup.LayoutParams(previewWidth, previewHeight)
    addView(textureView)
  }

  override fun onLoaded() { }

  fun setCameraRotation(rotation: Int) {
    cameraController?.setRotation(rotation)
  }

  fun setPreviewSize(width: Int, height: Int) {
    previewWidth = width
    previewHeight = height
    // Changes the existing layout params in place instead of assigning new ones.
    textureView.layoutParams?.width = previewWidth
    textureView.layoutParams?.height = previewHeight
  }

  override fun onFailed(e: Exception?, errorCode: String) {
    val errorMsg = context.resources?.getString(R.string.floating_camera_failed_error_msg, errorCode)
    ToastHelper.showToast(context, errorMsg)
    // On failure the view is hidden and the camera closed, but the window remains attached.
    release()
  }

  fun animateOut(endAction: Runnable?) {
    val set = AnimatorSet()
    // Both axes shrink to zero together over 250 ms, starting from the current scale.
    val scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0f)
    scaleX.duration = 250
    val scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0f)
    scaleY.duration = 250
    set.playTogether(scaleX, scaleY)
    set.start()
    set.addListener(object : Animator.AnimatorListener {
      override fun onAnimationCancel(animation: Animator) { }

      override fun onAnimationEnd(animation: Animator) {
        visibility = View.GONE
        endAction?.run()
      }

      override fun onAnimationRepeat(animation: Animator) { }

      override fun onAnimationStart(animation: Animator) { }
    })
  }

  override fun onFinished() { }

  fun hide() {
    visibility = View.GONE
  }

  fun release() {
    hide()
    cameraController?.release()
    cameraController = null
  }

  /**
   * Uses the laid-out width and height, not previewWidth or previewHeight; for example, height 300
   * and width 200 give 50 for "circle", 100 for "square" and 0 for any other shape.
   */
  fun getDeltaYWidgetSizeArea(): Int {
    return when (shape) {
      "circle" -> abs((height - width) /2)
      "square" -> abs(height - width)
      else -> 0
    }
  }
}
