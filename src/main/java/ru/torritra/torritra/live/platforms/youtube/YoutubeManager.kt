package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.YouTube.LiveBroadcasts
import com.google.api.services.youtube.model.LiveBroadcast
import com.google.api.services.youtube.model.LiveBroadcastListResponse
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torritra.torritra.R
import ru.torritra.torritra.camera.StreamBroadcastReceiver
import ru.torritra.torritra.live.settings.data.YoutubeSettings
import ru.torritra.torritra.utils.UiUtils

internal class YoutubeManager : PlatformManager() {

    @Throws(IOException::class)
    private fun loadUpcomingEvents(
        items: ArrayList<BroadcastInfo?>?
    ) {
        // With no YouTube client the method returns before any request, leaving items untouched.
        val youTube: YouTube = getYouTube() ?: return
        val liveListRequest: LiveBroadcasts.List =
            youTube.liveBroadcasts()
                .list("id,snippet,contentDetails")
        // Results are appended to items without clearing it; items must be non-null whenever at
        // least one broadcast is returned.
        liveListRequest.setBroadcastStatus("upcoming")
        val liveListResponse: LiveBroadcastListResponse = liveListRequest.execute()
        val broadcastList: List<LiveBroadcast>? = liveListResponse.getItems()
        if (broadcastList != null && broadcastList.size > 0) {
            for (broadcast in broadcastList) {
                val newBroadcast = BroadcastInfo()
                newBroadcast.broadcast = broadcast
                items!!.add(newBroadcast)
            }
        }
    }

    @Throws(IOException::class)
    private fun loadPersistentEvent(items: Ref.ObjectRef<BroadcastInfo>) {
        val youTube: YouTube = getYouTube() ?: return
        val liveListRequest: LiveBroadcasts.List =
            youTube.liveBroadcasts()
                .list("id,snippet,contentDetails")
        // Asks for the signed-in user's persistent broadcast; only the first item is kept, and
        // items.element is left unchanged when none comes back.
        liveListRequest.setBroadcastType("persistent")
        liveListRequest.setMine(true)
        val liveListResponse: LiveBroadcastListResponse = liveListRequest.execute()
        val broadcastList: List<LiveBroadcast>? = liveListResponse.getItems()
        if (broadcastList != null) {
            if (broadcastList.size > 0) {
                val broadcast = broadcastList[0]
                val newBroadcast = BroadcastInfo()
                newBroadcast.broadcast = broadcast
                items.element = newBroadcast
            }
        }
    }

    /**
     * Handle exceptions for coroutines.
     */
    private class YoutubeErrorHandler(private val appContext: Context?) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val errorIntent: Intent

            when(exception){
                is GoogleJsonResponseException -> {
                    Log.e(instance.tag, "GoogleJsonResponseException code: " +
                            exception.details.code + ": " + exception.message)
                    errorIntent =
                            when {
                                // A 500 is checked before any reason, so a server error always
                                // maps to the fatal intent whatever reason it carries.
                                exception.details.code == 500 ->
                                    YouTubeErrorReceiver.actions.fatalErrorIntent
                                exception.details.errors[0].reason == "liveStreamingNotEnabled" ->
                                    // show error, live streaming is not enabled for this user
                                    YouTubeErrorReceiver.actions.featuresErrorIntent
                                // Blocked permission is handled by re-syncing the broadcast with
                                // the current category instead of reporting it; the return skips
                                // every error broadcast and the failed chat state.
                                exception.details.errors[0].reason == "livePermissionBlocked" -> {
                                    // try to update category
                                    instance.syncBroadcast(
                                        appContext,
                                        instance.getCategoryId()
                                    )
                                    return
                                }
                                // Redundant and invalid transitions end here silently: no intent
                                // is sent and the chat state is left as it is.
                                exception.details.errors[0].reason == "redundantTransition" ->
                                    return
                                exception.details.errors[0].reason == "invalidTransition" ->
                                    return
                                // The saved credential is cleared before the sign-in intent is
                                // built, so the next attempt starts from a fresh sign-in.
                                exception.details.errors[0].reason == "authError" -> {
                                    // clear saved credential
                                    YoutubeSettings.instance.clearPreferences(appContext)
                                    YouTubeErrorReceiver.actions.signErrorIntent
                                }
                                else ->
                                    YouTubeErrorReceiver.actions.errorIntent
                            }
                        // Only Google JSON errors carry both the code and the message extras.
                        errorIntent.putExtra("code", exception.details.code)
                        errorIntent.putExtra("message", exception.details.message)
                }
                is UserRecoverableAuthIOException -> {
                    YoutubeSettings.instance.clearPreferences(appContext)
                    errorIntent = YouTubeErrorReceiver.actions.signErrorIntent;
                }
                is IOException -> {
                    Log.e(instance.tag, "IOException: " + exception.message + ": " + exception.cause)
                    // The no-internet toast appears only when the network is down; the error
                    // intent is sent either way.
                    if (!UiUtils.isNetworkAvailable(appContext))
                        UiUtils.showNoInternetToastDelayed(appContext)

                    errorIntent = YouTubeErrorReceiver.actions.errorIntent
                    // An IOException adds the message extra only when it has a non-empty message.
                    if (exception.message.isNullOrEmpty().not())
                        errorIntent.putExtra("message", exception.message)
                }
                else -> {
                    Log.e(instance.tag, "Throwable: " + exception.message)
                    errorIntent = YouTubeErrorReceiver.actions.errorIntent
                }
            }
            // With a null context neither intent is sent, but the listener below is still told the
            // chat failed.
            appContext?.sendBroadcast(errorIntent)
            appContext?.sendBroadcast(StreamBroadcastReceiver.error)
            instance.statusListener?.onChatState(R.string.msg_youtube_failed)
        }

    }

    /**
     * Refreshes the access token; if that fails and the credential can't be refreshed,
     * clears the saved settings and reports a sign-in error.
     */
    private suspend fun webOAuthCredentialTask(context: Context?) {
        try {
            withContext(Dispatchers.IO) {
                // Refresh access token
                (instance.getCredential() as Credential).refreshToken()
            }
        } catch (exception: Exception) {
            // If the direct refresh throws, the settings get one more refresh attempt; only when
            // that also fails are the preferences cleared and the sign-in error sent.
            withContext(Dispatchers.IO + SupervisorJob()) {
                if (!YoutubeSettings.instance.refreshCredential(instance.getCredential() as Credential)) {
                    YoutubeSettings.instance.clearPreferences(context)
                    context?.sendBroadcast(YouTubeErrorReceiver.actions.signErrorIntent)
                }
            }
        }
    }

    /**
     * Transitions the broadcast to live and reports success to the status listener.
     */
    private fun CoroutineScope.startEventTask(broadcastId: String) {
        // Runs on IO because execute is a blocking network call.
        launch(Dispatchers.IO) {
            val youtube: YouTube? = instance.getYouTube()

            val broadcast =
                    youtube?.liveBroadcasts()
                            ?.transition("live", broadcastId, "snippet, status")
                            ?.setDisableGZipContent(true)
                            ?.execute()

            instance.statusListener?.onChatState(R.string.msg_youtube_success)
        }
    }

    /**
     * Holds the context so the stream status check can be run later from a Runnable.
     */
    private class DelayedActionRunnable(private val context: Context) : Runnable {
        override fun run() {
            instance.checkStreamStatus(context)
        }
    }
}
