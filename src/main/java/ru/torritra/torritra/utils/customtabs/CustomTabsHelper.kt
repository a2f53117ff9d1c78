/*
 * Looks for a package that exposes the Custom Tabs service by querying services for its connection
 * action and taking the first match. If one is found, the given intent is pointed at that package
 * and the link is launched. With no such package, or with an empty link, the fallback is called
 * instead, and a null fallback does nothing.
 */
package ru.torritra.torritra.utils.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens a link in a Custom Tab when an installed app provides the Custom Tabs service; otherwise,
 * and always for an empty link, hands the link to the caller's fallback (the callers open it in the
 * browser).
 */
class CustomTabsHelper {

    /**
     * A fun interface, so Kotlin callers can pass a lambda as the fallback.
     */
    fun interface CustomTabsCallback {
        fun openUri(context: Context?, uri: Uri)
    }

    companion object {
        private const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"

        @JvmStatic
        fun launch(context: Context, customTabsIntent: CustomTabsIntent, uri: Uri, fallback: CustomTabsCallback?) {
            val packageName = findCustomTabsPackage(context)
            if (packageName == null || uri.toString().isEmpty()) {
                fallback?.openUri(context, uri)
                return
            }
            // Setting the package sends the intent only to that provider.
            customTabsIntent.intent.setPackage(packageName)
            // Callers may pass an application context.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(context, uri)
        }

        private fun findCustomTabsPackage(context: Context): String? {
            val services = context.packageManager.queryIntentServices(Intent(ACTION_CUSTOM_TABS_CONNECTION), 0)
            // When several providers are installed, the first one the package manager lists is
            // used.
            return services.firstOrNull()?.serviceInfo?.packageName
        }
    }
}
