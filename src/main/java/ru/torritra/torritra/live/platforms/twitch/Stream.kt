/*
 * Holds one stream entry with its id and a viewer count, read from the "viewer_count" key into a
 * String property.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class Stream(
        @field:Expose
        @field:SerializedName("id")
        var id: String? = null,
        @field:Expose
        @field:SerializedName("viewer_count")
        var viewers: String? = null)
