/*
 * Runs a live stream as a foreground service and handles everything around it except the stream
 * itself, which subclasses start through handleCommand. Each start command goes through
 * onStartCommand, which posts a notification and then hands the intent to the subclass. The
 * notification shows "connecting" until the process-wide isStreaming flag is set. After that it
 * shows a status notification with stop, pause/resume and mute actions sent as broadcasts. While
 * streaming, the service watches the default network, reports start and end events to a stats API,
 * and drives a platform chat controller. stopStreaming tears these down in a fixed order and stops
 * the service.
 */
package ru.torritra.torritra.live.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.widget.Toast
import androidx.annotation.CallSuper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import app.converter.gson.GsonConverterFactory
import ru.torritra.torritra.MainActivity
import ru.torritra.torritra.R
import ru.torritra.torritra.camera.FacebookChatController
import ru.torritra.torritra.camera.YoutubeChatController
import ru.torritra.torritra.camera.StreamBroadcastReceiver
import ru.torritra.torritra.camera.StreamController
import ru.torritra.torritra.camera.TwitchChatController
import ru.torritra.torritra.live.settings.data.FacebookSettings
import ru.torritra.torritra.live.settings.data.TwitchSettings
import ru.torritra.torritra.live.settings.data.YoutubeSettings
import ru.torritra.torritra.utils.AppPreferences
import ru.torritra.torritra.utils.StatUtils
import ru.torritra.torritra.utils.ToastHelper
import java.util.Locale

abstract class LiveStreamService : Service() {
    private val TAG = javaClass.simpleName
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Created by initStreamController from the saved platform and cleared in stopStreaming; the
     * "start" stat response passes the server id to it, so it must exist before
     * sendStreamStat("start") returns a response.
     */
    var streamController: StreamController? = null
        private set
    /**
     * Read only when the status notification is built: true swaps the pause action for resume and
     * hides the mute/unmute action, so the notification must be rebuilt after changing it.
     */
    var paused = false

    // Time the stream notification was first shown; reset when streaming stops.
    private var startTime = 0L

    var filterSlots = 1

    /**
     * String resource used as the content text of the status notification, letting each subclass
     * describe its own kind of stream.
     */
    abstract val statusTextRes: Int
    /**
     * Called from onStartCommand after the foreground notification is posted; the intent may be
     * null, and any exception it throws is caught there.
     */
    abstract fun handleCommand(startCommand: Intent?)

    /**
     * When false, the status notification carries no pause or resume action at all.
     */
    abstract fun canPause(): Boolean

    @SuppressLint("NewApi")
    private fun createNotificationChannel() {
        // Try to create a notification channel on API levels that support it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.getNotificationChannel(
                    STATUS_CHANNEL_ID
                ) == null) {
                val importance = NotificationManager.IMPORTANCE_LOW
                val channelName = "Stream status"
                val notificationChannel =
                    NotificationChannel(STATUS_CHANNEL_ID, channelName, importance)
                notificationChannel.description =
                    resources.getString(R.string.notification_channel_description)
                notificationChannel.setSound(null, null)
                notificationChannel.enableVibration(true)
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.GREEN
                notificationManager.createNotificationChannel(
                    notificationChannel
                )
            }
        }
    }

    /**
     * Shown while isStreaming is false: no actions, not ongoing, no start time.
     */
    private fun buildConnectingNotification(): NotificationCompat.Builder {
        createNotificationChannel()
        return NotificationCompat.Builder(this, STATUS_CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_notification_torritra_logo)
            setColor(ContextCompat.getColor(applicationContext, R.color.green_theme))
            setContentTitle(resources.getString(R.string.notification_live_stream_title))
            setContentText(resources.getString(R.string.msg_try_to_connect))
        }
    }

    private fun buildStatusNotification(): NotificationCompat.Builder {
        // The first status build records the start time, and later rebuilds reuse it, so the shown
        // time stays at the stream start; stopStreaming resets it to 0 for the next stream.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis()
        }
        createNotificationChannel()
        val action: NotificationCompat.Action
        // A muted stream offers "unmute" (mic-on broadcast), otherwise "mute" (mic-off broadcast);
        // the action is built here but added last, and only when not paused.
        if (AppPreferences.isStreamAudioMuted(applicationContext))
            action = NotificationCompat.Action(
                R.drawable.ic_notification_unmute,
                resources.getString(R.string.notification_action_unmute),
                PendingIntent.getBroadcast(
                    this,
                    0,
                    StreamBroadcastReceiver.Companion.micOnIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
            )
        else
            action = NotificationCompat.Action(
                R.drawable.ic_notification_mute,
                resources.getString(R.string.notification_action_mute),
                PendingIntent.getBroadcast(
                    this,
                    0,
                    StreamBroadcastReceiver.Companion.micOffIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
            )
        return NotificationCompat.Builder(this, STATUS_CHANNEL_ID).apply {
            setSmallIcon(R.drawable.notification_anim)
            color = ContextCompat.getColor(applicationContext, R.color.green_theme)
            setContentTitle(resources.getString(R.string.notification_live_stream_title))
            setContentText(resources.getString(statusTextRes))
            setContentIntent(
                PendingIntent.getActivity(
                    this@LiveStreamService,
                    0,
                    Intent(this@LiveStreamService, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            // Uses the recorded start time rather than the build time, so rebuilds for pause or
            // mute changes keep the same timestamp.
            setWhen(startTime)
            setSubText("Stream in progress")
            setOngoing(true)
            // Rebuilding under the same notification id updates it in place without alerting
            // again.
            setOnlyAlertOnce(true)
            priority = NotificationCompat.PRIORITY_DEFAULT

            // Add the stop action.
            addAction(NotificationCompat.Action(
                R.drawable.ic_notification_stop,
                resources.getString(R.string.notification_action_stop),
                PendingIntent.getBroadcast(
                    this@LiveStreamService,
                    0,
                    StreamBroadcastReceiver.Companion.stopIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
            ))

            // If supported, add the pause or resume action, depending on current state.
            if (canPause()) {
                // Actions end up in this order: stop, then pause or resume if canPause, then
                // mute/unmute if not paused; a paused stream that can pause shows stop and resume
                // only.
                if (paused) {
                    // Create the resume action.
                    addAction(NotificationCompat.Action(
                        R.drawable.ic_notification_resume,
                        resources.getString(R.string.notification_action_resume),
                            PendingIntent.getBroadcast(
                                this@LiveStreamService,
                                0,
                                StreamBroadcastReceiver.Companion.resumeIntent,
                                PendingIntent.FLAG_ONE_SHOT
                            )
                    ))
                } else {
                    // Add the pause action
                    addAction(NotificationCompat.Action(
                        R.drawable.ic_notification_pause,
                        resources.getString(R.string.notification_action_pause),
                        PendingIntent.getBroadcast(
                            this@LiveStreamService,
                            0,
                            StreamBroadcastReceiver.Companion.pauseIntent,
                            PendingIntent.FLAG_ONE_SHOT
                        )
                    ))
                }
            }

            if(!paused) {
                addAction(action)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Bound services are not supported.
        return null
    }

    /**
     * When streaming, stopStreaming already unregisters the network callback and removes the
     * notification, so the else branch repeats only those two steps for a service that never
     * started streaming.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Stop the streaming process if it is still running.
        if (isStreaming) {
            stopStreaming()
        } else {
            unregisterNetworkCallback()
            // Make sure that the notification is dismissed.
            stopForeground(true)
        }
    }

    /**
     * Each start command re-posts the foreground notification before the subclass handles the
     * intent. It is built from the current isStreaming state.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Dropping the old notification first lets a connecting notification replace a
            // leftover one when no stream is active.
            if (!isStreaming) {
                // We have not started streaming yet so clean up the old foreground notification.
                stopForeground(true)
            }
            startForegroundNotification()

            // Then handle the command.
            handleCommand(intent)
        } catch (e: Exception) {

        }
        // START_NOT_STICKY means the system does not recreate the service after killing it; any
        // exception from posting or handling is caught and the same value is returned.
        return START_NOT_STICKY
    }

    /**
     * On API 24+ it follows the default network, and on API 21–23 it uses a request built with
     * default capabilities. Below 21 nothing is registered, so networkCallback stays null and
     * unregisterNetworkCallback returns early.
     */
    fun registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val connMgr =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The callback follows the default network, so a hand-over from one network to another
            // keeps the stream; losing the default network broadcasts an error.
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {

                }

                // Only a warning toast; the stream keeps going while the network is about to drop.
                override fun onLosing(network: Network, maxMsToLive: Int) {
                    Toast.makeText(
                        applicationContext,
                        R.string.msg_poor_connection,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }

                // Losing the tracked network is reported through the receiver's error broadcast
                // rather than by stopping here.
                override fun onLost(network: Network) {
                    sendBroadcast(StreamBroadcastReceiver.Companion.errorIntent)

                }

                override fun onUnavailable() {
                    sendBroadcast(StreamBroadcastReceiver.Companion.errorIntent)
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connMgr.registerDefaultNetworkCallback(networkCallback!!)
            } else {
                connMgr.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback!!)
            }
        }
    }

    /**
     * Clears the field only after a successful unregister, so a second call returns early; an
     * IllegalArgumentException from unregistering an unknown callback is caught.
     */
    private fun unregisterNetworkCallback() {
        try {
            if (networkCallback == null) {
                return
            }
            val connMgr =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connMgr.unregisterNetworkCallback(networkCallback!!)
            networkCallback = null
        } catch (e: IllegalArgumentException) {

        }

    }

    /**
     * Patterns alternate off/on durations in ms with repeat -1 (play once): {0,100,50,50,50,50} is
     * no delay, then 100 on, 50 off, 50 on, 50 off, 50 on, which gives three pulses for "start"
     * and "stop". {0,150,150,150} gives two 150 ms pulses for "pause", "resume" and any other
     * type. It runs on a new thread, and API 26+ wraps the same patterns in a VibrationEffect.
     */
    fun vibrate(type: String) {
        Thread(Runnable {
            val vibrator = applicationContext?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect: VibrationEffect
                when(type) {
                    "start" -> effect = VibrationEffect.createWaveform(longArrayOf(0, 100, 50, 50, 50, 50), -1)
                    "stop" -> effect = VibrationEffect.createWaveform(longArrayOf(0, 100, 50, 50, 50, 50), -1)
                    "pause" -> effect = VibrationEffect.createWaveform(longArrayOf(0, 150, 150, 150), -1)
                    "resume" -> effect = VibrationEffect.createWaveform(longArrayOf(0, 150, 150, 150), -1)
                    else -> effect = VibrationEffect.createWaveform(longArrayOf(0, 150, 150, 150), -1)
                }
                vibrator.vibrate(effect)
            } else {
                when(type) {
                    "start"-> vibrator.vibrate(longArrayOf(0, 100, 50, 50, 50, 50), -1)
                    "stop"-> vibrator.vibrate(longArrayOf(0, 100, 50, 50, 50, 50), -1)
                    "pause"-> vibrator.vibrate(longArrayOf(0, 150, 150, 150), -1)
                    "resume"-> vibrator.vibrate(longArrayOf(0, 150, 150, 150), -1)
                    else -> vibrator.vibrate(longArrayOf(0, 150, 150, 150), -1)
                }
            }
        }).start()
    }

    /**
     * Without a saved platform the method returns and nothing is sent; otherwise the lowercased
     * platform name becomes the "channel" field.
     */
    fun sendStreamStat(action: String) {
        val channel: String
        val streamInfo: String
        var information: String
        val platform = AppPreferences.getPlatform(applicationContext)

        if(platform != null) {
            channel = platform.lowercase(Locale.getDefault())
        } else {
            return
        }

        // Values are appended to a query-style string without URL encoding; if the platform
        // settings are null, each template inserts the text "null". video_id is added only when it
        // is non-empty.
        information = "channel_id=${AppPreferences.getStreamPlatformSettings(applicationContext)?.getChannelId(applicationContext)}"
        information += "&description=${AppPreferences.getStreamPlatformSettings(applicationContext)?.getDescription(applicationContext)}"
        information += "&title=${AppPreferences.getStreamPlatformSettings(applicationContext)?.getTitle(applicationContext)}"
        if(AppPreferences.getStreamPlatformSettings(applicationContext)?.getVideoId(applicationContext)?.isNotEmpty() == true) {
            information += "&video_id=${AppPreferences.getStreamPlatformSettings(applicationContext)?.getVideoId(applicationContext)}"
        }

        streamInfo = information

        val data = HashMap<String, String?>()
        data["action"] = action
        data["channel"] = channel
        data["username"] = AppPreferences.getStreamPlatformSettings(applicationContext)?.getChannel(applicationContext)
        data["system"] = "android"
        data["account"] = AppPreferences.getUserName(applicationContext)

        // Base64 without padding or line breaks, so the value stays one line; the text is encoded
        // as UTF-8 first.
        data["stream_info"] = Base64.encodeToString(streamInfo.toByteArray(charset = Charsets.UTF_8), Base64.NO_PADDING or Base64.NO_WRAP)
        // The sign covers values in key order (account, action, channel, stream_info, system,
        // username), skipping null or empty ones and joining them with "|". For action "start",
        // channel "twitch", empty username and null account, the signed text is
        // "start|twitch|<stream_info>|android". "sign" is not in the map yet when this is
        // computed.
        data["sign"] = StatUtils.sign(
            data.toSortedMap()
                .values
                .filter { !it.isNullOrEmpty() }
                .joinToString("|")
        )
        // A new Retrofit client is built per call from the saved endpoint; Retrofit rejects a base
        // URL whose path does not end in "/".
        val builder = Retrofit.Builder()
        builder.baseUrl(AppPreferences.getApiEndpoint(applicationContext))
        builder.addConverterFactory(GsonConverterFactory.create())
        val retrofit = builder.build()
        val request = retrofit.create(StatRequest::class.java)

        // The call runs asynchronously; failures are ignored, so a stat that fails to send has no
        // effect on the stream.
        request.sendStreamStatRequest("streaming", data)
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // Only a "start" response matters: the JSON "id" field, as a string, goes to
                    // the controller's startViewers. An empty body, a non-2xx response (null body)
                    // or unparsable JSON passes null instead.
                    if (action == "start") {
                        val responseMessage = response.body()?.string()
                        var ids: String? = null
                        if (!responseMessage.isNullOrEmpty()) {
                            try {
                                val json = JSONObject(responseMessage)
                                ids = json.get("id").toString()
                            } catch (e: JSONException) {

                            }
                        }
                        streamController?.startViewers(ids)
                    }
                }
            })
    }

    @CallSuper
    open fun initStreamController() {
        // Create an appropriate chat controller for the selected platform
        val platform = AppPreferences.getPlatform(applicationContext)
        streamController = when {
            platform == YoutubeSettings.LABEL -> {
                YoutubeChatController(applicationContext)
            }
            platform == TwitchSettings.INSTANCE.label -> {
                TwitchChatController(applicationContext)
            }
            platform == FacebookSettings.LABEL -> {
                FacebookChatController(applicationContext)
            }
            else -> {
                null
            }
        }
    }

    /**
     * Show the foreground notification: the stream status while streaming, otherwise the
     * connecting notification.
     */
    fun startForegroundNotification() {
        // Passing the same NOTIFICATION_ID each time replaces the existing notification instead of
        // adding another.
        startForeground(
            NOTIFICATION_ID,
            if (isStreaming) buildStatusNotification().build() else buildConnectingNotification().build()
        )
    }

    @CallSuper
    open fun stopStreaming() {
        startTime = 0L

        sendStreamStat("end")

        if (isStreaming) {
            ToastHelper.showToast(
                applicationContext,
                R.string.msg_disconnected,
                Toast.LENGTH_SHORT,
                2000
            )
        }

        // Mark that we are stopping.
        markStopped()


        // Dropping the controller here means a late "start" response finds no controller and its
        // id is ignored.
        streamController = null

        vibrate("stop")


        stopForeground(true)

        // Remove network callback
        unregisterNetworkCallback()

        // Ensure the service does not come back.
        stopSelf()
    }

    companion object {
        /**
         * Kept in the companion, so one flag is shared by every instance and subclass and outlives
         * a destroyed service for as long as the process lives. setStreaming is the only way to
         * set it to true in this class.
         */
        private var isStreaming = false

        fun setStreaming(value: Boolean) {
            isStreaming = value
        }

        fun isStreaming(): Boolean {
            return isStreaming
        }

        const val STATUS_CHANNEL_ID = "TORRITRA_STREAM_STATUS"

        const val NOTIFICATION_ID = 852123
    }

    @CallSuper
    open fun markStopped() {
        isStreaming = false
    }
}
