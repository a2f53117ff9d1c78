/*
 * Decodes images from assets or files at a reduced power-of-two sample size, rescales bitmaps to a
 * percentage of a target box, copies streams to files, and crops bitmaps to circles for Picasso.
 * Both loaders use the same two-pass decode: a bounds-only pass fills outWidth and outHeight,
 * calculateInSampleSize picks the divisor from them, then a second pass decodes the pixels. dpToPx
 * and getContentWidth turn display metrics into pixel sizes.
 */
package ru.torritra.torritra.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BitmapUtils {

    public static final BitmapUtils INSTANCE = new BitmapUtils();

    private BitmapUtils() {}

    /**
     * Returns the largest power of two that still leaves the decoded image at least reqWidth by
     * reqHeight. It stays 1 when the image already fits in both dimensions. Example: 4000x3000
     * with 1000x1000 requested gives halves of 2000x1500. At 1 both halves are big enough, so the
     * value becomes 2. At 2 the height is 750, which is under 1000, so the loop stops and returns
     * 2, for a 2000x1500 decode.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Extra-large screens get half the display width and other screens get the full width, with 50
     * px taken off in both cases. Example: a 1080 px phone gives 1030, and a 1600 px xlarge tablet
     * gives 750.
     */
    public static int getContentWidth(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return (context.getResources().getDisplayMetrics().widthPixels / 2) - 50;
        }
        return context.getResources().getDisplayMetrics().widthPixels - 50;
    }

    public static int dpToPx(Context context, float dp) {
        Resources resources = context == null ? null : context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources == null ? null : resources.getDisplayMetrics());
        // Rounds to the nearest pixel by adding 0.5 and truncating. Example: 10 dp at density 1.5
        // is 15.0 px, which becomes 15; 0.2 dp at density 1 becomes 0 and is then raised to 1.
        int rounded = (int) (px + 0.5);
        // a positive size never rounds down to 0 px
        return (rounded != 0 || px <= 0) ? rounded : 1;
    }

    public static Bitmap loadScaledBitmapFromAssets(Context context, String fileName,
                                                   int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        try {
            InputStream icon = context.getAssets().open(fileName);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(icon,null, options);
            // The bounds pass has consumed the stream, so it is rewound to its start; without this
            // the pixel decode would begin where the first pass stopped. On IOException the method
            // returns null.
            icon.reset();
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(icon,null, options);

            icon.close();

        } catch (final IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The result ignores the source's aspect ratio. Example: a 200x100 target with left 10, right
     * 10, top 0 and bottom 20 gives 160x80. With a null bitmap or null margins the input comes
     * back unchanged.
     */
    public static Bitmap scaleWithMargins(Bitmap bitmap, int maxWidth, int maxHeight, Rect margins) {
        Bitmap output = bitmap;
        if (bitmap != null && margins != null) {
            // margins are percentages of the target size
            output = Bitmap.createScaledBitmap(
                    bitmap,
                    maxWidth * (100 - margins.left - margins.right) / 100,
                    maxHeight * (100 - margins.top - margins.bottom) / 100,
                    false
            );
        }
        return output;
    }

    /**
     * Uses the same two-pass decode as the asset loader, but decodeFile opens the path on each
     * pass, so no rewind is needed.
     */
    public static Bitmap loadScaledBitmapFromFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A null stream and every read or write error reach the caller as an IOException.
     */
    public static void copyStreamToFile(InputStream is, File outFile) throws IOException {
        if (is == null) throw new IOException("Unable to read file: " + outFile.getAbsolutePath());
        OutputStream out = new FileOutputStream(outFile);
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the 1024-byte chunked copy.
        while ((len = is.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.close();
        is.close();
    }

    /**
     * Picasso transformation that crops the centred square and draws it as an anti-aliased circle
     * through a clamped shader. Example: for a 300x200 source, size is 200, x is 50 and y is 0.
     */
    public static final class CircleTransform implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when the square covers it all. Picasso
            // expects the source to be recycled whenever a different bitmap is returned.
            if (!squaredBitmap.equals(source)) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            // The circle has already been drawn into the output, so the square copy is freed. When
            // the square is the source itself, this frees the source.
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso includes this key in its cache key; it is a constant because the transform
            // takes no parameters.
            return "circle";
        }
    }

}
