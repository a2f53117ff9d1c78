/*
 * Gson model for one DonateTV video's playable data: its video URL, name and description, each
 * null when its JSON key is absent.
 */
package ru.torritra.torritra.donatetv

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class DonateTvVideoData(
        @SerializedName("videoUrl") @Expose var videoUrl: String?,
        @SerializedName("name") @Expose var name: String?,
        @SerializedName("description") @Expose var description: String?)
