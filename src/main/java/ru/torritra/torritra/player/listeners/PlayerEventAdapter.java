package ru.torritra.torritra.player.listeners;

import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.checkNotNullParameter(twitchPlayer, "twitchPlayer");
    }

    @Override
    public void onVideoLoaded(TwitchPlayerListener twitchPlayer, String videoId) {
        Intrinsics.checkNotNullParameter(twitchPlayer, "twitchPlayer");
        Intrinsics.checkNotNullParameter(videoId, "videoId");
    }

    @Override
    public void onQualityChanged(TwitchPlayerListener twitchPlayer, PlaybackQuality playbackQuality) {
        Intrinsics.checkNotNullParameter(twitchPlayer, "twitchPlayer");
        Intrinsics.checkNotNullParameter(playbackQuality, "playbackQuality");
    }

    @Override
    public void onError(TwitchPlayerListener twitchPlayer, PlayerError error) {
        Intrinsics.checkNotNullParameter(twitchPlayer, "twitchPlayer");
        Intrinsics.checkNotNullParameter(error, "error");
    }

    @Override
    public void onStateChanged(TwitchPlayerListener twitchPlayer, PlayerState state) {
        Intrinsics.checkNotNullParameter(twitchPlayer, "twitchPlayer");
        Intrinsics.checkNotNullParameter(state, "state");
    }

    @Override
    public void onChannelLoaded(TwitchPlayerListener twitchPlayer, String channelId) {
        Intrinsics.checkNotNullParameter(twitchPlayer, "twitchPlayer");
        Intrinsics.checkNotNullParameter(channelId, "channelId");
    }
}
