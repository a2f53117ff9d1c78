package ru.torritra.torritra.editor.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.torritra.torritra.editor.EditorStyle;

/**
 * Displays a row of round buttons next to a selected area
 * and dispatches clicks to the buttons.
 */
public final class RadialMenu {

    /**
     * One rect per laid-out button, matched to buttons by index. Stays empty when positionAround
     * finds no side that fits, so draw and handleTouch then do nothing.
     */
    private List<RectF> buttonRects;
    private List<RadialButton> buttons;
    private SelectionFrame baseEditor;
    private Paint paint;

    private ClickHandler listener;

    /**
     * Set outside click listener
     *
     * @param listener event will be passed here once there is no consumer on a click
     */
    public final void setListener(ClickHandler listener) {
        this.listener = listener;
    }

    public RadialMenu() {
        // Runs first so both lists are non-null and the menu can be drawn or touched before an
        // editor is attached.
        resetState();
        initPaint();
    }

    /**
     * Layout buttons horizontally
     *
     * @param startX start position
     * @param startY start position
     */
    private void layoutButtons(float startX, float startY) {
        // Each button is a square twice the large text size, spaced by the small text size. With
        // large 20 and small 8, button 1 spans startX+48 to startX+88.
        float itemSize = EditorStyle.instance.getLargeTextSize() * 2;
        for (int i = 0, length = buttons.size(); i < length; i++) {
            // startY is the row's vertical center; each rect reaches one large text size above and
            // below it.
            RectF rectF = new RectF(startX + i * itemSize, startY - EditorStyle.instance.getLargeTextSize(),
                    startX + (i + 1) * itemSize, startY + EditorStyle.instance.getLargeTextSize());
            buttonRects.add(rectF);
            buttons.get(i).setBounds(rectF);
            // Adds one gap per button already placed, matching the (count - 1) gaps counted in
            // positionAround.
            startX += EditorStyle.instance.getSmallTextSize();
        }
    }

    private void validateIcon(int position) {
        if (buttons.get(position).getIcon() == null) {
            throw new IllegalStateException("icon should not be null for item at position: " + position);
        }
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(EditorStyle.instance.getDarkColor());
        paint.setAntiAlias(true);
    }

    public final RadialButton getButton(int position) {
        return buttons.get(position);
    }

    /**
     * Indicates that we should stop rendering the menu
     */
    public final void reset() {
        if (baseEditor != null) {
            // The editor's buttons are cleared before resetState drops the reference.
            baseEditor.clearButtons();
        }
        resetState();
    }

    /**
     * Draw the contents of this menu on the canvas.
     */
    public final void draw(Canvas canvas) {
        // Loops over rects, not buttons; positionAround must run again after attachEditor so index
        // i in both lists is the same button.
        for (int i = 0, length = buttonRects.size(); i < length; i++) {
            // The color is replaced per button, so the dark color from initPaint never reaches a
            // circle.
            paint.setColor(buttons.get(i).getColor());
            RectF rect = buttonRects.get(i);
            float centerX = rect.centerX();
            float centerY = rect.centerY();
            float radius = rect.width() / 2;
            canvas.drawCircle(centerX, centerY, radius, paint);

            // Throws IllegalStateException at the first button without an icon, stopping the draw.
            validateIcon(i);

            Drawable icon = buttons.get(i).getIcon();
            if (icon != null) {
                // The icon sits inside the circle, inset by the small text size on every side.
                icon.setBounds(
                        (int) (rect.left + EditorStyle.instance.getSmallTextSize()),
                        (int) (rect.top + EditorStyle.instance.getSmallTextSize()),
                        (int) (rect.right - EditorStyle.instance.getSmallTextSize()),
                        (int) (rect.bottom - EditorStyle.instance.getSmallTextSize()));
            }
            Drawable drawable = buttons.get(i).getIcon();
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    /**
     * Layout the buttons for action
     *
     * @param bounds          area the buttons are placed around
     * @param canvasWidth     total canvas width
     * @param canvasHeight    total canvas height
     */
    public final void positionAround(RectF bounds, int canvasWidth, int canvasHeight) {
        // Old rects are dropped on every call; if no side fits below, the list stays empty.
        buttonRects = new ArrayList<>();

        int buttonCount = buttons.size();
        float gapX = EditorStyle.instance.getSmallTextSize();
        float gapY = EditorStyle.instance.getLargeTextSize();
        float buttonSize = 2 * gapY;

        // Example: 3 buttons, large 20, small 8 gives 3*40 + 2*8 = 136 wide and 40 high.
        float menuWidth = buttonCount * buttonSize + (buttonCount - 1) * gapX;
        float menuHeight = buttonSize;

        // Placement is tried above, then below, then right, then left of bounds. Above and below
        // also require the row, centered on bounds, to stay inside the canvas width.
        Boolean fitTop = (bounds.top - gapX - menuHeight <= 0 || bounds.centerX() - menuWidth / 2 <= 0
                || bounds.centerX() + menuWidth / 2 >= canvasWidth) ? null : true;
        Boolean fitBottom = (bounds.bottom + gapX + menuHeight >= canvasHeight || bounds.centerX() - menuWidth / 2 <= 0
                || bounds.centerX() + menuWidth / 2 >= canvasWidth) ? null : true;
        // Right and left check only horizontal fit; the row is then centered on bounds vertically
        // with no height check.
        Boolean fitRight = bounds.right + menuWidth + gapX < canvasWidth;
        Boolean fitLeft = bounds.left - menuWidth - gapX > 0;

        if (fitTop != null) {
            // The row center is gapY above the gap, so the row's lower edge sits gapX above
            // bounds.top.
            layoutButtons(bounds.centerX() - menuWidth / 2, bounds.top - gapX - gapY);
        } else if (fitBottom != null) {
            layoutButtons(bounds.centerX() - menuWidth / 2, bounds.bottom + gapX + gapY);
        } else if (fitRight) {
            layoutButtons(bounds.right + gapX, bounds.centerY());
        } else if (fitLeft) {
            layoutButtons(bounds.left - menuWidth - gapX, bounds.centerY());
        }
    }

    /**
     * Attach the menu to an editor and take its buttons,
     * creating them when the editor has none
     *
     * @param baseEditor editor the menu belongs to
     */
    public final void attachEditor(SelectionFrame baseEditor) {
        this.baseEditor = baseEditor;
        List<RadialButton> buttons = baseEditor.getButtons();
        // Copies the list, so later changes to the editor's list reach this menu only through
        // reattachEditor. createButtons is used only when the editor returns null.
        this.buttons = new ArrayList<>(buttons != null ? buttons : baseEditor.createButtons());
    }

    /**
     * Handle a touch if there is a button under it
     *
     * @return false if there is no handler for this click
     */
    public final boolean handleTouch(float x, float y) {
        // The first rect containing the point wins. The editor gets the click first; the outside
        // listener is asked only when the editor does not consume it.
        for (int i = 0, length = buttonRects.size(); i < length; i++) {
            if (buttonRects.get(i).contains(x, y)) {
                RadialButton button = buttons.get(i);
                boolean consumed = baseEditor.onButtonClick(button);
                if (!consumed && listener != null) {
                    consumed = listener.onButtonClick(baseEditor, button);
                }
                return consumed;
            }
        }
        return false;
    }

    /**
     * Reset internal state
     */
    public final void resetState() {
        this.buttonRects = new ArrayList<>();
        // Immutable empty list: getButtonCount is 0 and getButton throws until an editor is
        // attached.
        this.buttons = Collections.emptyList();
        this.baseEditor = null;
    }

    public static final class RadialButton {

        private final int itemId;
        private final Drawable icon;
        private final int color;
        private RectF bounds;

        public RadialButton(int itemId, Drawable icon) {
            this(itemId, icon, EditorStyle.instance.getDarkColor());
        }

        /**
         * Initialize a button.
         *
         * @param itemId identifier
         * @param icon   icon for the button
         * @param color  color of background
         */
        public RadialButton(int itemId, Drawable icon, @ColorInt int color) {
            this.itemId = itemId;
            this.icon = icon;
            this.color = color;
        }

        @ColorInt
        public final int getColor() {
            return color;
        }

        public final void setBounds(RectF rect) {
            this.bounds = rect;
        }

        public final RectF getBounds() {
            return bounds;
        }
        
        public final Drawable getIcon() { return icon; }

        public final int getItemId() {
            return itemId;
        }
    }

    /**
     * Interface definition for a callback to be invoked when a radial button is clicked.
     */
    public interface ClickHandler {
        /**
         * @return true if the click was handled
         */
        boolean onButtonClick(SelectionFrame parent, RadialButton button);
    }

    public final int getButtonCount() {
        return buttons.size();
    }

    public final void reattachEditor() {
        // Requires an earlier attachEditor; re-reads the same editor's buttons.
        if (this.baseEditor == null) {
            throw new IllegalStateException("mBaseEditor == null");
        }
        attachEditor(this.baseEditor);
    }
}
