package ru.torritra.torritra.editor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.content.Provider;

/**
 * Full-screen picker offering two image sources; the choice goes to the fragment returned by getTargetFragment().
 */
public final class AddImageSourceDialog
        extends DialogFragment
        implements View.OnClickListener {

    private HashMap _$_findViewCache;

    public void _$_clearFindViewByIdCache() {
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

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
                        Window window2;
                        View decorView2;
                        decorView.setSystemUiVisibility(((activity == null || (window2 = activity.getWindow()) == null || (decorView2 = window2.getDecorView()) == null) ?
                                null : Integer.valueOf(decorView2.getSystemUiVisibility())).intValue());
                    }
                }
            }
            Dialog dialog2 = getDialog();
            if (dialog2 != null) {
                Window window3 = dialog2.getWindow();
                if (window3 != null) {
                    window3.clearFlags(8);
                }
            }
        } catch (NullPointerException e) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _$_clearFindViewByIdCache();
    }

    /**
     * Requires getActivity() to be non-null and throws NullPointerException otherwise. Flag 8 is set here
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
                window.setLayout(-1, -1);
            }
            Window window2 = dialog.getWindow();
            if (window2 != null) {
                window2.setFlags(8, 8);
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
