package ru.torritra.torritra.player.events2;

/**
 * FullScreenController calls these only on a real change of state, never on repeated enter or exit
 * calls.
 */
public interface FullScreenListener {
    void onEnterFullScreen();

    void onExitFullScreen();
}
