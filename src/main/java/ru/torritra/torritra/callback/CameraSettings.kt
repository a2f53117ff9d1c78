/*
 * Reads the floating camera preferences from a private SharedPreferences file on every call. Each
 * has a fallback for an absent key: disabled, scale 1, circle shape and a white border. A stored
 * scale that isn't a number also falls back to 1.
 */
package ru.torritra.torritra.callback

import android.content.Context
import android.graphics.Color

/**
 * Floating camera preferences, kept in the app's default preferences file.
 */
object CameraSettings {
    private const val PREFERENCES = "ru.torritra.torritra_preferences"
    const val KEY_ENABLED = "pref_floating_camera_key"
    const val KEY_SIZE_SCALE = "pref_floating_camera_size_key"
    const val KEY_SHAPE = "pref_floating_camera_shape_key"
    const val KEY_BORDER_COLOR = "pref_floating_camera_border_color_key"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @JvmStatic
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    /** One of the values of R.array.floating_camera_size_pref_values. */
    @JvmStatic
    fun getSizeScale(context: Context): Float = prefs(context).getString(KEY_SIZE_SCALE, "1")?.toFloatOrNull() ?: 1f

    /**
     * Any stored shape other than the exact text circle counts as not a circle.
     */
    @JvmStatic
    fun isCircleShape(context: Context): Boolean = prefs(context).getString(KEY_SHAPE, "circle") == "circle"

    @JvmStatic
    fun getBorderColor(context: Context): Int = prefs(context).getInt(KEY_BORDER_COLOR, Color.WHITE)
}
