package ru.torritra.torritra.editor.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import kotlin.jvm.internal.Intrinsics;

public final class AspectRatioImageView extends AppCompatImageView {

    public AspectRatioImageView(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context, "context");
        // attributeSet must be non-null here, or construction throws.
        Intrinsics.checkParameterIsNotNull(attributeSet, "attributeSet");
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attributeSet, "attributeSet");
    }

    public final void setImagePath(String path) {
        Intrinsics.checkParameterIsNotNull(path, "path");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to 3/5 of the width with integer division, e.g. 500 gives 300 and 333
        // gives 199; the width spec passes through unchanged.
        int dimen = MeasureSpec.getSize(widthMeasureSpec);
        int height = dimen * 3 / 5;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
