/*
 * Gson model for one stream entry. Every field maps to the JSON key named in @SerializedName and
 * is nullable, so a missing key leaves null.
 */
package ru.torritra.torritra.streams

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class Data(
        @SerializedName("id") @Expose var id: String?,
        @SerializedName("title") @Expose var title: String?,
        @SerializedName("description") @Expose var description: String?,
        @SerializedName("channel_name") @Expose var channel_name: String?,
        @SerializedName("viewers") @Expose var viewers: String?,
        @SerializedName("stream_link") @Expose var stream_link: String?,
        @SerializedName("preview") @Expose var preview: String?,
        @SerializedName("video_id") @Expose var video_id: String?)
