/*
 * Gson model of one fundraising widget, holding id, target_id and target_name, each nullable and
 * defaulting to an empty string.
 */
package ru.torritra.torritra.auth

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class FundraisingWidgetsPOJO(
    @Expose
    @SerializedName("id")
    var id: String? = "",
    @Expose
    @SerializedName("target_id")
    var target_id: String? = "",
    @Expose
    @SerializedName("target_name")
    var target_name: String? = ""
)
