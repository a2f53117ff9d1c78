/*
 * Carries a single stream key string taken from the "stream_key" JSON field, null by default.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class StreamKey(
        @field:Expose
        @field:SerializedName("stream_key")
        var stream_key: String? = null)
