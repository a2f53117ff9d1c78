/*
 * Shows incoming chat messages one at a time in a floating system-overlay bubble drawn over other
 * apps. onMessage queues each non-empty message. The shared main-looper handler runs
 * sendMessageRunnable to show the head of the queue and later hideMessageRunnable, whose slide-out
 * ends in resumeCycle(0) and so chains to the next message. onTouchEvent feeds a GestureDetector:
 * a horizontal fling dismisses the bubble, a long press pauses the cycle and unlocks dragging, and
 * lifting the finger locks dragging again and resumes after 500 ms. Construction reads the screen
 * size, styles the text from preferences and adds the window if overlay permission allows, and
 * release removes it and cancels pending callbacks.
 */
package ru.torritra.torritra.live.overlay

import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.Html
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import java.util.LinkedList
import ru.torritra.torritra.R
import ru.torritra.torritra.utils.AppPreferences

class ChatOverlayView(context: Context) : AppCompatTextView(context), MessageListener {
    /**
     * In milliseconds. applyUserSettings replaces it from preferences.
     */
    private var messageDelay: Long = 3000
    /**
     * Only false between a long press and the finger lifting, and while true, move events do not
     * reposition the window.
     */
    private var dragLocked = true
    /**
     * touchStart holds raw screen coordinates from ACTION_DOWN, and viewPosition holds the window
     * x/y at that moment; setMessage also reads viewPosition to pick the entry direction.
     */
    private val touchStart = PointF()
    private var viewPosition = PointF()

    /**
     * Does nothing on an empty queue, so a leftover post is harmless. After showing a message it
     * only schedules the hide, and the hide's slide-out continues the cycle.
     */
    val sendMessageRunnable = Runnable {
        if (messagesList.isNotEmpty()) {
            setMessage(messagesList.poll())
            Companion.handler.postDelayed(hideMessageRunnable, messageDelay)
        }
    }

    /**
     * Hides the shown message by sliding the bubble out; the end of the slide-out shows the next
     * queued message, if any.
     */
    val hideMessageRunnable = Runnable {
        slideOutLeft()
    }

    /**
     * Set only after addView succeeds, and it guards against adding twice and against removing a
     * window that was never added.
     */
    private var overlayAttached = false
    private var screenWidth = 0
    private var screenHeight = 0
    private var windowManager: WindowManager? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * The first in-bounds move only sets this, so the window starts moving on the second move
     * event.
     */
    private var hasMoved = false
    /**
     * Horizontal inset in pixels, used on both sides of the overlay width.
     */
    private var margin = 0

    /**
     * FIFO queue, so poll takes the oldest message.
     */
    private val messagesList by lazy { LinkedList<String>() }

    private fun setPosition(x: Int, y: Int) {
        // The cast assumes the view was added through the window manager with
        // WindowManager.LayoutParams.
        val layoutParams = layoutParams as WindowManager.LayoutParams
        layoutParams.x = x
        layoutParams.y = y
        windowManager?.updateViewLayout(this, layoutParams)
    }

    private fun resumeCycle(delay: Long) {
        // Drops any pending hide, also when nothing is queued, so that no earlier hide cuts the
        // next message short.
        Companion.handler.removeCallbacks(hideMessageRunnable)
        if (messagesList.isNotEmpty()) {
            // Replaces any pending send so that two cycles cannot overlap.
            Companion.handler.removeCallbacks(sendMessageRunnable)
            Companion.handler.postDelayed(sendMessageRunnable, delay)
        } else if (visibility != View.GONE) {
            Companion.handler.postDelayed(hideMessageRunnable, messageDelay)
        }
    }

    private fun enqueueMessage(message: String?) {
        if (!message.isNullOrEmpty()) {
            messagesList.add(message)
            // Starts a cycle only when the bubble is idle. For example, A arrives while hidden, so
            // the size is 1 and a send is posted; B arrives while A is shown, so nothing is
            // posted, and A's slide-out calls resumeCycle(0), which sends B.
            if (messagesList.size <= 1 && visibility == View.GONE) {
                Companion.handler.post(sendMessageRunnable)
            }
        }
    }

    private fun readScreenDimensions() {
        // Also stores the window manager that addOverlayView, setPosition and release rely on.
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager?.defaultDisplay?.getMetrics(metrics)
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
        margin = resources.getDimensionPixelOffset(R.dimen.chat_overlay_margin)
        // Doubled in landscape: a 16 px margin becomes 32, so the overlay is screenWidth − 64
        // wide.
        if (screenWidth > screenHeight) margin = margin * 2
    }

    private fun applyUserSettings(){
        val preferences = context.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)
        // The preference holds a string, and an extra size of "4" gives a text size of 18.
        textSize = 14f + (preferences.getString(resources
                .getString(R.string.pref_stream_chat_text_extra_size_key), "0")
                ?: "0").toFloat()
        // Stored in seconds: "5" gives 5000 ms.
        messageDelay = 1000L * (preferences.getString(resources
                .getString(R.string.pref_stream_chat_message_delay_key), "3")
                ?: "3").toLong()
        val backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.background_chat_bubble)
        // MULTIPLY tints the bubble drawable with the chosen background colour.
        backgroundDrawable?.colorFilter =
                PorterDuffColorFilter(
                        AppPreferences.getChatBackgroundColor(context),
                        PorterDuff.Mode.MULTIPLY
                )
        background = backgroundDrawable
        setTextColor(AppPreferences.getChatTextColor(context))
    }

    private fun getViewPosition(): PointF {
        val layoutParams = layoutParams as WindowManager.LayoutParams
        return PointF(layoutParams.x.toFloat(), layoutParams.y.toFloat())
    }

    private fun showFromTop() {
        // Enters from 100 px above, fading from the alpha 0 left by setupViews or a slide-out.
        translationY = -100f
        visibility = View.VISIBLE
        animate()
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .translationY(0f)
                .alpha(1f)
                .start()
    }

    private fun showFromBottom() {
        // Same entry as showFromTop, but from 100 px below.
        translationY = 100f
        visibility = View.VISIBLE
        animate()
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .translationY(0f)
                .alpha(1f)
                .start()
    }

    private fun addOverlayView(): Boolean {
        if (!overlayAttached) {
            // Without overlay permission on M and later, no window is added and false is returned,
            // and a later call tries again.
            return if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(context)) {
                layout(0, 0, width, height)
                overlayAttached = false
                false
            } else {
                // The width spans the screen minus the margin on each side and the height wraps
                // the text; FLAG_NOT_FOCUSABLE keeps key input away from the bubble.
                val params = WindowManager.LayoutParams(
                        screenWidth - (margin * 2),
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        else
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                ).apply {
                    // TOP|LEFT makes x and y offsets from the top-left corner, which setPosition
                    // and the drag bounds assume.
                    gravity = Gravity.TOP or Gravity.LEFT
                    x = margin
                    y = 0
                }
                windowManager?.addView(this, params)
                overlayAttached = true
                overlayAttached
            }
        }
        return overlayAttached
    }

    private fun removeOverlayView() {
        try {
            if (overlayAttached && ViewCompat.isAttachedToWindow(this)) {
                windowManager?.removeView(this)
                overlayAttached = false
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Property initializers above this block run first, so the runnables and fields exist before
     * initOverlay uses them.
     */
    init {
        initOverlay()
    }

    private fun initOverlay() {
        // Must come before addOverlayView, because the window width uses screenWidth and margin
        // and the add uses windowManager.
        readScreenDimensions()
        setupViews()
        addOverlayView()
    }

    private fun setupGestures() {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                val diffX = e2.x - e1.x
                val diffY = e2.y - e1.y
                // A fling counts only when horizontal movement dominates and both distance and
                // speed exceed 100. For example, diffX −150, diffY 40 and velocityX −800 px/s
                // trigger onSwipeLeft.
                return if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) onSwipeRight() else onSwipeLeft()
                    true
                } else {
                    false
                }
            }

            private fun onSwipeLeft() {
                this@ChatOverlayView.slideOutLeft()
            }

            private fun onSwipeRight() {
                this@ChatOverlayView.slideOutRight()
            }

            override fun onLongPress(e: MotionEvent?) {
                // Freezes the cycle while dragging; ACTION_UP or ACTION_CANCEL resumes it.
                dragLocked = false
                Companion.handler.removeCallbacks(sendMessageRunnable)
                Companion.handler.removeCallbacks(hideMessageRunnable)
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createOneShot(200, 200))
                else
                    vibrator.vibrate(200)
            }

            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                // After a single tap the message stays on screen until swiped away, because
                // ACTION_UP resumes only after a long press.
                Companion.handler.removeCallbacks(sendMessageRunnable)
                Companion.handler.removeCallbacks(hideMessageRunnable)
                return true
            }
        })
    }

    private fun setupViews() {
        setupGestures()
        // Starting GONE and transparent lets the first setMessage animate in and lets
        // enqueueMessage treat the cycle as idle.
        visibility = View.GONE
        alpha = 0f
        gravity = Gravity.CENTER
        val padding = resources.getDimensionPixelOffset(R.dimen.edittext_padding_inner)
        setPadding(padding * 2, padding, padding * 2, padding)        // Inner Padding
        applyUserSettings()
    }

    private fun setMessage(message: String) {
        text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The message is parsed as HTML, so markup in it is rendered, and it follows a fixed
            // prefix and two tabs.
            Html.fromHtml("\uD83D\uDCAC" + "\t\t" + message, Html.FROM_HTML_MODE_LEGACY)
        } else Html.fromHtml("\uD83D\uDCAC" + "\t\t" + message)
        if (visibility == View.GONE) {
            // viewPosition changes only on ACTION_DOWN, so until the first touch it is (0,0) and
            // messages enter from the top.
            if (viewPosition.y < screenHeight / 2) showFromTop() else showFromBottom()
        }
    }

    override fun onMessage(message: String?) {
        enqueueMessage(message)
    }

    /**
     * Slides 100 px and fades; the end action resets the translation for the next entry and
     * resumes with no delay.
     */
    fun slideOutLeft() {
        animate()
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .translationX(-100f)
                .alpha(0f)
                .withEndAction {
                    visibility = View.GONE
                    translationX = 0f
                    resumeCycle(0)
                }
                .start()
    }

    fun slideOutRight() {
        animate()
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .translationX(100f)
                .alpha(0f)
                .withEndAction {
                    visibility = View.GONE
                    translationX = 0f
                    resumeCycle(0)
                }
                .start()
    }


    /**
     * Clearing windowManager makes later setPosition and configuration updates no-ops. Only this
     * instance's runnables are removed from the shared handler.
     */
    fun release() {
        removeOverlayView()
        windowManager = null
        gestureDetector = null
        messagesList.clear()
        Companion.handler.removeCallbacks(sendMessageRunnable)
        Companion.handler.removeCallbacks(hideMessageRunnable)
    }

    /**
     * After a rotation the width and x are recomputed from the new screen size, while y is kept.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        if (overlayAttached && ViewCompat.isAttachedToWindow(this) && newConfig != null) {
            val params = layoutParams as WindowManager.LayoutParams
            readScreenDimensions()
            params.width = screenWidth - (margin * 2)
            params.x = margin
            this.windowManager?.updateViewLayout(this, params)
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector?.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                hasMoved = false
                viewPosition = getViewPosition()
                touchStart.set(event.rawX, event.rawY)
            }
            MotionEvent.ACTION_MOVE -> {
                val moveX = event.rawX
                val moveY = event.rawY
                val x = viewPosition.x + moveX - touchStart.x
                val y = viewPosition.y + moveY - touchStart.y
                // The window must stay fully on screen: with screenWidth 1080 and a view width of
                // 1016, x must lie strictly between 0 and 64.
                if (x > 0 && x < screenWidth - width && y > 0 && y < screenHeight - height) {
                    if (!hasMoved) {
                        hasMoved = true
                    } else if (!dragLocked) {
                        this.setPosition(x.toInt(), y.toInt())
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!dragLocked) {
                    dragLocked = true
                    resumeCycle(500)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag resumes the cycle as a lifted finger does.
                if (!dragLocked) resumeCycle(500)
                dragLocked = true
            }
            else -> return false
        }
        return true
    }

    companion object {
        /**
         * Distance in pixels and speed in pixels per second, compared with the fling values in
         * onFling.
         */
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
        /**
         * Shared by all instances and bound to the main looper. Callbacks are removed by runnable
         * identity.
         */
        val handler = Handler(Looper.getMainLooper())
    }
}
