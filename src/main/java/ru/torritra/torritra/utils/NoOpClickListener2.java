package ru.torritra.torritra.utils;

import android.view.View;

/**
 * Default listener for showNoInternetSnackbar when the caller passes none.
 */
final class NoOpClickListener2 implements View.OnClickListener {
    public static final NoOpClickListener2 INSTANCE = new NoOpClickListener2();

    @Override
    public final void onClick(View v) {
    }
}
