/*
 * Base for overlays rendered from a web page. It holds two display flags: shown on encode, on by
 * default, and shown on preview, off by default.
 */
package ru.torritra.torritra.editor.overlay;

import androidx.annotation.Keep;

public abstract class BaseWebViewOverlay extends BaseOverlay {
    @Keep
    private boolean isShowOnEncode = true;
    @Keep
    private boolean isShowOnPreview;

    protected BaseWebViewOverlay(int type, String id) {
        super(type, id);
    }

    public final boolean isShowOnEncode() {
        return this.isShowOnEncode;
    }

    public final boolean isShowOnPreview() {
        return this.isShowOnPreview;
    }

    public final void setShowOnEncode(boolean isShowOnEncode) {
        this.isShowOnEncode = isShowOnEncode;
    }

    public final void setShowOnPreview(boolean isShowOnPreview) {
        this.isShowOnPreview = isShowOnPreview;
    }

    /**
     * Stream and encode are the same field, so these accessors alias isShowOnEncode and
     * setShowOnEncode.
     */
    public final boolean getShowOnStream() {
        return this.isShowOnEncode;
    }

    public final void setShowOnStream(boolean showOnStream) {
        this.isShowOnEncode = showOnStream;
    }

    public final boolean getShowOnPreview() {
        return this.isShowOnPreview;
    }
}
