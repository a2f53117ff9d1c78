/*
 * Manages overlay views attached straight to the window manager. addOverlay attaches a view at the
 * top-left origin. Later calls read or rewrite the WindowManager.LayoutParams stored on that view
 * and push them back with updateViewLayout. getPosition, moveView, makeFocusable and
 * makeUnfocusable all cast the view's layoutParams, so they need a view that addOverlay has
 * already attached. removeOverlay detaches the view only while it still has a parent.
 */
package ru.torritra.torritra.hover.window

import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager

class OverlayWindowManager(private val windowManager: WindowManager) {

    fun getPosition(view: View?): Point {
        val params = view?.layoutParams as WindowManager.LayoutParams
        return Point(params.x, params.y)
    }

    fun addOverlay(width: Int, height: Int, focusable: Boolean, view: View?) {
        // When focusable is false, the overlay also lets touches pass through. FLAG_NOT_FOCUSABLE
        // is added below in both cases, so a new overlay never takes key focus until makeFocusable
        // clears it.
        val flags = if (focusable) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        // From API 26, windows drawn over other apps must use the application overlay type, so the
        // older system alert type is kept only for earlier releases.
        val layoutParamsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        val params = WindowManager.LayoutParams(width, height,
                layoutParamsType,
                flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        // With top-left gravity, x and y are offsets from the screen's top-left corner, so
        // moveView(view, 100, 50) places the overlay 100 px right and 50 px down.
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.x = 0
        params.y = 0
        windowManager.addView(view, params)
    }

    fun moveView(view: View?, x: Int, y: Int) {
        val params = view?.layoutParams as WindowManager.LayoutParams
        params.x = x
        params.y = y
        windowManager.updateViewLayout(view, params)
    }

    fun makeFocusable(view: View?) {
        val params = view?.layoutParams as WindowManager.LayoutParams
        // Clears just the touch and focus bits by AND-ing with their inverses and leaves every
        // other flag as it was.
        params.flags = params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv() and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        windowManager.updateViewLayout(view, params)
    }

    fun makeUnfocusable(view: View?) {
        val params = view?.layoutParams as WindowManager.LayoutParams
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        windowManager.updateViewLayout(view, params)
    }

    fun removeOverlay(view: View?) {
        // A view that was never added, or was already removed, has no parent and is left alone.
        if (view?.parent != null)
            windowManager.removeView(view)
    }
}
