/*
 * Runnable that UiUtils.showDataErrorToast posts to the main looper; it shows the data-error
 * string as a short toast.
 */
package ru.torritra.torritra.utils;

import android.content.Context;
import android.widget.Toast;

import ru.torritra.torritra.R;

final class DataErrorToastTask implements Runnable {
    final Context context;

    DataErrorToastTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Toast.makeText(context, R.string.error_data_error, Toast.LENGTH_SHORT).show();
    }
}
