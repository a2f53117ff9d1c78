/*
 * Answers whether overlay windows may be drawn, and builds the intent that opens the system screen
 * granting that right to this package.
 */
package ru.torritra.torritra.hover.permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Whether the app may draw overlay windows (SYSTEM_ALERT_WINDOW), and the settings screen that
 * grants it.
 */
object OverlayPermissionChecker {

    @JvmStatic
    fun hasPermission(context: Context?): Boolean {
        if (context == null) return false
        // Before Android 6.0 the permission is granted at install, so only newer versions ask
        // Settings.canDrawOverlays. A null context counts as no permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }

    /**
     * Gives the same answer as hasPermission.
     */
    @JvmStatic
    fun isGranted(context: Context?): Boolean = hasPermission(context)

    /**
     * The intent's data is a package URI naming this app, so the settings screen opens on it.
     */
    @JvmStatic
    fun createIntent(context: Context?): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context?.packageName))
}
