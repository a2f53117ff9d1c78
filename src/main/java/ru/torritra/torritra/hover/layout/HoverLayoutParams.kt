package ru.torritra.torritra.hover.layout

/**
 * Where the hover tab docks: [side] 0 is the left edge and 1 the right edge, [verticalFraction]
 * the tab's height on the screen (0 top, 1 bottom).
 */
class HoverLayoutParams(val side: Int, val verticalFraction: Float)
