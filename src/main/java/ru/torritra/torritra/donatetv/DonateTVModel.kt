package ru.torritra.torritra.donatetv

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One page of the DonateTV list. nextPageToken is empty on the last page.
 */
@Keep
data class DonateTVModel(
        @SerializedName("data") @Expose var data: List<Data>?,
        @SerializedName("nextPageToken") @Expose var nextPageToken: String?)
