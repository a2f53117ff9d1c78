package ru.torritra.torritra.player.events2;

import h.a0.d.i_2;

import ru.torritra.torritra.player.events.PlaybackQuality;
import ru.torritra.torritra.player.events.PlayerError;
import ru.torritra.torritra.player.events.PlayerState;
import ru.torritra.torritra.player.events.TwitchPlayerListener;

/**
 * Gives empty bodies for every PlayerEventListener callback, so subclasses override only the
 * events they need.
 */
public abstract class PlayerEventAdapter implements PlayerEventListener {
    @Override
    public void onReady(TwitchPlayerListener twitchPlayer) {
        i_2.b(twitchPlayer, "twitchPlayer");
    }

    @Override
    public void onVideoLoaded(TwitchPlayerListener twitchPlayer, String videoId) {
        i_2.b(twitchPlayer, "twitchPlayer");
        i_2.b(videoId, "videoId");
    }

    @Override
    public void onQualityChanged(TwitchPlayerListener twitchPlayer, PlaybackQuality playbackQuality) {
        i_2.b(twitchPlayer, "twitchPlayer");
        i_2.b(playbackQuality, "playbackQuality");
    }

    @Override
    public void onError(TwitchPlayerListener twitchPlayer, PlayerError error) {
        i_2.b(twitchPlayer, "twitchPlayer");
        i_2.b(error, "error");
    }

    @Override
    public void onStateChanged(TwitchPlayerListener twitchPlayer, PlayerState state) {
        i_2.b(twitchPlayer, "twitchPlayer");
        i_2.b(state, "state");
    }

    @Override
    public void onChannelLoaded(TwitchPlayerListener twitchPlayer, String channelId) {
        i_2.b(twitchPlayer, "twitchPlayer");
        i_2.b(channelId, "channelId");
    }
}
