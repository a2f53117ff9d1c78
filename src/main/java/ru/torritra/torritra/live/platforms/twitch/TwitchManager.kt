/*
 * Connects the app to a Twitch account and calls Twitch on its behalf. It builds an implicit-grant
 * authorize URL, accepts the token from the redirect, and then makes requests for account data,
 * stream settings, viewer counts, revocation and ingest servers. Every network method builds a
 * fresh OkHttp client and Retrofit TwitchApi, with an interceptor that adds Client-ID and, except
 * for ingests, a Bearer token. Results and errors go back into TwitchSettings or are shown as
 * toasts. Calls chain through their callbacks: fetchChannel leads to fetchStreamKey, and fetchGame
 * leads to updateChannel.
 */
package ru.torritra.torritra.live.platforms.twitch

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.widget.Toast
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.awaitResponse
import app.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Collections
import java.util.regex.Pattern
import ru.torritra.torritra.R
import ru.torritra.torritra.live.settings.data.TwitchSettings
import ru.torritra.torritra.utils.NativeHelper
import ru.torritra.torritra.utils.ToastHelper
import ru.torritra.torritra.utils.UiUtils

object TwitchManager {
    /**
     * In-memory channel id set by setChannelId. getViewers and updateChannel prefer it to the
     * stored one, while fetchStreamKey always reads TwitchSettings.
     */
    private var channelId: String? = null
    /**
     * Token from the last accepted redirect in this process. It is null until handleAuthRedirect
     * succeeds and again after revokeToken. fetchChannel, fetchStreamKey and getViewers try it
     * first and fall back to TwitchSettings; updateChannel and fetchGame read only TwitchSettings.
     */
    private var accessToken: String? = null
    /**
     * OAuth state made from 16 random bytes as URL-safe Base64 without padding or wraps, which
     * gives 22 characters that need no escaping. Being lazy, it is created on first use and then
     * stays fixed for the process, so a redirect handled after a process restart carries a
     * different state and is rejected.
     */
    private val randomState: String by lazy {
        val random = SecureRandom()
        val state = ByteArray(16)
        random.nextBytes(state)
        Base64.encodeToString(state, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
    /**
     * Read once when the object initializes. It is sent as client_id in the authorize URL, as the
     * Client-ID header on every request, and as an argument of the revoke call.
     */
    private val clientId: String = NativeHelper.d()

    /**
     * response_type=token makes Twitch return the token in the redirect fragment, which
     * handleAuthRedirect parses. Parameter order in the result follows HashMap iteration, so it is
     * not fixed.
     */
    fun buildAuthorizeUrl(): String {
        val parameters: MutableMap<String, String> = HashMap()
        parameters["response_type"] = "token"
        parameters["client_id"] = clientId
        parameters["redirect_uri"] = "http://app.example/auth/twitch"
        parameters["scope"] = "channel:read:stream_key user:read:email user:edit:broadcast chat:read"
        // Reading randomState here also creates it; handleAuthRedirect later compares the returned
        // state with this same value.
        parameters["state"] = randomState
        parameters["force_verify"] = "true"

        return appendQuery("https://id.twitch.tv/oauth2/authorize", parameters)
    }

    /**
     * Each pair is percent-encoded and followed by '&', and the last '&' is cut off. For base 'u'
     * and {a: 'x y'} the builder holds 'u?a=x%20y&' and 'u?a=x%20y' is returned. '&' is used
     * instead of '?' when the url already has a query, and a null or empty map returns the url
     * unchanged.
     */
    private fun appendQuery(url: String, params: Map<String, String>?): String {
        var result = url
        if (params != null && params.isNotEmpty()) {
            val sb = StringBuilder(url)
            sb.append(if (url.indexOf('?') != -1) '&' else '?')
            for ((key, value) in params) {
                sb.append(PercentEncoder.percentEncode(key)).append('=').append(PercentEncoder.percentEncode(value)).append('&')
            }
            result = sb.substring(0, sb.length - 1)
        }
        return result
    }

    // Кодирование параметров запроса
    object PercentEncoder {

        /**
         * Turns URLEncoder's form encoding into RFC 3986 style. '*' is escaped, '+' becomes %20
         * (URLEncoder only emits '+' for a space, since a literal plus becomes %2B), and %7E
         * returns to '~'. No replacement creates another's target, so HashMap order does not
         * change the result.
         */
        private val replacements: Map<String, String> =
            Collections.unmodifiableMap(
                HashMap<String, String>().apply {
                    put("*", "%2A")
                    put("+", "%20")
                    put("%7E", "~")
                }
            )

        /**
         * Pattern.quote makes '*' and '+' match literally instead of acting as regex operators.
         */
        private fun replaceLiteral(input: String, literal: String, value: String): String {
            return input.replace(Pattern.quote(literal).toRegex(), value)
        }

        /**
         * Example: 'a b*~' becomes 'a+b*%7E' from URLEncoder and 'a%20b%2A~' after the
         * replacements. If UTF-8 were unsupported, the raw string would go through the
         * replacements unencoded.
         */
        fun percentEncode(string: String): String {
            var encoded: String = string
            try {
                encoded = URLEncoder.encode(string, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            for (entry in replacements.entries) {
                encoded = replaceLiteral(encoded, entry.key, entry.value)
            }
            return encoded
        }
    }

    /**
     * Any code other than 400, 401, 410, 500 and 503 is ignored silently. A 401 also clears the
     * saved Twitch preferences, so the user has to authorize again; fetchChannel takes this path
     * when it has no token at all.
     */
    fun handleError(context: Context, code: Int) {
        when (code) {
            400 -> {
                ToastHelper.showToast(context, R.string.msg_twitch_error_400, Toast.LENGTH_LONG)
            }
            401 -> {
                TwitchSettings.INSTANCE.clearPreferences(context)
                ToastHelper.showToast(context, R.string.msg_twitch_error_401, Toast.LENGTH_LONG)
            }
            410 -> {
                ToastHelper.showToast(context, R.string.msg_twitch_error_410, Toast.LENGTH_LONG)
            }
            500, 503 -> {
                ToastHelper.showToast(context, R.string.msg_twitch_error_5XX, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * '#' is turned into '&' before splitting, so the text before the fragment becomes one more
     * part. For 'cb#access_token=abc&state=S' the result is {cb: null, access_token: abc, state:
     * S}. Keys and values are URL-decoded, and a later duplicate key overwrites an earlier one.
     */
    fun parseFragment(url: String): Map<String, String?> {
        val fragments: MutableMap<String, String?> = HashMap()
        val parts = url.replace('#', '&').split("&")
        for (part in parts) {
            val index = part.indexOf("=")
            if (index > 1) {
                val key = part.substring(0, index)
                fragments[URLDecoder.decode(key, "UTF-8")] =
                    URLDecoder.decode(part.substring(index + 1), "UTF-8")
            } else {
                // A part with no '=' (indexOf gives -1) arrives here and is kept as a key with a
                // null value.
                fragments[URLDecoder.decode(part, "UTF-8")] = null
            }
        }
        return fragments
    }

    /**
     * Requests the channel data for the token; the callback then stores the id and user and calls
     * fetchStreamKey. If neither the in-memory nor the stored token exists, the method acts as on
     * a 401. Without network, only the delayed no-internet toast is shown.
     */
    fun fetchChannel(context: Context) {
        // context.let only scopes the settings read; the in-memory token wins whenever it is set.
        val token: String = context.let{ if(accessToken!=null) accessToken else TwitchSettings.INSTANCE.getApiToken(it) } ?: run {
            handleError(context, 401)
            return
        }

        val builder: OkHttpClient.Builder = OkHttpClient.Builder().apply {
            addInterceptor(ChannelAuthInterceptor(token))
        }
        if (UiUtils.isNetworkAvailable(context)) {
            val api: TwitchApi = Retrofit.Builder()
                .baseUrl("https://api.twitch.tv/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build()
                .create(TwitchApi::class.java)

            // The call is asynchronous, and its outcome is handled in ChannelDataCallback.
            api.getChannelData().enqueue(ChannelDataCallback(context))
        } else {
            UiUtils.showNoInternetToastDelayed(context)
        }
    }

    // Получение данных канала
    private class ChannelAuthInterceptor(private val token: String) : Interceptor {
        /**
         * Copies the request, sets the Bearer token, Client-ID and Accept headers (header()
         * replaces any existing value), and keeps the original method and body.
         */
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original: Request = chain.request()
            val builder: Request.Builder = original.newBuilder()
            builder.header("Authorization", "Bearer $token")
            builder.header("Client-ID", clientId)
            builder.header("Accept", "application/vnd.twitchtv.v5+json")
            builder.method(original.method(), original.body())
            return chain.proceed(builder.build())
        }
    }

    private class ChannelDataCallback(private val context: Context) : Callback<TwitchChannelDataPOJO?> {
        /**
         * Network failures are dropped: no toast is shown and fetchStreamKey is not called.
         */
        override fun onFailure(call: Call<TwitchChannelDataPOJO?>, throwable: Throwable) {}
        override fun onResponse(call: Call<TwitchChannelDataPOJO?>, response: Response<TwitchChannelDataPOJO?>) {
            if (response.isSuccessful) {
                val result: TwitchChannelDataPOJO? = response.body()
                val data: List<UserData>? = result?.data

                // Only the first entry of data is used; a null body or null data skips saving.
                val channelData: UserData? = if (result != null && data != null) data[0] else null
                if (channelData != null) {
                    setChannelId(channelData.id)
                    TwitchSettings.INSTANCE.saveUser(context, channelData)
                }
                // Runs after every successful response, even when nothing was saved, so the key
                // request then uses whatever channel id TwitchSettings already holds.
                fetchStreamKey(context)
            } else {
                // Failed status codes go to handleError, and the chain stops here.
                handleError(context, response.code())
            }
        }
    }

    /**
     * Only the in-memory id changes; TwitchSettings is not touched here.
     */
    fun setChannelId(channelId: String?) {
        TwitchManager.channelId = channelId
    }

    // Получение ключа
    fun fetchStreamKey(context: Context) {
        // Unlike fetchChannel, a missing token returns silently without an error toast.
        val token: String = context.let{if(accessToken!=null) accessToken else TwitchSettings.INSTANCE.getApiToken(it)} ?: return

        val builder: OkHttpClient.Builder = OkHttpClient.Builder().apply {
            addInterceptor(StreamKeyAuthInterceptor(token))
        }

        if (UiUtils.isNetworkAvailable(context)) {
            val api = Retrofit.Builder()
                .baseUrl("https://api.twitch.tv/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build()
                .create(TwitchApi::class.java)

            // The channel id comes from TwitchSettings, not from the in-memory channelId.
            api.getStreamKey(TwitchSettings.INSTANCE.getChannelId(context)).enqueue(StreamKeyCallback(context))
        } else {
            UiUtils.showNoInternetToastDelayed(context)
        }
    }

    /**
     * Adds the same headers as ChannelAuthInterceptor and keeps the method and body.
     */
    private class StreamKeyAuthInterceptor(private val token: String) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original: Request = chain.request()
            val builder: Request.Builder = original.newBuilder()
            builder.header("Authorization", "Bearer $token")
            builder.header("Client-ID", clientId)
            builder.header("Accept", "application/vnd.twitchtv.v5+json")
            builder.method(original.method(), original.body())
            return chain.proceed(builder.build())
        }
    }

    /**
     * Saves the first stream_key returned. A null body or null data leaves the saved key as it
     * was, and network failures are ignored.
     */
    private class StreamKeyCallback(private val context: Context) : Callback<TwitchStreamKeyPOJO> {
        override fun onFailure(call: Call<TwitchStreamKeyPOJO>, e: Throwable) {
        }

        override fun onResponse(
            call: Call<TwitchStreamKeyPOJO>,
            response: Response<TwitchStreamKeyPOJO>
        ) {
            if (response.isSuccessful) {
                val result = response.body()
                val data: List<StreamKey>? = result?.data
                val streamKeyData: StreamKey? = data?.let{it[0]}
                streamKeyData?.let{ TwitchSettings.INSTANCE.setStreamKey(context, it.stream_key) }
            } else {
                handleError(context, response.code())
            }
        }
    }

    //Получение количества зрителей
    suspend fun getViewers(context: Context): String? {
        // Returns null without any request when neither token source has a value.
        val token: String = accessToken ?: context.let { TwitchSettings.INSTANCE.getApiToken(it)} ?: return null
        val builder: OkHttpClient.Builder = OkHttpClient.Builder().apply {
            addInterceptor(ViewersAuthInterceptor(token))
        }
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl("https://api.twitch.tv/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(builder.build())
            .build()

        val api = retrofit.create(TwitchApi::class.java)

        try {
            // awaitResponse suspends until the call ends, so this method must run in a coroutine.
            // The count is the viewers field of the first entry, and a null or empty list gives
            // null.
            val response = api.getStream(channelId ?: TwitchSettings.INSTANCE.getChannelId(context)).awaitResponse()
              if (response.isSuccessful) {
                  val result = response.body()?.data
                  return if(result!=null && !result.isEmpty())
                      (result[0]?.viewers)
                  else null
            } else {
                // The exception is caught just below, so a failed status also ends in null, with
                // no toast.
                throw Exception("call ${response.raw().request().url()} failed!")
            }
        } catch (e: Exception) {

        }
        return null
    }

    /**
     * Adds the same Bearer, Client-ID and Accept headers as the other token interceptors.
     */
    private class ViewersAuthInterceptor(private val token: String) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original: Request = chain.request()
            val builder: Request.Builder = original.newBuilder()
            builder.header("Authorization", "Bearer $token")
            builder.header("Client-ID", clientId)
            builder.header("Accept", "application/vnd.twitchtv.v5+json")
            builder.method(original.method(), original.body())
            return chain.proceed(builder.build())
        }
    }

    // Обновление названия и категории на канале
    fun updateChannel(context: Context, status: String, gameId: String?) {
        // Only the stored token is used, and the in-memory one is ignored; with no token, nothing
        // is sent.
        val token: String = TwitchSettings.INSTANCE.getApiToken(context) ?: return

        val builder: OkHttpClient.Builder = OkHttpClient.Builder().apply {
            addInterceptor(ChannelUpdateAuthInterceptor(token))
        }

        // The JSON body of TwitchChannelPOJO(status, gameId) is built before the network check.
        val body =
            RequestBody.create(
                MediaType.parse("application/json"), Gson().toJson(TwitchChannelPOJO(status, gameId))
            )
        if (UiUtils.isNetworkAvailable(context)) {
            // Retrofit consults converters in the order they are added, so Scalars handles string
            // and primitive types before Gson.
            val api = Retrofit.Builder()
                .baseUrl("https://api.twitch.tv/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build()
                .create(TwitchApi::class.java)

            // Prefers the in-memory channel id. ChannelUpdateCallback ignores the result, so
            // errors are never reported.
            api.updateChannel(channelId ?: TwitchSettings.INSTANCE.getChannelId(context), body)
                .enqueue(ChannelUpdateCallback())
        } else {
            UiUtils.showNoInternetToastDelayed(context)
        }
    }

    /**
     * Adds Content-Type to the usual headers to match the application/json body.
     */
    private class ChannelUpdateAuthInterceptor(private val token: String) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original: Request = chain.request()
            val builder: Request.Builder = original.newBuilder()
            builder.header("Authorization", "Bearer $token")
            builder.header("Client-ID", clientId)
            builder.header("Accept", "application/vnd.twitchtv.v5+json")
            builder.header("Content-Type", "application/json")
            builder.method(original.method(), original.body())
            return chain.proceed(builder.build())
        }
    }

    /**
     * Both outcomes are ignored, so updates are fire-and-forget.
     */
    private class ChannelUpdateCallback : Callback<ResponseBody?> {
        override fun onFailure(call: Call<ResponseBody?>, throwable: Throwable) {}
        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {}
    }

    // Отмена авторизации
    fun revokeToken(oauthToken: String?) {
        // The in-memory token is cleared even when oauthToken is null. TwitchSettings is not
        // touched here.
        accessToken = null
        if (oauthToken != null) {
            val builder: OkHttpClient.Builder = OkHttpClient.Builder().apply {
                addInterceptor(RevokeAuthInterceptor(oauthToken))
            }

            // Revocation goes to the id host rather than the API host. The token is sent both as a
            // call argument and as the Bearer header.
            val api = Retrofit.Builder()
                .baseUrl("https://id.twitch.tv/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build()
                .create(TwitchApi::class.java)

            api.revokeToken(clientId, oauthToken).enqueue(RevokeCallback())
        }
    }

    private class RevokeAuthInterceptor(private val token: String) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original: Request = chain.request()
            val builder: Request.Builder = original.newBuilder()
            builder.header("Authorization", "Bearer $token")
            builder.header("Client-ID", clientId)
            builder.header("Accept", "application/vnd.twitchtv.v5+json")
            builder.method(original.method(), original.body())
            return chain.proceed(builder.build())
        }
    }

    /**
     * The revoke result is ignored either way.
     */
    private class RevokeCallback : Callback<ResponseBody?> {
        override fun onFailure(call: Call<ResponseBody?>, throwable: Throwable) {}
        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {}
    }

    // Получение информации об игре
    fun fetchGame(context: Context?) {
        // A null context returns at once. The game is looked up by the title stored in
        // TwitchSettings.
        if (context == null) return
        val token: String = TwitchSettings.INSTANCE.getApiToken(context) ?: return
        val builder: OkHttpClient.Builder = OkHttpClient.Builder().apply {
            addInterceptor(GameAuthInterceptor(token))
        }
        if (UiUtils.isNetworkAvailable(context)) {
            val api = Retrofit.Builder()
                .baseUrl("https://api.twitch.tv/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build()
                .create(TwitchApi::class.java)

            // GameCallback passes the id it finds on to updateChannel.
            api.getGame(TwitchSettings.INSTANCE.getTitle(context)).enqueue(GameCallback(context))
        } else {
            UiUtils.showNoInternetToastDelayed(context)
        }
    }

    /**
     * Adds the same Bearer, Client-ID and Accept headers as the other token interceptors.
     */
    private class GameAuthInterceptor(private val token: String) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original: Request = chain.request()
            val builder: Request.Builder = original.newBuilder()
            builder.header("Authorization", "Bearer $token")
            builder.header("Client-ID", clientId)
            builder.header("Accept", "application/vnd.twitchtv.v5+json")
            builder.method(original.method(), original.body())
            return chain.proceed(builder.build())
        }
    }

    /**
     * onFailure does nothing, so a network error never reaches updateChannel.
     */
    private class GameCallback(private val context: Context) : Callback<TwitchGamePOJO?> {
        override fun onFailure(call: Call<TwitchGamePOJO?>, e: Throwable) {}
        override fun onResponse(call: Call<TwitchGamePOJO?>, response: Response<TwitchGamePOJO?>) {
            val result = response.body()
            val data: List<Game?>? = result?.data
            // "0" is sent when the lookup returns no game or an empty id. response.body() is null for a
            // non-successful response, and that also leaves "0".
            var gameId = "0"
            if (data != null && !data.isEmpty()) {
                // Only a non-empty id replaces the default.
                if (data[0]?.id?.let { it.isNotEmpty()}  == true) {
                    data[0]?.id?.let{gameId = it}
                }
            }
            // The stored description is sent as the channel status together with the game id.
            updateChannel(context, TwitchSettings.INSTANCE.getDescription(context), gameId)
        }
    }

    //Загрузка информации об ингестах
    suspend fun getTwitchIngest(context: Context): List<Ingest>? {
        // Checks the network first and returns null after the toast, before any client is built.
        if (!UiUtils.isNetworkAvailable(context)) {
            UiUtils.showNoInternetToastDelayed(context)
            return null
        }

        // Ingest requests carry only Client-ID and Accept, with no token, so they work before
        // authorization.
        val builder: OkHttpClient.Builder = OkHttpClient.Builder().apply {
            addInterceptor(ClientIdInterceptor)
        }

        val api = Retrofit.Builder()
            .baseUrl("https://ingest.twitch.tv")
            .addConverterFactory(GsonConverterFactory.create())
            .client(builder.build())
            .build()
            .create(TwitchApi::class.java)

        try {
            val response = api.getIngests().awaitResponse()
            if (response.isSuccessful) {
                // A null body throws into the catch below and ends as null, like other failures.
                if (response.body() == null) {
                    throw NullPointerException("response is null")
                }
                val ingests = (response.body() as TwitchIngestPOJO).ingests
                // The list is cached in TwitchSettings as JSON before being returned.
                TwitchSettings.INSTANCE.saveIngests(context, Gson().toJson(ingests))
                return ingests
            }
        } catch (e: Exception) {
        }
        // Reached on a failed status, a null body or any exception.
        return null
    }

    /**
     * One shared instance serves every ingest client because it keeps no per-call state.
     */
    private object ClientIdInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original: Request = chain.request()
            val builder = original.newBuilder()
            builder.header("Client-ID", clientId)
            builder.header("Accept", "application/vnd.twitchtv.v5+json")
            builder.method(original.method(), original.body())
            return chain.proceed(builder.build())
        }
    }

    /**
     * Accepts only an intent whose 'url' extra has a non-empty fragment with non-empty
     * access_token and scope and a state equal to randomState. On success, the token is stored
     * both in memory and in TwitchSettings. Every rejected check returns false and changes
     * nothing.
     */
    fun handleAuthRedirect(context: Context, intent: Intent?): Boolean {

        return try {
            val url: String? = intent?.getStringExtra("url")

            // URI.create only tests whether a fragment exists; parseFragment does the parsing on
            // the raw string.
            if (url == null || URI.create(url).fragment.isNullOrEmpty()) return false
            val values: Map<String, String?> = parseFragment(url)
            val token: String? = values["access_token"]
            val scope: String? = values["scope"]
            val state: String? = values["state"]

            // The state check ties the redirect to the URL that buildAuthorizeUrl made in this
            // process.
            if (token.isNullOrEmpty() || scope.isNullOrEmpty()||randomState != state) return false
            accessToken = token
            TwitchSettings.INSTANCE.setApiToken(context,accessToken)
            true
        } catch (e: UnsupportedEncodingException) {
            false
        }
    }
}
