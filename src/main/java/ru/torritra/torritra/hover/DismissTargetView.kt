/*
 * Draws a translucent red circle as the drop target and tests whether a screen point falls near
 * it. Its centre comes from the display size rather than the view's bounds: half the screen width
 * across, and two radii above the bottom edge. Drawing converts that screen centre into view
 * coordinates using the view's location on screen.
 */
package ru.torritra.torritra.hover

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.view.View
import kotlin.math.hypot

/**
 * Full-screen overlay showing the "drop here to close" circle near the bottom centre of the
 * screen. A point (screen coordinates) within twice the exit radius of its centre is in the exit
 * area.
 */
class DismissTargetView(context: Context) : View(context) {
    /**
     * The radius in pixels is 48 dp, for example 96 px at density 2.
     */
    private var exitRadius = (48 * resources.displayMetrics.density).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(160, 200, 40, 40) }

    fun setExitRadius(radius: Int) {
        exitRadius = radius
        invalidate()
    }

    private fun center(): Point {
        val metrics = resources.displayMetrics
        return Point(metrics.widthPixels / 2, metrics.heightPixels - exitRadius * 2)
    }

    fun isInExitArea(point: Point): Boolean {
        val c = center()
        // On a 1080 by 2340 screen with radius 96 the centre is 540, 2148, and a drop up to 192 px
        // away counts.
        return hypot((point.x - c.x).toDouble(), (point.y - c.y).toDouble()) <= exitRadius * 2.0
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val location = IntArray(2)
        // Subtracting the view's screen offset draws the circle on the same spot the hit test
        // uses, even when the window does not start at the screen's origin.
        getLocationOnScreen(location)
        val c = center()
        canvas.drawCircle((c.x - location[0]).toFloat(), (c.y - location[1]).toFloat(), exitRadius.toFloat(), paint)
    }
}
