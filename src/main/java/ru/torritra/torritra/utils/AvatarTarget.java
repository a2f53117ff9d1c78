/*
 * A Picasso Target that writes the loaded avatar bitmap to avatar.png in the app's private
 * "assets" directory, overwriting the file each time. Load failures and placeholders are ignored.
 */
package ru.torritra.torritra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the downloaded avatar as avatar.png in the app's "assets" directory.
 */
final class AvatarTarget implements Target {
    private final Context context;

    AvatarTarget(Context context) {
        this.context = context;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        File avatarFile = new File(context.getDir("assets", Context.MODE_PRIVATE), "avatar.png");
        // try-with-resources closes the stream even when compress throws. An IOException is only
        // printed, so the caller is never told.
        try (FileOutputStream out = new FileOutputStream(avatarFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
