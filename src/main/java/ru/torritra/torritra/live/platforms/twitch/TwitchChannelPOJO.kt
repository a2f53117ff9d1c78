/*
 * Pairs a channel title with a game id, using the property names as JSON keys.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose

@Keep
data class TwitchChannelPOJO(
        @field:Expose
        val title: String?,
        @field:Expose
        val game_id: String?)
