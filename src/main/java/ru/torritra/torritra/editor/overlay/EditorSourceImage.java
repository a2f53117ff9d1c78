/*
 * Image overlay whose id is the image's file path. The constructor reads only the image's pixel
 * size, derives and locks the aspect ratio, then centers the image within the current stream
 * resolution as percentage margins. loadImageSize has to run before computeMargins because the
 * margins use the width and height it sets. cleanUp recycles the cached bitmap for the path and
 * deletes the file.
 */
package ru.torritra.torritra.editor.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import androidx.annotation.Keep;

import java.io.File;

import kotlin.math.MathKt;

import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.BitmapCache;
import ru.torritra.torritra.live.settings.Resolution;
import ru.torritra.torritra.live.settings.StreamQualitySettings;

public final class EditorSourceImage extends BaseOverlay {
    @Keep
    private final String sourceId;
    /**
     * Pixel size read from the file's header in the constructor.
     */
    @Keep
    private int width = 0;
    @Keep
    private int height = 0;

    public EditorSourceImage(String sourceId) {
        super(2, sourceId);
        this.sourceId = sourceId;
        loadImageSize(this.sourceId);
        setLockedAspectRatio(true);
        computeMargins();
    }

    private final void loadImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        this.width = options.outWidth;
        this.height = options.outHeight;
        // For example, a 1920x1080 file gives an aspect ratio of about 1.778.
        setAspectRatio((float) this.width / this.height);
    }

    private final void computeMargins() {
        Resolution resolution = StreamQualitySettings.INSTANCE.getResolution();
        int scaledWidth = this.width;
        int scaledHeight = this.height;
        // Shrink to fit the stream resolution, keeping the aspect ratio
        if (scaledWidth > resolution.getWidth() || scaledHeight > resolution.getHeight()) {
            // Takes the tighter of the two ratios. For example, a 2560x720 image at a 1280x720
            // resolution gives min(0.5, 1.0) = 0.5, so 1280x360.
            float scale = Math.min(resolution.getWidth() / (float) scaledWidth, resolution.getHeight() / (float) scaledHeight);
            scaledWidth = (int) (scaledWidth * scale);
            scaledHeight = (int) (scaledHeight * scale);
        }
        // Centering margins in percent of the resolution
        int horizontalMargin = (100 - MathKt.roundToInt((scaledWidth * 100.0f) / resolution.getWidth())) / 2;
        int verticalMargin = (100 - MathKt.roundToInt((scaledHeight * 100.0f) / resolution.getHeight())) / 2;
        setMargins(new Rect(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin));
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // The cached bitmap for this path is recycled if the cache returns one.
        Bitmap bitmap = BitmapCache.instance.fetch(this.sourceId, true);
        if (bitmap != null) {
            bitmap.recycle();
        }
        File file = new File(this.sourceId);
        // Deletes the source file only if it exists and can be read.
        if (file.exists() && file.canRead()) {
            file.delete();
        }
    }

    public final String getSourceId() {
        return this.sourceId;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_editor_source_image;
    }

    @Override
    public String getLabel() {
        // Fixed label, because the path is not shown.
        return "[ img ]";
    }
}
