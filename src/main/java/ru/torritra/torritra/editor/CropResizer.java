/*
 * Computes each step of a crop-handle drag by changing the caller's RectF in place. The
 * constructor records the gap between the touch and the grabbed handle, and resize adds that gap
 * to every touch before moving the rectangle or clamping one or two edges. The per-edge clamp
 * methods damp overshoot by shrinking the stored gap, snap to the bounds, enforce the size limits
 * and, in ratio mode, cap the edge so the derived side still fits. The gap persists across calls,
 * so one instance belongs to one gesture. moveBy works from the last touch point instead of the
 * gap.
 */
package ru.torritra.torritra.editor;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Drives one drag gesture on a crop rectangle: moves one handle, or the whole rectangle for
 * CENTER, inside the bounds. Width stays within minWidth..maxWidth. In the clamp methods,
 * height stays within minHeight..maxHeight.
 */
public final class CropResizer {
    private final Position position;
    /**
     * lastX and lastY change only in moveBy. resize never reads them.
     */
    private float lastX;
    private float lastY;
    /**
     * Starts as handle minus touch and is reduced by the damping steps during the gesture, so
     * later touches map to positions nearer the view.
     */
    private final PointF offset;
    /**
     * The limits are copied once, so settings changed later do not affect this gesture.
     */
    private final float minWidth;
    private final float minHeight;
    private final float maxWidth;
    private final float maxHeight;

    public CropResizer(Position position, CropSettings settings, float currentX, float currentY) {
        this.position = position;
        this.lastX = currentX;
        this.lastY = currentY;
        this.offset = new PointF();
        this.minWidth = settings.getMinWidth();
        this.minHeight = settings.getMinHeight();
        this.maxWidth = settings.getMaxWidth();
        this.maxHeight = settings.getMaxHeight();

        // Must run before the first resize, since resize adds this offset to every touch.
        this.setOffsetForHandle(settings.getRect(), this.lastX, this.lastY);
    }

    // Width-to-height ratio of the rectangle spanned by the two points
    private float slope(float left, float top, float right, float bottom) {
        // A zero height yields an infinite or NaN float instead of throwing.
        return (right - left) / (bottom - top);
    }

    private void adjustBottomToRatio(RectF rect, float ratio) {
        // Keeps width / height equal to ratio. For example, width 300 and ratio 1.5 set the height to 200.
        rect.bottom = (rect.top + (rect.width() / ratio));
    }

    // Remembers the distance between the touch point and the dragged handle
    private void setOffsetForHandle(RectF rect, float touchX, float touchY) {
        float x;
        float y;
        // Edge handles leave the axis they do not move at zero. For example, a left edge at 100
        // and a touch at 110 give offset.x -10, so a later touch at 210 targets left 200.
        switch (this.position) {
            case TOP_LEFT:
                x = rect.left - touchX;
                y = rect.top - touchY;
                break;
            case TOP_RIGHT:
                x = rect.right - touchX;
                y = rect.top - touchY;
                break;
            case BOTTOM_LEFT:
                x = rect.left - touchX;
                y = rect.bottom - touchY;
                break;
            case BOTTOM_RIGHT:
                x = rect.right - touchX;
                y = rect.bottom - touchY;
                break;
            case LEFT:
                x = rect.left - touchX;
                y = 0;
                break;
            case TOP:
                x = 0;
                y = rect.top - touchY;
                break;
            case RIGHT:
                x = rect.right - touchX;
                y = 0;
                break;
            case BOTTOM:
                x = 0;
                y = rect.bottom - touchY;
                break;
            case CENTER:
                x = rect.centerX() - touchX;
                y = rect.centerY() - touchY;
                break;
            default:
                x = 0;
                y = 0;
                break;
        }
        this.offset.x = x;
        this.offset.y = y;
    }

    /**
     * x and y already include the grab offset, margin is the edge margin and ratio the width/height
     * target. At a corner, if the dragged point spans a shape wider than ratio, the vertical edge
     * leads and the horizontal one is derived. For example, with ratio 1, right 300, bottom 300 and a
     * touch at (100,150), the slope is 200/150 ≈ 1.33, so left leads and top is recomputed.
     */
    private void resizeWithRatio(RectF rect, float x, float y, RectF bounds, int viewWidth, int viewHeight, float margin, float ratio) {
        // At a corner, the leading edge is clamped first and the other is derived from its new
        // width or height. Edge handles clamp one edge and then re-center the other dimension
        // through fitAspectVertical or fitAspectHorizontal.
        switch (this.position) {
            case TOP_LEFT:
                if (this.slope(x, y, rect.right, rect.bottom) >= ratio) {
                    // movesTop is true because top is derived next, so clampLeft caps the width
                    // against the space above rect.bottom.
                    this.clampLeft(rect, x, bounds, margin, ratio, true, false);
                    this.adjustTopToRatio(rect, ratio);
                    return;
                }
                // The break falls through to adjustLeftToRatio at the end, which derives left from
                // the new height.
                this.clampTop(rect, y, bounds, margin, ratio, true, false);
                break;
            case TOP_RIGHT:
                if (this.slope(rect.left, y, x, rect.bottom) >= ratio) {
                    this.clampRight(rect, x, bounds, viewWidth, margin, ratio, true, false);
                    this.adjustTopToRatio(rect, ratio);
                    return;
                }
                // Right is derived from the new height, so clampTop caps the height against the
                // space right of rect.left.
                this.clampTop(rect, y, bounds, margin, ratio, false, true);
                this.adjustRightToRatio(rect, ratio);
                return;
            case BOTTOM_LEFT:
                if (this.slope(x, rect.top, rect.right, y) >= ratio) {
                    this.clampLeft(rect, x, bounds, margin, ratio, false, true);
                    this.adjustBottomToRatio(rect, ratio);
                    return;
                }
                // As in TOP_LEFT, the break lets adjustLeftToRatio derive left.
                this.clampBottom(rect, y, bounds, viewHeight, margin, ratio, true, false);
                break;
            case BOTTOM_RIGHT:
                if (this.slope(rect.left, rect.top, x, y) >= ratio) {
                    this.clampRight(rect, x, bounds, viewWidth, margin, ratio, false, true);
                    this.adjustBottomToRatio(rect, ratio);
                    return;
                }
                this.clampBottom(rect, y, bounds, viewHeight, margin, ratio, false, true);
                this.adjustRightToRatio(rect, ratio);
                return;
            case LEFT:
                // Both flags are true because fitAspectVertical grows or shrinks the height around
                // its center, so the full bounds height is the available room.
                this.clampLeft(rect, x, bounds, margin, ratio, true, true);
                this.fitAspectVertical(rect, bounds, ratio);
                return;
            case TOP:
                this.clampTop(rect, y, bounds, margin, ratio, true, true);
                this.fitAspectHorizontal(rect, bounds, ratio);
                return;
            case RIGHT:
                this.clampRight(rect, x, bounds, viewWidth, margin, ratio, true, true);
                this.fitAspectVertical(rect, bounds, ratio);
                return;
            case BOTTOM:
                this.clampBottom(rect, y, bounds, viewHeight, margin, ratio, true, true);
                this.fitAspectHorizontal(rect, bounds, ratio);
                return;
            default:
                return;
        }
        // Reached only by the two breaks, where the horizontal edge led at a left corner.
        this.adjustLeftToRatio(rect, ratio);
    }

    public void moveBy(RectF rect, float x, float y, RectF bounds, int viewWidth, int viewHeight, float margin) {
        // Moves by the change since the previous point, not by the grab offset. From (100,100) to
        // (110,95), the rectangle shifts by +10 and -5.
        rect.offset(-(this.lastX - x), -(this.lastY - y));
        this.keepInside(rect, bounds, margin);
        this.lastX = x;
        this.lastY = y;
    }

    private void resizeFree(RectF rect, float x, float y, RectF bounds, int viewWidth, int viewHeight, float margin) {
        switch (this.position) {
            case TOP_LEFT:
                // Passing 0 as the ratio skips the ratio blocks. The vertical edge is clamped
                // first because clampLeft and clampRight read rect.top and rect.bottom for their
                // overflow check.
                this.clampTop(rect, y, bounds, margin, 0, false, false);
                this.clampLeft(rect, x, bounds, margin, 0, false, false);
                return;
            case TOP_RIGHT:
                this.clampTop(rect, y, bounds, margin, 0, false, false);
                this.clampRight(rect, x, bounds, viewWidth, margin, 0, false, false);
                return;
            case BOTTOM_LEFT:
                this.clampBottom(rect, y, bounds, viewHeight, margin, 0, false, false);
                this.clampLeft(rect, x, bounds, margin, 0, false, false);
                return;
            case BOTTOM_RIGHT:
                this.clampBottom(rect, y, bounds, viewHeight, margin, 0, false, false);
                this.clampRight(rect, x, bounds, viewWidth, margin, 0, false, false);
                return;
            case LEFT:
                this.clampLeft(rect, x, bounds, margin, 0, false, false);
                return;
            case TOP:
                this.clampTop(rect, y, bounds, margin, 0, false, false);
                return;
            case RIGHT:
                this.clampRight(rect, x, bounds, viewWidth, margin, 0, false, false);
                return;
            case BOTTOM:
                this.clampBottom(rect, y, bounds, viewHeight, margin, 0, false, false);
                return;
            default:
                return;
        }
    }

    private void adjustTopToRatio(RectF rect, float ratio) {
        // For example, bottom 500, width 300 and ratio 1.5 give top 300.
        rect.top = (rect.bottom - (rect.width() / ratio));
    }

    private void fitAspectHorizontal(RectF rect, RectF bounds, float ratio) {
        // Insets each side by half the surplus width, keeping the center. Width 400, height 100
        // and ratio 2 inset 100 per side to width 200. A negative surplus widens the rectangle,
        // and the two shifts then move it back inside the bounds.
        rect.inset(((rect.width() - (rect.height() * ratio)) / 2), 0);
        if (rect.left < bounds.left) {
            rect.offset((bounds.left - rect.left), 0);
        }
        if (rect.right > bounds.right) {
            rect.offset((bounds.right - rect.right), 0);
        }
    }

    private void fitAspectVertical(RectF rect, RectF bounds, float ratio) {
        // For example, width 300, ratio 1.5 and height 260 inset 30 from top and bottom, leaving
        // height 200.
        rect.inset(0, ((rect.height() - (rect.width() / ratio)) / 2));
        if (rect.top < bounds.top) {
            rect.offset(0, (bounds.top - rect.top));
        }
        if (rect.bottom > bounds.bottom) {
            rect.offset(0, (bounds.bottom - rect.bottom));
        }
    }

    /**
     * margin only widens the trigger zone. The shift aligns to the bound itself, not the margin. Right
     * and bottom are checked after left and top, so they win when the rectangle is larger than the
     * bounds.
     */
    private void keepInside(RectF rect, RectF bounds, float margin) {
        // For example, bounds.left 0, margin 10 and rect.left 5 shift the rectangle by -5 to left
        // 0.
        if (rect.left < (bounds.left + margin)) {
            rect.offset((bounds.left - rect.left), 0);
        }
        if (rect.top < (bounds.top + margin)) {
            rect.offset(0, (bounds.top - rect.top));
        }
        if (rect.right > (bounds.right - margin)) {
            rect.offset((bounds.right - rect.right), 0);
        }
        if (rect.bottom > (bounds.bottom - margin)) {
            rect.offset(0, (bounds.bottom - rect.bottom));
        }
    }

    private void adjustLeftToRatio(RectF rect, float ratio) {
        // For example, right 600, height 200 and ratio 1.5 give left 300.
        rect.left = (rect.right - (rect.height() * ratio));
    }

    private void adjustRightToRatio(RectF rect, float ratio) {
        rect.right = (rect.left + (rect.height() * ratio));
    }

    /**
     * x is the target left x, margin the snap margin, ratio the ratio (0 means free), and movesTop and movesBottom choose
     * how the ratio case caps the new left edge. If the rectangle already overflows vertically,
     * only that edge is pulled in and left is unchanged for this event.
     */
    private void clampLeft(RectF rect, float x, RectF bounds, float margin, float ratio, boolean movesTop, boolean movesBottom) {
        float left;
        boolean overflowsBottom = rect.bottom > bounds.bottom;
        boolean overflowsTop = rect.top < bounds.top;
        if (overflowsBottom || overflowsTop) {
            if (overflowsBottom) {
                // The overflowing edge moves to margin inside the bound, not onto it as keepInside
                // does.
                rect.bottom = (bounds.bottom - margin);
            }
            if (overflowsTop) {
                rect.top = (bounds.top + margin);
                return;
            }
            return;
        }
        // Dampen movement past the view edge
        if (x < 0.0f) {
            // For example, x -21 gives left -20, and offset.x rises by about 18.18, pulling later
            // targets back toward the view.
            left = x / 1.05f;
            offset.x -= (left / 1.1f);
        } else {
            left = x;
        }
        if (left < bounds.left) {
            // Half the overshoot goes into the offset. With left 40 and bounds.left 50, offset.x
            // grows by 5.
            offset.x -= ((left - bounds.left) / 2.0f);
        }
        // Snaps to the bound when within margin of it. The snap is repeated after the width limits
        // because they can move the edge back near the bound.
        if (left - bounds.left < margin) {
            left = bounds.left;
        }
        // The minimum is applied before the maximum, so maxWidth wins if the two conflict.
        if (rect.right - left < minWidth) {
            left = rect.right - minWidth;
        }
        if (rect.right - left > maxWidth) {
            left = rect.right - maxWidth;
        }
        if (left - bounds.left < margin) {
            left = bounds.left;
        }
        if (ratio > 0.0f) {
            float right = rect.right;
            // This is the height the ratio implies, checked against minHeight..maxHeight. For
            // example, right 400, ratio 2 and minHeight 100 push left to at most 200.
            float height = (right - left) / ratio;
            if (height < minHeight) {
                // Math.max keeps the edge at or right of bounds.left, so the implied height can
                // stay under minHeight when the bound is close.
                left = Math.max(bounds.left, right - (minHeight * ratio));
                height = (rect.right - left) / ratio;
            }
            if (height > maxHeight) {
                // For example, right 400, ratio 2 and maxHeight 150 move left to 100, unless
                // bounds.left is larger.
                left = Math.max(bounds.left, rect.right - (maxHeight * ratio));
                height = (rect.right - left) / ratio;
            }
            // room is the space the derived height may use. It stays 0, meaning no cap, unless a
            // branch below sets it.
            float room = 0;
            if (movesTop && movesBottom) {
                // Here height holds bounds.left as the lower limit for the final Math.max, and
                // room is the full bounds height.
                height = bounds.left;
                right = rect.right;
                room = bounds.height();
            } else {
                if (movesTop && rect.bottom - height < bounds.top) {
                    // Caps the width so the derived height still fits between rect.bottom and
                    // bounds.top.
                    left = Math.max(bounds.left, rect.right - ((rect.bottom - bounds.top) * ratio));
                    height = (rect.right - left) / ratio;
                }
                if (movesBottom && rect.top + height > bounds.bottom) {
                    height = bounds.left;
                    right = rect.right;
                    // When bottom is derived, the space runs from rect.top down to bounds.bottom.
                    room = bounds.bottom - rect.top;
                }
            }
            if (room > 0) {
                // left at least right minus room times ratio keeps the derived height within room,
                // and the other term keeps left at or right of bounds.left. Right 500, room 200
                // and ratio 1.5 give left at least 200.
                left = Math.max(left, Math.max(height, right - (room * ratio)));
            }
        }
        rect.left = left;
    }

    /**
     * Mirror of clampLeft for the top edge. Here the height is limited directly by
     * minHeight..maxHeight, and the implied width by minWidth..maxWidth.
     */
    private void clampTop(RectF rect, float y, RectF bounds, float margin, float ratio, boolean movesLeft, boolean movesRight) {
        float top;
        boolean overflowsRight = rect.right > bounds.right;
        boolean overflowsLeft = rect.left < bounds.left;
        if (overflowsRight || overflowsLeft) {
            if (overflowsRight) {
                rect.right = (bounds.right - margin);
            }
            if (overflowsLeft) {
                rect.left = (bounds.left + margin);
                return;
            }
            return;
        }
        if (y < 0.0f) {
            top = y / 1.05f;
            // For example, y -21 gives top -20, and offset.y rises by about 18.18.
            offset.y -= (top / 1.1f);
        } else {
            top = y;
        }
        if (top < bounds.top) {
            offset.y -= ((top - bounds.top) / 2.0f);
        }
        if (top - bounds.top < margin) {
            top = bounds.top;
        }
        if (rect.bottom - top < minHeight) {
            // As in clampLeft, maxHeight is applied after minHeight and wins if they conflict.
            top = rect.bottom - minHeight;
        }
        if (rect.bottom - top > maxHeight) {
            top = rect.bottom - maxHeight;
        }
        if (top - bounds.top < margin) {
            top = bounds.top;
        }
        if (ratio > 0.0f) {
            float bottom = rect.bottom;
            // ratio is width/height, so this is the width the new top implies. For example, height
            // 150 and ratio 2 give 300.
            float width = (bottom - top) * ratio;
            if (width < minWidth) {
                top = Math.max(bounds.top, bottom - (minWidth / ratio));
                width = (rect.bottom - top) * ratio;
            }
            if (width > maxWidth) {
                top = Math.max(bounds.top, rect.bottom - (maxWidth / ratio));
                width = (rect.bottom - top) * ratio;
            }
            float room = 0.0f;
            if (movesLeft && movesRight) {
                // width holds bounds.top as the floor for the final Math.max, and room is the full
                // bounds width.
                width = bounds.top;
                bottom = rect.bottom;
                room = bounds.width();
            } else {
                if (movesLeft && rect.right - width < bounds.left) {
                    top = Math.max(bounds.top, rect.bottom - ((rect.right - bounds.left) / ratio));
                    width = (rect.bottom - top) * ratio;
                }
                if (movesRight && rect.left + width > bounds.right) {
                    width = bounds.top;
                    bottom = rect.bottom;
                    // When right is derived, the space runs from rect.left to bounds.right.
                    room = bounds.right - rect.left;
                }
            }
            if (room > 0.0f) {
                // top at least bottom minus room divided by ratio keeps the derived width within
                // room. Bottom 500, room 300 and ratio 2 give top at least 350.
                top = Math.max(top, Math.max(width, bottom - (room / ratio)));
            }
        }
        rect.top = top;
    }

    /**
     * Mirror of clampLeft for the right edge. The damping starts only past viewWidth, the view width, not
     * at the bounds.
     */
    private void clampRight(RectF rect, float x, RectF bounds, int viewWidth, float margin, float ratio, boolean movesTop, boolean movesBottom) {
        float right;
        boolean overflowsBottom = rect.bottom > bounds.bottom;
        boolean overflowsTop = rect.top < bounds.top;
        if (overflowsBottom || overflowsTop) {
            if (overflowsBottom) {
                rect.bottom = (bounds.bottom - margin);
            }
            if (overflowsTop) {
                rect.top = (bounds.top + margin);
                return;
            }
            return;
        }
        if (x > viewWidth) {
            // For example, viewWidth 1000 and x 1021 give 1020.
            right = ((x - viewWidth) / 1.05f) + viewWidth;
            // offset.x drops by about 18.18 for that example, pulling later targets back toward
            // the view.
            offset.x -= ((right - viewWidth) / 1.1f);
        } else {
            right = x;
        }
        if (right > bounds.right) {
            // For example, right 1030 and bounds.right 1000 lower offset.x by 15.
            offset.x -= ((right - bounds.right) / 2.0f);
        }
        if (bounds.right - right < margin) {
            right = bounds.right;
        }
        if (right - rect.left < minWidth) {
            right = rect.left + minWidth;
        }
        if (right - rect.left > maxWidth) {
            right = rect.left + maxWidth;
        }
        if (bounds.right - right < margin) {
            right = bounds.right;
        }
        if (ratio > 0.0f) {
            float left = rect.left;
            float height = (right - left) / ratio;
            if (height < minHeight) {
                // Math.min keeps the edge at or left of bounds.right, so minHeight may be missed
                // near the bound.
                right = Math.min(bounds.right, left + (minHeight * ratio));
                height = (right - rect.left) / ratio;
            }
            if (height > maxHeight) {
                right = Math.min(bounds.right, rect.left + (maxHeight * ratio));
                height = (right - rect.left) / ratio;
            }
            float room = 0;
            if (movesTop && movesBottom) {
                // height holds bounds.right as the ceiling for the final Math.min.
                height = bounds.right;
                left = rect.left;
                room = bounds.height();
            } else {
                if (movesTop && rect.bottom - height < bounds.top) {
                    right = Math.min(bounds.right, rect.left + ((rect.bottom - bounds.top) * ratio));
                    height = (right - rect.left) / ratio;
                }
                if (movesBottom && rect.top + height > bounds.bottom) {
                    height = bounds.right;
                    left = rect.left;
                    room = bounds.bottom - rect.top;
                }
            }
            if (room > 0) {
                // right at most left plus room times ratio keeps the derived height within room,
                // and at most bounds.right. Left 100, room 200 and ratio 1.5 cap right at 400.
                right = Math.min(right, Math.min(height, left + (room * ratio)));
            }
        }
        rect.right = right;
    }

    /**
     * Mirror of clampTop for the bottom edge. The damping starts past viewHeight, the view height.
     */
    private void clampBottom(RectF rect, float y, RectF bounds, int viewHeight, float margin, float ratio, boolean movesLeft, boolean movesRight) {
        float bottom;
        boolean overflowsRight = rect.right > bounds.right;
        boolean overflowsLeft = rect.left < bounds.left;
        if (overflowsRight || overflowsLeft) {
            if (overflowsRight) {
                rect.right = (bounds.right - margin);
            }
            if (overflowsLeft) {
                rect.left = (bounds.left + margin);
                return;
            }
            return;
        }
        if (y > viewHeight) {
            // For example, viewHeight 800 and y 821 give 820, and offset.y drops by about 18.18.
            bottom = ((y - viewHeight) / 1.05f) + viewHeight;
            offset.y -= ((bottom - viewHeight) / 1.1f);
        } else {
            bottom = y;
        }
        if (bottom > bounds.bottom) {
            offset.y -= ((bottom - bounds.bottom) / 2.0f);
        }
        if (bounds.bottom - bottom < margin) {
            bottom = bounds.bottom;
        }
        if (bottom - rect.top < minHeight) {
            bottom = rect.top + minHeight;
        }
        if (bottom - rect.top > maxHeight) {
            bottom = rect.top + maxHeight;
        }
        if (bounds.bottom - bottom < margin) {
            bottom = bounds.bottom;
        }
        if (ratio > 0.0f) {
            float top = rect.top;
            float width = (bottom - top) * ratio;
            if (width < minWidth) {
                bottom = Math.min(bounds.bottom, top + (minWidth / ratio));
                width = (bottom - rect.top) * ratio;
            }
            if (width > maxWidth) {
                bottom = Math.min(bounds.bottom, rect.top + (maxWidth / ratio));
                width = (bottom - rect.top) * ratio;
            }
            float room = 0.0f;
            if (movesLeft && movesRight) {
                // width holds bounds.bottom as the ceiling for the final Math.min.
                width = bounds.bottom;
                top = rect.top;
                room = bounds.width();
            } else {
                if (movesLeft && rect.right - width < bounds.left) {
                    bottom = Math.min(bounds.bottom, rect.top + ((rect.right - bounds.left) / ratio));
                    width = (bottom - rect.top) * ratio;
                }
                if (movesRight && rect.left + width > bounds.right) {
                    width = bounds.bottom;
                    top = rect.top;
                    room = bounds.right - rect.left;
                }
            }
            if (room > 0.0f) {
                // bottom at most top plus room divided by ratio keeps the derived width within
                // room. Top 100, room 300 and ratio 2 cap bottom at 250.
                bottom = Math.min(bottom, Math.min(width, top + (room / ratio)));
            }
        }
        rect.bottom = bottom;
    }

    /**
     * touchX and touchY are raw touch coordinates. The stored offset turns them into handle coordinates
     * before any clamping.
     */
    public void resize(RectF rect, float touchX, float touchY, RectF bounds, int viewWidth, int viewHeight, float margin, boolean keepRatio, float ratio) {
        float x=touchX+this.offset.x;
        float y=touchY+this.offset.y;
        // CENTER always moves the whole rectangle and ignores keepRatio and ratio.
        if (this.position == Position.CENTER) {
            this.moveWithinBounds(rect, x, y, bounds, viewWidth, viewHeight, margin);
        } else if (keepRatio) {
            this.resizeWithRatio(rect, x, y, bounds, viewWidth, viewHeight, margin, ratio);
        } else {
            this.resizeFree(rect, x, y, bounds, viewWidth, viewHeight, margin);
        }
    }

    private void moveWithinBounds(RectF rect, float x, float y, RectF bounds, int viewWidth, int viewHeight, float margin) {
        // x and y are the target center, because a CENTER offset is measured from the center.
        float dx = x - rect.centerX();
        float dy = y - rect.centerY();
        // A step that would leave the view or the bounds is shrunk by 1.05 and half of it goes
        // into the offset. A step of 21 becomes 20 and offset.x drops by 10, so the finger must
        // travel further on later events.
        if (rect.left + dx < 0 || rect.right + dx > viewWidth || rect.left + dx < bounds.left || rect.right + dx > bounds.right) {
            dx /= 1.05f;
            offset.x -= (dx / 2.0f);
        }
        if (rect.top + dy < 0 || rect.bottom + dy > viewHeight || rect.top + dy < bounds.top || rect.bottom + dy > bounds.bottom) {
            dy /= 1.05f;
            offset.y -= (dy / 2.0f);
        }
        rect.offset((dx), dy);
        // Damping only slows the move, so keepInside still pulls the rectangle back inside the
        // bounds.
        keepInside(rect, bounds, margin);
    }

}
