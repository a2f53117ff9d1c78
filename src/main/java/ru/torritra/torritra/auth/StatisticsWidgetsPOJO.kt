/*
 * Maps one statistics widget from JSON into its id, name and type.
 */
package ru.torritra.torritra.auth

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * No parameter has a default, so any key absent from the JSON leaves that field null.
 */
@Keep
data class StatisticsWidgetsPOJO(
    @Expose
    @SerializedName("id")
    var id: String?,

    @Expose
    @SerializedName("name")
    var name: String?,

    @Expose
    @SerializedName("type")
    var type: String?
)
