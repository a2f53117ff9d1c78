/*
 * Maps a JSON reply carrying a widgets token with its status and message.
 */
package ru.torritra.torritra.auth

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Fields stay null when the reply omits their keys, so check them before use.
 */
@Keep
data class WidgetsToken(
    @Expose
    @SerializedName("widgets_token")
    var widgetsToken: String?,

    @Expose
    @SerializedName("status")
    var status: String?,

    @Expose
    @SerializedName("message")
    var message: String?
)
