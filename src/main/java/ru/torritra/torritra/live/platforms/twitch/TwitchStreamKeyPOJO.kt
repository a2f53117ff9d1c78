/*
 * Wraps the "data" array of a JSON response as a list of StreamKey entries, null when not set.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class TwitchStreamKeyPOJO(@field:Expose
                               @field:SerializedName("data")
                               var data: List<StreamKey>? = null)
