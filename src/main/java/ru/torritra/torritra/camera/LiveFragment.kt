/*
 * Streams the device screen by asking the user for screen-capture consent and passing the granted
 * result to ScreenLiveService. onStreamStarted posts the consent request after a delay.
 * onActivityResult keeps the returned intent and calls startSelectedPlatform, and onStreamReady
 * then starts the foreground service with that intent. startStreaming and stopStreaming hide and
 * restore the source and settings buttons, which are found through a per-id view cache. The cache
 * and the pending request both belong to the current view, so onDestroyView resets them.
 */
package ru.torritra.torritra.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import ru.torritra.torritra.R
import ru.torritra.torritra.live.service.ScreenLiveService

class LiveFragment : BaseLiveFragment() {

    /**
     * Kept so onActivityResult can tell its own consent result apart from the results it passes to
     * super.
     */
    private val requestCode = RC_PREPARE_SESSION

    /**
     * Stays null until the user grants capture, and onStreamReady does nothing while it is null.
     */
    private var projectionIntent: Intent? = null

    /**
     * Created on the first findView call, so it may still be null when releaseResources runs.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /** Runs the delayed consent request; onDestroyView drops a request still pending. */
    private val handler = Handler(Looper.getMainLooper())

    override fun getLayoutResId(): Int = R.layout.fragment_live

    override fun releaseResources() {
        viewCache?.clear()
    }

    override fun getSourceIconResId(): Int = R.drawable.ic_toggle_btn_share_screen

    override fun getYoutubeCategoryId(): String{
        return "20"
    }

    override fun startStreaming() {
        // The source button fades and shrinks over 200 ms and becomes GONE in the end action, so
        // it also leaves the layout; the settings button only shrinks to scale 0 and is never set
        // GONE.
        val sourceButton = findView(R.id.source_button) as FloatingActionButton?
        sourceButton?.animate()?.setDuration(200)?.alpha(0f)?.scaleX(0f)?.scaleY(0f)?.withEndAction(Runnable {
            (findView(R.id.source_button) as FloatingActionButton?)?.visibility = View.GONE
        })?.start()
        val settings = findView(R.id.settings_button) as FloatingActionButton?
        settings?.animate()?.setDuration(200)?.alpha(0f)?.scaleX(0f)?.scaleY(0f)?.start()
    }

    /**
     * Always true, so no precondition is checked before streaming.
     */
    override fun checkStreamReady(): Boolean {
        return true
    }

    override fun onStreamStarted() {
        // Runs 200 ms later on the main looper, and onDestroyView cancels it if the view goes away
        // first.
        handler.postDelayed({
            val projectionManager: MediaProjectionManager =
                context?.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val captureIntent = projectionManager.createScreenCaptureIntent()

            // The user's answer comes back to onActivityResult under requestCode.
            startActivityForResult(captureIntent, requestCode)
        }, 200)
    }

    // Looks up a view in the fragment's root view and caches the result by id
    override fun findView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A null entry counts as a miss, so an id that was not found is searched again on every
        // call.
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            // Without a root view the lookup returns null and caches nothing.
            val rootView = view ?: return null
            cachedView = rootView.findViewById<View>(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    override fun stopStreaming() {
        // withStartAction makes the GONE button visible before it grows back, because a GONE view
        // would not show the animation.
        val sourceButton = findView(R.id.source_button) as FloatingActionButton?
        sourceButton?.animate()?.setDuration(200)?.alpha(1f)?.scaleX(1f)?.scaleY(1f)?.withStartAction(Runnable {
            (findView(R.id.source_button) as FloatingActionButton?)?.visibility = View.VISIBLE
        })?.start()
        val settings = findView(R.id.settings_button) as FloatingActionButton?
        settings?.animate()?.setDuration(200)?.alpha(1f)?.scaleX(1f)?.scaleY(1f)?.start()
    }

    override fun onStreamReady() {
        // The consent result travels nested as EXTRA_INTENT and is started on the application
        // context through ContextCompat.startForegroundService.
        projectionIntent?.let { projectionIntent ->
            val intent = Intent(context, ScreenLiveService::class.java)
            intent.putExtra(Intent.EXTRA_INTENT, projectionIntent)
            ContextCompat.startForegroundService(
                activity?.applicationContext!!,
                intent
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A different request code or a refused consent goes to super, and any earlier
        // projectionIntent is kept.
        if(this.requestCode == requestCode && resultCode == Activity.RESULT_OK) {
            projectionIntent = data
            startSelectedPlatform()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy. A recreated view would otherwise get
        // stale views from findView.
        releaseResources()
        // Drops a consent request that is still pending so it cannot start an activity for a
        // fragment whose view is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
