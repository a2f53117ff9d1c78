/*
 * Callbacks for player events: ready, video or channel loaded, quality change, error and state
 * change. Each call receives the player that raised it, so one listener can serve several players.
 */
package ru.torritra.torritra.player.listeners;

import ru.torritra.torritra.player.events.PlaybackQuality;
import ru.torritra.torritra.player.events.PlayerError;
import ru.torritra.torritra.player.events.PlayerState;
import ru.torritra.torritra.player.events.TwitchPlayerListener;

public interface PlayerEventListener {
    void onReady(TwitchPlayerListener twitchPlayer);

    void onVideoLoaded(TwitchPlayerListener twitchPlayer, String videoId);

    void onQualityChanged(TwitchPlayerListener twitchPlayer, PlaybackQuality playbackQuality);

    void onError(TwitchPlayerListener twitchPlayer, PlayerError error);

    void onStateChanged(TwitchPlayerListener twitchPlayer, PlayerState state);

    /**
     * PlaybackResumer clears its saved video id here, so a later resume loads the channel.
     */
    void onChannelLoaded(TwitchPlayerListener twitchPlayer, String channelId);
}
