/*
 * Wraps the "data" array of a JSON response as a list of UserData entries, null when not set.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class TwitchChannelDataPOJO(@field:Expose
                                 @field:SerializedName("data")
                                 var data: List<UserData>? = null)
