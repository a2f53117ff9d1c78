/*
 * Captures an error body whose error, status and message fields each come from the JSON key of the
 * same name and default to null.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class TwitchErrorPOJO(
        @field:Expose
        @field:SerializedName("error")
        var error: String? = null,
        @field:Expose
        @field:SerializedName("status")
        var status: String? = null,
        @field:Expose
        @field:SerializedName("message")
        var message: String? = null)
