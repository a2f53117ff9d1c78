/*
 * Holds the comment author's name, read by Gson from "from".
 */
package ru.torritra.torritra.live.platforms.facebook

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class From(
    @SerializedName("name")
    val name: String
)
