/*
 * Player control contract: register or remove event listeners, and load a video at a position or a
 * channel.
 */
package ru.torritra.torritra.player.events;

import ru.torritra.torritra.player.listeners.PlayerEventListener;

public interface TwitchPlayerListener {

    boolean removeListener(PlayerEventListener playerEventListener);

    boolean addListener(PlayerEventListener playerEventListener);

    void loadVideo(String videoId, float position);

    void loadChannel(String channel);
}
