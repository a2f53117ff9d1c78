/*
 * Full-screen dialog that shows the bundled images in a two-column grid. When one is picked, it
 * copies that asset into a new, uniquely named PNG under the app data directory and passes the
 * resulting File to the target fragment. The dialog window is built not focusable in
 * onCreateDialog; onStart copies the activity's system UI visibility onto it and then clears that
 * flag. Picking, failing and pressing close all dismiss the dialog.
 */
package ru.torritra.torritra.editor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.ImagePicker;
import ru.torritra.torritra.utils.BitmapUtils;
import ru.torritra.torritra.utils.ToastHelper;

public final class ImageSourceDialog extends DialogFragment implements ImageAdapter.OnImageSelectedListener {

    @Override
    public void onImageSelected(String sourceFileName) {
        // Copies the chosen asset into a new file under overlay_images in the app data dir, hands
        // it to the target fragment, then closes. Any exception shows an error toast and closes
        // instead.
        try {

            Context context = this.getContext();

            // With no context, dataDir stays null, and new File(null, child) resolves to the bare
            // relative path overlay_images.
            String dataDir = null;
            if (context != null) {
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                if (applicationInfo != null) {
                    dataDir = applicationInfo.dataDir;
                }
            }

            File imageDir = new File(dataDir, "overlay_images");
            // mkdir makes one level only, so the data directory must already exist; an existing
            // overlay_images directory is reused.
            if (!imageDir.exists() && !imageDir.mkdir())
                throw new RuntimeException("can't create dir " + imageDir);

            // A random UUID name means picking the same image twice yields two separate files.
            String fileName = UUID.randomUUID().toString() + ".png";

            File file = new File(imageDir, fileName);
            file.createNewFile();

            InputStream stream = null;
            Context assetContext = this.getContext();
            if (assetContext != null) {
                AssetManager assets = assetContext.getAssets();
                if (assets != null) {
                    // sourceFileName is the asset-relative path from ImageAdapter, such as
                    // images/5.png; a missing asset makes open throw into the catch below.
                    stream = assets.open(sourceFileName);
                }
            }
            BitmapUtils.INSTANCE.copyStreamToFile(stream, file);

            Fragment target = this.getTargetFragment();
            // Only a target fragment implementing ImagePickListener receives the file; otherwise
            // the dialog just closes.
            if (target != null && target instanceof ImagePicker.ImagePickListener) {
               ((ImagePicker.ImagePickListener) target).onImagePicked(file);
            }

            this.dismiss();
        } catch (Exception e) {

            // Every failure here, from directory creation through the copy, ends in the same
            // generic error toast.
            ToastHelper.INSTANCE.showSimpleError(this.getContext());
            this.dismiss();
        }

    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so it first appears not focusable; the flag is cleared
        // only after the visibility copy below.
        super.onStart();

        // Copies the activity's system UI visibility onto the dialog so both windows show the same
        // system bars, then clears FLAG_NOT_FOCUSABLE, which onCreateDialog set.
        try {
            Dialog dialog = this.getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        Activity activity = this.getActivity();
                        Integer systemUiVisibility = (activity != null) ? (activity.getWindow().getDecorView()).getSystemUiVisibility() : null;
                        if (systemUiVisibility == null) {
                            // A missing activity is turned into an NPE on purpose, so the catch
                            // below dismisses the dialog instead of crashing.
                            throw new NullPointerException();
                        }

                        decorView.setSystemUiVisibility(systemUiVisibility);
                    }
                }
            }

            dialog = this.getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        } catch (NullPointerException e) {
            this.dismiss();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity dialogActivity = this.getActivity();
        if (dialogActivity == null) {
            // Unlike in onStart, this NPE is not caught, so the dialog cannot be created without a
            // host activity.
            throw new NullPointerException();
        }

        Dialog dialog = new Dialog(dialogActivity, R.style.FullScreenDialogTheme);
        dialog.setContentView(R.layout.dialog_add_torritra_image_source);
        Window window = dialog.getWindow();
        if (window != null) {
            // Stretches the window to fill the screen in both directions, on top of the
            // full-screen theme.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        // Close only dismisses; no file is created and the target fragment is not called.
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ImageSourceDialog.this.dismiss();
            }
        });
        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), 2));
        ImageAdapter adapter = new ImageAdapter();
        // Registers this dialog so that grid clicks arrive at onImageSelected.
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        return dialog;
    }
}
