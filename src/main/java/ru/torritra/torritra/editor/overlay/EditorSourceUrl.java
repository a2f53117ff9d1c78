/*
 * Custom-URL overlay of type 1. The link serves as id and label, so two URL overlays with the same
 * link are equal. It adds a visibility flag that is separate from the show-on-encode and
 * show-on-preview flags.
 */
package ru.torritra.torritra.editor.overlay;

import androidx.annotation.Keep;

import ru.torritra.torritra.R;

public final class EditorSourceUrl extends BaseWebViewOverlay {
    @Keep
    private final String link;
    @Keep
    private boolean visibility;

    public EditorSourceUrl(String link) {
        super(1, link);
        this.link = link;
    }

    public final String getLink() {
        return this.link;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_editor_source_custom_url;
    }

    @Override
    public String getLabel() {
        return this.link;
    }

    public final boolean isVisibility() {
        return this.visibility;
    }

    public final void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }
}
