/*
 * Manages a draggable camera preview that floats over other apps. The constructor only builds
 * anything when camera permission is granted: it loads the size scales, computes the starting
 * width, measures the screen and builds overlay layout params. If overlay permission also holds,
 * it creates the preview, a hidden dismiss target and an orientation listener. show attaches both
 * views and wires up touch handling. onTouch drags the window through moveWindow, which clamps it
 * to the screen; a tap cycles the size, and lifting the finger over the dismiss target animates
 * out and releases everything. Rotation changes remap the window position for the new orientation.
 */
package ru.torritra.torritra.callback

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.hardware.SensorManager
import android.os.Build
import android.provider.Settings
import android.view.Display
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import kotlin.math.max
import kotlin.math.min
import ru.torritra.torritra.R
import ru.torritra.torritra.hover.DismissTargetView
import ru.torritra.torritra.utils.BitmapUtils
import ru.torritra.torritra.utils.ToastHelper

class FloatingCameraManager(private val context: Context) : View.OnTouchListener {
  private var previewView: CameraPreviewView? = null
  private var dismissView: DismissTargetView? = null
  private lateinit var windowManager: WindowManager
  /**
   * Null when either permission is missing, in which case show refuses to attach. Its x and y
   * place the window from the bottom-left corner.
   */
  private val windowLayoutParams: WindowManager.LayoutParams?
  private var gestureDetector: GestureDetectorCompat? = null
  private var orientationListener: OrientationEventListener? = null
  /**
   * Raw touch point at ACTION_DOWN; each move is an offset from it.
   */
  val touchStart = PointF()
  /**
   * Window x and y at ACTION_DOWN, to which drag offsets are added.
   */
  val windowStart = Point()
  /**
   * Width and height for the current rotation, normalised by updateScreenSize.
   */
  private val screenSize = Point()
  /**
   * Last display rotation acted on; it stays -1 when camera permission is missing.
   */
  var rotation: Int = -1
  /**
   * 70 dp in pixels, which each zoom scale multiplies.
   */
  private val baseWidth: Int
  private val zoomScales: MutableList<Float> = ArrayList()
  /**
   * Position in zoomScales of the current size; cycleSize wraps it back to 0.
   */
  private var scaleIndex: Int = 0
  var currentWidth: Int = 0
  private var isCircleShape: Boolean = false


  init {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      baseWidth = BitmapUtils.dpToPx(context, 70f)
      val scaleArray = context.resources?.getStringArray(R.array.floating_camera_size_pref_values)
      if (scaleArray != null) {
        for (item in scaleArray) {
          zoomScales.add(item.toFloat())
        }
      }
      // The saved scale is found by value among the parsed entries; with entries 1.0, 1.5 and 2.0
      // and a saved 1.5, the index is 1 and the width is 105 dp in pixels.
      scaleIndex = zoomScales.indexOf(CameraSettings.getSizeScale(context))
      currentWidth = (baseWidth * zoomScales[scaleIndex]).toInt()
      windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      updateScreenSize(windowManager.defaultDisplay)
      windowLayoutParams = createLayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
      rotation = windowManager.defaultDisplay.rotation
      isCircleShape = CameraSettings.isCircleShape(context)
      val layoutParams = windowLayoutParams
      if (layoutParams != null) {
        this.previewView = CameraPreviewView(context, currentWidth, currentWidth, if (isCircleShape) "circle" else "square", CameraSettings.getBorderColor(context))
        val targetView = DismissTargetView(context)
        targetView.setVisibility(View.GONE)
        // The exit radius is two thirds of the width, so a width of 210 px gives 140; applySize
        // keeps the same ratio.
        targetView.setExitRadius((currentWidth / 1.5).toInt())
        this.dismissView = targetView
        createOrientationListener()
      } else {
        showError("01")
      }
    } else {
      ToastHelper.showToast(context, R.string.floating_camera_msg_permissions_not_granted)
      windowLayoutParams = null
      baseWidth = 0
    }
  }

  private fun createLayoutParams(width: Int, height: Int): WindowManager.LayoutParams? {
    var windowLayoutParams: WindowManager.LayoutParams? = null
    // Overlay permission is only checked on API 23 and later; older versions always get params.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
      // NOT_FOCUSABLE together with NOT_TOUCH_MODAL lets touches outside this window reach the
      // apps beneath it.
      val flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
          WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
          WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        windowLayoutParams = WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT)
      } else {
        @Suppress("DEPRECATION")
        windowLayoutParams = WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags, PixelFormat.TRANSLUCENT)
      }
      // With this gravity, x grows rightward from the left edge and y grows upward from the
      // bottom.
      windowLayoutParams.gravity = Gravity.BOTTOM or Gravity.LEFT
    } else {
      ToastHelper.showToast(context, R.string.floating_camera_msg_overlay_permissions_not_granted)
    }
    return windowLayoutParams
  }

  @Suppress("DEPRECATION")
  private fun updateScreenSize(display: Display) {
    // getSize can report either orientation, so the values are re-sorted to make x the longer side
    // in 90 and 270 rotations; for example, 1080x2340 at ROTATION_90 becomes 2340x1080.
    display.getSize(screenSize)
    var screenWidth = 0
    var screenHeight = 0
    if (display.rotation == Surface.ROTATION_90 || display.rotation == Surface.ROTATION_270) {
      screenWidth = max(screenSize.x, screenSize.y)
      screenHeight = min(screenSize.x, screenSize.y)
    } else {
      screenWidth = min(screenSize.x, screenSize.y)
      screenHeight = max(screenSize.x, screenSize.y)
    }
    screenSize.x = screenWidth
    screenSize.y = screenHeight
  }

  private fun showError(errorCode: String) {
    ToastHelper.showToast(context, context.resources?.getString(R.string.floating_camera_failed_error_msg, errorCode))
  }

  private fun getMinX(size: Int, rotation: Int): Int {
    // Parsed as (circle and 90) or 270: a circle in 90, or any shape in 270, may slide size pixels
    // past the left edge.
    return if ((isCircleShape && rotation == Surface.ROTATION_90) || rotation == Surface.ROTATION_270) -size else 0
  }

  private fun getMinY(size: Int, rotation: Int): Int {
    // Only in rotation 0 may the window sink size pixels below the bottom edge.
    return if (rotation == Surface.ROTATION_0) -size else 0
  }

  private fun getMaxY(size: Int, rotation: Int): Int {
    // Measures against the preview's laid-out height, shortened by size for a circle in rotation
    // 0.
    var maxHeight = previewView?.height ?: 0
    if (isCircleShape && rotation == Surface.ROTATION_0) {
      maxHeight -= size
    }
    return maxHeight
  }

  private fun getMaxX(size: Int, rotation: Int): Int {
    // Measures against the preview's laid-out width, shortened by size in either landscape
    // rotation.
    var maxWidth = previewView?.width ?: 0
    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
      maxWidth -= size
    }
    return maxWidth
  }

  private fun moveWindow(x: Int, y: Int) {
    var newX = x
    var newY = y
    val size = previewView?.getDeltaYWidgetSizeArea() ?: 0
    val rotation = windowManager.defaultDisplay.rotation
    // Right and top clamps come first and left and bottom clamps second, so the minimum wins when
    // the window cannot fit; for example, screen width 1080, max 200 and x 950 give 880.
    if (newX + getMaxX(size, rotation) > screenSize.x) {
      newX = screenSize.x - getMaxX(size, rotation)
    }
    if (newX < getMinX(size, rotation)) {
      newX = getMinX(size, rotation)
    }
    if (newY + getMaxY(size, rotation) > screenSize.y) {
      newY = screenSize.y - getMaxY(size, rotation)
    }
    if (newY < getMinY(size, rotation)) {
      newY = getMinY(size, rotation)
    }
    windowLayoutParams?.x = newX
    windowLayoutParams?.y = newY
    try {
      // updateViewLayout throws IllegalArgumentException for a view that is not attached; it is
      // swallowed, but the new x and y stay stored in the params.
      windowManager.updateViewLayout(previewView, windowLayoutParams)
    } catch (ignore: IllegalArgumentException) {}
  }

  private fun createTapListener(): GestureDetector.SimpleOnGestureListener {
    return object : GestureDetector.SimpleOnGestureListener() {
      /**
       * Fires only for a tap that is not part of a double tap.
       */
      override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        cycleSize()
        return true
      }
    }
  }

  private fun applySize(newWidth: Int, newHeight: Int) {
    try {
      // The window params are WRAP_CONTENT, so the window follows the preview's own size.
      windowManager.updateViewLayout(previewView, windowLayoutParams)
      dismissView?.setExitRadius((newWidth / 1.5).toInt())
    } catch (ignore: IllegalArgumentException) {}
  }

  private fun createOrientationListener() {
    orientationListener = object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
          private var lastTime: Long = 0
          // 1.2 seconds in nanoseconds
          private var interval: Long = 1200000000

          override fun onOrientationChanged(orientation: Int) {
            // The sensor fires often, so the display rotation is sampled at most once per 1.2 s,
            // and only a change triggers onRotationChanged.
            if (System.nanoTime() - lastTime >= interval) {
              lastTime = System.nanoTime()
              val display = getWindowManager().defaultDisplay
              val newRotation = display.rotation
              if (rotation != newRotation) {
                // Called before rotation is updated, so onRotationChanged still sees the old value
                // in this.rotation.
                onRotationChanged(newRotation)
                rotation = newRotation
              }
            }
          }
        }
  }

  private fun hideWithAnimation() {
    dismissView?.visibility = View.GONE
    // release runs only after the scale-out animation ends.
    previewView?.animateOut(Runnable {
      release()
    })
  }

  fun getPreview(): CameraPreviewView? {
    return previewView
  }

  /**
   * The parameter is the new rotation and this.rotation the old one, so each branch maps the old
   * bottom-left position into the new axes.
   */
  fun onRotationChanged(rotation: Int) {
    val display = windowManager.defaultDisplay
    updateScreenSize(display)
    val previewView = this.previewView
    var posX = 0
    var posY = 0
    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
      if (rotation == Surface.ROTATION_270) {
        if (this.rotation == Surface.ROTATION_90) {
          posX = screenSize.x - (windowLayoutParams?.x ?: 0) - (previewView?.height ?: 0)
          posY = screenSize.y - (windowLayoutParams?.y ?: 0) - (previewView?.width ?: 0)
        } else {
          posX = windowLayoutParams?.y ?: 0
          posY = screenSize.y - (windowLayoutParams?.x ?: 0) - (previewView?.height ?: 0)
        }
      } else {
        if (this.rotation == Surface.ROTATION_270) {
          posX = screenSize.x - (windowLayoutParams?.x ?: 0) - (previewView?.height ?: 0)
          posY = screenSize.y - (windowLayoutParams?.y ?: 0) - (previewView?.width ?: 0)
        } else {
          // Example for 0 to 90 on a 2340x1080 screen with old x 100, old y 300 and width 200:
          // posX = 2340 - 300 - 200 = 1840 and posY = 100.
          posX = screenSize.x - (windowLayoutParams?.y ?: 0) - (previewView?.width ?: 0)
          posY = windowLayoutParams?.x ?: 0
        }
      }
    } else {
      if (this.rotation == Surface.ROTATION_270) {
        posX = screenSize.x - (windowLayoutParams?.y ?: 0) - (previewView?.width ?: 0)
        posY = windowLayoutParams?.x ?: 0
      } else {
        posX = windowLayoutParams?.y ?: 0
        posY = screenSize.y - (windowLayoutParams?.x ?: 0) - (previewView?.height ?: 0)
      }
    }
    // The remapped position is clamped first, and only then does the camera get the new rotation.
    moveWindow(posX, posY)
    previewView?.setCameraRotation(rotation)
  }

  fun getWindowManager(): WindowManager {
    return windowManager
  }

  @SuppressLint("ClickableViewAccessibility")
  fun hide() {
    // Hides the preview and detaches touch and orientation handling, but leaves both views
    // attached so show can restore them.
    try {
      previewView?.visibility = View.GONE
      previewView?.setOnTouchListener(null)
      gestureDetector = null
      orientationListener?.disable()
    } catch (ignore: RuntimeException) {}
  }

  fun cycleSize() {
    scaleIndex += 1
    // Wraps around, so with three scales index 2 becomes 0.
    if (scaleIndex >= zoomScales.size) {
      scaleIndex = 0
    }
    val scale = zoomScales[scaleIndex]
    currentWidth = (baseWidth * scale).toInt()

    val animateOut = previewView?.animate()
        ?.setDuration(100)
        ?.alpha(0f)?.withEndAction {
          // Resize while faded out, then fade back in.
          applySize(currentWidth, currentWidth)
          getPreview()?.setPreviewSize(currentWidth, currentWidth)

          val animateIn = getPreview()
              ?.animate()
              ?.setDuration(100)
              ?.alpha(1f)
          animateIn?.start()
        }
    animateOut?.start()
  }

  fun release() {
    hide()
    // The preview's own release also hides it and closes the camera.
    previewView?.release()
    // A view is removed only while it has a parent, so removeView is never called for an
    // unattached view.
    if (dismissView?.parent != null) {
      windowManager.removeView(dismissView)
    }
    if (previewView?.parent != null) {
      windowManager.removeView(previewView)
    }
    // After this, show no longer enables orientation tracking.
    orientationListener = null
  }

  @SuppressLint("ClickableViewAccessibility")
  fun show() {
    try {
      // Either one is null when a permission was missing at construction.
      if (previewView == null || windowLayoutParams == null) {
        showError("02")
        return
      }
      previewView?.setOnTouchListener(this)
      gestureDetector = GestureDetectorCompat(context, createTapListener())
      // The full-screen dismiss target is added before the preview, so the preview window
      // sits above it.
      if (dismissView?.parent == null) {
        windowManager.addView(dismissView, createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT))
      }
      if (previewView?.parent == null) {
        windowManager.addView(previewView, windowLayoutParams)
      }
      if (previewView?.visibility != View.VISIBLE) {
        previewView?.visibility = View.VISIBLE
      }
      // The listener is enabled only when an orientation sensor is available.
      if (orientationListener?.canDetectOrientation() == true) {
        orientationListener?.enable()
      }
    } catch (ignore: RuntimeException) {
      // Any RuntimeException while attaching is reported as code 03.
      showError("03")
    }
  }

  override fun onTouch(view: View?, event: MotionEvent): Boolean {
    // Every event reaches the gesture detector first, so taps are recognised alongside dragging,
    // and returning true consumes the whole stream.
    gestureDetector?.onTouchEvent(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        dismissView?.visibility = View.VISIBLE
        windowStart.set(windowLayoutParams?.x ?: 0, windowLayoutParams?.y ?: 0)
        touchStart.set(event.rawX, event.rawY)
      }
      // The vertical delta is subtracted because y counts up from the bottom; starting at y 300,
      // dragging down 50 px gives 250.
      MotionEvent.ACTION_MOVE -> moveWindow(windowStart.x + (event.rawX - touchStart.x).toInt(), windowStart.y - (event.rawY - touchStart.y).toInt())
      MotionEvent.ACTION_UP -> {
        val originLoc = IntArray(2)
        // The drop test checks the preview's top-left screen point against the dismiss target's
        // exit area.
        previewView?.getLocationOnScreen(originLoc)
        if (dismissView?.isInExitArea(Point(originLoc[0], originLoc[1])) == true) {
          hideWithAnimation()
        } else {
          dismissView?.visibility = View.GONE
        }
      }
    }
    return true
  }
}
