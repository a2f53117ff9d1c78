package ru.torritra.torritra.live.overlay;

/**
 * Tells a chat controller that its chat connection was lost (whether sign-in failed, and after
 * how many attempts) or is up again.
 */
public interface ResultListener {

    void onDisconnected(boolean failed, int attempts);

    void onConnected();
}
