/*
 * Single callback for when a player reports it is ready.
 */
package ru.torritra.torritra.player.listeners;

import ru.torritra.torritra.player.events.TwitchPlayerListener;

public interface PlayerReadyListener {
    void onReady(TwitchPlayerListener twitchPlayer);
}
