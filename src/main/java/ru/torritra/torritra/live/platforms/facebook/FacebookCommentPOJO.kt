/*
 * Gson target for one comment event with author, text and id; chatMessageModel builds a new
 * ChatMsgModel from author name and text on each read.
 */
package ru.torritra.torritra.live.platforms.facebook

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import ru.torritra.torritra.live.chat.ChatMsgModel

@Keep
data class FacebookCommentPOJO(
    @SerializedName("from")
    val from: From,

    @SerializedName("message")
    val message: String,

    @SerializedName("id")
    val id: String
) {

    val chatMessageModel: ChatMsgModel
        get() = ChatMsgModel(
            from.name, message
        )

}
