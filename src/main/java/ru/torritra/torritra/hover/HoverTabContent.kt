/*
 * Content that needs no setup or release and always fills the content area's height.
 */
package ru.torritra.torritra.hover

import android.content.Context

/** The widget tab's content: the recent-events page that HoverContentLayout loads. */
class HoverTabContent(val context: Context) : HoverContent {
    override fun attach() {
    }

    override fun release() {
    }

    override fun fillsHeight() = true
}
