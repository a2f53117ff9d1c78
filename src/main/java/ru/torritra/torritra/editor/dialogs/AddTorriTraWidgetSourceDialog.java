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

import com.airbnb.lottie.LottieAnimationView;

import java.util.List;

import kotlin.Pair;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import app.converter.gson.GsonConverterFactory;

import ru.torritra.torritra.R;
import ru.torritra.torritra.auth.TorriTraApi;
import ru.torritra.torritra.auth.StatisticsWidgetsPOJO;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.DialogHelper;
import ru.torritra.torritra.utils.UiUtils;

/**
 * Fetches the account's statistics widgets and shows them in a list. Picking one passes its (name,
 * id) pair to getTargetFragment() when getTargetFragment() implements OnWidgetSelectedListener.
 */
public final class AddTorriTraWidgetSourceDialog
        extends DialogFragment
        implements View.OnClickListener, StatisticsWidgetsAdapter.OnWidgetClickListener {

    /**
     * Kept so onDestroy() can cancel the request if it is still outstanding.
     */
    private Call<List<StatisticsWidgetsPOJO>> widgetsCall;

    @Override
    public void onStart() {
        // Unlike the other source dialogs, this catches any Throwable, not only
        // NullPointerException, before calling dismiss().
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
        } catch (Throwable th) {
            dismiss();
        }
    }

    /**
     * Throws NullPointerException when getActivity() is null. The progress animation is made visible before
     * the request starts, and showWidgets() hides it once a successful response arrives.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Dialog dialog = new Dialog(activity, R.style.FullScreenDialogTheme);
            dialog.setContentView(R.layout.dialog_add_torritra_widget_source);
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
                    AddTorriTraWidgetSourceDialog.this.dismiss();
                }
            });
            dialog.findViewById(R.id.dialog_add_pb).setVisibility(View.VISIBLE);
            loadWidgets();
            return dialog;
        }
        throw new NullPointerException();
    }

    @Override
    public void onDestroy() {
        // The request is cancelled only when it has been executed.
        super.onDestroy();
        Call<List<StatisticsWidgetsPOJO>> call = this.widgetsCall;
        if (call != null && call.isExecuted()) {
            call.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    /**
     * The pair is forwarded only when both the name (getFirst()) and the id (getSecond()) are non-null and
     * non-empty. Otherwise the click is ignored and nothing is called.
     */
    @Override
    public void onWidgetClick(Pair<String, String> statisticWidget) {
        CharSequence first = statisticWidget.getFirst();
        boolean isValid = false;
        if (!(first == null || first.length() == 0)) {
            CharSequence second = statisticWidget.getSecond();
            if (!(second == null || second.length() == 0)) {
                isValid = true;
            }
        }
        if (isValid) {
            Fragment fragment = getTargetFragment();
            if (fragment != null && (fragment instanceof AddTorriTraWidgetSourceDialog.OnWidgetSelectedListener)) {
                OnWidgetSelectedListener onWidgetSelectedListener = (AddTorriTraWidgetSourceDialog.OnWidgetSelectedListener) fragment;
                onWidgetSelectedListener.onStatisticWidgetSelected(statisticWidget);
                dismiss();
            }
        }
    }

    /**
     * Every dialog lookup is null-checked because this runs from the network callback, after the
     * dialog may already be gone.
     */
    public final void showWidgets(List<StatisticsWidgetsPOJO> list) {
        LottieAnimationView lottieAnimationView;
        Dialog dialog = getDialog();
        if (!(dialog == null || (lottieAnimationView = dialog.findViewById(R.id.dialog_add_pb)) == null)) {
            lottieAnimationView.setVisibility(View.GONE);
        }
        // A null or empty list shows the "streamlabels empty" message and calls dismiss() instead of
        // showing an empty list.
        if (list == null || list.isEmpty()) {
            DialogHelper.showDialog(getActivity(), R.string.streamlabels_empty_msg);
            dismiss();
            return;
        }
        dialog = getDialog();
        RecyclerView recyclerView = dialog != null ? dialog.findViewById(R.id.recycler_view) : null;
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        if (recyclerView != null) {
            StatisticsWidgetsAdapter statisticsWidgetsAdapter = new StatisticsWidgetsAdapter(list);
            statisticsWidgetsAdapter.setListener(this);
            recyclerView.setAdapter(statisticsWidgetsAdapter);
        }
    }

    /**
     * Without a network, a no-internet snackbar is shown and dismiss() is called with no request made.
     * Otherwise the request is sent with the user agent, the API parameter and the account and
     * auth parameters from AppPreferences.
     */
    private final void loadWidgets() {
        if (UiUtils.INSTANCE.isNetworkAvailable(getContext())) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppPreferences.INSTANCE.getApiEndpoint(getContext()));
            builder.addConverterFactory(GsonConverterFactory.create());
            this.widgetsCall = builder.build()
                    .create(TorriTraApi.class)
                    .getStatisticsWidgetsList(UiUtils.INSTANCE.getUserAgent(), AppPreferences.INSTANCE.getFirebaseInstanceToken(), AppPreferences.INSTANCE.getUserId(getContext()), AppPreferences.INSTANCE.getAuthSignature(getContext()));
            Call<List<StatisticsWidgetsPOJO>> request = this.widgetsCall;
            if (request != null) {
                request.enqueue(new Callback<List<StatisticsWidgetsPOJO>>() {
                    @Override
                    public void onFailure(Call<List<StatisticsWidgetsPOJO>> call, Throwable th) {
                        // Nothing is shown when the call was cancelled; otherwise an error snackbar is
                        // shown and dismiss() is called.
                        if (!call.isCanceled()) {
                            UiUtils.showErrorDialog(AddTorriTraWidgetSourceDialog.this.getActivity());
                            AddTorriTraWidgetSourceDialog.this.dismiss();
                        }
                    }

                    @Override
                    public void onResponse(Call<List<StatisticsWidgetsPOJO>> call, Response<List<StatisticsWidgetsPOJO>> response) {
                        try {
                            if (response.isSuccessful()) {
                                AddTorriTraWidgetSourceDialog.this.showWidgets(response.body());
                                return;
                            }
                            onFailure(call, new Throwable("Response failed with code " + response.code() + "!"));
                        } catch (Exception e) {
                            DialogHelper.showMessageDialog(AddTorriTraWidgetSourceDialog.this.getActivity(), R.string.streamlabels_failed_msg);
                            AddTorriTraWidgetSourceDialog.this.dismiss();
                        }
                    }
                });
            }
            return;
        }
        UiUtils.showNoInternetDialog(getActivity());
        dismiss();
    }

    public interface OnWidgetSelectedListener {
        void onStatisticWidgetSelected(Pair<String, String> statisticWidget);
    }
}
