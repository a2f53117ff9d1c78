/*
 * A Runnable on the given handler reports and then reschedules itself, so reports repeat until
 * release removes it. Each report launches a main-dispatcher coroutine that asks StreamSettings
 * for the viewer count through a continuation. Failures and empty counts are dropped, and any
 * other count is posted as a signed Retrofit request whose answer body is closed and whose
 * failures are ignored. The SupervisorJob keeps one failed report from cancelling the scope.
 */
package ru.torritra.torritra.live.viewers

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import ru.torritra.torritra.live.settings.data.StreamSettings
import ru.torritra.torritra.utils.AppPreferences
import ru.torritra.torritra.utils.StatUtils
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Viewer-count reporting of a running stream: every [INTERVAL_MILLIS], starting at once, it reads
 * the platform's viewer count through [settings] and posts it for [streamId] (the id the
 * statistics server gave the stream) to the app's API, signed. Nothing runs without a stream id.
 */
class ViewersReporter @JvmOverloads constructor(
    private val context: Context,
    private val streamId: String?,
    private val settings: StreamSettings,
    private val handler: Handler = Handler(Looper.getMainLooper())
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Retrofit needs the base URL when it is built, so the endpoint is read once for each
     * reporter.
     */
    private val request = Retrofit.Builder()
        .baseUrl(AppPreferences.getApiEndpoint(context))
        .build()
        .create(ViewersStatRequest::class.java)

    private val poll = object : Runnable {
        override fun run() {
            report()
            // The next run is scheduled right after the launch, not after the report finishes, so
            // runs stay 60 000 ms apart however long a report takes.
            handler.postDelayed(this, INTERVAL_MILLIS)
        }
    }

    init {
        // With a null or empty stream id nothing is ever posted, and release then only cancels an
        // idle scope.
        if (!streamId.isNullOrEmpty()) handler.post(poll)
    }

    private fun report() {
        scope.launch {
            val viewers = try {
                fetchViewers()
            } catch (e: Exception) {
                null
            }
            if (!viewers.isNullOrEmpty()) send(viewers)
        }
    }

    private suspend fun fetchViewers(): String? =
        suspendCoroutineUninterceptedOrReturn { continuation -> settings.fetchLiveStream(context, continuation) }

    private fun send(viewers: String) {
        // Signed like the statistics: the values ordered by key (id, viewers), joined with "|".
        val sign = StatUtils.sign(listOf(streamId, viewers).joinToString("|"))
        // For stream id 42 with 17 viewers, the signed string is 42|17. The poll only runs with a
        // non-empty id, so streamId is set here.
        request.sendViewersStatRequest(AppPreferences.getDeviceId(context), streamId, viewers, sign)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Closing the body releases the connection; the answer itself is never read.
                    response.body()?.close()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }
            })
    }

    fun release() {
        // Removing the callbacks stops further runs, and cancelling the scope stops reports that
        // are still in flight.
        handler.removeCallbacks(poll)
        scope.cancel()
    }

    companion object {
        const val INTERVAL_MILLIS = 60_000L
    }
}
