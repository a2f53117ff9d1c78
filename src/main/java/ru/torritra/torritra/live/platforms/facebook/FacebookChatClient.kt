/*
 * Streams live comments for one video as server-sent events over OkHttp and relays them to
 * listeners on the handler's thread. start() calls connect(), which builds a client and opens the
 * event source. The source callbacks run on OkHttp threads and only post Messages to the handler.
 * The handler reports connection state to the ResultListener and hands each comment to every
 * registered listener. The lateinit client and eventSource are set only in connect(), so start()
 * must come before stop().
 */
package ru.torritra.torritra.live.platforms.facebook

import android.os.Handler
import android.os.Message
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import ru.torritra.torritra.live.chat.ChatMsgModel
import ru.torritra.torritra.live.overlay.MessageListener
import ru.torritra.torritra.live.overlay.ResultListener
import java.util.concurrent.TimeUnit

class FacebookChatClient(
    private val liveVideoId: String,
    private val chatConnectionObserver: ResultListener
) {

    private val TAG: String = this::class.java.simpleName

    private val listeners = mutableListOf<MessageListener>()

    private lateinit var eventSource: EventSource
    private lateinit var client: OkHttpClient

    /**
     * Bound to the Looper of the thread that builds this object, which must have one; every report
     * and listener call runs on that thread.
     */
    private val handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            MSG_CONNECTED -> {
                chatConnectionObserver.onConnected()
                return@Callback true
            }

            MSG_DISCONNECTED -> {
                // A failure that stop() caused by cancelling the stream is not reported.
                if (!client.dispatcher().executorService().isShutdown) chatConnectionObserver.onDisconnected(true, 1)
                return@Callback true
            }

            // The obj is the ChatMsgModel that onEvent posted.
            MSG_MESSAGE -> {
                dispatchMessage(msg.obj as ChatMsgModel)
                return@Callback true
            }
        }

        // Other codes fall through to the Handler's own handleMessage.
        return@Callback false
    })

    companion object {
        private const val MSG_CONNECTED     = 1
        private const val MSG_DISCONNECTED  = 2
        private const val MSG_MESSAGE       = 0
    }

    fun start() {
        connect()
    }

    fun addListener(chatListener: MessageListener) {
        // A listener already present, by equals, is not added twice.
        if (!listeners.contains(chatListener)) {
            listeners.add(chatListener)
        }
    }

    private fun dispatchMessage(message: ChatMsgModel) {
        for (i in 0 until listeners.size) {
            // Listeners receive the model's string form, not the model itself.
            listeners[i].onMessage(message.toString())
        }
    }

    fun stop() {
        // Cancelling makes the stream fail; the executor shutdown that follows is the flag the
        // handler checks later to drop that failure report.
        eventSource.cancel()
        client.dispatcher().executorService().shutdown()

        // Messages still queued after this reach no listener.
        listeners.clear()
    }

    fun getHandler(): Handler {
        return handler
    }

    private fun connect() {
        val listener = object : EventSourceListener() {
            override fun onClosed(eventSource: EventSource) {

            }

            override fun onOpen(eventSource: EventSource, response: Response) {
                // When properly connected, send message
                if (response.isSuccessful) {
                    Message.obtain(handler, MSG_CONNECTED).sendToTarget()
                }
            }

            // The data of each event is one comment; bad JSON or a null message throws and the
            // event is dropped, and empty messages are skipped.
            override fun onEvent(
                eventSource: EventSource,
                id: String?,
                type: String?,
                data: String
            ) {
                try {
                    val response = Gson().fromJson(
                        data,
                        FacebookCommentPOJO::class.java
                    )

                    if (response.message.isNotEmpty()) {
                        Message.obtain(handler, MSG_MESSAGE, response.chatMessageModel).sendToTarget()
                    }
                } catch (e: Exception) {
                }
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // Reported also when a read fails after a 2xx response opened the stream.
                Message.obtain(handler, MSG_DISCONNECTED).sendToTarget()
            }
        }

        val request: Request = Request.Builder()
            .url(FacebookLiveComments.buildUrl(liveVideoId))
            .build()

        client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.SECONDS)
            .build()

        // Connecting starts here, asynchronously.
        eventSource = EventSources.createFactory(client).newEventSource(request, listener)
    }
}
