package ru.torritra.torritra.editor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.content.Provider;

/**
 * Full-screen picker offering two image sources; the choice goes to the fragment returned by getTargetFragment().
 */
public final class AddImageSourceDialog
        extends DialogFragment
        implements View.OnClickListener {

    @Override
    public void onStart() {
        // Any NullPointerException from this block ends in dismiss(). That includes unboxing the null
        // produced when the activity, its window or its decor view is missing.
        super.onStart();
        try {
            // Match the activity's system UI visibility, then make the dialog window focusable again
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        Activity activity = getActivity();
                        Window activityWindow;
                        View activityDecorView;
                        decorView.setSystemUiVisibility(((activity == null || (activityWindow = activity.getWindow()) == null || (activityDecorView = activityWindow.getDecorView()) == null) ?
                                null : Integer.valueOf(activityDecorView.getSystemUiVisibility())).intValue());
                    }
                }
            }
            dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        } catch (NullPointerException e) {
            dismiss();
        }
    }

    /**
     * Requires getActivity() to be non-null and throws NullPointerException otherwise. FLAG_NOT_FOCUSABLE is set here
     * and cleared again in onStart().
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Dialog dialog = new Dialog(activity, R.style.FullScreenDialogTheme);
            dialog.setContentView(R.layout.dialog_add_image_source);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            window = dialog.getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AddImageSourceDialog.this.dismiss();
                }
            });
            dialog.findViewById(R.id.torritra_library).setOnClickListener(this);
            dialog.findViewById(R.id.device).setOnClickListener(this);
            return dialog;
        }
        throw new NullPointerException();
    }

    /**
     * Does nothing unless getTargetFragment() is a fragment implementing OnImageSourceSelectedListener. The device
     * and library buttons map to DEVICE and TORRITRA, and dismiss() follows the callback.
     */
    @Override
    public void onClick(View view) {
        Fragment fragment = getTargetFragment();
        if (fragment != null && (fragment instanceof AddImageSourceDialog.OnImageSourceSelectedListener)) {
            AddImageSourceDialog.OnImageSourceSelectedListener onImageSourceSelectedListener = (AddImageSourceDialog.OnImageSourceSelectedListener) fragment;
            int id = view.getId();
            Provider provider = null;
            if (id != R.id.device) {
                if (id != R.id.torritra_library) {
                    dismiss();
                } else {
                    provider = Provider.TORRITRA;
                }
            } else {
                provider = Provider.DEVICE;
            }
            onImageSourceSelectedListener.onImageSourceSelected(provider);
            dismiss();
        }
    }

    public interface OnImageSourceSelectedListener {
        void onImageSourceSelected(Provider provider);
    }
}
