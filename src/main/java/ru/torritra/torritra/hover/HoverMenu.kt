/*
 * Lists a hover menu's items, found by tab position or by id, each with its tab view and content.
 */
package ru.torritra.torritra.hover

import android.view.View

/** The items a HoverView offers: each has a tab icon and the content its tab opens. */
abstract class HoverMenu {
    abstract val menuName: String

    abstract fun getTabCount(): Int

    abstract fun getItem(tabPosition: Int): Item?

    abstract fun getItem(id: ItemId): Item?

    class Item(val id: ItemId, val tabView: View, val content: HoverContent)

    data class ItemId(val id: String)
}
