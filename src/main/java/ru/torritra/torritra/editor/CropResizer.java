package ru.torritra.torritra.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Drives one drag gesture on a crop rectangle: moves one handle, or the whole rectangle for
 * CENTER, inside the bounds rectF2. Width stays within minWidth..maxWidth. In the clamp methods,
 * height stays within minRatio..maxRatio.
 */
public final class CropResizer {
    private final Position position;
    private float lastX;
    private float lastY;
    private final PointF offset;
    private final float minWidth;
    private final float minRatio;
    private final float maxWidth;
    private final float maxRatio;

    public CropResizer(Position position, CropSettings settings, float currentX, float currentY) {
        this.position = position;
        this.lastX = currentX;
        this.lastY = currentY;
        final String simpleName = this.getClass().getSimpleName();
        this.offset = new PointF();
        new Matrix();
        this.minWidth = settings.getMinWidth();
        this.minRatio = settings.getMinRatio();
        this.maxWidth = settings.getMaxWidth();
        this.maxRatio = settings.getMaxRatio();

        // Computed once from the first touch, so later resize calls put the handle where it was
        // grabbed rather than under the fingertip.
        this.setOffsetForHandle(settings.getRect(), this.lastX, this.lastY);
    }

    // Width-to-height ratio of the rectangle spanned by the two points
    private float slope(float f, float f2, float f3, float f4) {
        // Divides the x span by the y span, so two points at the same y give infinity or NaN. For
        // example, (0,0) and (200,100) give 2.0.
        return (f3 - f) / (f4 - f2);
    }

    private void adjustBottomToRatio(RectF rectF, float f) {
        // Keeps width / height equal to f. For example, width 300 and f 1.5 set the height to 200.
        rectF.bottom = (rectF.top + (rectF.width() / f));
    }

    // Remembers the distance between the touch point and the dragged handle
    private void setOffsetForHandle(RectF rectF, float f, float f2) {
        float x;
        float y;
        // Edge handles leave the other axis at zero, so the touch only moves their own coordinate.
        // CENTER stores the distance to the centre for moveWithinBounds.
        switch (this.position) {
            case TOP_LEFT:
                x = rectF.left - f;
                y = rectF.top - f2;
                break;
            case TOP_RIGHT:
                x = rectF.right - f;
                y = rectF.top - f2;
                break;
            case BOTTOM_LEFT:
                x = rectF.left - f;
                y = rectF.bottom - f2;
                break;
            case BOTTOM_RIGHT:
                x = rectF.right - f;
                y = rectF.bottom - f2;
                break;
            case LEFT:
                x = rectF.left - f;
                y = 0;
                break;
            case TOP:
                x = 0;
                y = rectF.top - f2;
                break;
            case RIGHT:
                x = rectF.right - f;
                y = 0;
                break;
            case BOTTOM:
                x = 0;
                y = rectF.bottom - f2;
                break;
            case CENTER:
                x = rectF.centerX() - f;
                y = rectF.centerY() - f2;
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
     * x and y already include the grab offset, f3 is the edge margin and f4 the width/height
     * target. At a corner, if the dragged point spans a shape wider than f4, the vertical edge
     * leads and the horizontal one is derived. For example, with f4 1, right 300, bottom 300 and a
     * touch at (100,150), the slope is 200/150 ≈ 1.33, so left leads and top is recomputed.
     */
    private void resizeWithRatio(RectF rectF, float f, float f2, RectF rectF2, int width, int height, float f3, float f4) {
        switch (this.position) {
            case TOP_LEFT:
                if (this.slope(f, f2, rectF.right, rectF.bottom) >= f4) {
                    this.clampLeft(rectF, f, rectF2, f3, f4, true, false);
                    this.adjustTopToRatio(rectF, f4);
                    return;
                }
                this.clampTop(rectF, f2, rectF2, f3, f4, true, false);
                // Falls through to adjustLeftToRatio after the switch, as BOTTOM_LEFT does too.
                break;
            case TOP_RIGHT:
                if (this.slope(rectF.left, f2, f, rectF.bottom) >= f4) {
                    this.clampRight(rectF, f, rectF2, width, f3, f4, true, false);
                    this.adjustTopToRatio(rectF, f4);
                    return;
                }
                this.clampTop(rectF, f2, rectF2, f3, f4, false, true);
                this.adjustRightToRatio(rectF, f4);
                return;
            case BOTTOM_LEFT:
                if (this.slope(f, rectF.top, rectF.right, f2) >= f4) {
                    this.clampLeft(rectF, f, rectF2, f3, f4, false, true);
                    this.adjustBottomToRatio(rectF, f4);
                    return;
                }
                this.clampBottom(rectF, f2, rectF2, height, f3, f4, true, false);
                break;
            case BOTTOM_RIGHT:
                if (this.slope(rectF.left, rectF.top, f, f2) >= f4) {
                    this.clampRight(rectF, f, rectF2, width, f3, f4, false, true);
                    this.adjustBottomToRatio(rectF, f4);
                    return;
                }
                this.clampBottom(rectF, f2, rectF2, height, f3, f4, false, true);
                this.adjustRightToRatio(rectF, f4);
                return;
            case LEFT:
                this.clampLeft(rectF, f, rectF2, f3, f4, true, true);
                // An edge handle changes one dimension, and fitAspect then resizes the other
                // around its centre.
                this.fitAspectVertical(rectF, rectF2, f4);
                return;
            case TOP:
                this.clampTop(rectF, f2, rectF2, f3, f4, true, true);
                this.fitAspectHorizontal(rectF, rectF2, f4);
                return;
            case RIGHT:
                this.clampRight(rectF, f, rectF2, width, f3, f4, true, true);
                this.fitAspectVertical(rectF, rectF2, f4);
                return;
            case BOTTOM:
                this.clampBottom(rectF, f2, rectF2, height, f3, f4, true, true);
                this.fitAspectHorizontal(rectF, rectF2, f4);
                return;
            default:
                return;
        }
        // Reached only from the TOP_LEFT and BOTTOM_LEFT height-led branches.
        this.adjustLeftToRatio(rectF, f4);
    }

    public void moveBy(RectF rectF, float x, float y, RectF rectF2, int i, int i2, float f) {
        // Shifts by the touch delta since the previous event. lastX and lastY are updated
        // afterwards, so a clamped move still measures the next delta from the real finger
        // position.
        rectF.offset(-(this.lastX - x), -(this.lastY - y));
        this.keepInside(rectF, rectF2, f);
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Passes 0 as the ratio, which skips every ratio block in the clamp methods.
     */
    private void resizeFree(RectF rectF, float f, float f2, RectF rectF2, int width, int height, float f3) {
        switch (this.position) {
            case TOP_LEFT:
                this.clampTop(rectF, f2, rectF2, f3, 0, false, false);
                this.clampLeft(rectF, f, rectF2, f3, 0, false, false);
                return;
            case TOP_RIGHT:
                this.clampTop(rectF, f2, rectF2, f3, 0, false, false);
                this.clampRight(rectF, f, rectF2, width, f3, 0, false, false);
                return;
            case BOTTOM_LEFT:
                this.clampBottom(rectF, f2, rectF2, height, f3, 0, false, false);
                this.clampLeft(rectF, f, rectF2, f3, 0, false, false);
                return;
            case BOTTOM_RIGHT:
                this.clampBottom(rectF, f2, rectF2, height, f3, 0, false, false);
                this.clampRight(rectF, f, rectF2, width, f3, 0, false, false);
                return;
            case LEFT:
                this.clampLeft(rectF, f, rectF2, f3, 0, false, false);
                return;
            case TOP:
                this.clampTop(rectF, f2, rectF2, f3, 0, false, false);
                return;
            case RIGHT:
                this.clampRight(rectF, f, rectF2, width, f3, 0, false, false);
                return;
            case BOTTOM:
                this.clampBottom(rectF, f2, rectF2, height, f3, 0, false, false);
                return;
            default:
                return;
        }
    }

    private void adjustTopToRatio(RectF rectF, float f) {
        rectF.top = (rectF.bottom - (rectF.width() / f));
    }

    private void fitAspectHorizontal(RectF rectF, RectF rectF2, float f) {
        // Trims half the excess from each side, so the centre stays put. For example, height 100,
        // ratio 2 and width 300 give an inset of 50 per side and a width of 200. Right is checked
        // last, so a rectangle wider than the bounds ends up flush right.
        rectF.inset(((rectF.width() - (rectF.height() * f)) / 2), 0);
        if (rectF.left < rectF2.left) {
            rectF.offset((rectF2.left - rectF.left), 0);
        }
        if (rectF.right > rectF2.right) {
            rectF.offset((rectF2.right - rectF.right), 0);
        }
    }

    private void fitAspectVertical(RectF rectF, RectF rectF2, float f) {
        // Same as fitAspectHorizontal on the vertical axis. Bottom is checked last, so a rectangle
        // taller than the bounds ends flush with the bottom.
        rectF.inset(0, ((rectF.height() - (rectF.width() / f)) / 2));
        if (rectF.top < rectF2.top) {
            rectF.offset(0, (rectF2.top - rectF.top));
        }
        if (rectF.bottom > rectF2.bottom) {
            rectF.offset(0, (rectF2.bottom - rectF.bottom));
        }
    }

    /**
     * f only widens the trigger zone. The shift aligns to the bound itself, not the margin. Right
     * and bottom are checked after left and top, so they win when the rectangle is larger than the
     * bounds.
     */
    private void keepInside(RectF rectF, RectF rectF2, float f) {
        if (rectF.left < (rectF2.left + f)) {
            rectF.offset((rectF2.left - rectF.left), 0);
        }
        if (rectF.top < (rectF2.top + f)) {
            rectF.offset(0, (rectF2.top - rectF.top));
        }
        if (rectF.right > (rectF2.right - f)) {
            rectF.offset((rectF2.right - rectF.right), 0);
        }
        if (rectF.bottom > (rectF2.bottom - f)) {
            rectF.offset(0, (rectF2.bottom - rectF.bottom));
        }
    }

    private void adjustLeftToRatio(RectF rectF, float f) {
        rectF.left = (rectF.right - (rectF.height() * f));
    }

    private void adjustRightToRatio(RectF rectF, float f) {
        rectF.right = (rectF.left + (rectF.height() * f));
    }

    /**
     * f is the target left x, f2 the snap margin, f3 the ratio (0 means free), and z and z2 choose
     * how the ratio case caps the new left edge. If the rectangle already overflows vertically,
     * only that edge is pulled in and left is unchanged for this event.
     */
    private void clampLeft(RectF rectF, float f, RectF rectF2, float f2, float f3, boolean z, boolean z2) {
        float f4;
        boolean z3 = rectF.bottom > rectF2.bottom;
        boolean z4 = rectF.top < rectF2.top;
        if (z3 || z4) {
            if (z3) {
                rectF.bottom = (rectF2.bottom - f2);
            }
            if (z4) {
                rectF.top = (rectF2.top + f2);
                return;
            }
            return;
        }
        // Dampen movement past the view edge
        if (f < 0.0f) {
            // Each step reduces the offset, so the handle falls slightly behind the finger the
            // further it goes.
            f4 = f / 1.05f;
            offset.x -= (f4 / 1.1f);
        } else {
            f4 = f;
        }
        if (f4 < rectF2.left) {
            // Halves the overshoot into the offset, so dragging past the bound needs more finger
            // travel.
            offset.x -= ((f4 - rectF2.left) / 2.0f);
        }
        // Snaps to the bound when within f2 of it. The snap is repeated after the width limits
        // because they can move the edge back near the bound.
        if (f4 - rectF2.left < f2) {
            f4 = rectF2.left;
        }
        if (rectF.right - f4 < minWidth) {
            f4 = rectF.right - minWidth;
        }
        if (rectF.right - f4 > maxWidth) {
            f4 = rectF.right - maxWidth;
        }
        if (f4 - rectF2.left < f2) {
            f4 = rectF2.left;
        }
        if (f3 > 0.0f) {
            float right = rectF.right;
            // This is the height the ratio implies, checked against minRatio..maxRatio. For
            // example, right 400, f3 2 and minRatio 100 push left to at most 200.
            float width = (right - f4) / f3;
            if (width < minRatio) {
                f4 = Math.max(rectF2.left, right - (minRatio * f3));
                width = (rectF.right - f4) / f3;
            }
            if (width > maxRatio) {
                f4 = Math.max(rectF2.left, rectF.right - (maxRatio * f3));
                width = (rectF.right - f4) / f3;
            }
            float f5 = 0;
            if (z && z2) {
                width = rectF2.left;
                right = rectF.right;
                f5 = rectF2.height();
            } else {
                if (z && rectF.bottom - width < rectF2.top) {
                    // Caps the width so the derived height still fits between rectF.bottom and
                    // rectF2.top.
                    f4 = Math.max(rectF2.left, rectF.right - ((rectF.bottom - rectF2.top) * f3));
                    width = (rectF.right - f4) / f3;
                }
                if (z2 && rectF.top + width > rectF2.bottom) {
                    width = rectF2.left;
                    right = rectF.right;
                    f5 = rectF2.bottom - rectF.top;
                }
            }
            if (f5 > 0) {
                f4 = Math.max(f4, Math.max(width, right - (f5 * f3)));
            }
        }
        rectF.left = f4;
    }

    /**
     * Mirror of clampLeft for the top edge. Here the height is limited directly by
     * minRatio..maxRatio, and the implied width by minWidth..maxWidth.
     */
    private void clampTop(RectF rectF, float f, RectF rectF2, float f2, float f3, boolean z, boolean z2) {
        float f4;
        boolean z3 = rectF.right > rectF2.right;
        boolean z4 = rectF.left < rectF2.left;
        if (z3 || z4) {
            if (z3) {
                rectF.right = (rectF2.right - f2);
            }
            if (z4) {
                rectF.left = (rectF2.left + f2);
                return;
            }
            return;
        }
        if (f < 0.0f) {
            f4 = f / 1.05f;
            offset.y -= (f4 / 1.1f);
        } else {
            f4 = f;
        }
        if (f4 < rectF2.top) {
            offset.y -= ((f4 - rectF2.top) / 2.0f);
        }
        if (f4 - rectF2.top < f2) {
            f4 = rectF2.top;
        }
        if (rectF.bottom - f4 < minRatio) {
            f4 = rectF.bottom - minRatio;
        }
        if (rectF.bottom - f4 > maxRatio) {
            f4 = rectF.bottom - maxRatio;
        }
        if (f4 - rectF2.top < f2) {
            f4 = rectF2.top;
        }
        if (f3 > 0.0f) {
            float bottom = rectF.bottom;
            // f3 is width/height, so this is the width the new top implies. For example, height
            // 150 and f3 2 give 300.
            float width = (bottom - f4) * f3;
            if (width < minWidth) {
                f4 = Math.max(rectF2.top, bottom - (minWidth / f3));
                width = (rectF.bottom - f4) * f3;
            }
            if (width > maxWidth) {
                f4 = Math.max(rectF2.top, rectF.bottom - (maxWidth / f3));
                width = (rectF.bottom - f4) * f3;
            }
            float f5 = 0.0f;
            if (z && z2) {
                width = rectF2.top;
                bottom = rectF.bottom;
                f5 = rectF2.width();
            } else {
                if (z && rectF.right - width < rectF2.left) {
                    f4 = Math.max(rectF2.top, rectF.bottom - ((rectF.right - rectF2.left) / f3));
                    width = (rectF.bottom - f4) * f3;
                }
                if (z2 && rectF.left + width > rectF2.right) {
                    width = rectF2.top;
                    bottom = rectF.bottom;
                    f5 = rectF2.right - rectF.left;
                }
            }
            if (f5 > 0.0f) {
                f4 = Math.max(f4, Math.max(width, bottom - (f5 / f3)));
            }
        }
        rectF.top = f4;
    }

    /**
     * Mirror of clampLeft for the right edge. The damping starts only past i, the view width, not
     * at the bounds.
     */
    private void clampRight(RectF rectF, float f, RectF rectF2, int i, float f2, float f3, boolean z, boolean z2) {
        float f4;
        boolean z3 = rectF.bottom > rectF2.bottom;
        boolean z4 = rectF.top < rectF2.top;
        if (z3 || z4) {
            if (z3) {
                rectF.bottom = (rectF2.bottom - f2);
            }
            if (z4) {
                rectF.top = (rectF2.top + f2);
                return;
            }
            return;
        }
        if (f > i) {
            // For example, i 1000 and f 1021 give 1020.
            f4 = ((f - i) / 1.05f) + i;
            offset.x -= ((f4 - i) / 1.1f);
        } else {
            f4 = f;
        }
        if (f4 > rectF2.right) {
            offset.x -= ((f4 - rectF2.right) / 2.0f);
        }
        if (rectF2.right - f4 < f2) {
            f4 = rectF2.right;
        }
        if (f4 - rectF.left < minWidth) {
            f4 = rectF.left + minWidth;
        }
        if (f4 - rectF.left > maxWidth) {
            f4 = rectF.left + maxWidth;
        }
        if (rectF2.right - f4 < f2) {
            f4 = rectF2.right;
        }
        if (f3 > 0.0f) {
            float left = rectF.left;
            float width = (f4 - left) / f3;
            if (width < minRatio) {
                f4 = Math.min(rectF2.right, left + (minRatio * f3));
                width = (f4 - rectF.left) / f3;
            }
            if (width > maxRatio) {
                f4 = Math.min(rectF2.right, rectF.left + (maxRatio * f3));
                width = (f4 - rectF.left) / f3;
            }
            float f5 = 0;
            if (z && z2) {
                width = rectF2.right;
                left = rectF.left;
                f5 = rectF2.height();
            } else {
                if (z && rectF.bottom - width < rectF2.top) {
                    f4 = Math.min(rectF2.right, rectF.left + ((rectF.bottom - rectF2.top) * f3));
                    width = (f4 - rectF.left) / f3;
                }
                if (z2 && rectF.top + width > rectF2.bottom) {
                    width = rectF2.right;
                    left = rectF.left;
                    f5 = rectF2.bottom - rectF.top;
                }
            }
            if (f5 > 0) {
                f4 = Math.min(f4, Math.min(width, left + (f5 * f3)));
            }
        }
        rectF.right = f4;
    }

    /**
     * Mirror of clampTop for the bottom edge. The damping starts past i, the view height.
     */
    private void clampBottom(RectF rectF, float f, RectF rectF2, int i, float f2, float f3, boolean z, boolean z2) {
        float f4;
        boolean z3 = rectF.right > rectF2.right;
        boolean z4 = rectF.left < rectF2.left;
        if (z3 || z4) {
            if (z3) {
                rectF.right = (rectF2.right - f2);
            }
            if (z4) {
                rectF.left = (rectF2.left + f2);
                return;
            }
            return;
        }
        if (f > i) {
            f4 = ((f - i) / 1.05f) + i;
            offset.y -= ((f4 - i) / 1.1f);
        } else {
            f4 = f;
        }
        if (f4 > rectF2.bottom) {
            offset.y -= ((f4 - rectF2.bottom) / 2.0f);
        }
        if (rectF2.bottom - f4 < f2) {
            f4 = rectF2.bottom;
        }
        if (f4 - rectF.top < minRatio) {
            f4 = rectF.top + minRatio;
        }
        if (f4 - rectF.top > maxRatio) {
            f4 = rectF.top + maxRatio;
        }
        if (rectF2.bottom - f4 < f2) {
            f4 = rectF2.bottom;
        }
        if (f3 > 0.0f) {
            float top = rectF.top;
            float width = (f4 - top) * f3;
            if (width < minWidth) {
                f4 = Math.min(rectF2.bottom, top + (minWidth / f3));
                width = (f4 - rectF.top) * f3;
            }
            if (width > maxWidth) {
                f4 = Math.min(rectF2.bottom, rectF.top + (maxWidth / f3));
                width = (f4 - rectF.top) * f3;
            }
            float f5 = 0.0f;
            if (z && z2) {
                width = rectF2.bottom;
                top = rectF.top;
                f5 = rectF2.width();
            } else {
                if (z && rectF.right - width < rectF2.left) {
                    f4 = Math.min(rectF2.bottom, rectF.top + ((rectF.right - rectF2.left) / f3));
                    width = (f4 - rectF.top) * f3;
                }
                if (z2 && rectF.left + width > rectF2.right) {
                    width = rectF2.bottom;
                    top = rectF.top;
                    f5 = rectF2.right - rectF.left;
                }
            }
            if (f5 > 0.0f) {
                f4 = Math.min(f4, Math.min(width, top + (f5 / f3)));
            }
        }
        rectF.bottom = f4;
    }

    /**
     * f and f2 are raw touch coordinates. The stored offset turns them into handle coordinates
     * before any clamping.
     */
    public void resize(RectF rectF, float f, float f2, RectF rectF2, int width, int height, float f3, boolean z, float f4) {
        float x=f+this.offset.x;
        float y=f2+this.offset.y;
        if (this.position == Position.CENTER) {
            this.moveWithinBounds(rectF, x, y, rectF2, width, height, f3);
        } else if (z) {
            this.resizeWithRatio(rectF, x, y, rectF2, width, height, f3, f4);
        } else {
            this.resizeFree(rectF, x, y, rectF2, width, height, f3);
        }
    }

    private void moveWithinBounds(RectF rectF, float f, float f2, RectF rectF2, int width, int height, float f3) {
        float centerX = f - rectF.centerX();
        float centerY = f2 - rectF.centerY();
        // Movement is damped on an axis when it would leave either the view or the bounds.
        // keepInside then makes the final correction.
        if (rectF.left + centerX < 0 || rectF.right + centerX > width || rectF.left + centerX < rectF2.left || rectF.right + centerX > rectF2.right) {
            centerX /= 1.05f;
            offset.x -= (centerX / 2.0f);
        }
        if (rectF.top + centerY < 0 || rectF.bottom + centerY > height || rectF.top + centerY < rectF2.top || rectF.bottom + centerY > rectF2.bottom) {
            centerY /= 1.05f;
            offset.y -= (centerY / 2.0f);
        }
        rectF.offset((centerX), centerY);
        keepInside(rectF, rectF2, f3);
    }

}
