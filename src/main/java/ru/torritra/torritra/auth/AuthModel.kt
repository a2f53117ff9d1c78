/*
 * Gson model of an auth response: the user data under "data", plus optional status and message
 * strings, kept from shrinking by @Keep.
 */
package ru.torritra.torritra.auth

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class AuthModel(
    @Expose
    @SerializedName("data")
    var userData: UserData,
    @Expose
    @SerializedName("status")
    var status: String?,
    @Expose
    @SerializedName("message")
    var message: String?
)
