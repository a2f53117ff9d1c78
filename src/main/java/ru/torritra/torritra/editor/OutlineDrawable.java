/*
 * Draws a white rectangular frame whose interior is split along a diagonal into two triangles
 * filled with the given colours. onBoundsChange rebuilds all three paths from the new bounds, and
 * draw only fills them, so nothing appears until bounds are set. Both sizes are density-scaled:
 * padding is the empty margin outside the frame, and inset is the frame's thickness.
 */
package ru.torritra.torritra.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class OutlineDrawable extends Drawable {

    private final int padding;
    private final int inset;
    private final Paint whitePaint;
    private final Path outerPath;
    private final Path leftPath;
    private final Path rightPath;
    private final Paint leftPaint;
    private final Paint rightPaint;

    private final RectF innerRect;

    public OutlineDrawable(Context context, int leftColor, int rightColor) {
      Resources resources = context.getResources();
      float density = resources.getDisplayMetrics().density;

      leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      leftPaint.setStyle(Paint.Style.FILL);
      leftPaint.setColor(leftColor);

      rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      rightPaint.setStyle(Paint.Style.FILL);
      rightPaint.setColor(rightColor);

      // Truncated to whole pixels: at density 1.5, 2 dp gives 3 and 4 dp gives 6.
      inset = (int) (2.0f * density);
      padding = (int) (4.0f * density);

      whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      whitePaint.setStyle(Paint.Style.FILL);
      whitePaint.setColor(Color.WHITE);
      outerPath = new Path();
      // EVEN_ODD makes the inner rectangle added later cut a hole in the outer one, leaving only
      // the ring to be filled white.
      outerPath.setFillType(Path.FillType.EVEN_ODD);
      leftPath = new Path();
      leftPath.setFillType(Path.FillType.EVEN_ODD);
      rightPath = new Path();
      rightPath.setFillType(Path.FillType.EVEN_ODD);

      innerRect = new RectF();
    }

    private void resetPaths() {
      outerPath.reset();
      leftPath.reset();
      rightPath.reset();
    }

    @Override
    public void draw(Canvas canvas) {
      canvas.drawPath(outerPath, whitePaint);
      canvas.drawPath(leftPath, leftPaint);
      canvas.drawPath(rightPath, rightPaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
      resetPaths();

      outerPath.addRect(bounds.left + padding, bounds.top + padding, bounds.right - padding, bounds.bottom - padding, Path.Direction.CW);
      // With padding 8, inset 4 and bounds (0,0,100,60), the outer rectangle spans 8..92 by 8..52
      // and this inner one 12..88 by 12..48, so the frame is 4 px thick.
      innerRect.set(bounds.left + padding + inset, bounds.top + padding + inset, bounds.right - padding - inset, bounds.bottom - padding - inset);
      // Radii of zero make this a plain rectangle.
      outerPath.addRoundRect(innerRect, 0, 0, Path.Direction.CW);

      // The left triangle joins the inner rectangle's top-left, top-right and bottom-left corners;
      // in the example these are (12,12), (88,12) and (12,48).
      leftPath.moveTo(bounds.left + padding + inset, bounds.top + padding + inset);
      leftPath.lineTo(bounds.right - padding - inset, bounds.top + padding + inset);
      leftPath.lineTo(bounds.left + padding + inset, bounds.bottom - padding - inset);
      leftPath.lineTo(bounds.left + padding + inset, bounds.top + padding + inset);
      leftPath.close();
      // The right triangle shares the top-right to bottom-left diagonal and covers the other half:
      // (88,12), (88,48) and (12,48) in the example.
      rightPath.moveTo(bounds.right - padding - inset, bounds.top + padding + inset);
      rightPath.lineTo(bounds.right - padding - inset, bounds.bottom - padding - inset);
      rightPath.lineTo(bounds.left + padding + inset, bounds.bottom - padding - inset);
      rightPath.lineTo(bounds.right - padding - inset, bounds.top + padding + inset);
      rightPath.close();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
      // Translucent because the padding margin is never painted, so whatever lies behind shows
      // through.
      return PixelFormat.TRANSLUCENT;
    }
}
