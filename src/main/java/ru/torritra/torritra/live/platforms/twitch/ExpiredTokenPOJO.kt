/*
 * Holds the access and refresh token pair, each mapped to its snake_case JSON key.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class ExpiredTokenPOJO(
        @field:Expose
        @field:SerializedName("access_token")
        var access_token: String?,
        @field:Expose
        @field:SerializedName("refresh_token")
        var refresh_token: String?)
