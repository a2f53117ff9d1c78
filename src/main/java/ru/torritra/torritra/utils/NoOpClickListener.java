package ru.torritra.torritra.utils;

import android.view.View;

/**
 * Default listener for showErrorDialog and showNoInternetDialog when the caller passes none.
 */
final class NoOpClickListener implements View.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(View v) {
    }
}
