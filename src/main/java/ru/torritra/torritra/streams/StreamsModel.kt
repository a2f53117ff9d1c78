/*
 * Holds one page of the streams response for Gson, with its paging fields as strings; the fragment
 * also builds one itself to keep listed items.
 */
package ru.torritra.torritra.streams

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class StreamsModel (
        @SerializedName("current_page")
        @Expose
        var current_page: String?,
        @SerializedName("data")
        @Expose
        var data: List<Data>?,
        @SerializedName("next_page_url")
        @Expose
        var next_page_url: String?,
        @SerializedName("total")
        @Expose
        var total: String?)
