/*
 * Holds a crop rectangle with its size limits and maps a touch to a CropResizer for the handle it
 * hits. The rectangle is kept privately and copied on the way in and out, so only setRect changes
 * it. The maximums start unbounded and are set from a surface size divided by its scale. The
 * minimums start at zero.
 */
package ru.torritra.torritra.editor;

import android.graphics.RectF;

/**
 * The crop window a CropResizer works on: its rectangle and the limits of its size. minHeight and
 * maxHeight are the minimum and maximum height.
 */
public final class CropSettings {
    private final RectF rect = new RectF();
    private float minWidth;
    private float minHeight;
    private float maxWidth = Float.MAX_VALUE;
    private float maxHeight = Float.MAX_VALUE;

    /**
     * A new copy on every call, so callers may change it freely.
     */
    public RectF getRect() {
        return new RectF(rect);
    }

    public void setRect(RectF rect) {
        // Copies the values, so later changes to the caller's rect don't reach this one.
        this.rect.set(rect);
    }

    public void setMinSize(int minWidth, int minHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    public void setSurfaceSize(int maxWidth, int maxHeight, float scaleX, float scaleY) {
        // Example: a 1080 px wide surface at scaleX 2 gives a maxWidth of 540; a zero scale gives
        // infinity.
        this.maxWidth = maxWidth / scaleX;
        this.maxHeight = maxHeight / scaleY;
    }

    public float getMinWidth() {
        return minWidth;
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    public float getMinHeight() {
        return minHeight;
    }

    public float getMaxHeight() {
        return maxHeight;
    }

    /**
     * The handle within radius of the touch: a corner first, then an edge, then the inside
     * (CENTER). Null when the touch is outside all of them.
     */
    public CropResizer findResizer(float x, float y, float radius) {
        boolean left = Math.abs(x - rect.left) <= radius;
        boolean right = Math.abs(x - rect.right) <= radius;
        boolean top = Math.abs(y - rect.top) <= radius;
        boolean bottom = Math.abs(y - rect.bottom) <= radius;
        // Example: for a rect spanning x 0 to 100 with radius 10, x = 105 sets right and inX but
        // not left.
        boolean inX = x > rect.left - radius && x < rect.right + radius;
        boolean inY = y > rect.top - radius && y < rect.bottom + radius;
        Position position = null;
        // Corners are tested first, so a touch near two edges picks the corner rather than one
        // edge.
        if (left && top) {
            position = Position.TOP_LEFT;
        } else if (right && top) {
            position = Position.TOP_RIGHT;
        } else if (left && bottom) {
            position = Position.BOTTOM_LEFT;
        } else if (right && bottom) {
            position = Position.BOTTOM_RIGHT;
        } else if (left && inY) {
            position = Position.LEFT;
        } else if (right && inY) {
            position = Position.RIGHT;
        } else if (top && inX) {
            position = Position.TOP;
        } else if (bottom && inX) {
            position = Position.BOTTOM;
        } else if (rect.contains(x, y)) {
            position = Position.CENTER;
        }
        return position != null ? new CropResizer(position, this, x, y) : null;
    }
}
