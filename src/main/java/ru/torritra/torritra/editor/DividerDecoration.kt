/*
 * Draws a divider drawable along the bottom edge of each visible RecyclerView child and reserves
 * that drawable's intrinsic height below every item. A skip position set from outside suppresses
 * the dividers under that item and the one before it. With a null drawable, nothing is drawn and
 * no space is reserved.
 */
package ru.torritra.torritra.editor

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class DividerDecoration(
    private val divider: Drawable?
) : RecyclerView.ItemDecoration() {
    /**
     * Reused for every child's decorated bounds, so drawing allocates no Rect.
     */
    private val bounds = Rect()
    /**
     * -1 turns skipping off, since neither -1 nor -2 is a layout position.
     */
    private var skipPosition = -1

    private fun drawDividers(c: Canvas, parent: RecyclerView) {
        c.save()

        val left: Int
        val right: Int

        // With padding clipping on, dividers span only the padded area and are clipped to it;
        // otherwise they span the full width.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            c.clipRect(
                left, parent.paddingTop, right,
                parent.height - parent.paddingBottom
            )
        } else {
            left = 0
            right = parent.width
        }

        val childCount = parent.childCount

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val childLayoutPosition = (child.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition

            // For example, skipPosition 5 leaves out the dividers under positions 4 and 5, the two
            // lines touching item 5.
            if (skipPosition == childLayoutPosition || skipPosition - 1 == childLayoutPosition) continue

            parent.getDecoratedBoundsWithMargins(child, bounds)
            // Adding translationY keeps the divider attached to an item that is being moved or
            // animated.
            val bottom = bounds.bottom + child.translationY.roundToInt()

            divider?.run {
                setBounds(left, bottom - intrinsicHeight, right, bottom)
                draw(c)
            }
        }

        c.restore()
    }

    fun setSkipPosition(skipPosition: Int) {
        this.skipPosition = skipPosition
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager == null) return
        divider?.let {
            drawDividers(c, parent)
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        divider?.let {
            // This bottom offset is the room the divider is drawn into, as onDraw places it at the
            // bottom of the decorated bounds.
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        } ?: outRect.set(0, 0, 0, 0)
    }
}
