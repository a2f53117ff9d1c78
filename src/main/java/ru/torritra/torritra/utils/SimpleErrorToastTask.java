package ru.torritra.torritra.utils;

import android.content.Context;
import android.widget.Toast;

import ru.torritra.torritra.R;

final class SimpleErrorToastTask implements Runnable {
    final Context context;

    SimpleErrorToastTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // Stays null if the context's resources are missing; makeText is still called with that
        // null text. Without a context no toast is shown.
        String message = null;
        if (context != null && context.getResources() != null) {
            message = context.getResources().getString(R.string.simple_error_message);
        }
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
