/*
 * Carries a user's profile from JSON: avatar URL, name, user name, email and a message.
 */
package ru.torritra.torritra.auth

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * JSON keys mix snake_case (avatar_url) and camelCase (userName), so each SerializedName must
 * match the server exactly.
 */
@Keep
data class UserData (
    @Expose
    @SerializedName("avatar_url")
    var avatarUrl: String?,

    @Expose
    @SerializedName("name")
    var name: String?,

    @Expose
    @SerializedName("userName")
    var userName: String?,

    @Expose
    @SerializedName("email")
    var email: String?,

    @Expose
    @SerializedName("message")
    var message: String?

    )
