/*
 * Lets the user pick, check and store a broadcast thumbnail image. onViewCreated gets the
 * fragment-scoped ThumbnailViewModel, observes its path and then seeds it from
 * AppPreferences.getThumbnailImage. Clicking the chooser launches a GET_CONTENT picker, and
 * onActivityResult hands the returned Uri to importImage. importImage runs decodeAndSave (bounds
 * and ratio checks, then a full decode) and saveBitmapAsJpeg (write, then a size check), and only
 * then passes the new file path to the ViewModel. A reset from the preview reaches onReset, which
 * clears the image.
 */
package ru.torritra.torritra.live.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

import ru.torritra.torritra.R;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.DialogHelper;
import ru.torritra.torritra.utils.ToastHelper;

/**
 * Settings screen for the broadcast thumbnail. The chosen path flows through ThumbnailViewModel, and
 * every emitted path rebinds the chooser summary, the default switch and the preview.
 */
public final class ThumbnailPreferenceFragment extends PreferenceFragmentCompat implements ResetListener {
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int RC_IMAGE_PICKER = 2321;

    private ThumbnailViewModel viewModel;
    private HashMap cachedViews;

    /**
     * Launches a system chooser over every app that can return an image, or shows a toast when no
     * app resolves the intent. Nothing happens when there is no activity or package manager, and
     * the chooser title is null when no context is attached.
     */
    private final void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        Activity activity = getActivity();
        if (activity != null) {
            PackageManager packageManager = activity.getPackageManager();
            if (packageManager != null) {
                if (intent.resolveActivity(packageManager) != null) {
                    String title = null;
                    Context ctx = getContext();
                    Resources resources = ctx != null ? ctx.getResources() : null;
                    if (resources != null) {
                        title = resources.getString(R.string.editor_select_image_title);
                    }
                    Intent chooserIntent = Intent.createChooser(intent, title);
                    Activity host = getActivity();
                    if (host != null) {
                        host.startActivityForResult(chooserIntent, RC_IMAGE_PICKER);
                    }
                } else {
                    Activity host = getActivity();
                    ToastHelper.showToast(host != null ? host.getApplicationContext() : null, "Cannot find an app to select image...", Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Copies the picked image into overlay_images under the app's data directory, using a random
     * UUID as the file name, then publishes its absolute path. The ViewModel is updated only when
     * decodeAndSave returns true. Any exception, such as a failed directory creation or a stream
     * that can't be opened, shows the generic error dialog instead.
     */
    private final void importImage(Uri source) {
        Context ctx = getContext();
        ApplicationInfo appInfo;
        String dataDir;
        if (ctx != null && (appInfo = ctx.getApplicationInfo()) != null) {
            dataDir = appInfo.dataDir;
        } else {
            dataDir = null;
        }

        // With no context, dataDir is null, and new File(null, child) resolves to a relative path
        // named overlay_images.
        File imagesDir = new File(dataDir, "overlay_images");

        if (source != null) {
            try {
                // mkdir creates only this last directory. Checking exists() first keeps an
                // existing folder from counting as a failure.
                if (!imagesDir.exists() && !imagesDir.mkdir()) {
                    throw new IOException("can't create dir " + imagesDir);
                }

                File imageFile = new File(imagesDir, UUID.randomUUID().toString() + ".png");
                if (this.decodeAndSave(source, imageFile)) {
                    ThumbnailViewModel viewModel = this.viewModel;
                    if (viewModel != null) {
                        viewModel.setImagePath(imageFile.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                DialogHelper.showDialog(getActivity(), R.string.pref_thumbnail_global_error, null, false);
            }
        }
    }

    // Writes the bitmap to the file, downscaling images wider than 1280 px.
    private final void writeScaledBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            if (bitmap.getWidth() > 1280) {
                // The scale comes from integer division. Width 2560 gives 2 and a width of 1280
                // px, and 3000 gives 2 and 1500 px. Width 2000 gives 1, so that bitmap is
                // re-encoded at full size. The height is divided by the same factor, which keeps
                // the ratio.
                int scale = bitmap.getWidth() / 1280;
                Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale, bitmap.getHeight() / scale, false)
                        .compress(format, quality, stream);
            } else {
                bitmap.compress(format, quality, stream);
            }
            stream.flush();
            stream.close();
            // The source bitmap is recycled here, so the caller must not use it afterwards.
            bitmap.recycle();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 and keeps the file only if it is at most 2048000
     * bytes. A larger file is deleted and a size error is shown. A null bitmap or a write failure
     * shows the generic error and returns false, so IOExceptions from writing never reach
     * importImage.
     */
    private final boolean saveBitmapAsJpeg(final Bitmap bitmap, final File file) {
        try {
            if (bitmap != null) {
                this.writeScaledBitmap(file, bitmap, Bitmap.CompressFormat.JPEG, 90);
            } else {
                throw new IOException("Unable to read bitmap");
            }

            boolean result = true;
            if (file.length() > 2048000) {
                result = false;
                file.delete();
                DialogHelper.showDialog(getActivity(), getString(R.string.pref_thumbnail_wrong_size_error, 2), null, false);
            }

            return result;
        } catch (IOException e) {
            DialogHelper.showDialog(getActivity(), R.string.pref_thumbnail_global_error, null, false);
            return false;
        }
    }

    /**
     * Checks the image before decoding it fully. A first pass reads only the width and height, and
     * rejects widths under 640 and ratios outside 1 to 16:9, each with its own dialog. Only after
     * that is the stream reopened and the full bitmap decoded and saved, so a false result means
     * the user has already been shown why.
     */
    private final boolean decodeAndSave(Uri source, File destFile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image bounds.
        options.inJustDecodeBounds = true;
        Context ctx = getContext();
        ContentResolver resolver;
        InputStream boundsStream;
        if (ctx != null && (resolver = ctx.getContentResolver()) != null) {
            boundsStream = resolver.openInputStream(source);
        } else {
            boundsStream = null;
        }
        BitmapFactory.decodeStream(boundsStream, null, options);
        if (boundsStream != null) {
            boundsStream.close();
        }
        // If the bounds could not be read, outWidth is not a positive width, so this check also
        // rejects unreadable input.
        if (options.outWidth < 640) {
            DialogHelper.showDialog(getActivity(), getString(R.string.pref_thumbnail_wrong_resolution_error, 1280, 720, 640), null, false);
            return false;
        } else {
            // Width over height must lie between 1 and 1.7777778 inclusive. 1920x1080 gives
            // 1.7777778 and 1280x1280 gives 1, and both pass. 2000x1000 gives 2 and 1080x1920
            // gives 0.5625, and both are rejected.
            float aspect = (float) options.outWidth / options.outHeight;
            if (!(aspect < 1) && !(aspect > 1.7777778F)) {
                options.inJustDecodeBounds = false;
                Context context = getContext();
                ContentResolver contentResolver;
                InputStream bitmapStream;
                if (context != null && (contentResolver = context.getContentResolver()) != null) {
                    // A new stream is opened because the bounds pass read and closed the first
                    // one.
                    bitmapStream = contentResolver.openInputStream(source);
                } else {
                    bitmapStream = null;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
                if (bitmapStream != null) {
                    bitmapStream.close();
                }
                return bitmap != null ? this.saveBitmapAsJpeg(bitmap, destFile) : false;
            } else {
                DialogHelper.showDialog(getActivity(), R.string.pref_thumbnail_wrong_ratio_error, null, false);
                return false;
            }
        }
    }

    /**
     * The summary and the default switch both follow the path captured here. A null or empty path
     * shows the not-selected summary and hides the switch; any other path shows the select summary
     * and the switch. The summary provider and click listener are replaced on every emission.
     */
    private final void bindThumbnailPreference(final String thumbnailPath) {
        Preference thumbnailImage = findPreference("broadcast_thumbnail_image");
        if (thumbnailImage != null) {
            thumbnailImage.setSummaryProvider(new Preference.SummaryProvider<Preference>() {
                @Override
                public final CharSequence provideSummary(Preference it) {
                    return thumbnailPath == null || thumbnailPath.length() == 0
                            ? ThumbnailPreferenceFragment.this.getString(R.string.pref_thumbnail_chooser_not_selected_summary, 1280, 720, 640, 2)
                            : ThumbnailPreferenceFragment.this.getString(R.string.pref_thumbnail_chooser_select_summary);
                }
            });
            thumbnailImage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    ThumbnailPreferenceFragment.this.openImagePicker();
                    return true;
                }
            });
            this.updateDefaultSwitch(!(thumbnailPath == null || thumbnailPath.length() == 0));
        }
    }

    /**
     * Registers this fragment as the reset listener, so a reset from the preview reaches onReset,
     * then shows the given path.
     */
    private final void bindPreviewWidget(String thumbnailPath) {
        ImageViewPreference preview = findPreference("pref_thumbnail_preview_widget_key");
        if (preview != null) {
            preview.setResetListener(this);
            preview.setImagePath(thumbnailPath);
        }
    }

    /**
     * Shows or hides the set-default switch and keeps its title in step with its checked state.
     */
    private final void updateDefaultSwitch(final boolean visible) {
        final SwitchPreference switchPreference = findPreference("pref_thumbnail_set_default_key");
        if (switchPreference != null) {
            switchPreference.setVisible(visible);
            if (visible) {
                switchPreference.setTitle(getResources().getString(switchPreference.isChecked() ? R.string.pref_thumbnail_set_default_title_on : R.string.pref_thumbnail_set_default_title_off));
                switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (newValue instanceof Boolean) {
                            // The listener runs before the new value is stored, so isChecked()
                            // still returns the old state; the title is therefore taken from
                            // newValue.
                            int titleId = ((Boolean) newValue).booleanValue() ? R.string.pref_thumbnail_set_default_title_on : R.string.pref_thumbnail_set_default_title_off;
                            switchPreference.setTitle(ThumbnailPreferenceFragment.this.getResources().getString(titleId));
                        }

                        // Returning true lets the switch save the change.
                        return true;
                    }
                });
            }

        }
    }

    /**
     * Empties cachedViews if it exists; onDestroyView calls this.
     */
    public void clearCachedViews() {
        if (this.cachedViews != null) {
            this.cachedViews.clear();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_IMAGE_PICKER) {

            // A successful pick returns early, without calling super.
            if (resultCode == Activity.RESULT_OK && (data != null ? data.getData() : null) != null) {
                this.importImage(data.getData());
                return;
            }

            // Nothing was chosen, so the current thumbnail stays.
            ThumbnailViewModel viewModel = this.viewModel;
            if (viewModel != null) {
                // Re-emitting the stored path makes the observer rebind the summary, the switch
                // and the preview.
                viewModel.setImagePath(AppPreferences.INSTANCE.getThumbnailImage(this.getContext()));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.setPreferencesFromResource(R.xml.settings_thumbnail, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getListView().addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(this.getContext(), androidx.recyclerview.widget.DividerItemDecoration.VERTICAL));
        // The ViewModel is scoped to this fragment, so its LiveData outlives a view that is
        // destroyed and recreated within the same fragment.
        this.viewModel = ViewModelProviders.of(this, new androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication())).get(ThumbnailViewModel.class);
        ThumbnailViewModel model = this.viewModel;
        if (model != null) {

            LiveData<String> pathLiveData = model.getPathLiveData();
            if (pathLiveData != null) {
                // The observer is tied to the view lifecycle owner, so it is removed in
                // onDestroyView, and a recreated view registers a fresh one without duplicates.
                pathLiveData.observe(this.getViewLifecycleOwner(), new Observer<String>() {
                    @Override
                    public final void onChanged(String it) {
                        ThumbnailPreferenceFragment.this.bindThumbnailPreference(it);
                        ThumbnailPreferenceFragment.this.bindPreviewWidget(it);
                    }
                });
            }
        }

        ThumbnailViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            // Seeded after the observer is attached. LiveData delivers this latest value once the
            // view is started.
            viewModel.setImagePath(AppPreferences.INSTANCE.getThumbnailImage(this.getContext()));
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCachedViews();
    }

    @Override
    public void onReset() {
        // Runs when the preview's reset fires and delegates to ThumbnailViewModel.clearImage.
        ThumbnailViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.clearImage();
        }
    }
}
