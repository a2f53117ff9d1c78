/*
 * Runnable posted by UiUtils.showNoInternetToastDelayed; it shows the no-internet-connection
 * string as a short toast.
 */
package ru.torritra.torritra.utils;

import android.content.Context;
import android.widget.Toast;

import ru.torritra.torritra.R;

final class NoInternetToastTask implements Runnable {
    final Context context;

    NoInternetToastTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Toast.makeText(context, R.string.msg_no_internet_connection, Toast.LENGTH_SHORT).show();
    }
}
