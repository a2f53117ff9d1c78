/*
 * Runnable that ToastHelper posts to show a single toast. An Integer is read as a string resource
 * id and a non-empty String is shown as it is. Null, empty text or any other type shows nothing.
 */
package ru.torritra.torritra.utils;

import android.content.Context;
import android.widget.Toast;

final class MessageToastTask implements Runnable {
    final Object message;
    final Context context;
    final int duration;

    MessageToastTask(Object message, Context context, int duration) {
        this.message = message;
        this.context = context;
        this.duration = duration;
    }

    @Override
    public final void run() {
        CharSequence text;
        if (message instanceof Integer) {
            text = context.getResources().getString((Integer) message);
        } else if (message instanceof String && ((String) message).length() > 0) {
            text = (String) message;
        } else return;
        Toast.makeText(context, text, duration).show();
    }
}
