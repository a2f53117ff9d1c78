/*
 * Callbacks that FullScreenController calls after it enters or exits full screen.
 */
package ru.torritra.torritra.player.listeners;

public interface FullScreenListener {
    void onEnterFullScreen();

    void onExitFullScreen();
}
