package ru.torritra.torritra.live.platforms.youtube

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.LiveBroadcast
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torritra.torritra.R
import ru.torritra.torritra.live.platforms.twitch.TwitchManager
import ru.torritra.torritra.live.settings.data.YoutubeSettings
import java.io.UnsupportedEncodingException
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object YoutubeManager {
    private val TAG: String = YoutubeManager::class.java.simpleName

    private val scopes = listOf("https://www.googleapis.com/auth/youtube.force-ssl")
    private var credential: HttpRequestInitializer? = null
    private var category_id: String = "20"

    private var youTubeClient: YouTube? = null
    private var statusListener: ChatStateListener? = null
    private var scheduler: ScheduledExecutorService? = null

    fun createYouTubeBuilder(context: Context?): YouTube.Builder? {
        try {
            val transport = NetHttpTransport()
            val jsonFactory = JacksonFactory.getDefaultInstance()
            val builder = YouTube.Builder(transport, jsonFactory, loadCredential(context))
                .setApplicationName(context?.resources?.getString(R.string.app_name))
            return builder
        } catch (e: UserRecoverableAuthIOException) {
            // The recovery intent is rebroadcast under the sign-error action, and this method
            // returns null instead of a builder.
            context?.sendBroadcast(
                e.intent
                    .setAction("TORRITRA_YOUTUBE_SIGN_ERROR")
            )
        }
        return null
    }

    private fun saveIngestionAddress(context: Context, youtube: YouTube) {
        val ingestionAddress = getIngestionAddress(youtube, YoutubeSettings.getBindStreamId(context))
        YoutubeSettings.setIngestionAddress(context, ingestionAddress)
        // The connecting status is reported only when an ingestion address was found.
        if (ingestionAddress.isNotEmpty()) {
            statusListener?.onChatState(R.string.msg_youtube_connecting)
        }
    }

    private fun startStreamUpdate(context: Context, youtubeClient: YouTube, broadcastTitle: String) {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            UploadThumbnailCoroutine(context, youtubeClient, broadcastTitle)
        }
    }

    private var streamJob: Job? = null

    private fun syncBroadcast(context: Context, broadcastTitle: String) {
        if (youTubeClient == null) {
            // If no client can be built, nothing is launched.
            youTubeClient = createYouTubeBuilder(context)?.build() ?: run {
                return
            }
        }
        // A running sync is cancelled first, so only one job is held in streamJob.
        if (streamJob?.isActive == true) {
            streamJob?.cancel()
        }
        streamJob = CoroutineScope(createExceptionHandler(context)).launch {
            SyncBroadcastCoroutine(context, broadcastTitle)
        }
    }

    private fun startMonitoring(context: Context?, broadcastId: String) {
        if (youTubeClient == null)
            youTubeClient = createYouTubeBuilder(context)?.build()
        streamJob = CoroutineScope(createExceptionHandler(context)).launch {
            PersistentEventLoader(broadcastId)
        }
    }

    private fun loadCredential(context: Context?): HttpRequestInitializer? {
        if (context == null) { return null; }
        refreshCredentialIfNeeded(context)
        return credential
    }

    private fun refreshCredentialIfNeeded(context: Context?) {
        if (credential == null) {
            credential = YoutubeSettings.buildAuthFlow(context)?.loadCredential("0")
            // With nothing stored, the sign-in error is broadcast and loadCredential returns null.
            if (credential == null) {
                context?.sendBroadcast(YoutubeSignInReceiver.errorIntent)
                return
            }
        }
        // refresh the token when it expires within five minutes
        if ((credential as Credential).expiresInSeconds <= 5 * 60) {
            // The refresh is launched, not awaited, so the credential returned to this caller is
            // the current one.
            streamJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                WebOAuthCredentialTask(context)
            }
        }
    }

    suspend fun createLiveStream(context: Context, youtube: YouTube, broadcast: LiveBroadcast) {
        statusListener?.onChatState(R.string.msg_youtube_new_stream)
        withContext(Dispatchers.Default) {
            CreateLiveStreamCoroutine(broadcast, context, youtube)
        }
    }

    suspend fun startStreamAsync(context: Context, youtube: YouTube, title: String) {
        val description = YoutubeSettings.description(context)
        withContext(Dispatchers.Default) {
            CreateBroadcastCoroutine(description, context, youtube, title)
        }
    }

    suspend fun updateStreamAsync(context: Context, youTubeClient: YouTube, bindStreamId: String, broadcastTitle: String) {
        withContext(Dispatchers.Default) {
            UpdateBroadcastCoroutine(youTubeClient, bindStreamId, context, broadcastTitle)
        }
    }

    suspend fun getLiveEvents(context: Context?): List<BroadcastInfo> {
        val result = ArrayList<BroadcastInfo>()
        // A fresh client is built on every call. If that fails, the list comes back empty.
        youTubeClient = createYouTubeBuilder(context)?.build() ?: return result
        withContext(Dispatchers.Default) {
            LoadLiveEventsCoroutine(result)
        }
        return result
    }

    suspend fun updateLiveStream(context: Context, youTubeClient: YouTube, broadcast: LiveBroadcast) {
        // A broadcast with no bound stream gets a new one. Otherwise the existing bound id is
        // saved.
        if (broadcast.contentDetails.boundStreamId.isNullOrEmpty()) {
            createLiveStream(context, youTubeClient, broadcast)
            return
        }
        YoutubeSettings.setBindStreamId(context, broadcast.contentDetails.boundStreamId)
    }

    suspend fun bindBroadcastStream(context: Context, youTubeClient: YouTube, streamId: String) {
        withContext(Dispatchers.Default) {
            UpdatePersistentBroadcastCoroutine(youTubeClient, streamId, context)
        }
    }

    suspend fun getPersistentEvent(context: Context): BroadcastInfo? {
        var event: BroadcastInfo? = null
        if (youTubeClient == null) {
            youTubeClient = createYouTubeBuilder(context)?.build() ?: return event
        }
        withContext(Dispatchers.Default) {
            event = LoadPersistentEventCoroutine()
        }
        return event
    }

    fun getIngestionAddress(youtube: YouTube, boundStreamId: String?): String {
        val liveStreamRequest = youtube.liveStreams().list("cdn")
        liveStreamRequest.id = boundStreamId
        val returnedStream = liveStreamRequest.execute()
        val streamList = returnedStream.items
        if (streamList.isNotEmpty()) {
            val ingestionInfo = streamList[0].cdn.ingestionInfo
            // For ingestion address A and stream name N, the result is "A/N". It is empty when no
            // stream matches the id.
            return ingestionInfo.ingestionAddress + "/" + ingestionInfo.streamName
        }
        return ""
    }

    fun cancelStreaming() {
        // The cancelled status is reported only for a job that was still running.
        streamJob?.let {
            if (it.isActive) {
                statusListener?.onChatState(R.string.msg_youtube_canceled)
                it.cancel()
                streamJob = null
            }
        }
    }

    fun checkStreamStatus(context: Context?) {
        if (youTubeClient == null)
            youTubeClient = createYouTubeBuilder(context)?.build()

        val broadcastStreamId = YoutubeSettings.getBindStreamId(context)
        val broadcastId = YoutubeSettings.readBroadcastId(context)
        // With no client or no stored ids there is nothing to check, so polling stops for good.
        if (youTubeClient == null || broadcastStreamId.isNullOrEmpty() || broadcastId.isNullOrEmpty()) {
            scheduler?.shutdownNow()
            return
        }
        youTubeClient?.let {
            val get = it.liveBroadcasts().list("snippet,contentDetails,status")
            get.id = broadcastId
            val response = get.execute()
            // Exactly one broadcast is expected for the id. Otherwise this tick is skipped and the
            // next poll tries again.
            if (response == null || response.items?.size != 1)
                return
            val broadcast = response.items[0]
            val isAutostart = broadcast.contentDetails.enableAutoStart
            // An auto-start broadcast needs no further watching, so polling ends with success.
            if (isAutostart) {
                statusListener?.onChatState(R.string.msg_youtube_success)
                scheduler?.shutdownNow()
                return
            }
            youTubeClient?.let {
                val lsGet = it.liveStreams().list("status")
                lsGet.id = broadcastStreamId
                val lsResponse = lsGet.execute()
                if (lsResponse == null || lsResponse.items?.size != 1)
                    return
                val stream = lsResponse.items[0]
                // Once the bound stream reports active, event loading takes over and polling
                // stops.
                if (stream.status.streamStatus == "active") {
                    startMonitoring(context, broadcastId)
                    scheduler?.shutdownNow()
                }
            }
        }
    }

    fun saveAccount(context: Context?, account: GoogleSignInAccount) {
        YoutubeSettings.setGoogleAccount(context, account.k())
    }

    private fun saveAccountEmail(context: Context?, email: String?) {
        YoutubeSettings.setGoogleAccount(context, email)
    }

    fun getScopes(): List<String> {
        return scopes
    }

    fun completeBroadcast(context: Context?) {
        // Polling is stopped before the broadcast is moved to complete.
        if (scheduler?.isShutdown == false)
            scheduler?.shutdownNow()
        if (context == null) return
        youTubeClient = createYouTubeBuilder(context)?.build()
        val broadcastId = YoutubeSettings.readBroadcastId(context)
        if (!broadcastId.isNullOrEmpty()) {
            // The transition stays null when the client could not be built.
            val transition = youTubeClient
                ?.liveBroadcasts()
                ?.transition("complete", broadcastId,"status")
            GlobalScope.launch(createExceptionHandler(context)) {
                EndEventCoroutine(transition, context)
            }
        }
    }

    suspend fun getConcurrentViewers(context: Context?): String? {
        // Any failure here, including a missing client or broadcast id, makes the result null.
        try {
            if (youTubeClient == null)
                youTubeClient = createYouTubeBuilder(context)?.build()
            val request = youTubeClient?.videos()?.list("liveStreamingDetails")
            request?.id = YoutubeSettings.readBroadcastId(context)
            val response = request?.setDisableGZipContent(true)?.execute()
            if (response != null && !response.isEmpty()) {
                return response.items[0].liveStreamingDetails.concurrentViewers.toString()
            }
        } catch (e: Exception) {
        }
        return null
    }

    fun setCategoryId(context: Context?, categoryId: String) {
        category_id = categoryId
        // A running category update is cancelled so the newest category id is the one sent.
        streamJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
        streamJob = CoroutineScope(createExceptionHandler(context)).launch {
            UpdateCategoryCoroutine(context, categoryId)
        }
    }

    fun getStatusListener(): ChatStateListener? = statusListener

    fun setStatusListener(listener: ChatStateListener?) {
        statusListener = listener
    }

    fun handleAuthRedirect(context: Context?, intent: Intent?): Boolean {
        val url = intent?.getStringExtra("url").orEmpty()
        val uri = URI.create(url)
        if (uri.query == null) {
            return false
        }
        try {
            val params = TwitchManager.appendQuery(url)
            val expectedState = state
            // The redirect is accepted only if it returns the state issued by buildAuthUrl.
            // Without a pending state, every redirect is refused.
            if (expectedState.isNullOrEmpty() || params["state"] != expectedState) {
                return false
            }
            // The state is cleared before the code is exchanged, so a second redirect with the
            // same value is refused.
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
                val flow = YoutubeSettings.buildAuthFlow(context)
                val response = flow?.newTokenRequest(code)
                    ?.setRedirectUri("https://streamapp.example/auth/youtube")?.execute()
                // The credential is stored under user id "0", the same id
                // refreshCredentialIfNeeded loads it by.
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

    private var state: String? = null

    fun buildAuthUrl(): String {
        val random = SecureRandom()
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // 16 random bytes (128 bits) encode to 22 URL-safe characters with no padding or line
        // breaks, so the value can go straight into a query parameter.
        state = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Offline access asks for a refresh token. The redirect URI here must match the one sent
        // with the token request in handleAuthRedirect.
        return GoogleAuthorizationCodeRequestUrl(YoutubeSettings.clientId(),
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
     * Only recoverable auth errors are acted on. Any other throwable is dropped by this handler.
     */
    fun createExceptionHandler(context: Context?): CoroutineExceptionHandler {
        return CoroutineExceptionHandler { _, throwable ->
            if (throwable is UserRecoverableAuthIOException) {
                context?.sendBroadcast(throwable.intent.setAction("TORRITRA_YOUTUBE_SIGN_ERROR"))
            }
        }
    }

    // Checks the stream state every two seconds until it is live or finished
    fun startPolling(context: Context?) {
        // The first check runs immediately, then one runs every two seconds until
        // checkStreamStatus shuts the scheduler down.
        scheduler = Executors.newSingleThreadScheduledExecutor()
        scheduler?.scheduleAtFixedRate(
            { checkStreamStatus(context) }, 0, 2, TimeUnit.SECONDS
        )
    }
}
