/*
 * Abstract model of one editor overlay: a type code, an id, an aspect ratio, three lock flags and
 * margins. The fields are marked @Keep, and OverlaysManager serializes them with Gson by field
 * name, using mType to choose the subclass when reading. Equality and hashCode depend only on the
 * runtime class and the id. Subclasses supply the icon and label. cleanUp is a hook that does
 * nothing here.
 */
package ru.torritra.torritra.editor.overlay;

import android.graphics.Rect;

import androidx.annotation.Keep;

import ru.torritra.torritra.R;

public abstract class BaseOverlay {
    @Keep
    private float aspectRatio;
    @Keep
    private boolean isLockedAspectRatio;
    @Keep
    private boolean isLockedPosition;
    @Keep
    private boolean isLockedResize;
    /**
     * Null until setMargins. EditorSourceImage stores centering margins in percent of the stream
     * resolution here.
     */
    @Keep
    private Rect marginsRect;
    /**
     * Type code from 0 to 4, matching the subtypes registered in OverlaysManager. It is fixed at
     * construction.
     */
    @Keep
    private final int mType;
    /**
     * Sole basis of equals and hashCode.
     */
    @Keep
    private final String id;

    public BaseOverlay(int mType, String id) {
        this.mType = mType;
        this.id = id;
    }

    public final float getAspectRatio() {
        return this.aspectRatio;
    }

    public final String getId() {
        return this.id;
    }

    public abstract int getIconRes();

    public abstract String getLabel();

    /**
     * Any code outside 0 to 3 falls to the default. For example, PairTextOverlay's type 4 gets
     * editor_title_streamlabel.
     */
    public int getTitleRes() {
        switch (this.mType) {
            case 0: return R.string.editor_title_widget;
            case 1: return R.string.editor_title_custom_url;
            case 2: return R.string.editor_title_image;
            case 3: return R.string.editor_title_text;
            default: return R.string.editor_title_streamlabel;
        }
    }

    public final Rect getMargins() {
        return this.marginsRect;
    }

    public final int getMType() {
        return this.mType;
    }

    public final boolean isLockedAspectRatio() {
        return this.isLockedAspectRatio;
    }

    public final boolean isLockedPosition() {
        return this.isLockedPosition;
    }

    public final boolean isLockedResize() {
        return this.isLockedResize;
    }

    public final void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public final void setLockedAspectRatio(boolean isLockedAspectRatio) {
        this.isLockedAspectRatio = isLockedAspectRatio;
    }

    public final void setLockedPosition(boolean isLockedPosition) {
        this.isLockedPosition = isLockedPosition;
    }

    public final void setLockedResize(boolean isLockedResize) {
        this.isLockedResize = isLockedResize;
    }

    public final void setMargins(Rect marginsRect) {
        this.marginsRect = marginsRect;
    }

    /**
     * Does nothing by default. EditorSourceImage overrides it to release its bitmap and delete its
     * file.
     */
    public void cleanUp() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes makes overlays of different types unequal even with the same id. For
        // example, a widget with id "1" differs from a URL overlay whose link is "1".
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        String otherId = ((BaseOverlay) obj).id;
        // Two overlays of the same class with null ids are equal.
        return this.id == null ? otherId == null : this.id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same id gives the same hash, and a null id hashes to 0.
        String id = this.id;
        if (id != null) {
            return id.hashCode();
        }
        return 0;
    }

    @Override
    public String toString() {
        return "BaseOverlay [mId: " + this.id + " | mType: " + this.mType + "]";
    }
}
