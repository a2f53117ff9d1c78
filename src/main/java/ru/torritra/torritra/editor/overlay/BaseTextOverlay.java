/*
 * Text overlay holding text, text and background colors, a text size and a padding size. Its label
 * is the text itself, so the label is null until setText is called. It is used directly for type 3
 * through EditorTextLabel and for type 4 through PairTextOverlay, and its fields are kept for Gson
 * serialization.
 */
package ru.torritra.torritra.editor.overlay;

import androidx.annotation.Keep;

import ru.torritra.torritra.R;

public class BaseTextOverlay extends BaseOverlay {
    @Keep
    private int backgroundColor;
    @Keep
    private int paddingSize;
    @Keep
    private String text;
    @Keep
    private int textColor;
    @Keep
    private int textSize;

    public BaseTextOverlay(int type, String id) {
        super(type, id);
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_editor_source_text;
    }

    @Override
    public String getLabel() {
        // Returns whatever getText returns, so a subclass overriding getText also changes the
        // label.
        return getText();
    }

    public String getText() {
        return this.text;
    }

    public final int getTextColor() {
        return this.textColor;
    }

    public final int getTextSize() {
        return this.textSize;
    }

    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setText(String text) {
        this.text = text;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
