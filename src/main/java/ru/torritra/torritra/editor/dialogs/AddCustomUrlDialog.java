/*
 * Shows a full-screen dialog where the user types a URL and hands it to the target fragment. The
 * Add button passes non-empty text to the target fragment only if it implements UrlAddedListener,
 * then closes the dialog. The Close button only closes it. The keyboard indicator is looked up in
 * onCreateDialog and used in onStart and onStop, so it relies on the dialog being created before
 * the fragment starts.
 */
package ru.torritra.torritra.editor.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.widget.KeyboardIndicatorView;

public final class AddCustomUrlDialog extends DialogFragment implements KeyboardIndicatorView.OnKeyboardVisibilityChangeListener {
    /**
     * Null until onCreateDialog assigns it. onStart and onStop dereference it.
     */
    private KeyboardIndicatorView indicator;

    /**
     * Implemented by the target fragment to receive the entered text.
     */
    public interface UrlAddedListener {
        void onUrlAdded(String url);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the indicator each time the dialog becomes visible.
        this.indicator.refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the refresh in onStart: whatever the indicator has pending is cancelled while
        // the dialog is stopped.
        this.indicator.cancelPending();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        FragmentActivity activity = getActivity();
        Dialog dialog = new Dialog(activity, R.style.FullScreenDialogTheme);
        dialog.setContentView(R.layout.dialog_add_custom_url_source);
        Window window = dialog.getWindow();
        if (window != null) {
            // MATCH_PARENT for both sides, so the window fills the screen as the full-screen
            // theme expects.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        this.indicator = dialog.findViewById(R.id.keyboard_indicator);
        // This fragment receives the indicator's keyboard visibility callbacks.
        this.indicator.setOnKeyboardVisibilityChangeListener(this);
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AddCustomUrlDialog.this.dismiss();
            }
        });
        final EditText editText = dialog.findViewById(R.id.custom_url);
        // Puts the cursor after any prefilled text. For example, 8 characters give selection 8,
        // and an empty field gives 0.
        editText.setSelection(editText.getText().length());
        dialog.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Fragment target = AddCustomUrlDialog.this.getTargetFragment();
                // An empty text adds nothing. Without a listener target the text is dropped.
                if (target != null && (target instanceof AddCustomUrlDialog.UrlAddedListener) && editText.getText().length() > 0) {
                    AddCustomUrlDialog.UrlAddedListener urlAddedListener = (AddCustomUrlDialog.UrlAddedListener) target;
                    urlAddedListener.onUrlAdded(editText.getText().toString());
                }
                // Runs whether or not a URL was delivered, so the dialog closes on every Add
                // click.
                AddCustomUrlDialog.this.dismiss();
            }
        });
        return dialog;
    }
}
