package ru.torritra.torritra.hover

import android.content.Context

/** The widget tab's content: the recent-events page that HoverContentLayout loads. */
class HoverTabView(val context: Context) : HoverContent {
    var attached = false
        private set

    override fun attach() {
        attached = true
    }

    override fun release() {
        attached = false
    }

    override fun fillsHeight() = true
}
