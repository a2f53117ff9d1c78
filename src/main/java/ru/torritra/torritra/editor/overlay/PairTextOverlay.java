/*
 * Type 4 text overlay built from a pair of strings. The pair's first element is its id, which is
 * null when the pair is null. restoreOverlays drops this type.
 */
package ru.torritra.torritra.editor.overlay;

import android.graphics.Rect;

import kotlin.Pair;

public final class PairTextOverlay extends BaseTextOverlay {
    private Pair<String, String> pair;

    public PairTextOverlay(Pair<String, String> pair) {
        super(4, pair != null ? pair.getFirst() : null);
        this.pair = pair;
    }

    public final void applyDefaultMargins() {
        // Left and right 30, top and bottom 45, the same percentage units as EditorSourceImage
        // margins.
        setMargins(new Rect(30, 45, 30, 45));
    }

    public final Pair<String, String> getPair() {
        return this.pair;
    }
}
