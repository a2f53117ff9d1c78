/*
 * Holds routing and polling settings that Gson reads from JSON: a host, two API endpoints, three
 * polling intervals, a review flag and a minimum version code.
 */
package ru.torritra.torritra.auth

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON keep these values, but an explicit
 * JSON null still gives null; intervals are strings that callers must parse.
 */
@Keep
data class Route(
    @Expose
    @SerializedName("host")
    val host: String? = "",

    @Expose
    @SerializedName("pollingIntervalMillis")
    val pollingIntervalMillis: String? = "",

    @Expose
    @SerializedName("emptyPollingIntervalMillis")
    val emptyPollingIntervalMillis: String? = "",

    @Expose
    @SerializedName("viewersPollingIntervalMillis")
    val viewersPollingIntervalMillis: String? = "",

    @Expose
    @SerializedName("endpoint_api")
    val endpoint_api: String? = "",

    @Expose
    @SerializedName("endpoint_widget_api")
    val endpoint_widget_api: String? = "",

    @Expose
    @SerializedName("ask_for_review")
    val ask_for_review: Boolean? = false,

    @Expose
    @SerializedName("minVersionCode")
    val minVersionCode: Int? = 18
)
