/*
 * Owns up to three overlay windows for a hover menu: a full-screen dismiss target, the first
 * item's tab, and, while expanded, the full-screen content layout. show adds the dismiss target
 * hidden, then the tab at the docking spot from HoverLayoutParams, and hands the tab and content
 * to the content layout; remove undoes this. TabTouchListener tells a tap from a drag by the touch
 * slop. A tap toggles the content window; a drag moves the tab and, on release, either calls the
 * exit listener or docks the tab at the nearer edge.
 */
package ru.torritra.torritra.hover

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import ru.torritra.torritra.hover.layout.HoverLayoutParams
import ru.torritra.torritra.hover.window.OverlayWindowManager
import kotlin.math.abs

/**
 * Floating menu over other apps: the first menu item's tab docks at a screen edge; a tap on it
 * opens or closes the item's content (HoverContentLayout), dragging moves it, and dropping it on
 * the dismiss target calls the exit listener.
 */
class HoverView private constructor(
    private val context: Context,
    private val windows: OverlayWindowManager,
    private val layoutParams: HoverLayoutParams
) {
    /**
     * Called when the tab is dropped on the dismiss target.
     */
    private var exitListener: (() -> Unit)? = null
    private var tab: HoverTab? = null
    private var contentLayout: HoverContentLayout? = null
    private var dismissView: DismissTargetView? = null
    /**
     * True while the content window is added.
     */
    private var expanded = false
    private var shown = false

    var menu: HoverMenu? = null
        set(value) {
            // Setting a new menu while shown removes every window and shows again, so the tab
            // comes from the new menu's first item.
            field = value
            if (shown) {
                remove()
                show()
            }
        }

    fun setOnExitListener(listener: () -> Unit) {
        exitListener = listener
    }

    /** Builds the content area and the dismiss target; the tab comes with the menu. */
    fun prepare() {
        // Each view is built once and then reused across show and remove.
        if (contentLayout == null) contentLayout = HoverContentLayout(context)
        if (dismissView == null) dismissView = DismissTargetView(context)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun show() {
        prepare()
        // Without a menu or a first item nothing is shown, and shown stays false.
        val item = menu?.getItem(0) ?: return
        if (shown) return
        shown = true
        val newTab = HoverTab(context, item.tabView)
        tab = newTab
        // The dismiss target is added before the tab so the tab lies above it, and it stays hidden
        // until a drag starts.
        windows.addOverlay(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false, dismissView)
        dismissView?.visibility = View.GONE
        windows.addOverlay(newTab.tabSize, newTab.tabSize, true, newTab)
        val metrics = context.resources.displayMetrics
        val x = if (layoutParams.side == 0) 0 else metrics.widthPixels - newTab.tabSize
        // With a screen height of 2000 px, a fraction of 0.5 and a 112 px tab, y = 1000 - 56 =
        // 944, which centres the tab on the fraction.
        val y = (metrics.heightPixels * layoutParams.verticalFraction).toInt() - newTab.tabSize / 2
        windows.moveView(newTab, x, y)
        // The window is moved first; moveTo then records the position and reports it as docked.
        newTab.moveTo(x, y, true)
        contentLayout?.selectTab(newTab)
        contentLayout?.setContent(item.content)
        newTab.setOnTouchListener(TabTouchListener())
    }

    /** Closes the content, keeping the tab. */
    fun hide() {
        if (expanded) toggleContent()
    }

    /** Takes every window away and releases the content. */
    fun remove() {
        // If the content window is open, hide removes it before the tab goes.
        hide()
        windows.removeOverlay(tab)
        windows.removeOverlay(dismissView)
        contentLayout?.selectTab(null)
        contentLayout?.setContent(null)
        tab = null
        // contentLayout and dismissView are kept, so a later show reuses them.
        shown = false
    }

    private fun toggleContent() {
        // Before prepare there is no content layout, so nothing toggles and expanded keeps its
        // value.
        val content = contentLayout ?: return
        expanded = !expanded
        if (expanded) {
            // The content covers the whole screen and is added above the tab, so the tab window is
            // then removed, added again on top and moved back to its stored position.
            windows.addOverlay(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true, content)
            // The tab stays above the content.
            tab?.let { windows.removeOverlay(it); windows.addOverlay(it.tabSize, it.tabSize, true, it); windows.moveView(it, it.position.x, it.position.y) }
        } else {
            windows.removeOverlay(content)
        }
    }

    private inner class TabTouchListener : View.OnTouchListener {
        private val touchStart = Point()
        private val tabStart = Point()
        private var dragging = false

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // With no tab, the event is not consumed.
            val currentTab = tab ?: return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the tab's window moves under the
                    // finger, which would shift view-local coordinates during the drag.
                    touchStart.set(event.rawX.toInt(), event.rawY.toInt())
                    tabStart.set(currentTab.position.x, currentTab.position.y)
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX.toInt() - touchStart.x
                    val dy = event.rawY.toInt() - touchStart.y
                    // Until the finger passes the touch slop on either axis the gesture counts as
                    // a tap: with a slop of 16 px, a 10 px wobble still toggles the content.
                    if (!dragging && (abs(dx) > touchSlop() || abs(dy) > touchSlop())) {
                        dragging = true
                        // The dismiss target appears only once a real drag starts.
                        dismissView?.visibility = View.VISIBLE
                    }
                    if (dragging) {
                        // Both use the offset from the gesture's start, so the tab follows the
                        // finger without drift.
                        windows.moveView(currentTab, tabStart.x + dx, tabStart.y + dy)
                        currentTab.moveTo(tabStart.x + dx, tabStart.y + dy, false)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    dismissView?.visibility = View.GONE
                    if (!dragging) {
                        toggleContent()
                    } else if (dismissView?.isInExitArea(Point(event.rawX.toInt(), event.rawY.toInt())) == true) {
                        exitListener?.invoke()
                    } else {
                        dock(currentTab)
                    }
                }
            }
            // Every event is consumed, so the tab receives the whole gesture.
            return true
        }

        /**
         * Read from ViewConfiguration on each call, already scaled for the screen density.
         */
        private fun touchSlop() = ViewConfiguration.get(context).scaledTouchSlop

        private fun dock(currentTab: HoverTab) {
            val width = context.resources.displayMetrics.widthPixels
            // The tab goes to the edge its centre is nearer to. With a width of 1080 and a 112 px
            // tab, a tab at x 400 (centre 456) docks at 0, and one at x 500 (centre 556) docks at
            // 968; y is kept.
            val x = if (currentTab.position.x + currentTab.tabSize / 2 < width / 2) 0 else width - currentTab.tabSize
            windows.moveView(currentTab, x, currentTab.position.y)
            currentTab.moveTo(x, currentTab.position.y, true)
        }
    }

    companion object {
        /**
         * The constructor is private, so this is the only way to build one; JvmStatic lets Java
         * call it on the class.
         */
        @JvmStatic
        fun create(context: Context, windows: OverlayWindowManager, layoutParams: HoverLayoutParams) =
            HoverView(context, windows, layoutParams)
    }
}
