/*
 * Callback that both settings fragments implement and pass to ImageViewPreference; each
 * implementation clears its image path.
 */
package ru.torritra.torritra.live.settings;

public interface ResetListener {
    void onReset();
}
