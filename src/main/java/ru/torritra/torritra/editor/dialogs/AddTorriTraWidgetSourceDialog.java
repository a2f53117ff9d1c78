package ru.torritra.torritra.editor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.List;

import h.l_2;
import l.d_2;
import l.f_2;
import l.t;
import l.u;

import ru.torritra.torritra.R;
import ru.torritra.torritra.auth.TorriTraApi;
import ru.torritra.torritra.auth.StatisticsWidgetsPOJO;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.DialogHelper;
import ru.torritra.torritra.utils.UiUtils;

/**
 * Fetches the account's statistics widgets and shows them in a list. Picking one passes its (name,
 * id) pair to R() when R() implements OnWidgetSelectedListener.
 */
public final class AddTorriTraWidgetSourceDialog
        extends DialogFragment
        implements View.OnClickListener, StatisticsWidgetsAdapter.OnWidgetClickListener {

    private HashMap _$_findViewCache;
    /**
     * Kept so e0() can cancel the request if it is still outstanding.
     */
    private d_2<List<StatisticsWidgetsPOJO>> widgetsCall;

    public void _$_clearFindViewByIdCache() {
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void g0() {
        super.g0();
        _$_clearFindViewByIdCache();
    }

    @Override
    public void i0() {
        // Unlike the other source dialogs, this catches any Throwable, not only
        // NullPointerException, before calling B0().
        super.i0();
        try {
            // Match the activity's system UI visibility, then make the dialog window focusable again
            Dialog dialog = C0();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        Activity activity = r();
                        Window window2;
                        View decorView2;
                        decorView.setSystemUiVisibility(((activity == null || (window2 = activity.getWindow()) == null || (decorView2 = window2.getDecorView()) == null) ?
                                null : Integer.valueOf(decorView2.getSystemUiVisibility())).intValue());
                    }
                }
            }
            Dialog dialog2 = C0();
            if (dialog2 != null) {
                Window window3 = dialog2.getWindow();
                if (window3 != null) {
                    window3.clearFlags(8);
                }
            }
        } catch (Throwable th) {
            B0();
        }
    }

    /**
     * Throws NullPointerException when r() is null. The progress animation is made visible before
     * the request starts, and showWidgets() hides it once a successful response arrives.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = r();
        if (activity != null) {
            Dialog dialog = new Dialog(activity, R.style.FullScreenDialogTheme);
            dialog.setContentView(R.layout.dialog_add_torritra_widget_source);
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
                    AddTorriTraWidgetSourceDialog.this.B0();
                }
            });
            View findViewById = dialog.findViewById(R.id.dialog_add_pb);
            ((LottieAnimationView) findViewById).setVisibility(View.VISIBLE);
            loadWidgets();
            return dialog;
        }
        throw new NullPointerException();
    }

    @Override
    public void e0() {
        // The request is cancelled only when y() on the call returns true.
        super.e0();
        d_2<List<StatisticsWidgetsPOJO>> call = this.widgetsCall;
        if (call != null && call.y()) {
            call.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        B0();
    }

    /**
     * The pair is forwarded only when both the name (c()) and the id (d()) are non-null and
     * non-empty. Otherwise the click is ignored and nothing is called.
     */
    @Override
    public void statisticWidgetData(l_2<String, String> statistic_widget) {
        CharSequence first = statistic_widget.c();
        boolean isValid = false;
        if (!(first == null || first.length() == 0)) {
            CharSequence second = statistic_widget.d();
            if (!(second == null || second.length() == 0)) {
                isValid = true;
            }
        }
        if (isValid) {
            Fragment fragment = R();
            if (fragment != null && (fragment instanceof AddTorriTraWidgetSourceDialog.OnWidgetSelectedListener)) {
                OnWidgetSelectedListener onWidgetSelectedListener = (AddTorriTraWidgetSourceDialog.OnWidgetSelectedListener) fragment;
                onWidgetSelectedListener.streamlabelDialogFragmentData(statistic_widget);
                B0();
            }
        }
    }

    /**
     * Every dialog lookup is null-checked because this runs from the network callback, after the
     * dialog may already be gone.
     */
    public final void showWidgets(List<StatisticsWidgetsPOJO> list) {
        LottieAnimationView lottieAnimationView;
        Dialog dialog = C0();
        if (!(dialog == null || (lottieAnimationView = (LottieAnimationView) dialog.findViewById(R.id.dialog_add_pb)) == null)) {
            lottieAnimationView.setVisibility(8);
        }
        // A null or empty list shows the "streamlabels empty" message and calls B0() instead of
        // showing an empty list.
        if (list == null || list.isEmpty()) {
            DialogHelper.showDialog$default(DialogHelper.INSTANCE, r(), Integer.valueOf(R.string.streamlabels_empty_msg), 0, null, false, 28, null);
            B0();
            return;
        }
        Dialog dialog2 = C0();
        RecyclerView recyclerView = dialog2 != null ? (RecyclerView) dialog2.findViewById(R.id.recycler_view) : null;
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(y()));
        }
        if (recyclerView != null) {
            StatisticsWidgetsAdapter statisticsWidgetsAdapter = new StatisticsWidgetsAdapter(list);
            statisticsWidgetsAdapter.setListener(this);
            recyclerView.setAdapter(statisticsWidgetsAdapter);
        }
    }

    /**
     * Without a network, a no-internet snackbar is shown and B0() is called with no request made.
     * Otherwise the request is sent with the user agent, the API parameter and the account and
     * auth parameters from AppPreferences.
     */
    private final void loadWidgets() {
        if (UiUtils.INSTANCE.isNetworkAvailable(y())) {
            u.b_2 builder = new u.b_2();
            builder.a(AppPreferences.INSTANCE.getApiEndpoint(y()));
            builder.a(l.z.a.a.a());
            this.widgetsCall = builder.a()
                    .a(TorriTraApi.class)
                    .getStatisticsWidgetsList(UiUtils.INSTANCE.getUserAgent(), AppPreferences.INSTANCE.getApiParam(), AppPreferences.INSTANCE.getAccountParam(y()), AppPreferences.INSTANCE.getAuthParam(y()));
            d_2<List<StatisticsWidgetsPOJO>> statisticsWidgetsList = this.widgetsCall;
            if (statisticsWidgetsList != null) {
                statisticsWidgetsList.a(new f_2<List<StatisticsWidgetsPOJO>>() {
                    @Override
                    public void a(d_2<List<StatisticsWidgetsPOJO>> call, Throwable th) {
                        // Nothing is shown when call.m() is true; otherwise an error snackbar is
                        // shown and B0() is called.
                        if (!call.m()) {
                            UiUtils.showErrorSnackbar$default(UiUtils.INSTANCE, AddTorriTraWidgetSourceDialog.this.r(), null, 2, null);
                            AddTorriTraWidgetSourceDialog.this.B0();
                        }
                    }

                    @Override
                    public void a(d_2<List<StatisticsWidgetsPOJO>> call, t<List<StatisticsWidgetsPOJO>> response) {
                        try {
                            if (response.c()) {
                                AddTorriTraWidgetSourceDialog.this.showWidgets((List) response.a());
                                return;
                            }
                            a(call, new Throwable("Response failed with code " + response.b() + "!"));
                        } catch (Exception e) {
                            DialogHelper.showMessageDialog$default(DialogHelper.INSTANCE, AddTorriTraWidgetSourceDialog.this.r(), Integer.valueOf(R.string.streamlabels_failed_msg), null, false, 12, null);
                            AddTorriTraWidgetSourceDialog.this.B0();
                        }
                    }
                });
            }
            return;
        }
        UiUtils.showNoInternetSnackbar$default(UiUtils.INSTANCE, r(), null, 2, null);
        B0();
    }

    public interface OnWidgetSelectedListener {
        void streamlabelDialogFragmentData(l_2<String, String> pair);
    }
}
