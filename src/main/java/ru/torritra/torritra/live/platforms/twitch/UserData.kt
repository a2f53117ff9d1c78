/*
 * Holds a Twitch user record read with Gson: the id and display name, or error fields.
 */
package ru.torritra.torritra.live.platforms.twitch

import androidx.annotation.Keep
import com.google.gson.annotations.Expose

@Keep
data class UserData(
  @Expose
  var id: String? = null,
  @Expose
  var display_name: String? = null,
  @Expose
  var error: String? = null,
  @Expose
  var message: String? = null
)
