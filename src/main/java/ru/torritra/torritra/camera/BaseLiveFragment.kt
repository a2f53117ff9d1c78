/*
 * Base screen for live streaming: it sets up the stream, mute, settings and source buttons, checks
 * the chosen platform and audio permission before a stream starts, and runs the selected
 * platform's setup before calling onStreamReady. That setup is YouTube status messages, a Facebook
 * account picker, or going straight to ready for other RTMP platforms. Subclasses supply the
 * layout, view lookup and capture through the abstract hooks. Stream and platform events arrive as
 * broadcast callbacks that update the shared muted and streaming flags or show error dialogs.
 * onResume registers the receivers, and onDestroyView and onDestroy unregister them.
 */
package ru.torritra.torritra.camera

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torritra.torritra.MainActivity
import ru.torritra.torritra.R
import ru.torritra.torritra.overlay.render.OverlayRenderer
import ru.torritra.torritra.hover.permission.OverlayPermissionChecker
import ru.torritra.torritra.live.platforms.facebook.FacebookAccount
import ru.torritra.torritra.live.platforms.facebook.FacebookErrorReceiver
import ru.torritra.torritra.live.platforms.facebook.FacebookEventListener
import ru.torritra.torritra.live.platforms.facebook.FacebookLiveApi
import ru.torritra.torritra.live.platforms.youtube.ChatStateListener
import ru.torritra.torritra.live.platforms.youtube.YouTubeErrorReceiver
import ru.torritra.torritra.live.platforms.youtube.YouTubeEventListener
import ru.torritra.torritra.live.platforms.youtube.YoutubeManager
import ru.torritra.torritra.live.service.LiveStreamService
import ru.torritra.torritra.live.settings.StreamQualitySettings
import ru.torritra.torritra.live.settings.StreamSettingsActivity
import ru.torritra.torritra.live.settings.data.BaseSettingsStore
import ru.torritra.torritra.live.settings.data.FacebookSettings
import ru.torritra.torritra.live.settings.data.WasdTvSettings
import ru.torritra.torritra.live.settings.data.YoutubeSettings
import ru.torritra.torritra.utils.AppPreferences
import ru.torritra.torritra.utils.DialogHelper
import ru.torritra.torritra.utils.ToastHelper
import ru.torritra.torritra.utils.UiUtils
import ru.torritra.torritra.utils.customtabs.CustomTabsHelper

/**
 * Receives StreamEventListener callbacks through the StreamBroadcastReceiver built from this
 * fragment, and YouTube and Facebook callbacks through their error receivers and YoutubeManager's
 * status listener.
 */
abstract class BaseLiveFragment : Fragment(), View.OnClickListener, StreamEventListener,
    ChatStateListener, YouTubeEventListener, FacebookEventListener {
    /**
     * Inflated by onCreateView with no parent attached.
     */
    @LayoutRes
    abstract fun getLayoutResId(): Int
    /**
     * Every view lookup goes through this hook. Almost all callers cast the result to a nullable
     * type, so a missing view makes that step do nothing.
     */
    abstract fun findView(@IdRes idRes: Int): View?
    abstract fun startStreaming()
    /**
     * Called only through resetStreaming, after the flag and the button are set back to idle.
     */
    abstract fun stopStreaming()
    /**
     * Called right after startStreaming on a successful stream button press.
     */
    abstract fun onStreamStarted()
    /**
     * Called when the platform side is ready. For most platforms that is straight from
     * startSelectedPlatform, for Facebook after createBroadcast returns true, and for YouTube when
     * the connecting status message arrives.
     */
    abstract fun onStreamReady()
    /**
     * Called on every resume; the returned value is not used here.
     */
    abstract fun checkStreamReady(): Boolean
    /**
     * Last step of onDestroyView, after the click listeners are cleared.
     */
    abstract fun releaseResources()

    /**
     * Mirrors the mute button. updateMuteButton writes it and also saves it to AppPreferences.
     */
    @JvmField
    var muted = false

    /**
     * Set true by a stream press that passes the checks or by onStreamStart. Set false by
     * resetStreaming, or when checkStreamSettings fails.
     */
    @JvmField
    var streaming = false

    /**
     * Kept so the same instance can be unregistered on the next resume or in onDestroy.
     */
    private var youtubeErrorReceiver: YouTubeErrorReceiver? = null
    /**
     * Replaced on each Facebook broadcast creation; the last instance is unregistered in
     * onDestroy.
     */
    private var facebookErrorReceiver: FacebookErrorReceiver? = null

    /** Broadcast that carries UI actions from/to streaming service. */
    val broadcasts = StreamBroadcastReceiver(this)
    /**
     * Loads the quality settings once. Later resumes reuse the result once the job has completed.
     */
    private var settingsJob: Job? = null

    /**
     * A platform must be chosen. For platforms other than YouTube and Facebook, the RTMP URL must
     * also be non-empty and, for a BaseSettingsStore, differ from its bare urlPrefix, so a URL
     * equal to just the prefix counts as not entered. Last comes the audio check, which asks for
     * the permission when it is missing and returns false, so that press does not start a stream.
     */
    private fun checkStreamSettings(): Boolean {
        val settings = AppPreferences.getStreamPlatformSettings(context)
        if (settings == null) {
            DialogHelper.showSnackbar(activity, R.string.choose_platform_msg,
                action = View.OnClickListener { openStreamSettings() }, isError = false)
            return false
        }
        if (!(settings is YoutubeSettings || settings is FacebookSettings)) {
            val rtmpUrl = settings.getUrl(context)
            if (rtmpUrl.isNullOrEmpty() || settings is BaseSettingsStore && rtmpUrl == settings.urlPrefix) {
                DialogHelper.showSnackbar(activity, R.string.enter_valid_rtmp_link_msg,
                    action = View.OnClickListener { openStreamSettings() }, isError = false)
                return false
            }
        }
        return checkAudioPermission(true)
    }

    /**
     * Runs from delayed posts as well, so it first checks that the fragment is still added and has
     * a view.
     */
    private fun hideProgressDialog() {
        val view = view
        if (isAdded && view != null) {
            val progress = findView(R.id.fragment_live_stream_progress_dialog) as TextView?
            progress?.text = ""
            // The stub is replaced by the panel once inflated, so the panel itself is hidden. The
            // status listener is cleared only when the panel is found visible.
            if (progress != null && progress.visibility == View.VISIBLE) {
                progress.visibility = View.GONE
                YoutubeManager.setStatusListener(null)
            }
        }
    }

    /**
     * Without audio permission the state is forced to muted, and no permission is asked for here.
     * updateMuteButton then saves that forced value. The button state comes from the service's
     * streaming flag rather than from saved state.
     */
    private fun initToolViews() {
        muted = if (checkAudioPermission(false)) {
            AppPreferences.isStreamAudioMuted(context)
        } else {
            true
        }
        streaming = LiveStreamService.isStreaming()
        updateMuteButton(muted)
        updateStreamButton(streaming)
        if (streaming) startStreaming()
        (findView(R.id.stream_button) as FloatingActionButton?)?.setOnClickListener(this)
        (findView(R.id.mute_unmute) as FloatingActionButton?)?.setOnClickListener(this)
        (findView(R.id.settings_button) as FloatingActionButton?)?.setOnClickListener(this)

        // + animation on screen live sharing when change source
        val scope = CoroutineScope(Job() + Dispatchers.Main)
        // Entry animation of the screen-sharing hint, started each time the view is created.
        scope.launch {
            val sharingText = findView(R.id.stream_screen_sharing_text) as TextView?
            sharingText?.alpha = 0f
            sharingText?.translationY = 20f
            val sharingImg = findView(R.id.stream_screen_sharing_img) as ImageView?
            sharingImg?.alpha = 0f
            sharingImg?.translationY = 30f
            // The image rises from 30 to -15 while fading in over 500 ms, and the text moves from
            // 20 to 0 over 400 ms starting at the same moment. When the image finishes, it settles
            // from -15 back to 0 over 300 ms after a 50 ms delay.
            sharingImg?.animate()?.setDuration(500)?.translationY(-15f)?.alpha(1f)
                ?.withStartAction {
                    (findView(R.id.stream_screen_sharing_text) as TextView?)?.animate()
                        ?.setDuration(400)?.translationY(0f)?.alpha(1f)?.start()
                }
                ?.withEndAction {
                    (findView(R.id.stream_screen_sharing_img) as ImageView?)?.animate()
                        ?.setDuration(300)?.setStartDelay(50)?.translationY(0f)?.start()
                }?.start()
        }
    }

    /**
     * Shared by stream stop, stream error and the screen-capture result. The flag and button go
     * idle before the subclass stops capture.
     */
    private fun resetStreaming() {
        streaming = false
        updateStreamButton(false)
        stopStreaming()
    }

    /**
     * Facebook live stream.
     */
    private fun startFacebook() {
        // When accounts are found, a picker is shown with the first one pre-selected. OK creates
        // the broadcast for the account held in the captured variable, and Cancel sends the error
        // broadcast. With no accounts, the broadcast is created with a null account. Any exception
        // while fetching sends the error broadcast.
        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            var account: FacebookAccount? = null
            try {
                val accounts = FacebookLiveApi.fetchAccounts(context)
                if (!accounts.isNullOrEmpty()) {
                    // The first account is pre-selected in the picker.
                    account = accounts[0]
                    withContext(Dispatchers.Main) {
                        activity?.let {
                            val names = accounts.map(FacebookAccount::name).toTypedArray()
                            MaterialAlertDialogBuilder(it, R.style.MaterialAlertDialogTheme)
                                .setTitle(R.string.facebook_account_picker_dialog_title)
                                .setSingleChoiceItems(names, 0) { _: DialogInterface?, index: Int ->
                                    account = accounts[index]
                                }
                                .setPositiveButton(R.string.msg_ok) { _: DialogInterface?, _: Int ->
                                    createFacebookBroadcast(account)
                                }
                                .setNegativeButton(R.string.cancel) { _: DialogInterface?, _: Int ->
                                    context?.sendBroadcast(broadcasts.error)
                                }
                                .show()
                        }
                    }
                } else {
                    createFacebookBroadcast(account)
                }
            } catch (exc: Exception) {
                context?.sendBroadcast(broadcasts.error)
            }
        }
    }

    /**
     * Youtube live stream.
     */
    private fun startYoutube() {
        // inflating stub view.
        val stub = view!!.findViewById<ViewStub>(R.id.stub_stream_progress_dialog)
        // After the first inflate the ViewStub is no longer in the hierarchy, so findViewById
        // returns null and later starts reuse the panel that is already inflated.
        stub?.inflate()
        val progress = findView(R.id.fragment_live_stream_progress_dialog) as TextView?
        progress?.text = null
        progress?.visibility = View.VISIBLE

        // create new youtube live broadcast.
        YoutubeManager.setStatusListener(this)
        CoroutineScope(Dispatchers.Main).launch {
            // Passes the subclass's category id to YoutubeManager with the application context.
            withContext(Dispatchers.Main) { YoutubeManager.setCategoryId(activity?.applicationContext, getYoutubeCategoryId()) }
        }
    }

    /**
     * Create new Facebook live broadcast
     */
    private fun createFacebookBroadcast(account: FacebookAccount?) {
        // The toast is shown before the receiver is registered and the create call is launched.
        ToastHelper.showToast(context, R.string.msg_try_to_connect, Toast.LENGTH_SHORT)
        // Registered before the create call so errors raised during it reach onFacebookError. The
        // receiver of an earlier start is unregistered first; the last one in onDestroy.
        facebookErrorReceiver?.unregisterReceivers(context)
        facebookErrorReceiver = FacebookErrorReceiver(this)
        facebookErrorReceiver?.registerReceivers(context)
        // A true result calls onStreamReady. A false result or any exception sends the error
        // broadcast instead.
        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            try {
                if (FacebookLiveApi.createBroadcast(context, account)) {
                    onStreamReady()
                } else {
                    context?.sendBroadcast(broadcasts.error)
                }
            } catch (exc: Exception) {
                context?.sendBroadcast(broadcasts.error)
            }
        }
    }

    /**
     * Returns true below Android M or when the context is null. Otherwise it returns false at the
     * first permission that is not granted.
     */
    private fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED)
                    return false
            }
        }
        return true
    }

    /**
     * Updates UI of mute/unmute button.
     */
    private fun updateMuteButton(muted: Boolean) {
        // The value is saved even when the button is missing from the layout.
        this.muted = muted
        AppPreferences.setStreamAudioMute(context, muted)
        val muteButton = findView(R.id.mute_unmute) as FloatingActionButton? ?: return
        muteButton.setImageResource(if (muted) R.drawable.ic_menu_mute else R.drawable.ic_menu_unmute)
    }

    /**
     * Updates UI of stream start/stop button.
     */
    private fun updateStreamButton(streaming: Boolean) {
        // Streaming gives a white background with a red stop icon, and idle gives a red background
        // with a white start icon. The context!! calls need the fragment to be attached.
        this.streaming = streaming
        val streamButton = findView(R.id.stream_button) as FloatingActionButton?
        if (streaming) {
            streamButton?.backgroundTintList = ContextCompat.getColorStateList(context!!, android.R.color.white)
            streamButton?.imageTintList = ContextCompat.getColorStateList(context!!, R.color.color_red)
            streamButton?.setImageResource(R.drawable.ic_stream_stop)
        } else {
            streamButton?.backgroundTintList = ContextCompat.getColorStateList(context!!, R.color.color_red)
            streamButton?.imageTintList = ContextCompat.getColorStateList(context!!, android.R.color.white)
            streamButton?.setImageResource(R.drawable.ic_stream_start)
        }
    }

    /**
     * Does nothing when the fragment is detached.
     */
    fun openStreamSettings() {
        activity?.let { activity ->
            val intent = Intent(activity, StreamSettingsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Sets up the source toggle button.
     */
    fun setupSourceButton() {
        // The button's tag holds the icon now shown, and each click moves to the next icon in the
        // list.
        @DrawableRes val defaultIconResId = getSourceIconResId()
        val sourceButton = findView(R.id.source_button) as FloatingActionButton?
        sourceButton?.setImageResource(defaultIconResId)
        // Tag works like a saved state for source button.
        (findView(R.id.source_button) as FloatingActionButton?)?.tag = defaultIconResId
        (findView(R.id.source_button) as FloatingActionButton?)?.setOnClickListener { v: View ->

            val items: MutableList<Int> = ArrayList()
            items.add(R.drawable.ic_toggle_btn_share_screen)
            items.add(R.drawable.ic_toggle_btn_front_camera)
            items.add(R.drawable.ic_toggle_btn_back_camera)

            // indexOfFirst returns -1 for an unknown tag, which leads to index 0. For example, the
            // front camera tag at index 1 gives 2 (back camera). The back camera at 2 gives 3,
            // which is not below the size of 3, so it wraps to 0 (share screen).
            val clickedIndex = items.indexOfFirst { it == v.tag }
            val nextIndex = if (clickedIndex + 1 < items.size) clickedIndex + 1 else 0
            val button = v as FloatingActionButton
            button.setImageResource(items[nextIndex])
            button.tag = items[nextIndex]

            // Index 0, paired with the share-screen icon, swaps in LiveFragment, and 1 swaps in
            // LiveCameraFragment. Index 2 keeps the current fragment and only switches the camera
            // when it is a LiveCameraFragment. The else branch cannot be reached, since nextIndex
            // is always 0, 1 or 2.
            val fragment = when (nextIndex) {
                0 -> {
                    LiveFragment()
                }
                1 -> {
                    LiveCameraFragment()
                }
                2 -> {
                    val fragment = fragmentManager?.findFragmentById(R.id.fragment_main)
                    if (fragment is LiveCameraFragment) {
                        fragment.switchCamera()
                    }
                    null
                }
                else -> {
                    throw IllegalStateException("Unknown live fragment type!")
                }
            }
            // The replacement's own onViewCreated runs setupSourceButton again, which resets the
            // tag to that fragment's getSourceIconResId.
            fragment?.let {
                fragmentManager?.beginTransaction()
                    ?.replace(R.id.fragment_main, it)
                    ?.commit()
            }
        }
    }

    /**
     * Starts video streaming.
     */
    fun startSelectedPlatform() {
        // Without network, the error broadcast is sent and a no-internet dialog is shown. An empty
        // platform shows the choose-platform snackbar and starts nothing.
        if (UiUtils.isNetworkAvailable(context)) {
            val platform = AppPreferences.getPlatform(context)
            if (platform.isNullOrEmpty()) {
                DialogHelper.showSnackbar(activity, R.string.choose_platform_msg,
                    action = View.OnClickListener { openStreamSettings() }, isError = false)
                return
            }
            // YouTube and Facebook first set up a broadcast through their APIs. Any other label
            // counts as ready at once.
            when (platform) {
                YoutubeSettings.LABEL -> startYoutube()
                FacebookSettings.LABEL -> startFacebook()
                else -> onStreamReady()
            }
        } else {
            context?.sendBroadcast(broadcasts.error)
            UiUtils.showNoInternetDialog(activity)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the fragment framework.
        return inflater.inflate(getLayoutResId(), container, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == RC_PREPARE_SESSION -> {
                // reset streaming UI in case that permissions were denied.
                resetStreaming()
                // A non-cancelable dialog, so the user has to acknowledge it.
                DialogHelper.showDialog(activity, R.string.msg_stream_permissions_denied_error, cancelable = false)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // prevent the screen from automatically turning off while video is captured
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initToolViews()
        setupSourceButton()
        // prompt for the permission to draw over other apps
        if (!OverlayPermissionChecker.hasPermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startActivity(OverlayPermissionChecker.createIntent(context))
        }
    }

    override fun onStreamStart(intent: Intent?) {
        // Only WasdTv settings show a publish dialog once the stream starts. The dialog may be
        // null, in which case nothing is shown.
        streaming = true
        val settings = AppPreferences.getStreamPlatformSettings(context)
        if (settings is WasdTvSettings) {
            val dialog = settings.createPublishDialog(activity)
            dialog?.show()
        }
    }

    override fun onStreamResume() {
    }

    override fun onStopStream() {
        // The UI reset is posted 200 ms later, while widgets are released and YouTube streaming is
        // cancelled at once. The progress panel is hidden 5 s later, so its last status lines stay
        // visible until then.
        Handler(Looper.getMainLooper()).postDelayed({ resetStreaming() }, 200)
        OverlayRenderer.releaseWidgets()
        YoutubeManager.cancelStreaming()
        Handler(Looper.getMainLooper()).postDelayed({ hideProgressDialog() }, 5_000)
    }

    override fun onStreamPause() {
        // The toast helper receives an extra 1000 alongside the long duration.
        ToastHelper.showToast(context, R.string.toast_waiting_scene_on, Toast.LENGTH_LONG, 1000)
    }

    override fun onError(intent: Intent) {
        // A dialog appears only when the intent carries a message. Without one the error is
        // silently ignored.
        if (intent.hasExtra(EXTRA_MESSAGE)) {
            activity?.let {
                MaterialAlertDialogBuilder(it)
                    .setTitle(R.string.youtube_error_title)
                    .setMessage(intent.getStringExtra(EXTRA_MESSAGE))
                    .setPositiveButton(R.string.msg_ok, null)
                    .setCancelable(false)
                    .show()
            }
        }
    }

    override fun onFacebookError(intent: Intent) {
        // Without an error message extra, the title string is used as the message as well.
        val errorMsg = if (intent.hasExtra(EXTRA_ERROR_MESSAGE)) {
            intent.getStringExtra(EXTRA_ERROR_MESSAGE)
        } else {
            getString(R.string.facebook_error_title)
        }
        activity?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle(R.string.facebook_error_title)
                .setMessage(errorMsg)
                .setPositiveButton(R.string.msg_ok, null)
                .setCancelable(false)
                .show()
        }
    }

    override fun onPermissionBlocked(intent: Intent) {
        // Posted to the main looper so the dialog is built on the main thread. Both link buttons
        // open a Custom Tab with the same styling.
        Handler(Looper.getMainLooper()).post {
            val activity = activity
            if (activity != null) {
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.youtube_error_title)
                    .setMessage(R.string.msg_youtube_error_live_permission_blocked)
                    .setPositiveButton(R.string.btn_youtube_create) { _: DialogInterface?, _: Int ->
                        val url = getString(R.string.msg_youtube_error_live_permission_blocked_link_create)
                        val builder = CustomTabsIntent.Builder()
                        builder.setToolbarColor(ContextCompat.getColor(activity.applicationContext, R.color.youtube_color_red))
                        builder.setShowTitle(true)
                        builder.enableUrlBarHiding()
                        val customTabsIntent = builder.build()
                        // CustomTabsHelper is given a callback that opens the link through
                        // UiUtils.openLink instead.
                        CustomTabsHelper.launch(activity.applicationContext, customTabsIntent, Uri.parse(url),
                            object : CustomTabsHelper.CustomTabsCallback {
                                override fun openUri(callbackContext: Context?, uri: Uri) {
                                    UiUtils.openLink(callbackContext, url)
                                }
                            })
                    }
                    .setNeutralButton(R.string.btn_youtube_read_more) { _: DialogInterface?, _: Int ->
                        val url = getString(R.string.msg_youtube_error_live_permission_blocked_link_info)
                        val builder = CustomTabsIntent.Builder()
                        builder.setToolbarColor(ContextCompat.getColor(activity.applicationContext, R.color.youtube_color_red))
                        builder.setShowTitle(true)
                        builder.enableUrlBarHiding()
                        val customTabsIntent = builder.build()
                        CustomTabsHelper.launch(activity.applicationContext, customTabsIntent, Uri.parse(url),
                            object : CustomTabsHelper.CustomTabsCallback {
                                override fun openUri(callbackContext: Context?, uri: Uri) {
                                    UiUtils.openLink(callbackContext, url)
                                }
                            })
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
    }

    override fun onFacebookSignError(intent: Intent) {
        // Stored Facebook settings are cleared before the user is sent back to settings to sign in
        // again.
        FacebookSettings.instance.clearPreferences(context)
        activity?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle(R.string.facebook_error_title)
                .setMessage(R.string.msg_facebook_error_auth)
                .setPositiveButton(R.string.msg_youtube_error_auth_positive_button)
                { dialog: DialogInterface?, _: Int ->
                    dialog?.dismiss()
                    openStreamSettings()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * The positive button dismisses the dialog and opens stream settings so the account can be
     * signed in again.
     */
    override fun onSignError(intent: Intent) {
        activity?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle(R.string.youtube_error_title)
                .setMessage(R.string.msg_youtube_error_auth)
                .setPositiveButton(R.string.msg_youtube_error_auth_positive_button)
                { dialog: DialogInterface?, _: Int ->
                    dialog?.dismiss()
                    openStreamSettings()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    override fun onFatalError(intent: Intent) {
        if (intent.hasExtra(EXTRA_MESSAGE)) {
            // The code defaults to 500 when the intent lacks it. The code and message are then
            // formatted into the server-error text.
            val code = intent.getIntExtra(EXTRA_ERROR_CODE, 500)
            val message = intent.getStringExtra(EXTRA_MESSAGE)
            activity?.let {
                MaterialAlertDialogBuilder(it)
                    .setTitle(R.string.youtube_error_title)
                    .setMessage(getString(R.string.msg_youtube_server_error_500, code, message))
                    .setPositiveButton(R.string.msg_ok, null)
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * The positive button opens the platform's features page in a Custom Tab.
     */
    override fun onFeaturesError(intent: Intent) {
        activity?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle(R.string.youtube_error_title)
                .setMessage(R.string.msg_youtube_error_live_streaming_not_enabled)
                .setPositiveButton(R.string.btn_youtube_open_features)
                { _, _ ->
                    val url = "https://www.youtube.com/features"
                    val builder = CustomTabsIntent.Builder()
                    builder.setToolbarColor(ContextCompat.getColor(it.applicationContext, R.color.youtube_color_red))
                    builder.setShowTitle(true)
                    builder.enableUrlBarHiding()
                    val customTabsIntent = builder.build()
                    CustomTabsHelper.launch(it.applicationContext, customTabsIntent, Uri.parse(url),
                        object : CustomTabsHelper.CustomTabsCallback {
                            override fun openUri(callbackContext: Context?, uri: Uri) {
                                UiUtils.openLink(callbackContext, url)
                            }
                        })
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    override fun onStatusMessage(stringResId: Int) {
        // Runs on the UI thread, since the status can arrive from YoutubeManager on another
        // thread.
        activity?.runOnUiThread {
            var tvProgress = findView(R.id.fragment_live_stream_progress_dialog) as TextView?
            var text = tvProgress?.text.toString()
            // Each status becomes a new line. For example, text "A" plus status "B" gives "A\nB".
            if (text.isNotEmpty()) text += "\n"
            tvProgress = findView(R.id.fragment_live_stream_progress_dialog) as TextView?
            tvProgress?.text = text + resources.getString(stringResId)

            // Connecting makes the stream ready, and failure sends the error broadcast. Success
            // clears the text after 5 s but leaves the panel visible.
            when (stringResId) {
                R.string.msg_youtube_connecting -> onStreamReady()
                R.string.msg_youtube_failed -> {
                    context?.sendBroadcast(broadcasts.error)
                }
                R.string.msg_youtube_success -> Handler().postDelayed({
                    val progress = findView(R.id.fragment_live_stream_progress_dialog) as TextView?
                    progress?.text = ""
                }, 5_000)
            }
        }
    }

    /**
     * The initialisation dialog appears only when no stream was running. In both cases the UI is
     * reset and the progress panel hidden.
     */
    override fun onError() {
        if(!streaming) {
            DialogHelper.showDialog(activity, R.string.error_initialisation_msg)
        }
        resetStreaming()
        hideProgressDialog()
    }

    /**
     * When permission is missing it is requested, and the state stays muted until the user taps
     * again.
     */
    override fun onMicOn() {
        if (checkAudioPermission(true)) {
            muted = false
            ToastHelper.showToast(context, R.string.msg_record_audio_on, Toast.LENGTH_SHORT)
        } else {
            muted = true
        }
        updateMuteButton(muted)
    }

    /**
     * Always ends muted. The snackbar replaces the toast when audio permission is missing.
     */
    override fun onMicOff() {
        if (!checkAudioPermission(false)) {
            // required permission. we don't need to ask again.
            DialogHelper.showSnackbar(activity, R.string.msg_rationale_audio, isError = false)
        } else {
            ToastHelper.showToast(context, R.string.msg_record_audio_off, Toast.LENGTH_SHORT)
        }
        updateMuteButton(true)
    }

    /**
     * Below Android M this is always true. The request goes through the activity with RC_AUDIO, so
     * the result reaches the activity rather than this fragment.
     */
    fun checkAudioPermission(shouldRequest: Boolean): Boolean {
        // Check if app has permission to record audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(activity, Manifest.permission.RECORD_AUDIO)
            ) {
                if (shouldRequest) {
                    activity?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RC_AUDIO)
                }
                return false
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()

        // init UI
        activity?.let { activity ->
            if (activity is MainActivity) {
                activity.setToolbarTitle(R.string.menu_live)
            }
            // Also clears the YouTube status listener when the panel is still visible.
            hideProgressDialog()
        }

        checkStreamReady()

        // Settings
        if (settingsJob !== null && settingsJob?.isCompleted == true) {
            // Here the view is cast to a non-null TextView, unlike the other lookups.
            val tvStreamSettings = findView(R.id.stream_screen_stream_settings) as TextView
            tvStreamSettings.text = StreamQualitySettings.getSummaryText(context)
        } else {
            settingsJob = CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Default) {
                    StreamQualitySettings.loadSettings(context)
                }
                val tvStreamSettings = findView(R.id.stream_screen_stream_settings) as TextView?
                tvStreamSettings?.text = StreamQualitySettings.getSummaryText(context)
            }
        }

        // services, unregistered first so that each resume leaves one registration
        broadcasts.unregisterActions(context)
        broadcasts.registerActions(context)
        // The YouTube error receiver is registered only when YouTube is the selected platform. The
        // one of an earlier resume is unregistered first; the last one in onDestroy.
        youtubeErrorReceiver?.unregisterReceivers(context)
        if (AppPreferences.getPlatform(context) == YoutubeSettings.LABEL) {
            youtubeErrorReceiver = YouTubeErrorReceiver(this)
            youtubeErrorReceiver?.registerReceivers(context)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // allow the screen to turn off again
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Mirrors onResume's registration, so no stream actions reach a fragment without a view.
        broadcasts.unregisterActions(context)
        (findView(R.id.stream_button) as FloatingActionButton?)?.setOnClickListener(null)
        (findView(R.id.stream_button) as FloatingActionButton?)?.setOnLongClickListener(null)
        (findView(R.id.mute_unmute) as FloatingActionButton?)?.setOnClickListener(null)
        (findView(R.id.settings_button) as FloatingActionButton?)?.setOnClickListener(null)
        (findView(R.id.source_button) as FloatingActionButton?)?.setOnClickListener(null)
        // The subclass releases its resources only after every button has stopped calling back
        // into this fragment.
        releaseResources()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Error receivers live past the view and are unregistered only when the fragment is
        // destroyed.
        youtubeErrorReceiver?.unregisterReceivers(context)
        facebookErrorReceiver?.unregisterReceivers(context)
        // The settings job is cancelled only while it is still active. A completed job is kept.
        if (settingsJob != null && settingsJob!!.isActive) {
            settingsJob?.cancel()
            settingsJob = null
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.stream_button -> {
                // While streaming, this only asks the service to stop. The flag stays true until
                // onStopStream's delayed reset, so the button keeps its stop look until then.
                if (streaming) {
                    context?.sendBroadcast(broadcasts.stop)
                } else if (checkStreamSettings()) {
                    streaming = true
                    startStreaming()
                    onStreamStarted()
                } else {
                    streaming = false
                }
                updateStreamButton(streaming)
            }
            R.id.mute_unmute -> {
                // For example, muted false becomes true and sends micOff. onMicOff then forces
                // muted and updates the button, and onMicOn checks permission first.
                muted = !muted
                val sendIntent = if (muted) broadcasts.micOff else broadcasts.micOn
                context?.sendBroadcast(sendIntent)
            }
            R.id.settings_button -> openStreamSettings()
        }
    }

    @DrawableRes
    abstract fun getSourceIconResId(): Int
    /** The YouTube category id of the broadcast. */
    abstract fun getYoutubeCategoryId(): String

    companion object {
        /**
         * Request codes tell apart which result came back, so they must stay distinct. The
         * screen-capture consent comes back with RC_PREPARE_SESSION.
         */
        const val RC_PREPARE_SESSION = 1791
        /**
         * Request code for the audio permission asked for in checkAudioPermission.
         */
        const val RC_AUDIO = 1810
        /**
         * Extra keys read from the error intents by onError, onFacebookError and onFatalError.
         */
        private const val EXTRA_MESSAGE = "message"
        private const val EXTRA_ERROR_MESSAGE = "errorMessage"
        private const val EXTRA_ERROR_CODE = "code"
    }
}
