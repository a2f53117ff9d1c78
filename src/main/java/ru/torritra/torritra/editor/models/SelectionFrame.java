/*
 * Keeps a crop frame for an overlay on a drawing surface, lets the user drag its handles, and
 * stores its bounds back on the overlay as percentage margins. setSurfaceSize turns the overlay's
 * saved margins into a pixel rectangle in the CropSettings, drag moves or resizes that rectangle
 * through the active CropResizer chosen by findHandle, and updateOverlayRect writes it back as
 * margins. The lock flags for position, resize and aspect ratio all live on the BaseOverlay.
 * onButtonClick flips those flags and swaps the matching radial menu icons, which draw then shows
 * as fill colour, frame colour and whether corner handles appear.
 */
package ru.torritra.torritra.editor.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import kotlin.math.MathKt;
import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.CropResizer;
import ru.torritra.torritra.editor.CropSettings;
import ru.torritra.torritra.editor.EditorStyle;
import ru.torritra.torritra.editor.overlay.BaseOverlay;

public class SelectionFrame {
    private final Context context;
    private final BaseOverlay overlay;
    /**
     * Owns the current frame rectangle, its minimum size and its resize hit-testing.
     */
    private CropSettings selection;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Bounds of the surface in pixels, passed to the resizer to keep the frame inside the surface;
     * it stays null until setSurfaceSize runs.
     */
    public RectF surfaceRect;
    /**
     * Set only when setSurfaceSize finds saved margins on the overlay; cleared through
     * clearRectSet.
     */
    private boolean hasRect;

    public Paint backgroundStyle;
    public Paint backgroundLockedStyle;
    public Paint frameStyle;
    public Paint selectedFrameStyle;
    public Paint cornerStyle;

    /**
     * Handle picked by findHandle; drag ignores input while it is null.
     */
    private CropResizer activeHandle;

    /**
     * Radial menu buttons with item ids 0 (position lock), 1 (resize lock) and 2 (options); null
     * until createButtons runs.
     */
    private List<RadialMenu.RadialButton> buttons;

    private boolean selected;

    private boolean isLocked() {
        return getOverlay().isLockedPosition();
    }

    /**
     * Linear search by item id, returning -1 when no button has that id.
     */
    private int indexOfButton(int itemId) {
        for (int i = 0, size = this.buttons.size(); i < size; ++i) {
            if (this.buttons.get(i).getItemId() == itemId)
                return i;
        }
        return -1;
    }

    /**
     * Replaces button 0 so its icon and colour match the position lock: the error colour when
     * locked, the dark colour when not.
     */
    private void updatePositionButton(boolean locked) {
        this.buttons.set(indexOfButton(0),
                locked
                        ? new RadialMenu.RadialButton(0, ContextCompat.getDrawable(context,
                        R.drawable.ic_editor_menu_lock_position_red), EditorStyle.instance.getErrorColor())
                        : new RadialMenu.RadialButton(0, ContextCompat.getDrawable(context,
                        R.drawable.ic_editor_menu_lock_position_normal), EditorStyle.instance.getDarkColor()));
    }

    private void updateResizeButton(boolean locked) {
        if (this.buttons != null)
            this.buttons.set(indexOfButton(1),
                    locked
                            ? new RadialMenu.RadialButton(1, ContextCompat.getDrawable(context,
                            R.drawable.ic_editor_menu_lock_resize_red), EditorStyle.instance.getErrorColor())
                            : new RadialMenu.RadialButton(1, ContextCompat.getDrawable(context,
                            R.drawable.ic_editor_menu_lock_resize_normal), EditorStyle.instance.getDarkColor()));
    }

    public SelectionFrame(@NonNull Context context, @NonNull BaseOverlay baseOverlay) {
        this.context = context;
        this.overlay = baseOverlay;
        this.selection = new CropSettings();

        initPaints();
    }


    private void initPaints() {
        this.backgroundStyle = new Paint();
        this.backgroundStyle.setColor(EditorStyle.instance.getOverlayColor());
        backgroundStyle.setStyle(Paint.Style.FILL);
        backgroundStyle.setAntiAlias(true);

        backgroundLockedStyle = new Paint();
        backgroundLockedStyle.setColor(EditorStyle.instance.getAccentColor());
        backgroundLockedStyle.setStyle(Paint.Style.FILL);
        backgroundLockedStyle.setAntiAlias(true);

        this.frameStyle = new Paint();
        frameStyle.setColor(EditorStyle.instance.getGrayColor());
        frameStyle.setStrokeWidth(EditorStyle.instance.getStrokeWidth());
        frameStyle.setStyle(Paint.Style.STROKE);
        frameStyle.setAntiAlias(true);

        this.selectedFrameStyle = new Paint();
        selectedFrameStyle.setColor(EditorStyle.instance.getGreenColor());
        selectedFrameStyle.setStrokeWidth(EditorStyle.instance.getStrokeWidth());
        selectedFrameStyle.setStyle(Paint.Style.STROKE);
        selectedFrameStyle.setAntiAlias(true);

        this.cornerStyle = new Paint();
        cornerStyle.setColor(Color.WHITE);
        cornerStyle.setStyle(Paint.Style.FILL);
        cornerStyle.setAntiAlias(true);
    }

    public void onInit() {
    }

    public final void clearButtons() {
        if (buttons != null)
            buttons = null;
    }

    public final void reset() {
        onReset();
    }

    protected void onReset() {
    }

    public void release() {
        clearActiveHandle();
    }

    /**
     * With skipLocked set and the position locked, returns false and leaves any earlier
     * activeHandle in place; otherwise the selection hit-tests (x, y) with the row height as its
     * touch tolerance.
     */
    public boolean findHandle(float x, float y, boolean skipLocked) {
        if (skipLocked && getOverlay().isLockedPosition())
            return false;

        activeHandle = selection.findResizer(x, y, EditorStyle.instance.getRowHeight());

        return activeHandle != null;
    }

    public final void clearActiveHandle() {
        activeHandle = null;
    }

    public final boolean hasActiveHandle() {
        return activeHandle != null;
    }

    public final boolean isResizeLocked() {
        return getOverlay().isLockedResize();
    }

    /**
     * Button 0 toggles the position lock, and turning it on also forces the resize lock on.
     * Turning it off leaves the resize lock unchanged. Button 1 toggles only the resize lock. Only
     * button 1 returns true; button 0 falls through to the final false.
     */
    public final boolean onButtonClick(@NonNull RadialMenu.RadialButton button) {
        switch (button.getItemId()) {
            case 0: {
                boolean locked = !getOverlay().isLockedPosition();
                if (locked) {
                    getOverlay().setLockedResize(true);
                    updateResizeButton(true);
                }

                getOverlay().setLockedPosition(locked);
                updatePositionButton(locked);
                break;
            }
            case 1: {
                boolean locked = !getOverlay().isLockedResize();
                getOverlay().setLockedResize(locked);
                updateResizeButton(locked);
                return true;
            }
            default: {
                return false;
            }
        }
        return false;
    }

    /**
     * With the resize lock on, the active handle moves the whole frame. Otherwise it resizes the
     * frame, keeping the overlay's aspect ratio if that is locked. Either way the rectangle is
     * written back, the hook runs, and the overlay margins are recomputed.
     */
    public void drag(float x, float y) {
        if (isLocked())
            return;

        RectF rect = selection.getRect();

        if (isResizeLocked()) {
            if (activeHandle != null)
                activeHandle.moveBy(rect, x, y, this.surfaceRect, this.surfaceWidth,
                        this.surfaceHeight, EditorStyle.instance.getSmallSpacing());
        } else {
            if (activeHandle != null)
                activeHandle.resize(rect, x, y, this.surfaceRect, this.surfaceWidth, this.surfaceHeight,
                        EditorStyle.instance.getSmallSpacing(), getOverlay().isLockedAspectRatio(),
                        getOverlay().getAspectRatio());
        }

        selection.setRect(rect);
        onRectChanged(rect);
        updateOverlayRect();
    }

    public final boolean isRectSet() {
        return hasRect;
    }

    public final void clearRectSet() {
        hasRect = false;
    }

    protected void onRectChanged(@NonNull RectF rect) {
    }

    /**
     * Converts the pixel rectangle to rounded percentage margins. For example, on a 1000 px wide
     * surface a frame from 120 to 880 gives left 12 and right 12.
     */
    public final void updateOverlayRect() {
        RectF cropRect = getRect();

        Rect margins = new Rect();

        try {
            // Margins are stored as percentages of the surface size
            margins.left = MathKt.roundToInt(cropRect.left * 100.0f / surfaceWidth);
            margins.top = MathKt.roundToInt(cropRect.top * 100.0f / surfaceHeight);
            margins.right = MathKt.roundToInt((surfaceWidth - cropRect.right) * 100.0f / surfaceWidth);
            margins.bottom = MathKt.roundToInt((surfaceHeight - cropRect.bottom) * 100.0f / surfaceHeight);
            getOverlay().setMargins(margins);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Builds the three buttons with default icons, then passes buttons 0 and 1 through the update
     * methods so they reflect the overlay's current locks.
     */
    public List<RadialMenu.RadialButton> createButtons() {
        this.buttons = new ArrayList<>();

        this.buttons.add(new RadialMenu.RadialButton(0,
                ContextCompat.getDrawable(context, R.drawable.ic_editor_menu_lock_position_normal)));

        this.buttons.add(new RadialMenu.RadialButton(1,
                ContextCompat.getDrawable(context, R.drawable.ic_editor_menu_lock_resize_normal)));

        this.buttons.add(new RadialMenu.RadialButton(2,
                ContextCompat.getDrawable(context, R.drawable.ic_editor_menu_options)));

        updatePositionButton(getOverlay().isLockedPosition());
        updateResizeButton(getOverlay().isLockedResize());

        return this.buttons;
    }

    public BaseOverlay getOverlay() {
        return overlay;
    }

    public final List<RadialMenu.RadialButton> getButtons() {
        return this.buttons;
    }

    /**
     * Corner handles appear only when the frame is selected and resizing is allowed.
     */
    public void draw(Canvas canvas) {
        drawFrame(canvas);

        if (!isResizeLocked() && selected)
            drawCorners(canvas);
    }

    // Draws a rounded handle at each corner of the frame
    public final void drawCorners(Canvas canvas) {
        RectF rect = selection.getRect();

        // Each handle is a square of side textPadding centred on a corner. With textPadding 16, a
        // corner at (100, 100) gets the box 92..108 on both axes.
        float padding = EditorStyle.instance.getTextPadding() / 2.0f;

        RectF corner = new RectF(
                rect.left - padding,
                rect.top - padding,
                rect.left + padding,
                rect.top + padding);

        canvas.drawRoundRect(corner, EditorStyle.instance.getTinyPadding(),
                EditorStyle.instance.getTinyPadding(), cornerStyle);

        corner = new RectF(rect.right - padding,
                rect.top - padding,
                rect.right + padding,
                rect.top + padding);

        canvas.drawRoundRect(corner, EditorStyle.instance.getTinyPadding(),
                EditorStyle.instance.getTinyPadding(), cornerStyle);

        corner = new RectF(rect.left - padding,
                rect.bottom - padding,
                rect.left + padding,
                rect.bottom + padding);

        canvas.drawRoundRect(corner, EditorStyle.instance.getTinyPadding(),
                EditorStyle.instance.getTinyPadding(), cornerStyle);

        corner = new RectF(rect.right - padding,
                rect.bottom - padding,
                rect.right + padding,
                rect.bottom + padding);

        canvas.drawRoundRect(corner, EditorStyle.instance.getTinyPadding(),
                EditorStyle.instance.getTinyPadding(), cornerStyle);
    }

    protected boolean shouldFillBackground() {
        return true;
    }

    public final void drawFrame(Canvas canvas) {
        float halfStroke = frameStyle.getStrokeWidth() / 2;
        RectF rect = selection.getRect();
        // Insetting by half the stroke keeps the stroke inside the frame's bounds.
        rect.inset(halfStroke, halfStroke);

        // The fill uses the accent colour while the position is locked; the stroke is the selected
        // colour only when the frame is selected and not locked.
        if (shouldFillBackground())
            canvas.drawRect(rect, isLocked()
                    ? backgroundLockedStyle
                    : backgroundStyle);
        canvas.drawRect(rect, selected && !isLocked()
                ? selectedFrameStyle
                : frameStyle);
    }

    public final Paint getFrameStyle() {
        return frameStyle;
    }

    public final RectF getRect() {
        return selection.getRect();
    }

    /**
     * Unlike drag, this does not recompute the overlay margins.
     */
    public final void setRect(@NonNull RectF rectF) {
        selection.setRect(rectF);
        onRectChanged(rectF);
    }

    /**
     * Rebuilds the frame from the overlay's percentage margins using integer division. For
     * example, with w = 1000 and left = 12, marginLeft = 1000 * 12 / 100 = 120. The minimum size
     * is applied before the rectangle is set. With no saved margins, the selection keeps its
     * current rectangle and only the hook runs.
     */
    public final void setSurfaceSize(int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
        surfaceRect = new RectF(0, 0, w, h);

        Rect margins = getOverlay().getMargins();
        if (margins != null) {
            int marginTop = h * margins.top / 100;
            int marginLeft = w * margins.left / 100;
            int marginRight = w * margins.right / 100;
            int marginBottom = h * margins.bottom / 100;

            selection.setMinSize(EditorStyle.instance.getIconSize(),
                    EditorStyle.instance.getButtonSize());

            selection.setRect(new RectF(marginLeft, marginTop, w - marginRight, h - marginBottom));
            selection.setSurfaceSize(w, h, 1.0f, 1.0f);

            hasRect = true;
        }

        onRectChanged(getRect());
    }

    public final Context getContext() {
        return this.context;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final CropSettings getSelection() {
        return this.selection;
    }
}
