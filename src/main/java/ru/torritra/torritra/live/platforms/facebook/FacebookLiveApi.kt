/*
 * Talks to the Facebook Graph API over OkHttp, keeping the user's access token in memory and in
 * the FacebookSettings preferences. Every request goes through call, which runs it, parses the
 * JSON body and, on failure, broadcasts an error intent and returns null. createBroadcast must
 * succeed before fetchLiveStream, because it stores the live video id in the settings and sets
 * liveToken, and the viewer query needs both. The suspend functions switch to Dispatchers.IO
 * because call blocks on the network.
 */
package ru.torritra.torritra.live.platforms.facebook

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.torritra.torritra.live.settings.data.FacebookSettings

/**
 * Graph API calls for Facebook Live: the user's pages, the live video, its viewer count.
 * Errors are sent as FacebookErrorReceiver intents (code 190, an invalid token, and a missing sign-in
 * as a sign error). A failed page fetch sends none: the create call that follows reports the failure.
 */
object FacebookLiveApi {
    /**
     * Every request path is appended to this base.
     */
    private const val GRAPH = "https://graph.facebook.com/v8.0/"
    /**
     * Preference key under which the user token is saved.
     */
    private const val TOKEN_KEY = "facebook_access_token"

    /**
     * The user's token; token fills it lazily from preferences and reset clears it. JvmStatic
     * exposes it to Java.
     */
    @JvmStatic
    var accessToken: String? = null

    /** The token of the live video's owner (the page's, or the user's), for the video, its comments and viewers. */
    var liveToken: String? = null

    /**
     * One client is shared by every call.
     */
    private val client = OkHttpClient()

    fun saveToken(context: Context?) {
        // Stores the current token, and a null token clears the saved one. With no context or
        // preferences nothing is written.
        FacebookSettings.instance.getPreferences(context)?.edit()?.putString(TOKEN_KEY, accessToken)?.apply()
    }

    private fun token(context: Context?): String? {
        if (accessToken == null) {
            // Once a value is found it is not read again until reset; while preferences hold none,
            // every call tries again.
            accessToken = FacebookSettings.instance.getPreferences(context)?.getString(TOKEN_KEY, null)
        }
        return accessToken
    }

    fun reset() {
        accessToken = null
        // Only memory is cleared, so the next call to token reads the saved token back.
        liveToken = null
    }

    private fun call(context: Context?, request: Request): JsonObject? {
        // execute blocks the thread, which is why every caller runs on Dispatchers.IO; use closes
        // the response afterwards.
        client.newCall(request).execute().use { response ->
            val json = Gson().fromJson(response.body()?.string(), JsonObject::class.java)
            // Success needs both a 2xx status and a parsable body; anything else takes the error
            // path.
            if (response.isSuccessful && json != null) return json
            val error = json?.getAsJsonObject("error")
            // Code 190 sends the sign error intent; any other code, or none, sends the generic
            // one.
            val intent = if (error?.get("code")?.asInt == 190) FacebookErrorReceiver.getSignErrorIntent()
            else FacebookErrorReceiver.getErrorIntent()
            // The Graph message is preferred, and the HTTP status message is used without it.
            intent.putExtra("errorMessage", error?.get("message")?.asString ?: response.message())
            // With a null context the failure shows only as the null return.
            context?.sendBroadcast(intent)
            return null
        }
    }

    /**
     * Every request carries its token as the access_token query parameter on the given path.
     */
    private fun url(path: String, token: String): HttpUrl.Builder =
        HttpUrl.get(GRAPH + path).newBuilder().addQueryParameter("access_token", token)

    suspend fun fetchAccounts(context: Context?): List<FacebookAccount>? = withContext(Dispatchers.IO) {
        val token = token(context) ?: return@withContext null
        // No context, so nothing is sent: the create call that follows reports the failure.
        val json = call(null, Request.Builder().url(url("me/accounts", token).build()).build())
        // The response's data array becomes the account list.
        json?.let { Gson().fromJson(it, FacebookAccountData::class.java).data }
    }

    /**
     * Creates a live video on the page of the given account, or on the user's timeline without one,
     * and stores its ids and RTMP address.
     */
    suspend fun createBroadcast(context: Context?, account: FacebookAccount?): Boolean = withContext(Dispatchers.IO) {
        val userToken = token(context) ?: run {
            // With no token at all, the sign error is sent and nothing is created.
            context?.sendBroadcast(FacebookErrorReceiver.getSignErrorIntent())
            return@withContext false
        }
        val settings = FacebookSettings.instance
        // A page streams with its own page token; the user's token is used only for the timeline.
        val token = account?.access_token ?: userToken
        val form = FormBody.Builder()
            .add("title", settings.getTitle(context))
            .add("description", settings.getDescription(context))
            .add("status", "LIVE_NOW")
        if (account == null) {
            // The privacy setting is sent as a JSON object string, so a status P goes out as
            // {"value":"P"}; pages get no privacy field.
            form.add("privacy", "{\"value\":\"" + settings.getPrivacyStatus(context) + "\"}")
        }
        // "me" addresses the signed-in user's own timeline.
        val owner = account?.id ?: "me"
        val created = call(context, Request.Builder().url(url("$owner/live_videos", token).build()).post(form.build()).build())
            ?: return@withContext false
        // This id names the live video in the later queries and is stored below.
        val liveVideoId = created.get("id").asString
        // The secure address is used when present, otherwise the plain one; with neither, nothing
        // is stored and the call returns false.
        val streamUrl = (created.get("secure_stream_url") ?: created.get("stream_url"))?.asString
            ?: return@withContext false
        // This second request asks only for the video field; if it fails, the video id is stored
        // as null and the broadcast still succeeds.
        val details = call(context, Request.Builder()
            .url(url(liveVideoId, token).addQueryParameter("fields", "video").build()).build())
        settings.setLiveVideoId(context, liveVideoId)
        settings.setVideoId(context, details?.getAsJsonObject("video")?.get("id")?.asString)
        settings.setUrl(context, streamUrl)
        settings.setChannel(context, account?.name)
        // The channel id is the account id, or "me" for the timeline.
        settings.setChannelId(context, owner)
        // Set last, so fetchLiveStream only queries a video that was created with a stream
        // address.
        liveToken = token
        true
    }

    /**
     * The live video's viewer count, or null.
     */
    suspend fun fetchLiveStream(context: Context?): String? = withContext(Dispatchers.IO) {
        // Null when no video was created, or after reset has cleared liveToken.
        val liveVideoId = FacebookSettings.instance.getLiveVideoId(context) ?: return@withContext null
        val token = liveToken ?: return@withContext null
        val json = call(context, Request.Builder()
            .url(url(liveVideoId, token).addQueryParameter("fields", "live_views").build()).build())
        // live_views is read as a string, so a count of 42 comes back as "42".
        json?.get("live_views")?.asString
    }
}
