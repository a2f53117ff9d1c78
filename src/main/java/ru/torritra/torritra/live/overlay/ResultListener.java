package ru.torritra.torritra.live.overlay;

/**
 * Reports overlay service on/off changes and resets to listeners.
 */
public interface ResultListener {

    void onStateChanged(boolean serviceOn, int visibilityState);

    void onReset();
}
