/*
 * Lifecycle and sizing contract for the content a hover menu tab opens.
 */
package ru.torritra.torritra.hover

/** Content of a hover menu item, shown by HoverContentLayout while its tab is selected. */
interface HoverContent {
    fun attach()

    fun release()

    /** True to fill the content area's height, false to wrap the content. */
    fun fillsHeight(): Boolean
}
