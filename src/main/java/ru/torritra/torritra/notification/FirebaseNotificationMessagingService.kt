/*
 * Receives Firebase Cloud Messaging pushes and turns those that carry a notification payload into
 * system notifications that open MainActivity. When Firebase issues a new registration token, the
 * news subscription preference is turned on and the token is posted to a push server through
 * Retrofit, together with the device id. If that request fails, the instance ID is deleted on a
 * background thread. Firebase then issues a new token and calls onNewToken again, so registration
 * is retried. The notificationId counter is shared by the pending intent request codes and the
 * notification ids, and it advances after each notification is posted.
 */
package ru.torritra.torritra.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import okhttp3.ResponseBody

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import app.converter.gson.GsonConverterFactory

import ru.torritra.torritra.MainActivity
import ru.torritra.torritra.R
import ru.torritra.torritra.utils.AppPreferences

class FirebaseNotificationMessagingService : FirebaseMessagingService() {
    /**
     * Starts at 0 and is increased only after notify. Each notification this service instance
     * posts therefore gets a distinct id and does not replace the one before it.
     */
    private var notificationId = 0

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Data-only messages have no notification payload and are dropped here without any effect.
        if (remoteMessage.notification != null) {
            showNotification(remoteMessage)
        }
    }

    override fun onNewToken(token: String) {
        // This runs for every fresh token, including the one issued after
        // TokenRegistrationCallback.onFailure deletes the instance ID.
        AppPreferences.setNewsSubscription(true)
        sendTokenToServer(token)
    }

    private fun showNotification(message: RemoteMessage) {
        // A missing title falls back to a fixed string, and a missing body becomes empty text.
        val title = message.notification?.title ?: "TipStream"
        val body = message.notification?.body ?: ""
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // This channel id must match the channel created below on Android O and later. On those
        // versions the channel's importance, not setPriority, decides how prominent the
        // notification is.
        val builder = NotificationCompat.Builder(this, getString(R.string.push_notification_channel_id))
        val icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        builder.setLargeIcon(icon)
        builder.setSmallIcon(R.drawable.ic_notification_torritra_logo)
        // This is the base accent colour, which a recognised click action below replaces.
        builder.setColor(ContextCompat.getColor(applicationContext, R.color.green_theme))
        builder.setContentTitle(title)
        builder.setContentText(body)
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setAutoCancel(true)
        builder.setSound(alarmSound)
        builder.setDefaults(Notification.DEFAULT_VIBRATE)

        val launchIntent = Intent(applicationContext, MainActivity::class.java)
        // If MainActivity is already in the task, the activities above it are cleared, so a tap
        // returns to the existing instance.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The click action becomes the intent action so MainActivity can tell pushes apart. Only
        // "news" and "donation" change the colour; any other action keeps the green accent. The
        // sender is added as the "from" extra only in this branch.
        if (message.notification?.clickAction != null) {
            launchIntent.setAction(message.notification?.clickAction)
            when (message.notification?.clickAction) {
                "news" -> builder.setColor(ContextCompat.getColor(applicationContext, R.color.notification_color_news_small))
                "donation" -> builder.setColor(ContextCompat.getColor(applicationContext, R.color.notification_color_donation_small))
            }
            launchIntent.putExtra("from", message.from)
        }

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. The notification id as request
        // code gives each notification its own, with its own extras.
        val pendingIntent = PendingIntent.getActivity(
                this, notificationId, launchIntent, PendingIntent.FLAG_ONE_SHOT
        )
        builder.setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel again for every message is allowed, because recreating an existing
        // channel id keeps the settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    getString(R.string.push_notification_channel_id),
                    getString(R.string.push_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            )
            channel.enableLights(true)
            channel.lightColor = Color.GREEN
            notificationManager.createNotificationChannel(channel)
        }
        // Between Jelly Bean and O, priority decides whether the notification pops up. On those
        // versions this PRIORITY_HIGH replaces the PRIORITY_MAX set earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_HIGH)
        }
        val notification = builder.build()
        // Post-increment means the first notification uses id 0 and the next uses 1, so they stack
        // instead of replacing each other.
        notificationManager.notify(notificationId++, notification)
    }

    private fun sendTokenToServer(token: String) {
        // The server receives three values: this device id, the platform string "android" and the
        // token.
        val deviceId = AppPreferences.getDeviceId(applicationContext)
        // A new Retrofit instance with a Gson converter is built for each token, and the response
        // is read as a raw ResponseBody.
        val retrofit = Retrofit.Builder().apply {
            baseUrl("https://push.example/")
            addConverterFactory(GsonConverterFactory.create())
        }
        // enqueue sends the request asynchronously, and only the callback's failure branch reacts.
        retrofit.build().create(PushTokenRequest::class.java)
                .saveToken(deviceId, "android", token)
                .enqueue(TokenRegistrationCallback())
    }

    /**
     * A response of any kind, error status codes included, reaches onResponse and causes no
     * action. Only transport failures reach onFailure and reset the token.
     */
    class TokenRegistrationCallback : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        }

        /**
         * Deleting the instance ID invalidates the token. The replacement token arrives through
         * onNewToken, which retries registration. Retrofit calls this on the main thread, where the
         * blocking delete refuses to run, so it runs on a thread of its own.
         */
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            Thread {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
            }.start()
        }
    }
}
