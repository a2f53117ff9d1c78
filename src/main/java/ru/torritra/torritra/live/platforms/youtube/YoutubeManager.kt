/*
 * Runs a YouTube live broadcast through the YouTube Data API client. It builds an authorized
 * client from a stored OAuth credential, runs broadcast create, update, sync and category work in
 * coroutines, and polls stream status until the stream goes active. It then moves the broadcast to
 * live, or to complete when streaming ends, and reports progress to a ChatStateListener and
 * failures as YouTubeErrorReceiver intents. The singleton shares state: youTubeClient is built
 * lazily and reused, credential is cached after the first load, streamJob holds the latest
 * background job and scheduler drives polling. Sign-in needs buildAuthUrl first, then
 * handleAuthRedirect with the state it generated.
 */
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
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import ru.torritra.torritra.live.platforms.twitch.TwitchManager
import java.io.UnsupportedEncodingException
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * A Kotlin object, so every field below is process-wide state shared by all callers, the polling
 * thread and the coroutines launched here.
 */
object YoutubeManager : PlatformManager() {
    private val TAG: String = YoutubeManager::class.java.simpleName
    /**
     * Lets Java callers and the nested classes reach this same singleton.
     */
    @JvmField val instance: YoutubeManager = this

    /**
     * Returned as is by getScopes; buildAuthUrl passes its own list, which also asks for email and
     * profile.
     */
    private val scopes = listOf("https://www.googleapis.com/auth/youtube.force-ssl")
    /**
     * Filled once from the auth flow store by refreshCredentialIfNeeded or by handleAuthRedirect.
     * It is typed as HttpRequestInitializer but cast to Credential wherever the token is read or
     * refreshed.
     */
    private var credential: HttpRequestInitializer? = null
    /**
     * Used by startStreamAsync when no category is passed, by bindBroadcastStream and by the error
     * handler's retry; setCategoryId replaces it.
     */
    private var categoryId: String = "20"

    internal var youTubeClient: YouTube? = null
    internal var statusListener: ChatStateListener? = null
    /**
     * Created by startPolling and shut down by checkStreamStatus or completeBroadcast.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * Returns null only when a recoverable auth error is thrown; with no context or no stored
     * credential the builder is still returned, carrying a null credential.
     */
    fun createYouTubeBuilder(context: Context?): YouTube.Builder? {
        try {
            val transport = NetHttpTransport()
            val jsonFactory = JacksonFactory.getDefaultInstance()
            // loadCredential may start a background token refresh, so the client can be built
            // while that refresh is still running.
            val builder = YouTube.Builder(transport, jsonFactory, loadCredential(context))
                .setApplicationName(context?.resources?.getString(R.string.app_name))
            return builder
        } catch (e: UserRecoverableAuthIOException) {
            // A sign-in error is broadcast (the recovery intent names a Play services activity, so
            // it would not reach runtime receivers), and this method returns null.
            context?.sendBroadcast(
                YouTubeErrorReceiver.actions.signErrorIntent
            )
        }
        return null
    }

    /**
     * Blocks on a network call through getIngestionAddress, so it must run off the main thread.
     * The stored RTMP URL is overwritten even when no stream was found, but the connecting message
     * is shown only when an address came back.
     */
    internal fun saveIngestionAddress(context: Context, youtube: YouTube) {
        val ingestionAddress = getIngestionAddress(youtube, YoutubeSettings.instance.getBindStreamId(context))
        YoutubeSettings.instance.setRtmpUrl(context, ingestionAddress)
        if (ingestionAddress.isNotEmpty()) {
            statusListener?.onStatusMessage(R.string.msg_youtube_connecting)
        }
    }

    /**
     * The scope is new and kept nowhere, so cancelStreaming cannot stop this upload and its errors
     * do not pass through YoutubeErrorHandler.
     */
    internal fun startStreamUpdate(context: Context, youtubeClient: YouTube, videoId: String) {
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            uploadThumbnailCoroutine(this, context, youtubeClient, videoId)
        }
    }

    private var streamJob: Job? = null

    /**
     * Returns silently when no client can be built. Any active streamJob is canceled first, so a
     * new sync replaces a running sync, monitor or category job.
     */
    internal fun syncBroadcast(context: Context?, categoryId: String) {
        if (youTubeClient == null) {
            youTubeClient = createYouTubeBuilder(context)?.build() ?: run {
                return
            }
        }
        if (streamJob?.isActive == true) {
            streamJob?.cancel()
        }
        // Failures reach YoutubeErrorHandler, which on livePermissionBlocked calls this method
        // again with the stored category id.
        streamJob = CoroutineScope(createExceptionHandler(context)).launch {
            syncBroadcastCoroutine(context, categoryId)
        }
    }

    /**
     * Called from checkStreamStatus once the bound stream is active; streamJob is reassigned here
     * without canceling the job it referenced.
     */
    private fun startMonitoring(context: Context?, broadcastId: String) {
        if (youTubeClient == null)
            youTubeClient = createYouTubeBuilder(context)?.build()
        streamJob = CoroutineScope(createExceptionHandler(context)).launch {
            // startEventTask launches a child of this scope, so canceling streamJob also cancels
            // the live transition request.
            startEventTask(broadcastId)
        }
    }

    /**
     * Without a context it returns null; otherwise it returns whatever refreshCredentialIfNeeded
     * left in credential, which can still be null.
     */
    private fun loadCredential(context: Context?): HttpRequestInitializer? {
        if (context == null) { return null; }
        refreshCredentialIfNeeded(context)
        return credential
    }

    /**
     * Loads the stored credential for key "0" only while none is cached, and broadcasts a sign-in
     * error when the store has none.
     */
    private fun refreshCredentialIfNeeded(context: Context?) {
        if (credential == null) {
            credential = YoutubeSettings.instance.buildAuthFlow(context)?.loadCredential("0")
            if (credential == null) {
                context?.sendBroadcast(YouTubeErrorReceiver.actions.signErrorIntent)
                return
            }
        }
        // refresh the token when it expires within five minutes
        if ((credential as Credential).expiresInSeconds <= 5 * 60) {
            // The refresh runs in the background and the caller continues with the current token;
            // this also replaces the streamJob reference.
            streamJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                webOAuthCredentialTask(context)
            }
        }
    }

    /**
     * Posts the new-stream status before switching to the Default dispatcher, then suspends until
     * stream creation finishes.
     */
    suspend fun createLiveStream(context: Context, youtube: YouTube, broadcast: LiveBroadcast) {
        statusListener?.onStatusMessage(R.string.msg_youtube_new_stream)
        withContext(Dispatchers.Default) {
            createLiveStreamCoroutine(broadcast, context, youtube)
        }
    }

    /**
     * When categoryId is null, the category stored in this object is used.
     */
    suspend fun startStreamAsync(context: Context, youtube: YouTube, categoryId: String?) {
        val broadcastTitle = YoutubeSettings.instance.getTitle(context)
        withContext(Dispatchers.IO) {
            createBroadcastCoroutine(broadcastTitle, context, youtube, categoryId ?: getCategoryId())
        }
    }

    suspend fun updateStreamAsync(context: Context, youTubeClient: YouTube, broadcastId: String, broadcastTitle: String) {
        withContext(Dispatchers.IO) {
            updateBroadcastCoroutine(youTubeClient, broadcastId, context)
        }
    }

    /**
     * Rebuilds the client on every call and replaces youTubeClient; returns an empty list when no
     * client can be built.
     */
    suspend fun getLiveEvents(context: Context?): List<BroadcastInfo> {
        val result = ArrayList<BroadcastInfo?>()
        youTubeClient = createYouTubeBuilder(context)?.build() ?: return emptyList()
        withContext(Dispatchers.IO) {
            loadUpcomingEvents(result)
        }
        // Null entries are dropped, so callers get only loaded broadcasts.
        return result.filterNotNull()
    }

    /**
     * A broadcast with no bound stream gets a new stream; otherwise its bound id is saved, which
     * later status checks and ingestion lookups read.
     */
    suspend fun updateLiveStream(context: Context, youTubeClient: YouTube, broadcast: LiveBroadcast) {
        if (broadcast.contentDetails.boundStreamId.isNullOrEmpty()) {
            createLiveStream(context, youTubeClient, broadcast)
            return
        }
        YoutubeSettings.instance.setBindStreamId(context, broadcast.contentDetails.boundStreamId)
    }

    /**
     * Binds using this object's categoryId field rather than a parameter.
     */
    suspend fun bindBroadcastStream(context: Context, youTubeClient: YouTube, broadcastId: String) {
        withContext(Dispatchers.IO) {
            updatePersistentBroadcastCoroutine(youTubeClient, broadcastId, context, categoryId)
        }
    }

    /**
     * Returns null when no client can be built or when the account has no persistent broadcast.
     */
    suspend fun getPersistentEvent(context: Context): BroadcastInfo? {
        var event: BroadcastInfo? = null
        if (youTubeClient == null) {
            youTubeClient = createYouTubeBuilder(context)?.build() ?: return event
        }
        withContext(Dispatchers.IO) {
            event = loadPersistentEvent()
        }
        return event
    }

    /**
     * Blocking. Reads the cdn part of the bound stream and joins the first item's address and
     * stream name with a slash, so address A and name B give "A/B". When no stream comes back, the
     * result is the empty string.
     */
    fun getIngestionAddress(youtube: YouTube, boundStreamId: String?): String {
        val liveStreamRequest = youtube.liveStreams().list(listOf("cdn"))
        liveStreamRequest.id = listOfNotNull(boundStreamId)
        val returnedStream = liveStreamRequest.execute()
        val streamList = returnedStream.items
        if (!streamList.isNullOrEmpty()) {
            val ingestionInfo = streamList[0].cdn.ingestionInfo
            return ingestionInfo.ingestionAddress + "/" + ingestionInfo.streamName
        }
        return ""
    }

    /**
     * Acts only on an active job; a finished job is left referenced and no message is posted.
     */
    fun cancelStreaming() {
        streamJob?.let {
            if (it.isActive) {
                statusListener?.onStatusMessage(R.string.msg_youtube_canceled)
                it.cancel()
                streamJob = null
            }
        }
    }

    /**
     * Runs on the polling thread with blocking calls. Missing client or ids stop polling. An
     * autostart broadcast reports success and stops. Otherwise the bound stream is checked, and
     * once it is active, monitoring starts the live transition and polling stops.
     */
    fun checkStreamStatus(context: Context?) {
        if (youTubeClient == null)
            youTubeClient = createYouTubeBuilder(context)?.build()

        val broadcastStreamId = YoutubeSettings.instance.getBindStreamId(context)
        val broadcastId = YoutubeSettings.instance.readBroadcastId(context)
        if (youTubeClient == null || broadcastStreamId.isNullOrEmpty() || broadcastId.isNullOrEmpty()) {
            scheduler?.shutdownNow()
            return
        }
        youTubeClient?.let {
            val broadcastRequest = it.liveBroadcasts().list(listOf("snippet", "contentDetails", "status"))
            broadcastRequest.id = listOf(broadcastId)
            val response = broadcastRequest.execute()
            // Exactly one item is expected because one id was requested; any other count returns
            // and leaves polling running, so the next tick retries.
            if (response == null || response.items?.size != 1)
                return
            val broadcast = response.items[0]
            val isAutostart = broadcast.contentDetails.enableAutoStart
            // With autostart enabled, no transition request is sent here; success is reported
            // immediately.
            if (isAutostart) {
                statusListener?.onStatusMessage(R.string.msg_youtube_success)
                scheduler?.shutdownNow()
                return
            }
            youTubeClient?.let {
                val streamRequest = it.liveStreams().list(listOf("status"))
                streamRequest.id = listOf(broadcastStreamId)
                val streamResponse = streamRequest.execute()
                if (streamResponse == null || streamResponse.items?.size != 1)
                    return
                val stream = streamResponse.items[0]
                // Until the stream reports "active", the method returns and the next scheduled
                // tick checks again.
                if (stream.status.streamStatus == "active") {
                    startMonitoring(context, broadcastId)
                    scheduler?.shutdownNow()
                }
            }
        }
    }

    fun saveAccount(context: Context?, account: GoogleSignInAccount) {
        YoutubeSettings.instance.setGoogleAccount(context, account.email)
    }

    private fun saveAccountEmail(context: Context?, email: String?) {
        YoutubeSettings.instance.setGoogleAccount(context, email)
    }

    fun getScopes(): List<String> {
        return scopes
    }

    /**
     * Polling stops first, and the client is rebuilt on every call. The transition request is
     * built here and executed by endEventCoroutine on GlobalScope, so it outlives streamJob and
     * cancelStreaming; it is null when no client could be built.
     */
    fun completeBroadcast(context: Context?) {
        if (scheduler?.isShutdown == false)
            scheduler?.shutdownNow()
        if (context == null) return
        youTubeClient = createYouTubeBuilder(context)?.build()
        val broadcastId = YoutubeSettings.instance.readBroadcastId(context)
        if (!broadcastId.isNullOrEmpty()) {
            val transition = youTubeClient
                ?.liveBroadcasts()
                ?.transition(broadcastId, "complete", listOf("status"))
            GlobalScope.launch(createExceptionHandler(context)) {
                endEventCoroutine(this, transition, context)
            }
        }
    }

    /**
     * Uses the saved broadcast id as the video id. No client, an empty response or any exception
     * yields null; execute runs on whatever dispatcher the caller uses.
     */
    suspend fun getConcurrentViewers(context: Context?): String? {
        try {
            if (youTubeClient == null)
                youTubeClient = createYouTubeBuilder(context)?.build()
            val request = youTubeClient?.videos()?.list(listOf("liveStreamingDetails"))
            request?.id = listOfNotNull(YoutubeSettings.instance.readBroadcastId(context))
            val response = request?.setDisableGZipContent(true)?.execute()
            if (response != null && !response.items.isNullOrEmpty()) {
                return response.items[0].liveStreamingDetails.concurrentViewers.toString()
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * The id is stored before the job starts, so a livePermissionBlocked retry through
     * syncBroadcast uses the new category; any active job is canceled first.
     */
    fun setCategoryId(context: Context?, categoryId: String) {
        this.categoryId = categoryId
        streamJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
        streamJob = CoroutineScope(createExceptionHandler(context)).launch {
            updateCategoryCoroutine(context, categoryId)
        }
    }

    fun getStatusListener(): ChatStateListener? = statusListener

    fun getYouTube(): YouTube? = youTubeClient

    fun getCredential(): HttpRequestInitializer? = credential

    fun getCategoryId(): String = categoryId

    fun setStatusListener(listener: ChatStateListener?) {
        statusListener = listener
    }

    /**
     * Reads the redirect URL from the "url" extra, checks its state against the one from
     * buildAuthUrl, then requires code and scope. It exchanges the code for tokens, caches and
     * stores the credential under "0", and saves the email from the id token. It returns false on
     * any failed check or exception.
     */
    fun handleAuthRedirect(context: Context?, intent: Intent?): Boolean {
        val url = intent?.getStringExtra("url").orEmpty()
        val uri = URI.create(url)
        if (uri.query == null) {
            return false
        }
        try {
            val params = TwitchManager.parseFragment(uri.rawQuery)
            val expectedState = state
            // When buildAuthUrl was never called in this process, state is null and every redirect
            // is rejected.
            if (expectedState.isNullOrEmpty() || params["state"] != expectedState) {
                return false
            }
            // Cleared before the code and scope checks, so each state value is accepted at most
            // once, even when a later step fails.
            state = null
            val code = params["code"]
            if (code.isNullOrEmpty()) {
                return false
            }
            val scope = params["scope"]
            if (scope.isNullOrEmpty()) {
                return false
            }
            try {
                val flow = YoutubeSettings.instance.buildAuthFlow(context)
                val response = flow?.newTokenRequest(code)
                    ?.setRedirectUri("https://streamapp.example/auth/youtube")?.execute()
                credential = flow?.createAndStoreCredential(response, "0")
                val email = response?.parseIdToken()?.payload?.email
                saveAccountEmail(context, email)
                return true
            } catch (e: Exception) {
                return false
            }
        } catch (e: UnsupportedEncodingException) {
            return false
        }
    }

    /**
     * Held only in memory, so a process restart between buildAuthUrl and the redirect makes
     * handleAuthRedirect reject it.
     */
    private var state: String? = null

    /**
     * The 16 random bytes encode to 22 URL-safe characters without padding. Each call replaces
     * state, so only the newest URL's redirect is accepted. Offline access asks for a refresh
     * token, and the forced approval prompt shows consent again.
     */
    fun buildAuthUrl(): String {
        val random = SecureRandom()
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        state = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return GoogleAuthorizationCodeRequestUrl(YoutubeSettings.instance.clientId(),
            "https://streamapp.example/auth/youtube", listOf(
                "email",
                "profile", "https://www.googleapis.com/auth/youtube.force-ssl"
            ))
            .setAccessType("offline")
            .setState(state)
            .setResponseTypes(listOf("code"))
            .setApprovalPrompt("force")
            .build()
    }

    /**
     * Maps API, auth and network errors to the YouTubeErrorReceiver intents.
     */
    fun createExceptionHandler(context: Context?): CoroutineExceptionHandler {
        // Each call returns a new handler bound to the given context.
        return YoutubeErrorHandler(context)
    }

    // Checks the stream state every two seconds until it is live or finished
    fun startPolling(context: Context?) {
        // The first check runs immediately, then one runs every two seconds until
        // checkStreamStatus shuts the scheduler down. A check that fails on the network is
        // skipped; the next one tries again.
        scheduler = Executors.newSingleThreadScheduledExecutor()
        // Each call makes a new executor and replaces the reference without shutting down an
        // earlier one. Per ScheduledExecutorService rules, an exception other than IOException
        // thrown by the task cancels all later runs.
        scheduler?.scheduleAtFixedRate(
            { try { checkStreamStatus(context) } catch (e: IOException) { } }, 0, 2, TimeUnit.SECONDS
        )
    }

    @Throws(IOException::class)
    private fun loadUpcomingEvents(
        items: ArrayList<BroadcastInfo?>?
    ) {
        // Uses the cached client and adds nothing when there is none.
        val youTube: YouTube = getYouTube() ?: return
        val liveListRequest: LiveBroadcasts.List =
            youTube.liveBroadcasts()
                .list(listOf("id", "snippet", "contentDetails"))
        // Only upcoming broadcasts are asked for; three returned broadcasts become three
        // BroadcastInfo entries, in response order.
        liveListRequest.setBroadcastStatus("upcoming")
        val liveListResponse: LiveBroadcastListResponse = liveListRequest.execute()
        val broadcastList: List<LiveBroadcast>? = liveListResponse.getItems()
        if (broadcastList != null && broadcastList.size > 0) {
            for (broadcast in broadcastList) {
                val newBroadcast = BroadcastInfo()
                newBroadcast.setBroadcast(broadcast)
                // getLiveEvents always passes a non-null list here.
                items!!.add(newBroadcast)
            }
        }
    }

    @Throws(IOException::class)
    private fun loadPersistentEvent(): BroadcastInfo? {
        val youTube: YouTube = getYouTube() ?: return null
        val liveListRequest: LiveBroadcasts.List =
            youTube.liveBroadcasts()
                .list(listOf("id", "snippet", "contentDetails"))
        // Asks for the signed-in user's persistent broadcast; only the first item is kept, and
        // null is returned when none comes back.
        liveListRequest.setBroadcastType("persistent")
        liveListRequest.setMine(true)
        val liveListResponse: LiveBroadcastListResponse = liveListRequest.execute()
        val broadcastList: List<LiveBroadcast>? = liveListResponse.getItems()
        if (broadcastList != null) {
            if (broadcastList.size > 0) {
                val broadcast = broadcastList[0]
                val newBroadcast = BroadcastInfo()
                newBroadcast.setBroadcast(broadcast)
                return newBroadcast
            }
        }
        return null
    }

    /**
     * Handle exceptions for coroutines.
     */
    private class YoutubeErrorHandler(private val appContext: Context?) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        /**
         * One intent is chosen by exception type and filled in. It is broadcast along with the
         * camera stream error, and a failure status is posted. Some error reasons return early and
         * skip all three steps.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val errorIntent: Intent

            when(exception){
                is GoogleJsonResponseException -> {
                    Log.e(instance.tag, "GoogleJsonResponseException code: " +
                            exception.statusCode + ": " + exception.message)
                    errorIntent =
                            when {
                                // Status 500 is tested before any reason, so a 500 is reported as
                                // fatal whatever its reason.
                                exception.statusCode == 500 ->
                                    YouTubeErrorReceiver.actions.fatalErrorIntent
                                // Only the first error reason in the details is examined.
                                exception.details?.errors?.firstOrNull()?.reason == "liveStreamingNotEnabled" ->
                                    // show error, live streaming is not enabled for this user
                                    YouTubeErrorReceiver.actions.featuresErrorIntent
                                exception.details?.errors?.firstOrNull()?.reason == "livePermissionBlocked" -> {
                                    // try to update category
                                    instance.syncBroadcast(
                                        appContext,
                                        instance.getCategoryId()
                                    )
                                    return
                                }
                                // These two transition reasons end handling with no intent or
                                // status message.
                                exception.details?.errors?.firstOrNull()?.reason == "redundantTransition" ->
                                    return
                                exception.details?.errors?.firstOrNull()?.reason == "invalidTransition" ->
                                    return
                                // The credential cached in this object is not cleared here; only
                                // the saved settings are.
                                exception.details?.errors?.firstOrNull()?.reason == "authError" -> {
                                    // clear saved credential
                                    YoutubeSettings.instance.clearPreferences(appContext)
                                    YouTubeErrorReceiver.actions.signErrorIntent
                                }
                                else ->
                                    YouTubeErrorReceiver.actions.errorIntent
                            }
                        // The code and message extras go on whichever intent was chosen, including
                        // the fatal and sign-in ones.
                        errorIntent.putExtra("code", exception.statusCode)
                        errorIntent.putExtra("message", exception.details?.message ?: exception.statusMessage)
                }
                is UserRecoverableAuthIOException -> {
                    YoutubeSettings.instance.clearPreferences(appContext)
                    errorIntent = YouTubeErrorReceiver.actions.signErrorIntent
                }
                is IOException -> {
                    Log.e(instance.tag, "IOException: " + exception.message + ": " + exception.cause)
                    // The toast appears only when offline; the error intent is sent either way.
                    if (!UiUtils.isNetworkAvailable(appContext))
                        UiUtils.showNoInternetToastDelayed(appContext)

                    errorIntent = YouTubeErrorReceiver.actions.errorIntent
                    // A message extra is added only when the exception message is non-empty.
                    if (exception.message.isNullOrEmpty().not())
                        errorIntent.putExtra("message", exception.message)
                }
                else -> {
                    Log.e(instance.tag, "Throwable: " + exception.message)
                    errorIntent = YouTubeErrorReceiver.actions.errorIntent
                }
            }
            appContext?.sendBroadcast(errorIntent)
            appContext?.sendBroadcast(StreamBroadcastReceiver(null).error)
            instance.statusListener?.onStatusMessage(R.string.msg_youtube_failed)
        }

    }

    /**
     * Refreshes the access token; if that fails and the credential can't be refreshed,
     * clears the saved settings and reports a sign-in error.
     */
    internal suspend fun webOAuthCredentialTask(context: Context?) {
        // Any exception from the direct refresh, not only auth failures, falls through to the
        // settings-based refresh, and settings are cleared only when that also returns false.
        try {
            withContext(Dispatchers.IO) {
                // Refresh access token
                (instance.getCredential() as Credential).refreshToken()
            }
        } catch (exception: Exception) {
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
    internal fun CoroutineScope.startEventTask(broadcastId: String) {
        // Launches a child on the IO dispatcher, so startMonitoring returns at once; a failed
        // transition goes to the parent's handler, and success is posted only after execute
        // returns normally.
        launch(Dispatchers.IO) {
            val youtube: YouTube = instance.getYouTube() ?: return@launch

            youtube.liveBroadcasts()
                    ?.transition(broadcastId, "live", listOf("snippet", "status"))
                    ?.setDisableGZipContent(true)
                    ?.execute()

            instance.statusListener?.onStatusMessage(R.string.msg_youtube_success)
        }
    }

    /**
     * Performs one status check with the given context each time it runs.
     */
    private class DelayedActionRunnable(private val context: Context) : Runnable {
        override fun run() {
            instance.checkStreamStatus(context)
        }
    }
}
