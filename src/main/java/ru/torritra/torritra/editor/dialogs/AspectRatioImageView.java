/*
 * Image view that is always measured with a height of three fifths of the width the parent offers,
 * which keeps a 5:3 box.
 */
package ru.torritra.torritra.editor.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public final class AspectRatioImageView extends AppCompatImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    public final void setImagePath(String path) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer math truncates, so a width of 500 gives a height of 300 and a width of 333 gives
        // 199.
        int height = width * 3 / 5;
        // The width spec passes through unchanged, and the height spec is EXACTLY, so any height
        // from the layout is ignored.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
