/*
 * Declared abstract though no method is abstract, so it is only used through a subclass, often
 * anonymous, that keeps the do-nothing behaviour for each callback it leaves alone.
 */
package ru.torritra.torritra.player.listeners;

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
    }

    @Override
    public void onVideoLoaded(TwitchPlayerListener twitchPlayer, String videoId) {
    }

    @Override
    public void onQualityChanged(TwitchPlayerListener twitchPlayer, PlaybackQuality playbackQuality) {
    }

    /**
     * Left empty, a player error goes unnoticed unless the subclass overrides this.
     */
    @Override
    public void onError(TwitchPlayerListener twitchPlayer, PlayerError error) {
    }

    @Override
    public void onStateChanged(TwitchPlayerListener twitchPlayer, PlayerState state) {
    }

    /**
     * The default ignores channelId, so any null or empty check belongs in an override.
     */
    @Override
    public void onChannelLoaded(TwitchPlayerListener twitchPlayer, String channelId) {
    }
}
