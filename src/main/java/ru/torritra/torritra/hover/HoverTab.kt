/*
 * Wraps a tab icon in a 56 dp square frame, remembers where the tab was last moved and reports
 * each move to its listeners.
 */
package ru.torritra.torritra.hover

import android.content.Context
import android.graphics.Point
import android.view.View
import android.widget.FrameLayout

/** The floating tab of a hover menu item; it tells its listeners where it is moved or docked. */
class HoverTab(context: Context, icon: View) : FrameLayout(context) {
    val tabSize: Int = (56 * resources.displayMetrics.density).toInt()
    val position = Point()
    private val listeners = LinkedHashSet<HoverTabListener>()

    init {
        (icon.parent as? android.view.ViewGroup)?.removeView(icon)
        addView(icon, LayoutParams(tabSize, tabSize))
    }

    fun addListener(listener: HoverTabListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: HoverTabListener) {
        listeners.remove(listener)
    }

    fun moveTo(x: Int, y: Int, docked: Boolean) {
        position.set(x, y)
        // The listener set is copied before the loop, so a listener may remove itself inside its
        // callback; each listener gets its own copy of the point.
        listeners.toList().forEach {
            if (docked) it.onDockPositionChanged(Point(position)) else it.onTabPositionChanged(Point(position))
        }
    }
}
