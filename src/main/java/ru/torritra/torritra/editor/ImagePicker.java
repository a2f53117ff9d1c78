/*
 * Lets a fragment pick an image through the system content chooser and copies the chosen content
 * into a new file under a given directory. pickImage launches the chooser with this object's
 * request code, and the host must forward its onActivityResult here. That method checks the code
 * and result, and saveImage then copies the stream to a randomly named .png file. The file is
 * handed to whatever listener was set through setListener.
 */
package ru.torritra.torritra.editor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import ru.torritra.torritra.R;
import ru.torritra.torritra.utils.BitmapUtils;
import ru.torritra.torritra.utils.ToastHelper;

public final class ImagePicker {

  public interface ImagePickListener {
    void onImagePicked(File file);
  }

  private final int requestCode;
  private final Context context;
  private final File imageDir;
  private ImagePickListener listener;

  public ImagePicker(Context context, File imageFilesDir) {
    this.context = context;
    imageDir = imageFilesDir;
    // Fixed code that pickImage sends and onActivityResult compares; results carrying any other
    // code are ignored.
    requestCode = 23251;
  }

  private final void saveImage(Uri uri) {
    if (uri != null) {
      // mkdir creates only the last directory level, so the parent must already exist. The
      // RuntimeException thrown here is not an IOException, so it reaches the catch in
      // onActivityResult and shows there as a toast.
      if (!imageDir.exists() && !imageDir.mkdir()) {
        throw new RuntimeException("can't create dir " + imageDir);
      }
      try {
        InputStream stream = null;
        if (context != null) {
          ContentResolver resolver = context.getContentResolver();
          if (resolver != null) {
            stream = resolver.openInputStream(uri);
          }
        }
        // A random UUID name keeps repeated picks from overwriting earlier files; the name always
        // ends in .png whatever type the chosen content had.
        String filename = UUID.randomUUID().toString();
        File file = new File(this.imageDir, filename + ".png");
        BitmapUtils.INSTANCE.copyStreamToFile(stream, file);
        ImagePickListener listener = this.listener;
        if (listener != null) {
          listener.onImagePicked(file);
        }
      } catch (IOException e) {
        // On IOException the listener is not called, and the error is shown as a toast.
        ToastHelper.showToast(context, "Error: " + e.getMessage(), Toast.LENGTH_SHORT);
      }
    }
  }

  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled pick, or any result other than RESULT_OK, does nothing.
    if (this.requestCode == requestCode && resultCode == Activity.RESULT_OK) {
      try {
        if ((data != null ? data.getData() : null) != null) {
          Uri uri = data.getData();
          this.saveImage(uri);
        }
      } catch (Exception e) {
        ToastHelper.showToast(context, "Error: " + e.getMessage(), Toast.LENGTH_SHORT);
      }
    }
  }

  public final void pickImage(Fragment fragment) {
    Intent photoPickerIntent = new Intent();
    photoPickerIntent.setType("image/*");
    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
    Activity activity = fragment.getActivity();
    // If getActivity() returns null, nothing happens and no toast is shown.
    if (activity != null) {
      PackageManager pm = activity.getPackageManager();
      if (pm != null) {
        if (photoPickerIntent.resolveActivity(pm) != null) {
          String title = null;
          if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
              title = resources.getString(R.string.editor_select_image_title);
            }
          }
          Intent intent = Intent.createChooser(photoPickerIntent, title);
          // Started from the fragment, so the result arrives at that fragment's onActivityResult,
          // which has to pass it on to this object.
          fragment.startActivityForResult(intent, this.requestCode);
        } else {
          ToastHelper.showToast(context, "Cannot find an app to select image...", Toast.LENGTH_LONG);
        }
      }
    }
  }

  public final void setListener(ImagePickListener listener) {
    this.listener = listener;
  }

}
