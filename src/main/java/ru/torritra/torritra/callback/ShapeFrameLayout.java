/*
 * Clips its children to a circle, square or rectangle and strokes the same outline as a border.
 * The outline path is rebuilt only in onSizeChanged from the current shape, so setShape takes
 * effect at the next size change. dispatchDraw clips the children to that path and draws the
 * border inside the same clip. onDraw clips the layout's own drawing to a rectangle rounded by
 * cornerRadius. XML attributes can override the shape and border color passed to the constructor,
 * but not the stroke width.
 */
package ru.torritra.torritra.callback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.torritra.torritra.R;

/**
 * FrameLayout, обрезающий содержимое по заданной форме и радиусу скругления
 * и рисующий рамку по её контуру
 */
@SuppressWarnings("WeakerAccess")
public class ShapeFrameLayout extends FrameLayout {

	private float cornerRadius;
	/**
	 * Shared by the child clip and the border, so both always follow the same outline.
	 */
	private final Path clipPath;
	private final RectF bounds;
	private String shape;
	private int strokeColor;
	private Paint strokePaint;
	private int strokeWidth;

	public ShapeFrameLayout(Context context, AttributeSet attrs) {
		// The inflation constructor gives a rectangle with a transparent border. The border stays
		// invisible unless the shapeBorderColor attribute sets a color. 13 is the stroke width in
		// pixels.
		this(context, attrs, "rectangle", Color.TRANSPARENT, 13);
	}

	public ShapeFrameLayout(Context context, AttributeSet attrs, String shape, int strokeColor) {
		this(context, attrs, shape, strokeColor, 13);
	}

	public ShapeFrameLayout(Context context, AttributeSet attrs,
	                        String shape, int strokeColor, int strokeWidth) {
		super(context, attrs);
		this.shape = shape;
		this.strokeColor = strokeColor;
		this.strokeWidth = strokeWidth;
		clipPath = new Path();
		bounds = new RectF();

		if (attrs != null) {
			final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ShapeFrameLayout);
			try {

				cornerRadius = typedArray.getFloat(R.styleable.ShapeFrameLayout_shapeCornerRadius, 0f);
				// Enum values 1 and 2 select circle and square. An unset attribute (0) keeps the
				// shape passed in; any other value gives a rectangle.
				switch (typedArray.getInt(R.styleable.ShapeFrameLayout_shapeType, 0)) {
					case 0:
						break;
					case 1:
						this.shape = "circle";
						break;
					case 2:
						this.shape = "square";
						break;
					default:
					case 3:
						this.shape = "rectangle";
						break;
				}

				// Falls back to the constructor color when the attribute is absent.
				this.strokeColor = typedArray.getColor(R.styleable.ShapeFrameLayout_shapeBorderColor, this.strokeColor);
			} finally {
				typedArray.recycle();
			}
		}

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(this.strokeColor);
		strokePaint.setStrokeWidth(this.strokeWidth);
	}

	private void drawBorder(Canvas canvas) {
		if (canvas != null) {
			canvas.drawPath(clipPath, strokePaint);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The save and restore pair keeps this clip from applying to anything drawn after the
		// layout.
		final int save = canvas.save();
		canvas.clipPath(clipPath);
		super.dispatchDraw(canvas);
		// The stroke is drawn before the clip is restored, and a stroke is centred on the path. So
		// only the inner half is visible: with width 13, about 6.5 px.
		drawBorder(canvas);
		canvas.restoreToCount(save);
	}

	public final String getShape() {
		return shape;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int save = canvas.save();
		final float width = getWidth();
		final float height = getHeight();
		// Its own path, so the shape path from onSizeChanged stays for the children and border.
		final Path roundRect = new Path();
		bounds.set(0f, 0f, width, height);
		roundRect.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
		roundRect.close();
		canvas.clipPath(roundRect);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clipPath.reset();
		switch (shape) {
			case "rectangle":
				clipPath.addRect(0f, 0f, w, h, Path.Direction.CW);
				break;
			case "square":
				// Uses the shorter side, anchored at the top-left. For example, 200×100 gives a
				// 100×100 square at the origin, and the rest is clipped away.
				final float size = Math.min(w, h);
				clipPath.addRect(0f, 0f, size, size, Path.Direction.CW);
				break;
			case "circle":
				// Centred, with a radius of half the shorter side. For example, 200×100 gives
				// centre (100, 50) and radius 50.
				final float halfWidth = w / 2f;
				final float halfHeight = h / 2f;
				clipPath.addCircle(halfWidth, halfHeight,
					Math.min(halfWidth, halfHeight), Path.Direction.CW);
				break;
			default:
				// Any other shape string leaves the path empty, so the child clip leaves no
				// visible area.
				break;
		}
		clipPath.close();
	}

	public final void setShape(String shape) {
		// Does not rebuild the path or redraw the view.
		this.shape = shape;
	}


}
