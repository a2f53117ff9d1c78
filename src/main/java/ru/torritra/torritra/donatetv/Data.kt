/*
 * Gson models for a DonateTV video entry and its image set. Each field is read from the JSON key
 * named in @SerializedName, and @Keep stops shrinking from removing or renaming them.
 */
package ru.torritra.torritra.donatetv

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One DonateTV video; id is the YouTube video id.
 */
@Keep
data class Data(
        @SerializedName("id") @Expose var id: String?,
        @SerializedName("name") @Expose var name: String?,
        @SerializedName("description") @Expose var description: String?,
        @SerializedName("images") @Expose var images: Images?)

@Keep
data class Images(
        @SerializedName("original") @Expose var original: String?)
