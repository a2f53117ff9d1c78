/*
 * Receives HoverTab positions, either during a drag or once docked.
 */
package ru.torritra.torritra.hover

import android.graphics.Point

interface HoverTabListener {
    fun onTabPositionChanged(position: Point)

    fun onDockPositionChanged(position: Point)
}
