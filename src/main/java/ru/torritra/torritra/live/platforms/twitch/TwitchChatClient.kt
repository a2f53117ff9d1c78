/*
 * Connects to Twitch chat over a WebSocket, logs in with IRC commands and turns incoming IRC lines
 * into chat messages for registered listeners. connectAs starts the async connection. Its
 * callback, onConnected, installs the text and close callbacks, and handleIrcLine answers PINGs,
 * counts login failures and parses PRIVMSG lines. Socket events become Message codes posted to the
 * Handler, so listeners and the observer run on the Handler's thread. connectAs, onConnected and
 * closeConnection share the connection and socket fields under the instance lock.
 */
package ru.torritra.torritra.live.platforms.twitch

import android.os.Handler
import android.os.Message
import com.koushikdutta.async.callback.CompletedCallback
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.WebSocket
import ru.torritra.torritra.live.chat.ChatMsgModel
import ru.torritra.torritra.live.overlay.MessageListener
import ru.torritra.torritra.live.overlay.ResultListener
import java.util.ArrayList

class TwitchChatClient (
    private val accessToken: String?,
    private val userName: String?,
    private val connectionObserver: ResultListener
) {
    private var connection: Future<WebSocket>? = null
    private var socket: WebSocket? = null
    private var authFailed = false
    /**
     * Reset to 0 by each server PING but not by connectAs, so failures keep counting across
     * reconnects until the server pings.
     */
    private var authAttempts = 0
    private val chatListeners = ArrayList<MessageListener>()

    // 0: chat message, 1: connection lost or auth given up, 2: connected
    private val handler: Handler = Handler(Handler.Callback { msg: Message ->
        when (msg.what) {
            0 -> dispatchMessage(msg.obj as ChatMsgModel)
            1 -> connectionObserver.onDisconnected(isAuthFailed(), getAuthAttempts())
            2 -> connectionObserver.onConnected()
            else -> return@Callback false
        }
        true
    })

    fun connect() {
        connectAs(accessToken, userName)
    }

    fun disconnect() {
        closeConnection()
    }

    /**
     * Listeners must be added after connect(), because connectAs closes the previous connection
     * and closeConnection clears this list.
     */
    fun addChatListener(listener: MessageListener) {
        if (!chatListeners.contains(listener)) {
            chatListeners.add(listener)
        }
    }

    fun getAuthAttempts(): Int {
        return authAttempts
    }

    fun isAuthFailed(): Boolean {
        return authFailed
    }

    @Synchronized private fun onConnected(ex: Exception?, webSocket: WebSocket?, oauth: String?, nick: String?) {
        // Cleared first because the pending attempt has finished either way; an error is reported
        // to the observer as a lost connection.
        connection = null
        if (ex != null || webSocket == null) {
            Message.obtain(handler, 1).sendToTarget()
            return
        }
        socket = webSocket
        // One frame may carry several CRLF-terminated IRC lines; the empty piece after the last
        // CRLF is dropped.
        webSocket.setStringCallback(WebSocket.StringCallback { text ->
            text.split("\r\n".toRegex())
                .dropLastWhile { it.isEmpty() }
                .forEach { line -> handleIrcLine(line) }
        })
        webSocket.setClosedCallback(object : CompletedCallback {
            override fun onCompleted(ex: Exception?) {
                postChatMessage(null, "Chat closed!")
                Message.obtain(handler, 1).sendToTarget()
            }
        })
        // PASS goes before NICK so the server accepts the login; the client then joins the channel
        // named after its own nick.
        webSocket.send("CAP REQ :twitch.tv/membership")
        webSocket.send("PASS oauth:" + oauth)
        webSocket.send("NICK " + nick)
        webSocket.send("JOIN #" + nick)
        // Connected is reported as soon as the commands are sent, before the server confirms the
        // login.
        Message.obtain(handler, 2).sendToTarget()
    }

    private fun handleIrcLine(line: String) {
        if (line == "PING :tmi.twitch.tv") {
            socket?.send("PONG :tmi.twitch.tv")
            authAttempts = 0
            return
        } else if (line == ":tmi.twitch.tv NOTICE * :Login authentication failed") {
            authFailed = true
            // The fourth failure reports a disconnect instead of posting another notice.
            if (++authAttempts > 3) {
                Message.obtain(handler, 1).sendToTarget()
            } else {
                postChatMessage(null, "Auth failed! Attempts: $authAttempts")
            }
            return
        } else {
            // :nick!nick@nick.tmi.twitch.tv PRIVMSG #channel :text
            val hostStart = line.indexOf(".tmi.twitch.tv PRIVMSG #")
            if (hostStart > 4) {
                val userEnd = line.indexOf("!")
                val user = line.substring(1, userEnd)
                val msgStart = line.indexOf(" :", hostStart + 24) + 2

                val text = line.substring(msgStart)
                postChatMessage(user, text)
            }
        }
    }

    private fun dispatchMessage(msg: ChatMsgModel) {
        for (i in 0 until chatListeners.size) {
            chatListeners[i].onMessage(msg.toString())
        }
    }

    private fun postChatMessage(username: String?, message: String) {
        Message.obtain(handler, 0, ChatMsgModel(username, message)).sendToTarget()
    }

    private fun cancelConnect() {
        connection?.cancel(true)

        connection = null
    }

    @Synchronized private fun closeConnection() {
        cancelConnect()
        socket?.setStringCallback(null)
        socket?.close()

        socket = null
        chatListeners.clear()
    }

    @Synchronized fun connectAs(oauth: String?, nick: String?) {
        closeConnection()
        authFailed = false
        // The callback arrives on the async client's thread and takes the instance lock in
        // onConnected; oauth and nick are captured for the login commands.
        connection = AsyncHttpClient.getDefaultInstance().websocket("https://irc-ws.chat.twitch.tv", "wss", object:
            AsyncHttpClient.WebSocketConnectCallback {
            override fun onCompleted(ex: Exception?, webSocket: WebSocket?) {
                onConnected(ex, webSocket, oauth, nick)
            }
        })
    }
}
