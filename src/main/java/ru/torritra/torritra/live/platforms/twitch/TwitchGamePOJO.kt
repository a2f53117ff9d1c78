/*
 * Wraps the "data" array of a JSON response as a list of Game entries, null when not set.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class TwitchGamePOJO(@Expose
                          @field:SerializedName("data")
                          var data: List<Game>? = null)
