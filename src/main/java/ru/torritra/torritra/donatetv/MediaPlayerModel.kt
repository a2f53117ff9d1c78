/*
 * Gson model for a media player response: a status text and nullable video data.
 */
package ru.torritra.torritra.donatetv

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class MediaPlayerModel(
        @SerializedName("status") @Expose var status: String?,
        @SerializedName("data") @Expose var data: DonateTvVideoData?)
