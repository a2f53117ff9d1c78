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
import ru.torritra.torritra.editor.content.UrlType;

/**
 * Full-screen chooser between a TorriTra widget and a custom URL. The choice goes to the target
 * fragment only if it implements SourceSelectedListener.
 */
public final class SourceChooserDialog extends DialogFragment implements View.OnClickListener {

    public interface SourceSelectedListener {
        void onSourceSelected(UrlType urlType);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        Activity activity = getActivity();
                        Window activityWindow;
                        View activityDecorView;
                        // Copies the activity's system UI visibility flags onto the dialog, so the
                        // dialog keeps the activity's fullscreen state.
                        Integer visibility = (activity == null || (activityWindow = activity.getWindow()) == null || (activityDecorView = activityWindow.getDecorView()) == null) ? null : Integer.valueOf(activityDecorView.getSystemUiVisibility());
                        // A missing value fails on unboxing and closes the dialog below
                        decorView.setSystemUiVisibility(visibility);
                    }
                }
            }
            // FLAG_NOT_FOCUSABLE is set in onCreateDialog. It is cleared only after the
            // visibility flags are copied, so the window cannot take focus before its flags match
            // the activity's.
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

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        FragmentActivity activity = getActivity();
        Dialog dialog = new Dialog(activity, R.style.FullScreenDialogTheme);
        dialog.setContentView(R.layout.dialog_add_widget_source);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        window = dialog.getWindow();
        if (window != null) {
            // Starts not focusable. It is made focusable again once the system UI
            // flags have been copied.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SourceChooserDialog.this.dismiss();
            }
        });
        dialog.findViewById(R.id.torritra_widget).setOnClickListener(this);
        dialog.findViewById(R.id.custom_url).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        Fragment target = getTargetFragment();
        // Without a listener target the click does nothing at all.
        if (target != null && (target instanceof SourceSelectedListener)) {
            UrlType urlType = null;
            int id = view.getId();
            // Each tile id maps to one UrlType. Any other id leaves urlType null.
            if (id != R.id.custom_url) {
                if (id != R.id.torritra_widget) {
                    dismiss();
                } else {
                    urlType = UrlType.WIDGET;
                }
            } else {
                urlType = UrlType.CUSTOM_URL;
            }
            ((SourceSelectedListener) target).onSourceSelected(urlType);
            dismiss();
        }
    }
}
