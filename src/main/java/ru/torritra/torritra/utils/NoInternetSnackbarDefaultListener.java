package ru.torritra.torritra.utils;

import android.view.View;

/**
 * Default listener for showNoInternetSnackbar when the caller passes none.
 */
final class NoInternetSnackbarDefaultListener implements View.OnClickListener {
    public static final NoInternetSnackbarDefaultListener INSTANCE = new NoInternetSnackbarDefaultListener();

    @Override
    public final void onClick(View v) {
    }
}
