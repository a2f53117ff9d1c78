/*
 * A Runnable that shows the no-internet alert through DialogHelper's instance. Unlike the
 * data-error task it passes false, so a back press or an outside touch cannot dismiss the alert.
 */
package ru.torritra.torritra.utils;

import android.app.Activity;
import android.view.View;

import ru.torritra.torritra.R;

/**
 * Shows the no-internet message through DialogHelper; posted to the main looper by
 * showNoInternetDialog.
 */
final class NoInternetDialogTask implements Runnable {
    final Activity activity;
    final View.OnClickListener listener;

    NoInternetDialogTask(Activity activity, View.OnClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void run() {
        DialogHelper.INSTANCE.showDialog(activity, R.string.msg_no_internet_connection, listener, false);
    }
}
