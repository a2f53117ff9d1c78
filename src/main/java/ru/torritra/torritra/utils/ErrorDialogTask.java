/*
 * A Runnable that, when run, shows the cancelable data-error alert with the stored listener. The
 * activity and listener are fixed when it is created, so it can be posted now and run later.
 */
package ru.torritra.torritra.utils;

import android.app.Activity;
import android.view.View;

import ru.torritra.torritra.R;

/**
 * Runs on the main thread; shows the data-error message through DialogHelper with the given
 * listener.
 */
final class ErrorDialogTask implements Runnable {
    final Activity activity;
    final View.OnClickListener listener;

    ErrorDialogTask(Activity activity, View.OnClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void run() {
        DialogHelper.showDialog(activity, R.string.error_data_error, listener, true);
    }
}
