/*
 * Shows a full-screen dialog with three buttons and reports the tapped one as a ContentType to the
 * target fragment. onCreateDialog builds the window, marks it not focusable and wires the buttons.
 * onStart then copies the activity's system UI visibility onto the dialog and clears the
 * not-focusable flag. onClick maps the tapped view id to a ContentType, calls the listener and
 * dismisses, while the close button dismisses without notifying anyone.
 */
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
import ru.torritra.torritra.editor.content.ContentType;

/**
 * Full-screen picker for the kind of content to add (widget, text or image); the choice goes to
 * getTargetFragment().
 */
public final class AddSourceDialog
        extends DialogFragment
        implements View.OnClickListener {

    @Override
    public void onStart() {
        // Any NullPointerException, including the null unboxed when the activity's decor view
        // cannot be reached, is handled by calling dismiss().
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
                        // Copies the activity decor view's visibility bits as a plain int, so the
                        // dialog shows the same system UI visibility state as the activity.
                        decorView.setSystemUiVisibility(((activity == null || (activityWindow = activity.getWindow()) == null || (activityDecorView = activityWindow.getDecorView()) == null) ?
                                null : Integer.valueOf(activityDecorView.getSystemUiVisibility())).intValue());
                    }
                }
            }
            // Fetched again so the flag step runs whether or not the first block found a decor
            // view; if the first block threw, this step is skipped and the catch dismisses
            // instead.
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
     * Throws NullPointerException when getActivity() is null. FLAG_NOT_FOCUSABLE set on the window here is cleared in
     * onStart().
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Dialog dialog = new Dialog(activity, R.style.FullScreenDialogTheme);
            dialog.setContentView(R.layout.dialog_add_source);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            window = dialog.getWindow();
            if (window != null) {
                // Passing the flag as both value and mask turns on only that bit and leaves the
                // window's other flags as they were.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            // The close button only dismisses, so the target fragment receives no selection.
            dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AddSourceDialog.this.dismiss();
                }
            });
            // All three buttons share this dialog as their listener, and onClick tells them apart
            // by view id.
            dialog.findViewById(R.id.add_widget).setOnClickListener(this);
            dialog.findViewById(R.id.add_text).setOnClickListener(this);
            dialog.findViewById(R.id.add_image).setOnClickListener(this);
            return dialog;
        }
        throw new NullPointerException();
    }

    /**
     * Clicks are ignored unless getTargetFragment() implements OnSourceSelectedListener. Each of the three buttons
     * maps to exactly one ContentType.
     */
    @Override
    public void onClick(View view) {
        Fragment fragment = getTargetFragment();
        // When the target is null or lacks the interface, the tap neither notifies nor dismisses,
        // so the dialog stays open.
        if (fragment != null && (fragment instanceof AddSourceDialog.OnSourceSelectedListener)) {
            AddSourceDialog.OnSourceSelectedListener onSourceSelectedListener = (AddSourceDialog.OnSourceSelectedListener) fragment;
            int id = view.getId();
            ContentType contentType = null;
            if (id != R.id.add_widget) {
                if (id != R.id.add_text) {
                    if (id != R.id.add_image) {
                        dismiss();
                    } else {
                        contentType = ContentType.IMAGE;
                    }
                } else {
                    contentType = ContentType.TEXT;
                }
            } else {
                contentType = ContentType.WIDGET;
            }
            // Example: tapping add_text sets TEXT, so onSourceSelected(TEXT) runs first and then
            // dismiss() closes the dialog.
            if (contentType != null) {
                onSourceSelectedListener.onSourceSelected(contentType);
                dismiss();
                return;
            }
            // Reached only for a view id matching none of the three buttons, after dismiss() has
            // already been called.
            throw new IllegalStateException("streamOverlaySourceType");
        }
    }

    /**
     * Implemented by the target fragment to receive the chosen ContentType.
     */
    public interface OnSourceSelectedListener {
        void onSourceSelected(ContentType contentType);
    }
}
