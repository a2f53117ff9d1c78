/*
 * Maps one game entry's id and name from JSON, both nullable and null by default.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class Game(
    @field:Expose
    @field:SerializedName("id")
    var id: String? = null,
    @field:Expose
    @field:SerializedName("name")
    var name: String? = null
)
