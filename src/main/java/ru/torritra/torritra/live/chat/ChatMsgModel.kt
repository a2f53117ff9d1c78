/*
 * Holds one chat message and formats it for the overlay: sender user1 and text hi give
 * "<b>user1</b>: hi", while a null or empty sender gives the text alone.
 */
package ru.torritra.torritra.live.chat

/**
 * One chat line: the sender (may be absent, for service lines) and the text.
 * toString gives the overlay text, "<b>user</b>: text", or the text alone without a sender.
 */
class ChatMsgModel(val username: String?, val message: String) {
    override fun toString(): String =
        if (username.isNullOrEmpty()) message else "<b>$username</b>: $message"
}
