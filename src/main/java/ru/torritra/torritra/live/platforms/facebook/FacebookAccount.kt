/*
 * Gson-mapped Facebook account with name, id and access_token; each field is nullable and stays
 * null when its key is missing.
 */
package ru.torritra.torritra.live.platforms.facebook

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class FacebookAccount(
    @Expose
    @SerializedName("name")
     var name: String? = null,

    @Expose
    @SerializedName("id")
    var id: String? = null,

    @Expose
    @SerializedName("access_token")
     var access_token: String? = null
)
