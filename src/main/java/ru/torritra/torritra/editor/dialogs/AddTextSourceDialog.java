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
import ru.torritra.torritra.editor.content.LabelType;

/**
 * Full-screen picker choosing between a stream label and a plain text label; the choice goes to
 * getTargetFragment().
 */
public final class AddTextSourceDialog
        extends DialogFragment
        implements View.OnClickListener {

    @Override
    public void onStart() {
        super.onStart();
        // Any NullPointerException here, including unboxing a null when the activity's decor view
        // is unavailable, ends in dismiss().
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
                    // This dialog never sets FLAG_NOT_FOCUSABLE in onCreateDialog, so clearing it here is
                    // harmless but keeps onStart() identical to the other dialogs.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        } catch (NullPointerException e) {
            dismiss();
        }
    }

    /**
     * Throws NullPointerException when getActivity() is null.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Dialog dialog = new Dialog(activity, R.style.FullScreenDialogTheme);
            dialog.setContentView(R.layout.dialog_add_text_source);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AddTextSourceDialog.this.dismiss();
                }
            });
            dialog.findViewById(R.id.streamlabel).setOnClickListener(this);
            dialog.findViewById(R.id.textlabel).setOnClickListener(this);
            return dialog;
        }
        throw new NullPointerException();
    }

    /**
     * Ignored unless getTargetFragment() implements OnTextSourceSelectedListener. The streamlabel view maps to
     * STREAMLABEL and textlabel to TEXT.
     */
    @Override
    public void onClick(View view) {
        Fragment fragment = getTargetFragment();
        if (fragment != null && (fragment instanceof AddTextSourceDialog.OnTextSourceSelectedListener)) {
            AddTextSourceDialog.OnTextSourceSelectedListener onTextSourceSelectedListener = (AddTextSourceDialog.OnTextSourceSelectedListener) fragment;
            int id = view.getId();
            LabelType labelType = null;
            if (id != R.id.streamlabel) {
                if (id != R.id.textlabel) {
                    dismiss();
                } else {
                    labelType = LabelType.TEXT;
                }
            } else {
                labelType = LabelType.STREAMLABEL;
            }
            onTextSourceSelectedListener.selectedTextSource(labelType);
            dismiss();
        }
    }

    public interface OnTextSourceSelectedListener {
        void selectedTextSource(LabelType labelType);
    }
}
