/*
 * Schedules toasts on the main looper so they can be requested from any thread. Each call creates
 * a new Handler and posts a task that reads the message when it runs.
 */
package ru.torritra.torritra.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastHelper {

    public static final ToastHelper INSTANCE = new ToastHelper();

    private ToastHelper() {}

    public static void showSimpleError(final Context context) {
        // No null check here; SimpleErrorToastTask skips the toast itself when the context is
        // null.
        new Handler(Looper.getMainLooper()).post(new SimpleErrorToastTask(context));
    }

    public static void showToast(final Context context, final Object message) {
        showToast(context, message, Toast.LENGTH_SHORT, 0L);
    }

    public static void showToast(final Context context, final Object message, Integer toastLength) {
        showToast(context, message, toastLength, 0L);
    }

    /**
     * A null context returns at once. millis is the posting delay. Example: toastLength null or 5
     * falls back to LENGTH_SHORT.
     */
    public static void showToast(final Context context, final Object message, Integer toastLength, long millis) {
        if (context == null) return;
        // only LENGTH_SHORT and LENGTH_LONG are accepted
        final int duration = (toastLength != null && toastLength >= Toast.LENGTH_SHORT && toastLength <= Toast.LENGTH_LONG) ? toastLength : Toast.LENGTH_SHORT;
        new Handler(Looper.getMainLooper()).postDelayed(new MessageToastTask(message, context, duration), millis);
    }

}
