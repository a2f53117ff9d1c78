/*
 * Draws a hue and brightness grid, an optional alpha strip and a preview strip, and edits a colour
 * held as an HSV triple plus an alpha byte. Touches write into hsv or alpha and call invalidate,
 * and onDraw reads them back through getColor, so the alpha strip and the preview always show the
 * current value. The bands are laid out from the view's height alone: each strip is an eighth of
 * it and the grid takes the rest.
 */
package ru.torritra.torritra.editor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks an ARGB colour: the upper area sets hue (across) and brightness (down), the strip below
 * it sets the alpha when the alpha slider is visible, and the bottom strip shows the colour.
 */
public class ColorPickerView extends View {
    private final Paint paint = new Paint();
    /**
     * Hue, saturation and value; it starts as fully saturated, full-brightness red at hue 0.
     */
    private final float[] hsv = new float[]{0f, 1f, 1f};
    private int alpha = 0xFF;
    private boolean alphaSliderVisible;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setColor(int color) {
        alpha = Color.alpha(color);
        // colorToHSV overwrites all three entries, so a colour set here may keep a saturation
        // under 1 until the grid is touched.
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    private float stripHeight() {
        return getHeight() / 8f;
    }

    private float hueAreaBottom() {
        // With a height of 800 px each strip is 100 px, and the grid ends at 600 with the alpha
        // slider or at 700 without it.
        return getHeight() - stripHeight() * (alphaSliderVisible ? 2 : 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The requested height is 300 dp converted with the screen density, then fitted to the
        // parent's spec by resolveSize; the width takes all the space offered.
        int height = (int) (300 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int columns = 36;
        int rows = 10;
        float cellWidth = getWidth() / (float) columns;
        float cellHeight = hueAreaBottom() / rows;
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                // Column i has hue i*10 degrees and row j brightness 1 - j/10, so the top row is
                // at full brightness and the bottom row at 0.1.
                paint.setColor(Color.HSVToColor(new float[]{i * 360f / columns, 1f, 1f - j / (float) rows}));
                canvas.drawRect(i * cellWidth, j * cellHeight, (i + 1) * cellWidth, (j + 1) * cellHeight, paint);
            }
        }
        if (alphaSliderVisible) {
            for (int i = 0; i < columns; i++) {
                // Integer division gives alpha 0 in the first column, 7 in the second and 255 in
                // the last, all over the current hue, saturation and brightness.
                paint.setColor(Color.HSVToColor(i * 255 / (columns - 1), hsv));
                canvas.drawRect(i * cellWidth, hueAreaBottom(), (i + 1) * cellWidth, hueAreaBottom() + stripHeight(), paint);
            }
        }
        paint.setColor(getColor());
        canvas.drawRect(0, getHeight() - stripHeight(), getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0f, Math.min(event.getX(), getWidth()));
        float y = event.getY();
        if (y < hueAreaBottom()) {
            // Capping at 359.9 keeps a touch at the right edge below 360 degrees.
            hsv[0] = Math.min(359.9f, 360f * x / getWidth());
            // The grid only draws full saturation, so a touch there resets saturation to match
            // what the user sees.
            hsv[1] = 1f;
            // y is above hueAreaBottom in this branch, so brightness stays above 0; a touch above
            // the view is clamped to full brightness.
            hsv[2] = 1f - Math.max(0f, y) / hueAreaBottom();
        } else if (alphaSliderVisible && y < hueAreaBottom() + stripHeight()) {
            // A touch at half the width gives round(127.5) = 128. Touches on the preview strip
            // change nothing but are still consumed.
            alpha = Math.round(255 * x / getWidth());
        }
        invalidate();
        return true;
    }
}
