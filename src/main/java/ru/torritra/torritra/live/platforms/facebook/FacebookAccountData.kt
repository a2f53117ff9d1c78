/*
 * Wraps the "data" array of accounts from a JSON reply; the list stays null without that key.
 */
package ru.torritra.torritra.live.platforms.facebook

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class FacebookAccountData(
    @Expose
    @SerializedName("data")
    var data:  List<FacebookAccount>? = null
)
