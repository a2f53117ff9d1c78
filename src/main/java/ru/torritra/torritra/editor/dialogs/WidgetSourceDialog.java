/*
 * Full-screen dialog that lists the widget type ids from WidgetType which are absent from an id
 * list supplied through Factory.newInstance, and forwards the tapped id to the target fragment.
 * onCreateDialog reads the list from the arguments and filters the types before building the
 * adapter. onStart then matches the dialog's system bars to the activity's and clears the
 * not-focusable flag set at creation. Factory.newInstance builds the argument bundle that
 * onCreateDialog expects.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.models.WidgetType;

public final class WidgetSourceDialog extends DialogFragment implements WidgetSourceAdapter.ItemClickListener {

    /**
     * Factory's constructor is private, so outside code creates dialogs through this shared
     * instance.
     */
    public static final WidgetSourceDialog.Factory factory = new WidgetSourceDialog.Factory();

    @Override
    public void onItemClick(int widgetId) {
        // Forwards the widget id unchanged. The dialog dismisses only when the target fragment
        // implements OnWidgetSelectedListener; otherwise it stays open.
        Fragment target = this.getTargetFragment();
        if (target != null && target instanceof OnWidgetSelectedListener) {
            ((OnWidgetSelectedListener) target).onWidgetSelected(widgetId);
            this.dismiss();
        }
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog while it is still not focusable.
        super.onStart();

        // Copies the activity's system UI visibility onto the dialog window, then clears
        // FLAG_NOT_FOCUSABLE set in onCreateDialog. A missing activity throws and the catch
        // dismisses the dialog.
        try {
            Dialog dialog = this.getDialog();
            // The window is fetched once and reused for both steps below.
            Window dialogWindow = dialog != null ? dialog.getWindow() : null;
            if (dialogWindow != null) {
                View windowDecorView = dialogWindow.getDecorView();
                if (windowDecorView != null) {
                    Activity activity = this.getActivity();
                    Integer systemUiVisibility = (activity != null) ? (activity.getWindow().getDecorView()).getSystemUiVisibility() : null;
                    if (systemUiVisibility == null) {
                        throw new NullPointerException();
                    }

                    windowDecorView.setSystemUiVisibility(systemUiVisibility);
                }
            }

            if (dialogWindow != null) {
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        } catch (NullPointerException e) {
            this.dismiss();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity dialogActivity = this.getActivity();
        if (dialogActivity == null) {
            // This is not caught here, so creating the dialog without a host activity crashes.
            throw new NullPointerException();
        }

        Dialog dialog = new Dialog(dialogActivity, R.style.FullScreenDialogTheme);
        dialog.setContentView(R.layout.dialog_add_torritra_widget_source);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        window = dialog.getWindow();
        if (window != null) {
            // The flag stays set until onStart clears it, after the visibility copy.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WidgetSourceDialog.this.dismiss();
            }
        });
        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_view);

        // Vertical list with one row per offered widget type.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));


        List<Integer> typeIds = WidgetType.instance.getTypeIds();
        Bundle arguments = this.getArguments();
        // The key must match the one Factory.newInstance writes, or the list comes back null.
        ArrayList<Integer> existingWidgetIds = arguments != null ? arguments.getIntegerArrayList("AddTorritraWidgetSourceFragment.PARAM_AVAILABLE_WIDGETS") : null;

        // only widget types that are not in the given list are offered
        ArrayList<Integer> data = new ArrayList<>();

        // Example: type ids [1, 2, 3] with existing ids [2] give data [1, 3], in WidgetType's
        // order.
        for (Integer typeId : typeIds) {
            int widgetType = typeId;

            // Missing arguments throw here only when there is at least one type id; with none, an
            // empty list is shown.
            if (existingWidgetIds == null) {
                throw new NullPointerException();
            }

            // contains boxes widgetType and compares by value, so duplicates in the existing list
            // change nothing.
            if (!existingWidgetIds.contains(widgetType)) {
                data.add(widgetType);
            }
        }

        WidgetSourceAdapter adapter = new WidgetSourceAdapter(data);
        // Row taps reach onItemClick through this registration.
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        return dialog;
    }

    public interface OnWidgetSelectedListener {
        void onWidgetSelected(int widgetId);
    }

    public static final class Factory {

        private Factory() {
        }

        /**
         * The list is stored under the key onCreateDialog reads; passing null makes onCreateDialog
         * throw when any widget type exists.
         */
        public final WidgetSourceDialog newInstance(ArrayList<Integer> existingWidgetIds) {
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList(
                    "AddTorritraWidgetSourceFragment.PARAM_AVAILABLE_WIDGETS",
                    existingWidgetIds
            );

            WidgetSourceDialog result = new WidgetSourceDialog();
            // The arguments are set before the fragment is shown, so onCreateDialog can read them.
            result.setArguments(bundle);
            return result;
        }
    }
}
